/*
 * Key and command handling for the page panel. handleKey always passes digits and a few device
 * keys to the reader, while the others act only while the keypad's needsRedraw is set: arrows go
 * to bookPage, -7 or -5 posts the page text through a MailSender, and -6 rebuilds the page from
 * the stored entry. setPending records a page position, applyPending replays it onto a new
 * BookPage, and commit is the static route to that replay. loadFromBytes builds the page from raw
 * bytes and enters screen mode 19.
 */
package dalleto.com;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Page panel that sends the selected text by mail
public final class BookView {
    private BookCanvas canvas;
    private boolean loaded;
    private int x, y, width, height;
    /**
     * Set by setPending and read without a null check by applyPending.
     */
    private ItemData pendingEntry;
    /**
     * Returned by getKeysC; this class never fills it, nor the array below.
     */
    private short[] keysC = {};
    private short[] keysD = {};

    /**
     * Public and set from outside this class; only applyPending reads it.
     */
    public boolean paused = false;

    /**
     * Hides the other screens, then creates the shared PersianKeypad only when the canvas has
     * none, so an existing keypad is reused.
     */
    public BookView(BookCanvas canvas, int x, int y, int width, int height) {
        this.canvas = canvas;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        canvas.hideAllScreens();
        if (canvas.keypad == null) {
            canvas.keypad = new PersianKeypad(canvas);
        }
    }

    /**
     * Only sets footer labels five and six with an empty middle slot, through the virtual keypad
     * on touch screens and drawn by gameBoard otherwise.
     */
    public final void paint(Graphics g) {
        if (BookCanvas.touchEnabled) {
            canvas.virtualKeypad.setIcons(canvas.labelFive, null, canvas.labelSix);
        } else {
            canvas.gameBoard.drawFooter(g, canvas.labelFive, null, canvas.labelSix, true);
        }
    }

    public final void handleCommand(int command) {
        // Example: command 5 becomes key -3, which handleKey also sends to bookPage.handleKey.
        if (canvas.keypad.needsRedraw && command >= 3 && command <= 6) {
            // Commands 3 to 6 mean down, up, left and right.
            canvas.bookPage.handleKey(command == 3 ? -2 : command == 4 ? -1 : command == 5 ? -3 : -4);
        }
    }

    public final void handleKey(int keyCode) {
        switch (keyCode) {
            case -16:
            case -8:
            case 35:
            case 42:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                // Key codes 48 to 57 are the digits, 35 is '#' and 42 is '*'; these and -8, -16
                // reach the reader whatever the keypad state.
                canvas.reader.handleKey(keyCode);
                break;
            case -7:
            case -5:
                // With needsRedraw set, both -7 and -5 mail the page; otherwise only -5 reaches
                // the reader and -7 is dropped.
                if (canvas.keypad.needsRedraw) {
                    sendMail();
                } else if (keyCode == -5) {
                    canvas.reader.handleKey(keyCode);
                }
                break;
            case -6:
                if (canvas.keypad.needsRedraw) {
                    applyPending();
                    canvas.repaint();
                }
                break;
            case -4:
            case -3:
            case -2:
            case -1:
                if (canvas.keypad.needsRedraw) {
                    canvas.bookPage.handleKey(keyCode);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The selected text goes out as the form field "text"; MailSender restores the page through
     * commit when the reply comes.
     */
    private void sendMail() {
        // One send at a time: while a MailSender is pending, further presses do nothing.
        if (canvas.pendingSender != null) {
            return;
        }
        // Edits are committed first so the copied bytes include them.
        canvas.bookPage.commitEdits();
        byte[] data = canvas.bookPage.getPageDataCopy();
        Vector ascii = new Vector();
        for (int i = 0; i < data.length; i++) {
            // Each byte becomes its unsigned value as a decimal string, e.g. byte -17 becomes
            // "239", the form decodeText takes.
            ascii.addElement((data[i] < 0 ? data[i] + 256 : data[i]) + "");
        }
        StringBuffer post = new StringBuffer("text=");
        try {
            byte[] utf = BookCanvas.decodeText(ascii).getBytes("UTF-8");
            for (int i = 0; i < utf.length; i++) {
                // Percent-encoding: letters, digits and - _ . ~ pass unchanged, any other byte
                // becomes % plus two upper-case hex digits, e.g. a space (32) gives %20.
                int c = utf[i] & 0xFF;
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                        || c == '-' || c == '_' || c == '.' || c == '~') {
                    post.append((char) c);
                } else {
                    post.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
                }
            }
        } catch (Exception e) {
            // A failed encode returns before a MailSender exists, so pendingSender stays null and
            // a later press can try again.
            return;
        }
        // Stored on the canvas before start, so the guard above blocks a second press at once.
        canvas.pendingSender = new MailSender(this, post.toString());
        canvas.pendingSender.start();
    }

    public final void loadFromBytes(byte[] data) {
        canvas.hideAllScreens();
        // Unlike applyPending, this path leaves the scroll bar and footer animation as they are.
        canvas.bookPage = new BookPage(canvas, x, y, width, height, data);
        if (canvas.bookmarkList != null) {
            canvas.bookmarkList = null;
        }
        canvas.reader.enterSelection();
        canvas.reader.scrollLocked = false;
        canvas.bookPage.frozen = false;
        canvas.reader.setMarking(false);
        // loaded then reports true until clearLoaded.
        BookCanvas.screenMode = 19;
        loaded = true;
        if (BookCanvas.touchEnabled) {
            canvas.virtualKeypad.setState(1);
            BookCanvas.inputMode = 1;
        }
    }

    public final void setPending(String label, int cursorRow, int menuIndex,
                                 int lineHeight, int pageHeight, boolean wrap) {
        // The ItemData fields carry other meanings here: code is the cursor row, total the menu
        // index, count the line height, limit the page height, selected the wrap flag.
        pendingEntry = new ItemData(this);
        pendingEntry.label = label;
        pendingEntry.code = cursorRow;
        pendingEntry.total = menuIndex;
        pendingEntry.count = lineHeight;
        pendingEntry.limit = pageHeight;
        pendingEntry.selected = wrap;
    }

    /**
     * setPending must run first. With paused set, the reader is unpaused and fullscreen is
     * toggled.
     */
    private void applyPending() {
        canvas.bookPage = null;
        // A fresh BookPage from the stored label, then moved to the stored row and menu index.
        canvas.bookPage = new BookPage(canvas, x, y, width, height, pendingEntry.label);
        canvas.bookPage.showPage(pendingEntry.code, pendingEntry.total, pendingEntry.selected);
        if (canvas.bookmarkList != null) {
            canvas.bookmarkList = null;
        }
        // Reader and scroll bar take the same menu index; the bar is reset first so scrollBy sets
        // an absolute offset rather than adding to the old one.
        canvas.reader.setPageIndex(pendingEntry.total);
        canvas.reader.enterSelectionAt(pendingEntry.limit, pendingEntry.count);
        canvas.reader.scrollLocked = false;
        canvas.bookPage.frozen = false;
        canvas.reader.marking = false;
        canvas.scrollBar.reset();
        canvas.scrollBar.scrollBy(pendingEntry.total);

        if (BookCanvas.touchEnabled) {
            canvas.virtualKeypad.stopAnimation();
            canvas.virtualKeypad.setEnabled(true);
            canvas.virtualKeypad.setState(1);
            BookCanvas.inputMode = 1;
        } else {
            canvas.gameBoard.stopAnimation();
            canvas.gameBoard.setInverted(true);
        }

        if (paused) {
            BookCanvas.paused = false;
            canvas.reader.toggleFullscreen();
        }
    }

    public final boolean isLoaded() {
        return loaded;
    }

    public final void clearLoaded(boolean flag) {
        loaded = false;
    }

    public final BookCanvas getHost() {
        return canvas;
    }

    public final short[] getKeysC() {
        return keysC;
    }

    public final short[] getKeysD() {
        return keysD;
    }

    /**
     * Repaints after the replay because applyPending itself does not.
     */
    static void commit(BookView view) {
        view.applyPending();
        view.canvas.repaint();
    }
}
