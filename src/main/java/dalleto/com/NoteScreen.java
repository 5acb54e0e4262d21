/*
 * Manages a notes screen that keeps notes in the "noteRS" record store, lists them in a ScrollMenu
 * and opens a chosen note in a BookPage to view or edit it. Each record is one ':'-separated
 * string: an item count, that many integer items, then the page bytes. loadRecords flattens every
 * record's items into noteTexts, with pageEnds marking where each record stops; loadPayload reads
 * the bytes of the record at selectedIndex. Input is routed by three states: the item menu
 * (neither editing nor browsing), browsing the list, and editing a page. deleteNote is the confirm
 * action for all three, and saveNote writes a new record, drops the one it replaces and reloads
 * the list.
 */
package dalleto.com;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class NoteScreen
{
    /**
     * Host canvas whose shared parts (reader, bookPage, scrollMenu, banner, keypads) this screen
     * reads and replaces.
     */
    private BookCanvas canvas;
    /**
     * Set by the constructor and cleared only by disableReady; isReady reports it.
     */
    private boolean ready;
    /**
     * left, top, width and height form the area handed to every ScrollMenu and BookPage built
     * here.
     */
    private int left;
    private int top;
    private int width;
    private int height;
    /**
     * Item strings of all records, flattened in enumeration order.
     */
    private Vector noteTexts;
    /**
     * Running item totals as decimal strings, one per record. Record k's items are noteTexts from
     * pageEnds[k-1] (0 for k = 0) up to pageEnds[k]; records with 2 and 3 items give "2" and "5".
     */
    private Vector pageEnds;
    /**
     * Record IDs as decimal strings, in the same order as pageEnds.
     */
    private Vector recordIds;
    /**
     * Items written as the item section of the next record saveNote builds; each must parse as an
     * int.
     */
    private Vector currentItems;
    /**
     * Arrow image for each ScrollMenu; stays null if the resource fails to load.
     */
    private Image background;
    /**
     * Record count as last read from the store; set to 0 once the last note is removed.
     */
    private int recordCount;
    /**
     * Position of the chosen note in enumeration order, kept in step with the scroll menu while
     * browsing.
     */
    private int selectedIndex;
    /**
     * ID of the record being edited, or -1 for a new note; saveNote replaces it with the ID it
     * writes.
     */
    private int selectedRecordId;
    /**
     * Action chosen from the item menu. While browsing, 1 opens the note to view, 2 opens it to
     * edit and 3 deletes it. The digit keys reach the reader only in modes 0 and 2.
     */
    private int mode;
    /**
     * Page bytes: loadPayload fills it from a record, and saveNote fills it from the open page.
     */
    private byte[] payload;
    /**
     * Opened and closed inside each method that uses it; it is not kept open between calls.
     */
    private RecordStore store;
    private boolean editing;
    private boolean browsing;

    /**
     * Takes over the canvas for screen mode 7, loads the saved notes and, only when some exist,
     * builds an inactive ScrollMenu over them that a browse mode activates later. It also resets
     * the flags and loads the item menu with its rows.
     */
    public NoteScreen(BookCanvas canvas, int left, int top, int width, int height) {
        if (BookCanvas.touchEnabled) {
            canvas.virtualKeypad.setState(1);
            BookCanvas.inputMode = 1;
        }

        this.canvas = canvas;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;

        // A failed load only prints the trace; background stays null and the screen still opens.
        try {
            this.background = Image.createImage("/gfx/67.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.ready = true;
        this.canvas.gameBoard.setInverted(true);
        BookCanvas.screenMode = 7;
        this.noteTexts = new Vector();
        this.pageEnds = new Vector();
        this.currentItems = new Vector();
        this.recordIds = new Vector();
        this.loadRecords();
        // Any earlier scroll menu is stopped before it is replaced, so it does not keep scrolling.
        if (this.recordCount > 0) {
            if (this.canvas.scrollMenu != null) {
                this.canvas.scrollMenu.stopScroll();
                this.canvas.scrollMenu = null;
            }

            this.canvas.scrollMenu = new ScrollMenu(this.canvas, this.noteTexts, this.pageEnds, (Vector)null, this.left, this.top, this.width, this.height);
            this.canvas.scrollMenu.setArrowImage(this.background);
            this.canvas.scrollMenu.setActive(false);
            this.canvas.scrollBar.setActive(false);
        }

        this.editing = false;
        this.browsing = false;
        this.canvas.conversationView = null;
        this.canvas.itemListMenu.setItems(new short[][]{{123, 121, 8, 129, 38}, {91, 28, 51}});
        this.canvas.itemListMenu.reset();
    }

    /**
     * Draws only the footer or soft-key icons; the page, list and menu are drawn elsewhere. While
     * editing it also saves the note once the page reports pending signs.
     */
    public final void paint(Graphics graphics) {
        this.canvas.pauseMusic();
        if (this.editing) {
            if (this.canvas.bookPage.pendingSigns.size() > 0) {
                if (BookCanvas.touchEnabled) {
                    this.canvas.virtualKeypad.setState(2);
                    BookCanvas.inputMode = 2;
                }

                this.canvas.keypad.clear();
                this.currentItems.removeAllElements();

                // Each sign is parsed as a short and turned back into a string, so a value that is
                // not a valid short throws here. "007" would be stored as "7".
                for(int i = 0; i < this.canvas.bookPage.pendingSigns.size(); ++i) {
                    this.currentItems.addElement(Short.parseShort(this.canvas.bookPage.pendingSigns.elementAt(i) + "") + "");
                }

                // Pending signs make paint save the note itself, then clear them so the next paint
                // does not save again.
                // Once saveNote writes a record, the note has its ID, so a later confirm in
                // deleteNote replaces the record instead of opening the conversation view.
                this.saveNote();
                this.canvas.bookPage.pendingSigns.removeAllElements();
                this.canvas.reader.deletable = false;
                this.canvas.reader.dirty = false;
                this.canvas.reader.scrollLocked = false;
                this.canvas.keypad.clear();
                this.canvas.conversationView = null;
            }

            // A right soft key (labelNine) is offered only while the reader has something it can
            // select; touch devices get icons, others get a drawn footer.
            if (this.canvas.reader.canSelect()) {
                if (BookCanvas.touchEnabled) {
                    this.canvas.virtualKeypad.setIcons(this.canvas.labelFive, null, this.canvas.labelNine);
                } else {
                    this.canvas.gameBoard.drawFooter(graphics, this.canvas.labelFive, null, this.canvas.labelNine, false);
                }
            } else if (BookCanvas.touchEnabled) {
                this.canvas.virtualKeypad.setIcons(this.canvas.labelFive, null, null);
            } else {
                this.canvas.gameBoard.drawFooter(graphics, this.canvas.labelFive, null, null, false);
            }

        } else {
            // When browsing with no records left, only the left label is shown.
            if (this.browsing && this.recordCount <= 0) {
                if (BookCanvas.touchEnabled) {
                    this.canvas.virtualKeypad.setIcons(this.canvas.labelFive, null, null);
                } else {
                    this.canvas.gameBoard.drawFooter(graphics, this.canvas.labelFive, null, null, false);
                }
            }

        }
    }

    /**
     * Pointer gestures: event 3 moves down, 4 moves up, and event 1 goes to the item menu whenever
     * the list is not being browsed.
     */
    public final void handleInput(int event, int startX, int startY, int x, int y) {
        if (event == 3) {
            this.moveDown();
        } else if (event == 4) {
            this.moveUp();
        } else if (event == 1 && !this.browsing) {
            this.canvas.itemListMenu.handlePointerEvent(event, x, y, this);
        }

    }

    /**
     * Routes key codes by screen state. The positive codes are the MIDP keys '0'-'9', '*' and '#';
     * -1 and -2 move up and down, and -7 and -5 (outside editing) confirm through deleteNote. Most
     * cases act only while keypad.needsRedraw is true.
     */
    public final void handleKey(int key) {
        switch(key) {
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
            // Text keys reach the reader only while editing in mode 0 or 2; in the view-only mode
            // 1 they are dropped.
            if (!this.editing) {
                return;
            }

            if (this.mode != 0 && this.mode != 2) {
                return;
            }

            this.canvas.reader.handleKey(key);
            break;
        case -7:
            if (this.canvas.keypad.needsRedraw) {
                this.deleteNote();
            }
            break;
        // Back key, which unwinds one level. From editing it goes to the item menu (mode 0) or to
        // the list; from browsing it goes to the item menu; from the item menu it closes the whole
        // screen.
        case -6:
            if (this.canvas.keypad.needsRedraw) {
                if (this.editing) {
                    if (BookCanvas.touchEnabled) {
                        this.canvas.virtualKeypad.setState(1);
                        BookCanvas.inputMode = 1;
                    }

                    this.canvas.scrollBar.setActive(false);
                    if (this.mode == 0) {
                        this.editing = false;
                        // The scrollbar is put back to the bordered list area before the menu is
                        // shown again.
                        this.canvas.scrollBar.setBounds(MBook.BORDER_LEFT, MBook.BORDER_UP + 3, BookCanvas.screenHeight - MBook.BORDER_DOWN - 3);
                        if (this.canvas.scrollMenu != null) {
                            this.canvas.scrollMenu.updateScrollbar();
                        }

                        this.canvas.keypad.clear();
                        this.canvas.keypad.setLocked(false);
                        this.canvas.scrollBar.setActive(false);
                        this.canvas.gameBoard.stopAnimation();
                        this.canvas.reader.handleKey(-6);
                        this.canvas.reader.cancelSelection();
                        // Dropping bookPage ends the edit, so later page keys need editing to be
                        // set again.
                        this.canvas.bookPage = null;
                        this.canvas.itemListMenu.reset();
                        this.canvas.drawerPanel.setActive(true);
                        this.canvas.repaint();
                    } else if (this.canvas.scrollMenu != null) {
                        this.editing = false;
                        this.browsing = true;
                        this.canvas.keypad.clear();
                        this.canvas.keypad.setLocked(false);
                        this.selectedIndex = 0;
                        this.canvas.scrollBar.setBounds(MBook.BORDER_LEFT, MBook.BORDER_UP + 3, BookCanvas.screenHeight - MBook.BORDER_DOWN - 3);
                        this.canvas.scrollMenu.setActive(true);
                        this.canvas.scrollMenu.updateScrollbar();
                        // The list selection restarts at the first note, matching selectedIndex =
                        // 0 above.
                        this.canvas.scrollMenu.reset();
                        this.canvas.gameBoard.stopAnimation();
                        this.canvas.reader.handleKey(-6);
                        this.canvas.reader.cancelSelection();
                        this.canvas.bookPage = null;
                        this.canvas.scrollBar.setActive(this.canvas.scrollMenu.scrollable);
                        this.canvas.repaint();
                    }
                } else {
                    if (this.browsing) {
                        this.browsing = false;
                        this.editing = false;
                        if (this.canvas.scrollMenu != null) {
                            this.canvas.scrollMenu.setActive(false);
                            this.canvas.scrollBar.setActive(false);
                            this.canvas.scrollMenu.stopScroll();
                        }

                        this.canvas.itemListMenu.reset();
                        this.canvas.drawerPanel.setActive(true);
                        this.canvas.repaint();
                        return;
                    }

                    // Closing the screen: the scroll menu and banner are stopped before their
                    // references are dropped, and canvas.noteScreen is cleared last, after the
                    // repaint request.
                    this.canvas.itemListMenu.handleCommand(-6);
                    this.canvas.keypad.clear();
                    this.canvas.keypad.setLocked(false);
                    if (this.canvas.scrollMenu != null) {
                        this.canvas.scrollMenu.stopScroll();
                        this.canvas.scrollMenu = null;
                    }

                    if (this.canvas.banner != null) {
                        this.canvas.banner.stop();
                        this.canvas.banner = null;
                    }

                    this.canvas.drawerPanel.resume();
                    if (MBook.MSHOW != 0) {
                        if (BookCanvas.touchEnabled) {
                            this.canvas.virtualKeypad.stopAnimation();
                        }

                        this.canvas.gameBoard.stopAnimation();
                    }

                    // When the board is still inverted (the constructor set it so), its animation
                    // is restarted and its timer stopped.
                    if (this.canvas.gameBoard.isInverted()) {
                        this.canvas.gameBoard.startAnimation();
                        this.canvas.gameBoard.stopTimer();
                    }

                    this.canvas.repaint();
                    this.canvas.noteScreen = null;
                }
            }
            break;
        // Outside editing this key confirms like -7. While editing it reaches the reader only when
        // needsRedraw is false, the opposite of the other keys.
        case -5:
            if (!this.editing) {
                if (this.canvas.keypad.needsRedraw) {
                    this.deleteNote();
                }
                break;
            }

            if (this.mode != 0 && this.mode != 2 || this.canvas.keypad.needsRedraw) {
                return;
            }

            this.canvas.reader.handleKey(key);
            break;
        case -4:
            // Left and right go to the page only while editing.
            if (this.canvas.keypad.needsRedraw && this.editing) {
                this.canvas.bookPage.handleKey(-4);
            }
            break;
        case -3:
            if (this.canvas.keypad.needsRedraw && this.editing) {
                this.canvas.bookPage.handleKey(-3);
            }
            break;
        case -2:
            if (this.canvas.keypad.needsRedraw) {
                this.moveDown();
            }
            break;
        case -1:
            if (this.canvas.keypad.needsRedraw) {
                this.moveUp();
            }
        }

    }

    /**
     * Opens (creating if needed) "noteRS" and parses every record's count and items into noteTexts
     * and pageEnds, then collects the IDs in a second pass. With zero records the vectors keep
     * their old contents.
     */
    private void loadRecords() {
        try {
            this.store = RecordStore.openRecordStore("noteRS", true);
            RecordEnumeration enumeration = this.store.enumerateRecords(null, null, false);
            this.recordCount = enumeration.numRecords();
            if (this.recordCount > 0) {
                this.noteTexts = new Vector();
                this.pageEnds = new Vector();
                this.recordIds = new Vector();

                while(enumeration.hasNextElement()) {
                    // For a record "2:10:11:5:-3" the count is 2, so "10" and "11" are added and
                    // the page bytes "5:-3" are left unread here.
                    String record = new String(enumeration.nextRecord());
                    int separator = record.indexOf(":");
                    // Only record-store exceptions are caught below, so a parse error in a record
                    // reaches the caller.
                    int count = Integer.parseInt(record.substring(0, separator));
                    record = record.substring(separator + 1);

                    for(int i = 0; i < count; ++i) {
                        separator = record.indexOf(":");
                        this.noteTexts.addElement(record.substring(0, separator));
                        record = record.substring(separator + 1);
                    }

                    this.pageEnds.addElement(this.noteTexts.size() + "");
                }

                // The same enumeration is rewound, so the IDs come in the same order as the parsed
                // records and recordIds lines up with pageEnds.
                enumeration.reset();

                while(enumeration.hasNextElement()) {
                    this.recordIds.addElement(enumeration.nextRecordId() + "");
                }
            }

            enumeration.destroy();
            this.store.closeRecordStore();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

    }

    /**
     * Walks the records to the one at selectedIndex and turns its page-byte section into payload.
     * If no record sits at that position, payload keeps its previous value.
     */
    private void loadPayload() {
        Vector values = new Vector();
        int index = 0;

        try {
            this.store = RecordStore.openRecordStore("noteRS", true);
            RecordEnumeration enumeration = this.store.enumerateRecords(null, null, false);

            scan:
            while(true) {
                while(true) {
                    if (!enumeration.hasNextElement()) {
                        break scan;
                    }

                    // Records before the selected one are read only to move the enumeration on,
                    // and index counts them.
                    if (index != this.selectedIndex) {
                        enumeration.nextRecord();
                        ++index;
                    } else {
                        String record = new String(enumeration.nextRecord());
                        int separator = record.indexOf(":");
                        int count = Integer.parseInt(record.substring(0, separator));
                        record = record.substring(separator + 1);

                        int pos;
                        // Skips the count's worth of items. For "2:10:11:5:-3" the text left is
                        // "5:-3", so payload becomes {5, -3}.
                        for(pos = 0; pos < count; ++pos) {
                            separator = record.indexOf(":");
                            record = record.substring(separator + 1);
                        }

                        while((pos = record.indexOf(":")) != -1) {
                            values.addElement(record.substring(0, pos));
                            record = record.substring(pos + 1);
                        }

                        // The last value has no ':' after it, so it is added once the loop ends.
                        values.addElement(record.substring(0, record.length()));
                        this.payload = null;
                        this.payload = new byte[values.size()];

                        for(pos = 0; pos < values.size(); ++pos) {
                            // Each value must fit a signed byte (-128..127); Byte.parseByte throws
                            // otherwise.
                            this.payload[pos] = Byte.parseByte(values.elementAt(pos) + "");
                        }
                        break scan;
                    }
                }
            }

            this.store.closeRecordStore();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

    }

    /**
     * Moves the selection in whichever state is active. While browsing, selectedIndex is copied
     * back from the scroll menu; the pageEnds check skips this when there are no notes.
     */
    private void moveUp() {
        if (this.editing) {
            this.canvas.bookPage.handleKey(-1);
        } else if (this.browsing) {
            if (this.pageEnds.size() > 0) {
                this.canvas.scrollMenu.moveUp();
                this.selectedIndex = this.canvas.scrollMenu.getSelectedIndex();
            }
        } else {
            this.canvas.itemListMenu.handleCommand(-1);
        }

    }

    /**
     * Mirror of moveUp, moving the selection down.
     */
    private void moveDown() {
        if (this.editing) {
            this.canvas.bookPage.handleKey(-2);
        } else if (this.browsing) {
            if (this.pageEnds.size() > 0) {
                this.canvas.scrollMenu.moveDown();
                this.selectedIndex = this.canvas.scrollMenu.getSelectedIndex();
            }
        } else {
            this.canvas.itemListMenu.handleCommand(-2);
        }

    }

    /**
     * Confirm action. While editing it saves the note, or first opens a ConversationView for a
     * note that has never been saved. While browsing it views, edits or removes the selected note
     * by mode. From the item menu it picks a mode and opens the page or the list.
     */
    private void deleteNote() {
        if (this.editing) {
            // A confirm while editing needs mode 0 or 2 and a reader with something selectable.
            if (this.mode != 0 && this.mode != 2 || !this.canvas.reader.canSelect()) {
                return;
            }

            // A never-saved note gets a ConversationView on the first confirm instead of a save.
            // While that view exists, further confirms do nothing here.
            if (this.selectedRecordId == -1) {
                if (this.canvas.conversationView == null) {
                    this.canvas.keypad.clear();
                    this.canvas.keypad.setLocked(true);
                    this.canvas.gameBoard.stopAnimation();
                    this.canvas.reader.scrollLocked = true;
                    this.canvas.conversationView = new ConversationView(this.canvas, this.canvas.pendingMode2, 7, true);
                    this.canvas.repaint();
                }

                return;
            }

            // Saving an existing note adds a fresh record and then deletes the old one, so the
            // note gets a new ID, which saveNote stores in selectedRecordId.
            this.saveNote();
            this.canvas.reader.dirty = false;
            this.canvas.reader.deletable = false;
        } else {
            if (this.browsing) {
                if (this.recordCount > 0) {
                    switch(this.mode) {
                    // View: the stored page opens with the keypad in state 1. selectedRecordId and
                    // currentItems are left as they are.
                    case 1:
                        this.editing = true;
                        this.loadPayload();
                        // The canvas slide offset is set to one screen width to the left before
                        // the TransitionAnimator starts.
                        this.canvas.slideOffset = -BookCanvas.screenWidth;
                        this.canvas.scrollBar.setActive(false);
                        this.canvas.bookPage = new BookPage(this.canvas, this.left, this.top, this.width, this.height, this.payload);
                        this.canvas.bookmarkList = null;
                        this.canvas.scrollMenu.stopScroll();
                        this.canvas.scrollMenu.setActive(false);
                        this.canvas.gameBoard.stopAnimation();
                        this.canvas.gameBoard.startAnimation();
                        if (BookCanvas.touchEnabled) {
                            this.canvas.virtualKeypad.setState(1);
                            BookCanvas.inputMode = 1;
                            this.canvas.virtualKeypad.setEnabled(true);
                        }

                        new TransitionAnimator(this.canvas, 6, new boolean[]{true, false});
                        break;
                    case 2:
                        this.editing = true;
                        this.loadPayload();
                        // Edit: the record's ID is kept so a later save replaces this record
                        // instead of adding a second one.
                        this.selectedRecordId = Integer.parseInt(this.recordIds.elementAt(this.selectedIndex) + "");
                        this.currentItems.removeAllElements();
                        int start = 0;
                        // Rebuilds the note's items from its noteTexts slice. With pageEnds
                        // "2","5" and selectedIndex 1, start is 2 and end is 5, so items 2, 3 and
                        // 4 are copied.
                        if (this.selectedIndex == 0) {
                            start = 0;
                        } else {
                            start = Integer.parseInt(this.pageEnds.elementAt(this.selectedIndex - 1) + "");
                        }

                        int end = Integer.parseInt(this.pageEnds.elementAt(this.selectedIndex) + "");

                        for(int i = start; i < end; ++i) {
                            this.currentItems.addElement(this.noteTexts.elementAt(i));
                        }

                        this.canvas.slideOffset = -BookCanvas.screenWidth;
                        this.canvas.scrollBar.setActive(false);
                        this.canvas.bookPage = new BookPage(this.canvas, this.left, this.top, this.width, this.height, this.payload);
                        this.canvas.bookmarkList = null;
                        this.canvas.scrollMenu.stopScroll();
                        this.canvas.scrollMenu.setActive(false);
                        this.canvas.gameBoard.stopAnimation();
                        this.canvas.gameBoard.startAnimation();
                        if (BookCanvas.touchEnabled) {
                            this.canvas.virtualKeypad.setEnabled(true);
                            this.canvas.virtualKeypad.setState(2);
                            BookCanvas.inputMode = 2;
                        }

                        new TransitionAnimator(this.canvas, 6, new boolean[]{true, false});
                        this.canvas.reader.cancelSelection();
                        this.canvas.reader.scrollLocked = false;
                        this.canvas.bookPage.frozen = false;
                        break;
                    case 3:
                        this.removeSelected();
                    }

                    return;
                }

                return;
            }

            // Map the navigator's selection onto the screen's modes
            this.mode = this.canvas.itemListMenu.getSelectedIndex();
            // Menu index 0 becomes mode 1 and index 1 becomes mode 3; higher indexes keep their
            // value, so index 2 stays mode 2.
            if (this.mode == 0) {
                this.mode++;
            } else if (this.mode == 1) {
                this.mode += 2;
            }

            switch(this.mode) {
            // Starts an empty page with selectedRecordId -1, so its first confirm goes through the
            // ConversationView branch above.
            case 0:
                this.canvas.itemListMenu.handleCommand(-6);
                this.canvas.drawerPanel.setActive(false);
                this.canvas.slideOffset = -BookCanvas.screenWidth;
                this.canvas.bookPage = new BookPage(this.canvas, this.left, this.top, this.width, this.height, new byte[0]);
                this.canvas.bookmarkList = null;
                this.canvas.gameBoard.stopAnimation();
                this.canvas.gameBoard.startAnimation();
                this.selectedRecordId = -1;
                if (BookCanvas.touchEnabled) {
                    this.canvas.virtualKeypad.setEnabled(true);
                    this.canvas.virtualKeypad.setState(2);
                    BookCanvas.inputMode = 2;
                }

                new TransitionAnimator(this.canvas, 6, new boolean[]{true, false});
                this.canvas.reader.cancelSelection();
                this.canvas.bookPage.frozen = false;
                this.canvas.reader.scrollLocked = false;
                this.editing = true;
                return;
            // Modes 1 to 3 open the same list and differ only in the right soft-key label. With no
            // notes they show bannerImage for 1000 ms instead, reusing an existing banner through
            // update.
            case 1:
                if (this.recordCount > 0) {
                    this.canvas.itemListMenu.handleCommand(-6);
                    this.canvas.drawerPanel.setActive(false);
                    this.selectedIndex = 0;
                    this.canvas.scrollMenu.setSoftKeys(this.canvas.labelFive, null, this.canvas.labelSeven);
                    this.canvas.scrollMenu.setActive(true);
                    this.canvas.scrollMenu.reset();
                    this.canvas.scrollBar.setActive(this.canvas.scrollMenu.scrollable);
                    this.browsing = true;
                } else if (this.canvas.banner == null) {
                    this.canvas.banner = new DelayedAction(this.canvas, this.canvas.bannerImage, null, 1000L);
                    this.canvas.banner.start();
                } else {
                    this.canvas.banner.update(this.canvas.bannerImage, null, 1000L);
                    this.canvas.banner.start();
                }

                this.canvas.repaint();
                return;
            case 2:
                if (this.recordCount > 0) {
                    this.canvas.itemListMenu.handleCommand(-6);
                    this.canvas.drawerPanel.setActive(false);
                    this.selectedIndex = 0;
                    this.canvas.scrollMenu.setSoftKeys(this.canvas.labelFive, null, this.canvas.labelSix);
                    this.canvas.scrollMenu.setActive(true);
                    this.canvas.scrollMenu.reset();
                    this.canvas.scrollBar.setActive(this.canvas.scrollMenu.scrollable);
                    this.browsing = true;
                } else if (this.canvas.banner == null) {
                    this.canvas.banner = new DelayedAction(this.canvas, this.canvas.bannerImage, null, 1000L);
                    this.canvas.banner.start();
                } else {
                    this.canvas.banner.update(this.canvas.bannerImage, null, 1000L);
                    this.canvas.banner.start();
                }

                this.canvas.repaint();
                return;
            case 3:
                if (this.recordCount > 0) {
                    this.canvas.itemListMenu.handleCommand(-6);
                    this.canvas.drawerPanel.setActive(false);
                    this.selectedIndex = 0;
                    this.canvas.scrollMenu.setSoftKeys(this.canvas.labelFive, null, this.canvas.labelFour);
                    this.canvas.scrollMenu.setActive(true);
                    this.canvas.scrollMenu.reset();
                    this.canvas.scrollBar.setActive(this.canvas.scrollMenu.scrollable);
                    this.browsing = true;
                } else if (this.canvas.banner == null) {
                    this.canvas.banner = new DelayedAction(this.canvas, this.canvas.bannerImage, null, 1000L);
                    this.canvas.banner.start();
                } else {
                    this.canvas.banner.update(this.canvas.bannerImage, null, 1000L);
                    this.canvas.banner.start();
                }
                // Only this case falls through to the repaint at the end; the other cases repaint
                // and return themselves.
                break;
            default:
                return;
            }
        }

        this.canvas.repaint();
    }

    /**
     * Deletes the record at selectedIndex and rebuilds noteTexts, pageEnds and recordIds from the
     * records that remain. When it was the last note, the whole store is deleted and the screen
     * returns to the item menu.
     */
    private void removeSelected() {
        try {
            this.store = RecordStore.openRecordStore("noteRS", true);
            RecordEnumeration enumeration = this.store.enumerateRecords(null, null, false);
            this.recordCount = enumeration.numRecords();
            if (this.recordCount > 1) {
                --this.recordCount;
                this.noteTexts = new Vector();
                this.pageEnds = new Vector();
                this.recordIds = new Vector();

                int index;
                // index is the record's position in enumeration order, compared with selectedIndex
                // to find the one to delete.
                for(index = 0; enumeration.hasNextElement(); ++index) {
                    if (index != this.selectedIndex) {
                        int recordId = enumeration.nextRecordId();
                        this.recordIds.addElement(recordId + "");
                        // Reads by ID because nextRecordId has already moved the enumeration past
                        // this record.
                        String record = new String(this.store.getRecord(recordId));
                        int separator = record.indexOf(":");
                        int count = Integer.parseInt(record.substring(0, separator));
                        record = record.substring(separator + 1);

                        for(int i = 0; i < count; ++i) {
                            separator = record.indexOf(":");
                            this.noteTexts.addElement(record.substring(0, separator));
                            record = record.substring(separator + 1);
                        }

                        this.pageEnds.addElement(this.noteTexts.size() + "");
                    } else {
                        this.store.deleteRecord(enumeration.nextRecordId());
                    }
                }
            } else {
                this.recordCount = 0;
                this.pageEnds.removeAllElements();
                this.noteTexts.removeAllElements();
                this.store.closeRecordStore();
                RecordStore.deleteRecordStore("noteRS");
            }

            // In the other branch the store is already closed, so it is closed here only when
            // records remain.
            if (this.recordCount > 0) {
                this.store.closeRecordStore();
            }
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

        // The list is rebuilt with the delete mode's soft key, and the selection goes back to the
        // first note.
        if (this.recordCount > 0) {
            if (this.canvas.scrollMenu != null) {
                this.canvas.scrollMenu.stopScroll();
            }

            this.canvas.scrollMenu = new ScrollMenu(this.canvas, this.noteTexts, this.pageEnds, (Vector)null, this.left, this.top, this.width, this.height);
            this.canvas.scrollMenu.setSoftKeys(this.canvas.labelFive, null, this.canvas.labelFour);
            this.canvas.scrollMenu.setArrowImage(this.background);
            this.selectedIndex = 0;
        } else {
            // With no notes left, browsing ends and the item menu and drawer come back.
            this.canvas.scrollMenu.stopScroll();
            this.canvas.scrollMenu.setActive(false);
            this.canvas.scrollMenu = null;
            this.browsing = false;
            this.canvas.itemListMenu.reset();
            this.canvas.drawerPanel.setActive(true);
        }

        this.canvas.repaint();
    }

    /**
     * Writes the open page as a new record, deletes the record it replaces, shows a save banner
     * and rebuilds the list. An empty page writes nothing and shows no banner.
     */
    private void saveNote() {
        if (this.canvas.reader.dirty) {
            this.canvas.bookPage.commitEdits();
        }

        this.payload = null;
        // The last byte of the page data is not stored. A 4-byte page keeps its first 3 bytes.
        this.payload = new byte[this.canvas.bookPage.getPageDataCopy().length - 1];

        int i;
        for(i = 0; i < this.payload.length; ++i) {
            this.payload[i] = this.canvas.bookPage.getPageDataCopy()[i];
        }

        if (this.payload.length > 0) {
            StringBuffer buffer = new StringBuffer();

            try {
                this.store = RecordStore.openRecordStore("noteRS", true);
                // When the store reports no free space, no record is written, but the banner and
                // the reload below still run.
                if (this.store.getSizeAvailable() > 0) {
                    // Record layout: item count, the items, then the payload bytes, all ':'-separated
                    buffer.append(this.currentItems.size());

                    for(i = 0; i < this.currentItems.size(); ++i) {
                        buffer.append(":");
                        // Items are parsed and re-appended, so a non-numeric item throws
                        // NumberFormatException before any record is written.
                        buffer.append(Integer.parseInt(this.currentItems.elementAt(i) + ""));
                    }

                    for(i = 0; i < this.payload.length; ++i) {
                        buffer.append(":");
                        buffer.append(this.payload[i]);
                    }

                    int newId;
                    try {
                        // Every character is an ASCII digit, '-' or ':', so the byte count equals
                        // buffer.length(). Items "10","11" with payload {5,-3} give
                        // "2:10:11:5:-3".
                        newId = this.store.addRecord(buffer.toString().getBytes(), 0, buffer.length());
                    } catch (RecordStoreException e) {
                        // The store is closed before the exception is rethrown to the outer catch,
                        // which only prints it.
                        this.store.closeRecordStore();
                        throw e;
                    }

                    buffer.delete(0, buffer.length());
                    // The old record of an edited note goes only once its replacement is written.
                    if (this.selectedRecordId != -1) {
                        try {
                            // A failed delete is only printed, so the old and new records both
                            // remain.
                            this.store.deleteRecord(this.selectedRecordId);
                        } catch (RecordStoreException e) {
                            e.printStackTrace();
                        }
                    }

                    // Later saves now replace the record just written.
                    this.selectedRecordId = newId;
                }

                if (this.canvas.banner == null) {
                    this.canvas.banner = new DelayedAction(this.canvas, this.canvas.saveImage, this.canvas.saveText, 1000L);
                    this.canvas.banner.start();
                } else {
                    this.canvas.banner.update(this.canvas.saveImage, this.canvas.saveText, 1000L);
                    this.canvas.banner.start();
                }

                this.store.closeRecordStore();
                // loadRecords reopens the store, so it is closed first; the reload picks up the
                // new record.
                this.loadRecords();
                // The scrollbar state is read before the list is rebuilt and restored afterwards
                // with the page's bounds and paging.
                boolean cursorActive = this.canvas.scrollBar.isActive();
                if (this.recordCount > 0) {
                    if (this.canvas.scrollMenu != null) {
                        this.canvas.scrollMenu.stopScroll();
                        this.canvas.scrollMenu = null;
                    }

                    this.canvas.scrollMenu = new ScrollMenu(this.canvas, this.noteTexts, this.pageEnds, (Vector)null, this.left, this.top, this.width, this.height);
                    this.canvas.scrollMenu.setSoftKeys(this.canvas.labelFive, null, this.canvas.labelSix);
                    this.canvas.scrollMenu.setArrowImage(this.background);
                    this.canvas.scrollMenu.setActive(false);
                }

                if (cursorActive) {
                    // In full-screen mode the bar spans from the top edge instead of sitting
                    // inside the borders.
                    if (MBook.FULLSCR == 1) {
                        this.canvas.scrollBar.setBounds(0, 2, BookCanvas.screenHeight - MBook.BORDER_DOWN - 2);
                    } else {
                        this.canvas.scrollBar.setBounds(MBook.BORDER_LEFT, MBook.BORDER_UP + 3, BookCanvas.screenHeight - MBook.BORDER_DOWN - 3);
                    }

                    // Paging uses the reader's hidden row count (rowCount - visibleRows) and its
                    // line height.
                    this.canvas.scrollBar.setPaging(this.canvas.reader.rowCount - this.canvas.reader.visibleRows, this.canvas.reader.lineHeight);
                    this.canvas.scrollBar.setActive(cursorActive);
                }

                return;
            } catch (RecordStoreFullException e) {
                e.printStackTrace();
            } catch (RecordStoreNotFoundException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Puts the keypad into text input (state 2) and clears the pending signs, so the next paint
     * does not save, while leaving the reader unlocked.
     */
    public final void reset() {
        if (BookCanvas.touchEnabled) {
            this.canvas.virtualKeypad.setState(2);
            BookCanvas.inputMode = 2;
        }

        // Sets deletable and dirty to true, the opposite of what paint sets after a save,
        // so the next saveNote commits pending page edits first.
        this.canvas.bookPage.pendingSigns.removeAllElements();
        this.canvas.reader.deletable = true;
        this.canvas.reader.dirty = true;
        this.canvas.reader.scrollLocked = false;
        this.canvas.keypad.clear();
        this.canvas.conversationView = null;
    }

    /**
     * True from construction until disableReady is called.
     */
    public final boolean isReady() {
        return this.ready;
    }

    /**
     * Always clears the flag; the argument is ignored.
     */
    public final void disableReady(boolean value) {
        this.ready = false;
    }
}
