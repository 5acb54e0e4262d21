/*
 * A panel that shows a book page and can export its bytes or restore a stored page. Digit, star,
 * pound and some soft keys go straight to canvas.reader. Arrow keys, commands 3 to 6 and the save
 * and restore keys act only while canvas.keypad.needsRedraw is true. applyPending reads
 * pendingEntry, so setPending must run before any restore or save. Saving needs the optional file
 * connection API; without it the panel restores the pending page and shows a confirmation banner.
 */
package dalleto.com;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Page panel that can export the current page data to a file
public final class OptionsPanel {
    private BookCanvas canvas;
    private boolean active;
    private int x, y, width, height;
    private ItemInfo pendingEntry;

    public boolean confirmSave = false;

    /**
     * Hides every other screen on the canvas and creates the shared PersianKeypad only if none
     * exists yet, so later panels reuse it.
     */
    public OptionsPanel(BookCanvas canvas, int x, int y, int width, int height) {
        this.canvas = canvas;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        canvas.hideAllScreens();
        active = true;
        if (canvas.keypad == null) {
            canvas.keypad = new PersianKeypad(canvas);
        }
    }

    /**
     * Only the footer labels are drawn here; on touch screens the virtual keypad icons are set
     * instead of drawing.
     */
    public final void paint(Graphics g) {
        if (BookCanvas.touchEnabled) {
            canvas.virtualKeypad.setIcons(canvas.labelFive, null, canvas.labelNine);
        } else {
            canvas.gameBoard.drawFooter(g, canvas.labelFive, null, canvas.labelNine, true);
        }
    }

    /**
     * Commands 3, 4, 5 and 6 map to scroll down, scroll up, page up and page down; other commands
     * are ignored.
     */
    public final void onCommand(int command) {
        if (command == 3) {
            if (canvas.keypad.needsRedraw) {
                scrollDown();
            }
        } else if (command == 4) {
            if (canvas.keypad.needsRedraw) {
                scrollUp();
            }
        } else if (command == 5) {
            if (canvas.keypad.needsRedraw) {
                pageUp();
            }
        } else if (command == 6) {
            if (canvas.keypad.needsRedraw) {
                pageDown();
            }
        }
    }

    public final void onKeyPressed(int keyCode) {
        switch (keyCode) {
            // Digit keys 48 to 57 ('0' to '9'), star 42, pound 35 and codes -8 and -16 go to the
            // reader unchanged.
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
                canvas.reader.handleKey(keyCode);
                break;
            case -7:
                if (canvas.keypad.needsRedraw) {
                    saveFile();
                }
                break;
            case -6:
                if (canvas.keypad.needsRedraw) {
                    applyPending();
                }
                break;
            // Unlike -7, which does nothing while the keypad is not ready, -5 then falls through
            // to the reader.
            case -5:
                if (canvas.keypad.needsRedraw) {
                    saveFile();
                } else {
                    canvas.reader.handleKey(keyCode);
                }
                break;
            case -4:
                if (canvas.keypad.needsRedraw) {
                    pageDown();
                }
                break;
            case -3:
                if (canvas.keypad.needsRedraw) {
                    pageUp();
                }
                break;
            case -2:
                if (canvas.keypad.needsRedraw) {
                    scrollDown();
                }
                break;
            case -1:
                if (canvas.keypad.needsRedraw) {
                    scrollUp();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each helper forwards its code to bookPage, so key -1 and command 4 both reach the page as
     * -1.
     */
    private void scrollUp() {
        canvas.bookPage.handleKey(-1);
    }

    private void scrollDown() {
        canvas.bookPage.handleKey(-2);
    }

    private void pageUp() {
        canvas.bookPage.handleKey(-3);
    }

    private void pageDown() {
        canvas.bookPage.handleKey(-4);
    }

    private void saveFile() {
        // This property is non-null only when the JSR 75 FileConnection API is present.
        if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
            // Edits are committed first so the exported bytes include them.
            canvas.bookPage.commitEdits();
            // bytes as unsigned decimal strings
            Vector ascii = new Vector();
            // Each signed byte becomes an unsigned decimal string: -1 becomes "255" and 65 stays
            // "65".
            for (int i = 0; i < canvas.bookPage.getPageDataCopy().length; i++) {
                if (canvas.bookPage.getPageDataCopy()[i] < 0) {
                    ascii.addElement(canvas.bookPage.getPageDataCopy()[i] + 256 + "");
                } else {
                    ascii.addElement(canvas.bookPage.getPageDataCopy()[i] + "");
                }
            }
            // After the exporter is built from the decoded text, the pending page is restored and
            // canvas.exporter is cleared before repainting.
            new DataExporter(this, BookCanvas.decodeText(ascii));
            applyPending();
            canvas.exporter = null;
            canvas.repaint();
        } else {
            applyPending();
            canvas.repaint();
            canvas.banner = null;
            // Any existing banner is replaced with a new confirmation banner built from
            // confirmText and confirmTitle before it starts.
            canvas.banner = new DelayedAction(canvas, canvas.confirmText, canvas.confirmTitle, 1500);
            canvas.repaint();
            canvas.banner.start();
        }
    }

    /**
     * Replaces the page with one built from raw bytes and drops any bookmark list. It also puts
     * the reader back in selection mode, unlocked and not marking, under screen mode 25.
     */
    public final void loadFromBytes(byte[] data) {
        canvas.hideAllScreens();
        canvas.bookPage = new BookPage(canvas, x, y, width, height, data);
        if (canvas.bookmarkList != null) {
            canvas.bookmarkList = null;
        }
        canvas.reader.enterSelection();
        canvas.reader.scrollLocked = false;
        canvas.bookPage.frozen = false;
        canvas.reader.setMarking(false);
        BookCanvas.screenMode = 25;
        active = true;
        if (BookCanvas.touchEnabled) {
            canvas.virtualKeypad.setState(1);
            BookCanvas.inputMode = 1;
        }
    }

    /**
     * menuIndex lands in offset, lineHeight in flags and pageHeight in total. applyPending reads
     * them back into showPage, enterSelectionAt(total, flags) and the scroll bar.
     */
    public final void setPending(String label, int cursorRow, int menuIndex,
                                 int lineHeight, int pageHeight, boolean wrap) {
        pendingEntry = new ItemInfo(this);
        pendingEntry.label = label;
        pendingEntry.index = cursorRow;
        pendingEntry.offset = menuIndex;
        pendingEntry.flags = lineHeight;
        pendingEntry.total = pageHeight;
        pendingEntry.selected = wrap;
    }

    /**
     * Rebuilds the page from the stored label, shows cursorRow at menuIndex, and moves the reader
     * page index and scroll bar to menuIndex.
     */
    private void applyPending() {
        canvas.bookPage = null;
        canvas.bookPage = new BookPage(canvas, x, y, width, height, pendingEntry.label);
        canvas.bookPage.showPage(pendingEntry.index, pendingEntry.offset, pendingEntry.selected);
        if (canvas.bookmarkList != null) {
            canvas.bookmarkList = null;
        }
        canvas.reader.setPageIndex(pendingEntry.offset);
        canvas.reader.enterSelectionAt(pendingEntry.total, pendingEntry.flags);
        canvas.reader.scrollLocked = false;
        canvas.bookPage.frozen = false;
        canvas.reader.marking = false;
        // The reset comes before scrollBy, so the bar moves by menuIndex from its reset position
        // rather than from where it was.
        canvas.scrollBar.reset();
        canvas.scrollBar.scrollBy(pendingEntry.offset);

        // On touch screens the virtual keypad is re-enabled in state 1; otherwise the footer
        // animation stops and the game board is set inverted.
        if (BookCanvas.touchEnabled) {
            canvas.virtualKeypad.stopAnimation();
            canvas.virtualKeypad.setEnabled(true);
            canvas.virtualKeypad.setState(1);
            BookCanvas.inputMode = 1;
        } else {
            canvas.gameBoard.stopAnimation();
            canvas.gameBoard.setInverted(true);
        }

        // When confirmSave is set, the reader is unpaused and fullscreen is toggled.
        if (confirmSave) {
            BookCanvas.paused = false;
            canvas.reader.toggleFullscreen();
        }
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    /**
     * A static accessor that gives other classes in the package this panel's canvas.
     */
    static BookCanvas getCanvas(OptionsPanel panel) {
        return panel.canvas;
    }

}
