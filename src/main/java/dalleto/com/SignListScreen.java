/*
 * Lists the sign records saved in the "signRS" record store and lets the user either open one in a
 * BookPage or delete it. Each record is a colon-separated string: a resource path, two integers
 * for BookPage.showPage, then one or more names shown in a ScrollMenu. The browsing flag holds the
 * screen's state. When it is false the two-action itemListMenu has focus, and when it is true the
 * ScrollMenu of records has focus. A first -7 command moves from the action menu to the list and
 * records the chosen action in selectedAction, and a second -7 carries that action out. handleKey
 * and handleCommand both feed moveUp and moveDown, which keep selectedIndex in step with the app's
 * ScrollMenu.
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

public final class SignListScreen {
    /**
     * These bounds (posX, posY, width, height) are passed unchanged to every ScrollMenu and
     * BookPage this screen builds.
     */
    private int posX;
    private int posY;
    /**
     * Reopened by loadRecords and deleteSelected. Each of them closes it again before returning,
     * including after a record-store exception.
     */
    private RecordStore store;
    private int width;
    private int height;
    /**
     * Number of records loaded. At zero this screen builds no ScrollMenu, and -7 shows the
     * empty-list banner instead of entering browsing.
     */
    private int recordCount;
    /**
     * One row per record: the resource path, then two integer strings passed to BookPage.showPage.
     * Row order follows the record enumeration.
     */
    private String[][] entries;
    /**
     * Every name from every record, in record order, so a record holding k names adds k elements.
     */
    private Vector signNames;
    /**
     * One element per record, holding as a string the size of signNames right after that record
     * was parsed. This makes it a running total: records with 2 and 3 names give "2" and "5".
     */
    private Vector signCounts;
    private BookCanvas app;
    private boolean active;
    /**
     * False while the two-action itemListMenu has focus, true while the ScrollMenu of records has
     * focus.
     */
    private boolean browsing;
    /**
     * Position in the ScrollMenu. It is used both as the entries row to open and as the
     * enumeration position to delete.
     */
    private int selectedIndex;
    private Image background;
    /**
     * Action picked from itemListMenu when browsing began: 0 opens the selected record, 1 deletes
     * it.
     */
    private int selectedAction;

    // Constructor
    public SignListScreen(BookCanvas app, int x, int y, int width, int height) {
        this.app = app;
        this.posX = x;
        this.posY = y;
        this.width = width;
        this.height = height;

        // A missing image leaves background null. The IOException is swallowed and the screen
        // still opens.
        try {
            this.background = Image.createImage("/gfx/66.png");
        } catch (IOException e) {
        }

        if (BookCanvas.touchEnabled) {
            this.app.virtualKeypad.setState(1);
            BookCanvas.inputMode = 1;
        }

        this.active = true;
        this.app.gameBoard.setInverted(true);
        BookCanvas.screenMode = 6;

        this.signNames = new Vector();
        this.signCounts = new Vector();
        this.loadRecords();

        // The list is built but left inactive, together with the scroll bar, because the screen
        // starts in the action menu. Any earlier ScrollMenu on the app is stopped first so its
        // scrolling does not keep running.
        if (this.recordCount > 0) {
            if (this.app.scrollMenu != null) {
                this.app.scrollMenu.stopScroll();
                this.app.scrollMenu = null;
            }

            this.app.scrollMenu = new ScrollMenu(this.app, this.signNames, this.signCounts, null,
                    this.posX, this.posY, this.width, this.height);
            this.app.scrollMenu.setSoftKeys(this.app.labelFive, this.app.labelFour, this.app.labelSeven);
            this.app.scrollMenu.setArrowImage(this.background);
            this.app.scrollMenu.setActive(false);
            this.app.scrollBar.setActive(false);
        }

        this.browsing = false;
        // Positions 0 and 1 of these two items are the selectedAction values that handleCommand
        // acts on under -7.
        this.app.itemListMenu.setItems(new short[][]{
            {123, 121, 8, 129, 38, 99, 112, 92, 8, 13},
            {91, 28, 51, 99, 112, 92, 70}
        });
        this.app.itemListMenu.reset();
    }

    /**
     * Music is paused on every call. Beyond that, this only draws the single soft key for the case
     * where the list is being browsed but holds no records.
     */
    public final void paint(Graphics g) {
        this.app.pauseMusic();
        if (this.browsing && this.recordCount <= 0) {
            if (BookCanvas.touchEnabled) {
                this.app.virtualKeypad.setIcons(this.app.labelFive, null, null);
            } else {
                this.app.gameBoard.drawFooter(g, this.app.labelFive, null, null, false);
            }
        }
    }

    /**
     * Key 3 moves down and key 4 moves up. Key 1 is passed with the last two parameters to
     * itemListMenu.handlePointerEvent, but only while the action menu has focus.
     */
    public final void handleKey(int key, int param1, int param2, int param3, int param4) {
        if (key == 3) {
            this.moveDown();
        } else if (key == 4) {
            this.moveUp();
        } else if (key == 1 && !this.browsing) {
            this.app.itemListMenu.handlePointerEvent(key, param3, param4, this);
        }
    }

    public final void handleCommand(int command) {
        switch (command) {
            case -7:
                // Outside browsing, -7 stores the chosen action and hands focus to the list with
                // row 0 selected. While browsing, it applies that stored action to selectedIndex.
                if (!this.browsing) {
                    if (this.recordCount > 0) {
                        this.selectedAction = this.app.itemListMenu.getSelectedIndex();
                        switch (this.selectedAction) {
                            // Open mode: the drawer panel is disabled and labelSeven is the third
                            // soft key.
                            case 0:
                                this.app.itemListMenu.handleCommand(-6);
                                this.app.drawerPanel.setActive(false);
                                this.app.scrollMenu.setSoftKeys(this.app.labelFive, null, this.app.labelSeven);
                                this.app.scrollMenu.setActive(true);
                                this.app.scrollBar.setActive(this.app.scrollMenu.scrollable);
                                this.selectedIndex = 0;
                                this.app.scrollMenu.resetSelection(0);
                                this.browsing = true;
                                this.app.repaint();
                                break;

                            // Delete mode: the same setup, but with labelFour as the third soft
                            // key, so the two modes differ only in that label and in
                            // selectedAction.
                            case 1:
                                this.app.itemListMenu.handleCommand(-6);
                                this.app.drawerPanel.setActive(false);
                                this.app.scrollMenu.setSoftKeys(this.app.labelFive, null, this.app.labelFour);
                                this.app.scrollMenu.setActive(true);
                                this.app.scrollBar.setActive(this.app.scrollMenu.scrollable);
                                this.selectedIndex = 0;
                                this.app.scrollMenu.resetSelection(0);
                                this.browsing = true;
                                this.app.repaint();
                                break;
                        }
                    } else {
                        // With no records, an existing banner is updated and restarted with the
                        // empty-list text for 1000 ms rather than a second banner being created.
                        if (this.app.banner == null) {
                            this.app.banner = new DelayedAction(this.app, this.app.emptyListText, null, 1000L);
                            this.app.banner.start();
                        } else {
                            this.app.banner.update(this.app.emptyListText, null, 1000L);
                            this.app.banner.start();
                        }
                        this.app.repaint();
                    }
                } else if (this.recordCount > 0) {
                    switch (this.selectedAction) {
                        case 0:
                            // Entries whose path starts with "/poems/" are not opened as a
                            // BookPage; the app just hides all screens.
                            if (this.entries[this.selectedIndex][0].startsWith("/poems/")) {
                                this.app.hideAllScreens();
                                this.app.repaint();
                                break;
                            }
                            // The board animation is stopped while the new BookPage is built and
                            // turned to its page, then restarted. The bookmark list is dropped.
                            this.app.gameBoard.stopAnimation();
                            this.app.bookPage = null;
                            this.app.slideOffset = -BookCanvas.screenWidth;
                            this.app.bookPage = new BookPage(this.app, this.posX, this.posY,
                                    this.width, this.height, this.entries[this.selectedIndex][0]);
                            this.app.bookmarkList = null;
                            // Fields 1 and 2 must parse as integers, or parseInt throws
                            // NumberFormatException, which nothing here catches.
                            this.app.bookPage.showPage(Integer.parseInt(this.entries[this.selectedIndex][1]),
                                    Integer.parseInt(this.entries[this.selectedIndex][2]), true);
                            this.app.gameBoard.startAnimation();
                            if (BookCanvas.touchEnabled) {
                                this.app.virtualKeypad.setEnabled(true);
                            }
                            new TransitionAnimator(this.app, 6, new boolean[]{true, false});
                            // Marks the app's sign list screen inactive once the page transition
                            // has been started.
                            this.app.signListScreen.active = false;
                            break;

                        case 1:
                            deleteSelected();
                            break;
                    }
                }
                break;

            case -6:
                // While browsing, -6 only returns focus to the action menu and keeps this screen.
                // Otherwise it tears the screen down.
                if (this.browsing) {
                    this.app.itemListMenu.reset();
                    this.app.drawerPanel.setActive(true);
                    this.browsing = false;
                    if (this.app.scrollMenu != null) {
                        this.app.scrollMenu.setActive(false);
                        this.app.scrollMenu.stopScroll();
                    }
                    this.app.scrollBar.setActive(false);
                    this.active = true;
                    this.app.repaint();
                } else {
                    // Leaving the screen clears and unlocks the keypad, then stops and drops the
                    // ScrollMenu and the banner. The app's reference to this screen is set to null
                    // last.
                    this.app.itemListMenu.handleCommand(-6);
                    this.app.keypad.clear();
                    this.app.keypad.setLocked(false);
                    if (this.app.scrollMenu != null) {
                        this.app.scrollMenu.stopScroll();
                        this.app.scrollMenu = null;
                    }
                    if (this.app.banner != null) {
                        this.app.banner.stop();
                        this.app.banner = null;
                    }
                    this.app.drawerPanel.resume();
                    // When MBook.MSHOW is nonzero, the board animation is stopped, and so is the
                    // virtual keypad animation on touch devices. An inverted board then has its
                    // animation restarted with its timer stopped.
                    if (MBook.MSHOW != 0) {
                        if (BookCanvas.touchEnabled) {
                            this.app.virtualKeypad.stopAnimation();
                        }
                        this.app.gameBoard.stopAnimation();
                    }
                    if (this.app.gameBoard.isInverted()) {
                        this.app.gameBoard.startAnimation();
                        this.app.gameBoard.stopTimer();
                    }
                    this.app.repaint();
                    this.app.signListScreen = null;
                }
                break;

            case -5:
                break;

            case -2:
                this.moveDown();
                break;

            case -1:
                this.moveUp();
                break;
        }
    }

    /**
     * Rebuilds entries, signNames and signCounts from every record in "signRS", creating the store
     * if it does not exist. When the store is empty, recordCount becomes 0 but the three
     * collections keep their previous contents.
     */
    private void loadRecords() {
        boolean open = false;
        try {
            this.store = RecordStore.openRecordStore("signRS", true);
            open = true;
            RecordEnumeration enumeration = this.store.enumerateRecords(null, null, false);

            this.recordCount = enumeration.numRecords();
            if (this.recordCount > 0) {
                this.entries = new String[this.recordCount][3];
                this.signNames = new Vector();
                this.signCounts = new Vector();
                int index = 0;
                while (enumeration.hasNextElement()) {
                    // Example: "/a:3:7:x:y" gives the row {"/a", "3", "7"}, adds "x" and "y" to
                    // signNames, and then adds "2" if these are the first names. A record ending
                    // right after its third colon adds one empty name.
                    String record = new String(enumeration.nextRecord());
                    // A record with fewer than three colons makes substring receive -1 and throw
                    // StringIndexOutOfBoundsException. None of the catch clauses handle it, but
                    // finally still closes the store.
                    int colon1 = record.indexOf(":");
                    this.entries[index][0] = record.substring(0, colon1);
                    String rest = record.substring(colon1 + 1);
                    int colon2 = rest.indexOf(":");
                    this.entries[index][1] = rest.substring(0, colon2);
                    rest = rest.substring(colon2 + 1);
                    int colon3 = rest.indexOf(":");
                    this.entries[index][2] = rest.substring(0, colon3);
                    rest = rest.substring(colon3 + 1);
                    int colonPos;
                    while (true) {
                        colonPos = rest.indexOf(":");
                        if (colonPos == -1) {
                            break;
                        }
                        this.signNames.addElement(rest.substring(0, colonPos));
                        rest = rest.substring(colonPos + 1);
                    }
                    this.signNames.addElement(rest.substring(0, rest.length()));
                    this.signCounts.addElement(this.signNames.size() + "");
                    index++;
                }
            }
            // Closing here and clearing open means finally closes the store only when an exception
            // left it open.
            this.store.closeRecordStore();
            open = false;
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        } finally {
            if (open) {
                try {
                    this.store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
    }

    /**
     * In the action menu this sends -1 to itemListMenu. While browsing it moves the ScrollMenu and
     * copies its index into selectedIndex. The size check skips the ScrollMenu when no names were
     * loaded, since this screen builds one only when records exist.
     */
    private void moveUp() {
        if (this.browsing) {
            if (this.signCounts.size() > 0) {
                this.app.scrollMenu.moveUp();
                this.selectedIndex = this.app.scrollMenu.getSelectedIndex();
            }
        } else {
            this.app.itemListMenu.handleCommand(-1);
        }
    }

    /**
     * Mirror of moveUp, sending -2 to the action menu.
     */
    private void moveDown() {
        if (this.browsing) {
            if (this.signCounts.size() > 0) {
                this.app.scrollMenu.moveDown();
                this.selectedIndex = this.app.scrollMenu.getSelectedIndex();
            }
        } else {
            this.app.itemListMenu.handleCommand(-2);
        }
    }

    /**
     * Re-enters the screen straight into browsing: records are reloaded and a fresh active
     * ScrollMenu starts at row 0. selectedAction keeps its last value, so the next -7 repeats that
     * action.
     */
    public final void show() {
        this.app.hideAllScreens();
        this.loadRecords();

        this.app.itemListMenu.setItems(new short[][]{
            {123, 121, 8, 129, 38, 99, 112, 92, 8, 13},
            {91, 28, 51, 99, 112, 92, 70}
        });

        if (this.recordCount > 0) {
            if (this.app.scrollMenu != null) {
                this.app.scrollMenu.stopScroll();
                this.app.scrollMenu = null;
            }

            this.app.scrollMenu = new ScrollMenu(this.app, this.signNames, this.signCounts, null,
                    this.posX, this.posY, this.width, this.height);
            this.app.scrollMenu.setSoftKeys(this.app.labelFive, null, this.app.labelSeven);
            this.app.scrollMenu.setArrowImage(this.background);
            this.app.scrollMenu.setActive(true);
            this.app.scrollMenu.resetSelection(0);
        }

        this.selectedIndex = 0;
        this.browsing = true;
        this.app.gameBoard.setInverted(true);

        if (BookCanvas.touchEnabled) {
            this.app.virtualKeypad.setState(1);
            BookCanvas.inputMode = 1;
        }

        BookCanvas.screenMode = 6;
    }

    /**
     * Deletes the record at position selectedIndex of a fresh enumeration and rebuilds the
     * collections from the rest in one pass. With 3 records and selectedIndex 1, position 0 fills
     * entries[0], position 1 is deleted by id, position 2 fills entries[1], and recordCount ends
     * at 2.
     */
    private void deleteSelected() {
        boolean open = false;
        try {
            this.store = RecordStore.openRecordStore("signRS", true);
            open = true;
            RecordEnumeration enumeration = this.store.enumerateRecords(null, null, false);

            this.recordCount = enumeration.numRecords();
            // A single record is removed only when at least two exist. With one or none, the whole
            // store is deleted instead.
            if (this.recordCount > 1) {
                this.recordCount--;

                this.entries = new String[this.recordCount][3];
                this.signCounts.removeAllElements();
                this.signNames.removeAllElements();

                int index = 0;
                int recIndex = 0;
                while (enumeration.hasNextElement()) {
                    if (recIndex != this.selectedIndex) {
                        String record = new String(enumeration.nextRecord());
                        int colon1 = record.indexOf(":");
                        this.entries[index][0] = record.substring(0, colon1);
                        String rest = record.substring(colon1 + 1);
                        int colon2 = rest.indexOf(":");
                        this.entries[index][1] = rest.substring(0, colon2);
                        rest = rest.substring(colon2 + 1);
                        int colon3 = rest.indexOf(":");
                        this.entries[index][2] = rest.substring(0, colon3);
                        rest = rest.substring(colon3 + 1);
                        int colonPos;
                        while (true) {
                            colonPos = rest.indexOf(":");
                            if (colonPos == -1) {
                                break;
                            }
                            this.signNames.addElement(rest.substring(0, colonPos));
                            rest = rest.substring(colonPos + 1);
                        }
                        this.signNames.addElement(rest.substring(0, rest.length()));
                        this.signCounts.addElement(this.signNames.size() + "");
                        index++;
                        recIndex++;
                    } else {
                        // nextRecordId also advances the enumeration, so the deleted record is
                        // consumed just as nextRecord would consume it.
                        this.store.deleteRecord(enumeration.nextRecordId());
                        recIndex++;
                    }
                }
            } else {
                this.recordCount = 0;
                this.signCounts.removeAllElements();
                this.signNames.removeAllElements();
                this.entries = null;
                // The store is closed first because RMS will not delete a record store that is
                // still open.
                this.store.closeRecordStore();
                open = false;
                RecordStore.deleteRecordStore("signRS");
            }
            // In the single-record branch the store was already closed above, so only the
            // multi-record branch closes it here.
            if (this.recordCount > 0) {
                this.store.closeRecordStore();
                open = false;
            }
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        } finally {
            if (open) {
                try {
                    this.store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }

        // If records remain, a new ScrollMenu in delete mode replaces the old one and selection
        // restarts at 0. Otherwise focus returns to the action menu and the list is dropped.
        if (this.recordCount > 0) {
            this.app.scrollMenu.stopScroll();
            this.app.scrollMenu = new ScrollMenu(this.app, this.signNames, this.signCounts, null,
                    this.posX, this.posY, this.width, this.height);
            this.app.scrollMenu.setSoftKeys(this.app.labelFive, null, this.app.labelFour);
            this.app.scrollMenu.setArrowImage(this.background);
            this.selectedIndex = 0;
        } else {
            this.app.itemListMenu.reset();
            this.app.drawerPanel.setActive(true);
            this.app.scrollMenu.stopScroll();
            this.app.scrollMenu.setActive(false);
            this.app.scrollMenu = null;
            this.browsing = false;
        }
        this.app.repaint();
    }

    public final boolean isActive() {
        return this.active;
    }

    /**
     * The argument is ignored; every call sets active to false.
     */
    public final void setActive(boolean flag) {
        this.active = false;
    }
}
