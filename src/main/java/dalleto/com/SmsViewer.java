/*
 * Runs a screen that lists saved messages from the "smsRS" record store and either opens one as a
 * BookPage or deletes it. Two flags pick the mode: both false means the action menu (load or
 * delete), menuOpen means the scrolling message list, and detailShown means a message is on
 * screen. Key and pointer input arrive through handleCommand and handlePointerEvent. These send
 * them to scrollUp, scrollDown or the components hung on the shared canvas, such as scrollMenu,
 * itemListMenu and bookPage. The three record methods parse the same colon-separated format and
 * count enumeration positions, so selectedIndex means the same record in each of them. The
 * constructor registers the list and menu on the canvas first, and pressing back from the action
 * menu clears canvas.smsViewer.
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

public final class SmsViewer {

    /**
     * Shared host; the scroll list, item menu, scroll bar, book page and footer this screen drives
     * all live on it.
     */
    private BookCanvas canvas;
    /**
     * Used as the arrow image of every scroll list built here; stays null if the resource cannot
     * be loaded.
     */
    private Image banner;
    /**
     * Set true by the constructor and false by unload; only read through isLoaded.
     */
    private boolean loaded;
    /**
     * Rectangle handed unchanged to every ScrollMenu and BookPage this class creates.
     */
    private int areaX, areaY, areaWidth, areaHeight;

    private RecordStore recordStore;
    /**
     * Record total from the last enumeration, lowered by one after a delete; the list is only
     * built or shown while it is above zero.
     */
    private int recordCount;
    /**
     * Zero-based position of the highlighted message in enumeration order, matched against a
     * running counter when loading or deleting.
     */
    private int selectedIndex;
    /**
     * Row taken from the item menu when an action is chosen; 0 means load and 1 means delete, as
     * the switch cases show.
     */
    private int menuState;
    /**
     * Byte values of the last loaded message, passed to the BookPage.
     */
    private byte[] selectedBytes;

    /**
     * Titles of every record laid end to end, in enumeration order.
     */
    private Vector entries;
    /**
     * Running title totals as strings, one per record; records with 2 and 3 titles give entries of
     * five titles and counts "2", "5".
     */
    private Vector entryCounts;

    private boolean detailShown;
    private boolean menuOpen;

    public SmsViewer(
            BookCanvas m,
            int ax, int ay, int aw, int ah) {
        // On touch devices the keypad is put in state 1 and the input mode is set to 1 before
        // anything is drawn.
        if (BookCanvas.touchEnabled) {
            m.virtualKeypad.setState(1);
            BookCanvas.inputMode = 1;
        }
        canvas = m;
        areaX = ax;
        areaY = ay;
        areaWidth = aw;
        areaHeight = ah;
        // A failed image load is ignored, so banner may stay null.
        try {
            banner = Image.createImage("/gfx/68.png");
        } catch (IOException ioe) {
        }
        loaded = true;
        canvas.gameBoard.setInverted(true);
        BookCanvas.screenMode = 8;

        // Both vectors are created before loading because loadRecords only replaces them when
        // records exist, while scrollUp, scrollDown and deleteSelected read them in every case.
        entries = new Vector();
        entryCounts = new Vector();
        loadRecords();
        // A list is built only when at least one record exists; any earlier list on the canvas is
        // stopped and dropped first.
        if (recordCount > 0) {
            if (canvas.scrollMenu != null) {
                canvas.scrollMenu.stopScroll();
                canvas.scrollMenu = null;
            }
            canvas.scrollMenu = new ScrollMenu(
                    canvas, entries, entryCounts, null, areaX, areaY, areaWidth, areaHeight);
            canvas.scrollMenu.setSoftKeys(
                    canvas.labelFive, canvas.labelFour, canvas.labelSeven);
            canvas.scrollMenu.setArrowImage(banner);
            // The list starts inactive and is switched on once an action is picked from the item
            // menu.
            canvas.scrollMenu.setActive(false);
        }
        canvas.scrollBar.setActive(false);

        detailShown = false;
        menuOpen = false;
        menuState = 0;
        canvas.itemListMenu.setItems(new short[][]{
                    {
                        123, 121,
                        8, 129,
                        38, 82,
                        130, 8,
                        122, 56,
                        125, 8
                    },
                    {
                        91, 28,
                        51, 82,
                        130, 8,
                        122, 56
                    }
                });
        canvas.itemListMenu.reset();
    }

    /**
     * Draws only a one-label footer, or sets the matching keypad icons on touch devices, and only
     * when a message is shown or the list is open with no records.
     */
    public final void paint(Graphics g) {
        canvas.pauseMusic();
        if (detailShown) {
            if (BookCanvas.touchEnabled) {
                canvas.virtualKeypad.setIcons(canvas.labelFive, null, null);
            } else {
                canvas.gameBoard.drawFooter(g, canvas.labelFive, null, null, false);
            }
        } else if (menuOpen) {
            if (recordCount <= 0) {
                if (BookCanvas.touchEnabled) {
                    canvas.virtualKeypad.setIcons(canvas.labelFive, null, null);
                } else {
                    canvas.gameBoard.drawFooter(g, canvas.labelFive, null, null, false);
                }
            }
        }
    }

    /**
     * Event 3 scrolls down, event 4 scrolls up, and event 1 goes to the item menu only while the
     * action menu is showing; other events do nothing here.
     */
    public final void handlePointerEvent(
            int event, int cx, int cy, int dx, int dy) {
        if (event == 3) {
            scrollDown();
        } else if (event == 4) {
            scrollUp();
        } else if (event == 1) {
            if (!menuOpen) {
                canvas.itemListMenu.handlePointerEvent(event, dx, dy, this);
            }
        }
    }

    /**
     * -1 and -2 scroll, -3 and -4 go to the page only while a message is shown, -7 selects and -6
     * goes back one mode.
     */
    public final void handleCommand(int action) {
        switch (action) {
            case -1:
                scrollUp();
                break;
            case -2:
                scrollDown();
                break;
            case -4:
                if (detailShown) {
                    canvas.bookPage.handleKey(-4);
                }
                break;
            case -3:
                if (detailShown) {
                    canvas.bookPage.handleKey(-3);
                }
                break;
            case -7:
                if (!detailShown) {
                    if (menuOpen) {
                        // Inside the list, the action chosen earlier decides what the select key
                        // does: 0 opens the highlighted message and 1 deletes it.
                        if (recordCount > 0) {
                            switch (menuState) {
                                // load
                                case 0:
                                    // The record is read using selectedIndex, which scrollUp and
                                    // scrollDown keep in step with the list's highlight.
                                    detailShown = true;
                                    loadSelectedRecord();
                                    canvas.slideOffset = -BookCanvas.screenWidth;
                                    canvas.scrollBar.setActive(false);

                                    // The page is built from the bytes just loaded; if loading
                                    // threw, selectedBytes keeps whatever it held before.
                                    canvas.bookPage = new BookPage(
                                            canvas, areaX, areaY, areaWidth, areaHeight, selectedBytes);
                                    canvas.bookmarkList = null;
                                    canvas.scrollMenu.stopScroll();
                                    canvas.scrollMenu.setActive(false);
                                    canvas.gameBoard.stopAnimation();
                                    canvas.gameBoard.startAnimation();

                                    if (BookCanvas.touchEnabled) {
                                        canvas.virtualKeypad.setState(1);
                                        BookCanvas.inputMode = 1;
                                        canvas.virtualKeypad.setEnabled(true);
                                    }
                                    new TransitionAnimator(canvas, 6, new boolean[]{true, false});
                                    break;
                                // delete
                                case 1:
                                    deleteSelected();
                                    break;
                            }
                        }
                    } else {
                        if (recordCount > 0) {
                            // Both item rows open the same list, reset to its first message, and
                            // differ only in the right soft key (labelSeven for load, labelFour
                            // for delete).
                            menuState = canvas.itemListMenu.getSelectedIndex();
                            canvas.drawerPanel.setActive(false);
                            switch (menuState) {
                                // load
                                case 0:
                                    canvas.itemListMenu.handleCommand(-6);
                                    // Resetting both the field and the list to 0 keeps them in
                                    // agreement before any scrolling.
                                    selectedIndex = 0;
                                    canvas.scrollMenu.resetSelection(0);
                                    canvas.scrollMenu.setSoftKeys(
                                            canvas.labelFive, null, canvas.labelSeven);
                                    canvas.scrollMenu.setActive(true);
                                    // The scroll bar is shown only when the list reports that it
                                    // can scroll.
                                    canvas.scrollBar.setActive(canvas.scrollMenu.scrollable);
                                    menuOpen = true;
                                    canvas.repaint();
                                    break;
                                // delete
                                case 1:
                                    canvas.itemListMenu.handleCommand(-6);
                                    selectedIndex = 0;
                                    canvas.scrollMenu.resetSelection(0);
                                    canvas.scrollMenu.setSoftKeys(
                                            canvas.labelFive, null, canvas.labelFour);
                                    canvas.scrollMenu.setActive(true);
                                    canvas.scrollBar.setActive(canvas.scrollMenu.scrollable);
                                    menuOpen = true;
                                    canvas.repaint();
                                    break;
                            }
                        } else {
                            // With no records the list is not opened; a 1000 ms DelayedAction on
                            // canvas.banner is started, or the existing one is updated and
                            // restarted.
                            if (canvas.banner == null) {
                                canvas.banner = new DelayedAction(
                                        canvas, canvas.timer, null, 1000L);
                                canvas.banner.start();
                            } else {
                                canvas.banner.update(
                                        canvas.timer, null, 1000L);
                                canvas.banner.start();
                            }
                            canvas.repaint();
                        }
                    }
                }
                break;
            case -6:
                // Back from a message returns to the list, but only if a list exists; the scroll
                // bar bounds are recomputed from the MBook border constants.
                if (detailShown) {
                    if (canvas.scrollMenu != null) {
                        detailShown = false;
                        menuOpen = true;
                        canvas.scrollBar.setBounds(
                                MBook.BORDER_LEFT, MBook.BORDER_UP + 3,
                                BookCanvas.screenHeight - MBook.BORDER_DOWN - 3);
                        canvas.scrollMenu.setActive(true);
                        canvas.scrollMenu.updateScrollbar();
                        canvas.scrollBar.setActive(canvas.scrollMenu.scrollable);
                        canvas.gameBoard.stopAnimation();
                        canvas.reader.handleKey(-6);
                        canvas.reader.cancelSelection();
                        // The page is dropped once detailShown is false, so -3, -4 and scrolling
                        // no longer reach it.
                        canvas.bookPage = null;

                        canvas.itemListMenu.handleCommand(-6);
                        canvas.repaint();
                    }
                } else if (menuOpen) {
                    // Back from the list returns to the action menu and reactivates the drawer
                    // panel.
                    canvas.itemListMenu.reset();
                    canvas.drawerPanel.setActive(true);
                    menuOpen = false;
                    detailShown = false;
                    if (canvas.scrollMenu != null) {
                        canvas.scrollMenu.setActive(false);
                        canvas.scrollMenu.stopScroll();
                    }
                    canvas.scrollBar.setActive(false);
                    canvas.repaint();
                } else {
                    // leave the SMS screen
                    canvas.itemListMenu.handleCommand(-6);
                    if (canvas.scrollMenu != null) {
                        canvas.scrollMenu.stopScroll();
                        canvas.scrollMenu = null;
                    }

                    if (canvas.banner != null) {
                        canvas.banner.stop();
                        canvas.banner = null;
                    }
                    canvas.drawerPanel.resume();
                    // When MSHOW is nonzero, animation restarts; if the board is still inverted,
                    // as the constructor left it, animation and timer are stopped again right
                    // after.
                    if (MBook.MSHOW != 0) {
                        if (BookCanvas.touchEnabled) {
                            canvas.virtualKeypad.setEnabled(true);
                        }
                        canvas.gameBoard.startAnimation();
                    }
                    if (canvas.gameBoard.isInverted()) {
                        canvas.gameBoard.stopAnimation();
                        canvas.gameBoard.stopTimer();
                    }
                    canvas.repaint();
                    canvas.smsViewer = null;
                }
                break;
        }
    }

    // Each record is "count:title_1:...:title_count:byte:byte:...".
    private void loadRecords() {
        // For "2:Hi:Yo:72:105" the count 2 adds "Hi" and "Yo" to entries, skips "72:105", and
        // appends the running total to entryCounts.
        try {
            String record;
            // Passing true creates the store if it is absent, so a first run sees zero records.
            recordStore = RecordStore.openRecordStore("smsRS", true);
            // The enumeration has no filter or comparator; loadSelectedRecord and deleteSelected
            // enumerate the same way, so positions line up.
            RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
            recordCount = re.numRecords();
            if (recordCount > 0) {
                entries = new Vector();
                entryCounts = new Vector();
                while (re.hasNextElement()) {
                    record = new String(re.nextRecord());
                    int split = record.indexOf(":");
                    // A leading count that is not a number throws NumberFormatException, which
                    // none of these catch clauses handle.
                    int size = Integer.parseInt(record.substring(0, split));
                    record = record.substring(split + 1);

                    for (int i = 0; i < size; i++) {
                        split = record.indexOf(":");
                        entries.addElement(record.substring(0, split));
                        record = record.substring(split + 1);
                    }

                    // Appends the total so far, not this record's own count.
                    entryCounts.addElement(entries.size() + "");
                }
                re.reset();
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Walks the enumeration, skipping records until the counter reaches selectedIndex, then
     * decodes that record's bytes and stops.
     */
    private void loadSelectedRecord() {
        String record;
        Vector data = new Vector();
        try {
            recordStore = RecordStore.openRecordStore("smsRS", true);
            int counter = 0;
            RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                if (counter != selectedIndex) {
                    re.nextRecord();
                    counter++;
                } else {
                    record = new String(re.nextRecord());
                    int split = record.indexOf(":");
                    int size = Integer.parseInt(record.substring(0, split));
                    record = record.substring(split + 1);

                    // skip the titles, the rest are the message bytes
                    for (int i = 0; i < size; i++) {
                        split = record.indexOf(":");
                        record = record.substring(split + 1);
                    }

                    // For "2:Hi:Yo:72:105", once the titles are skipped "72:105" yields "72", then
                    // the remainder "105" is added after the loop, giving bytes 72 and 105.
                    while ((split = record.indexOf(":")) != -1) {
                        data.addElement(record.substring(0, split));
                        record = record.substring(split + 1);
                    }
                    data.addElement(record.substring(0, record.length()));

                    selectedBytes = null;
                    selectedBytes = new byte[data.size()];
                    for (int i = 0; i < data.size(); i++) {
                        // Each value must fit Byte.parseByte's range of -128 to 127.
                        selectedBytes[i] = Byte.parseByte(data.elementAt(i) + "");
                    }
                    break;
                }
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Sends the up key to the page, the list or the item menu according to the mode; in list mode
     * it copies the list's new selection into selectedIndex.
     */
    private void scrollUp() {
        if (detailShown) {
            canvas.bookPage.handleKey(-1);
        } else if (menuOpen) {
            // Skipped when no records were loaded, since entryCounts is then empty.
            if (entryCounts.size() > 0) {
                canvas.scrollMenu.moveUp();
                selectedIndex = canvas.scrollMenu.getSelectedIndex();
            }
        } else {
            canvas.itemListMenu.handleCommand(-1);
        }
    }

    /**
     * Mirrors scrollUp with the down key and the list's moveDown.
     */
    private void scrollDown() {
        if (detailShown) {
            canvas.bookPage.handleKey(-2);
        } else if (menuOpen) {
            if (entryCounts.size() > 0) {
                canvas.scrollMenu.moveDown();
                selectedIndex = canvas.scrollMenu.getSelectedIndex();
            }
        } else {
            canvas.itemListMenu.handleCommand(-2);
        }
    }

    /**
     * With more than one record it deletes the one at selectedIndex and rebuilds titles and totals
     * from the rest; with one or none it deletes the whole store.
     */
    private void deleteSelected() {
        try {
            int counter = 0;
            String record;

            recordStore = RecordStore.openRecordStore("smsRS", true);
            RecordEnumeration re = recordStore.enumerateRecords(null, null, false);

            recordCount = re.numRecords();
            if (recordCount > 1) {
                // The count is lowered before the walk, so the checks after the catch clauses
                // already see the remaining total.
                recordCount--;

                entries = new Vector();
                entryCounts = new Vector();
                while (re.hasNextElement()) {
                    if (counter != selectedIndex) {
                        record = new String(re.nextRecord());
                        int split = record.indexOf(":");
                        int size = Integer.parseInt(record.substring(0, split));
                        record = record.substring(split + 1);

                        for (int i = 0; i < size; i++) {
                            split = record.indexOf(":");
                            entries.addElement(record.substring(0, split));
                            record = record.substring(split + 1);
                        }

                        entryCounts.addElement(entries.size() + "");
                        counter++;
                    } else {
                        // nextRecordId moves the enumeration forward just as nextRecord does, so
                        // the counter stays in step with positions.
                        recordStore.deleteRecord(re.nextRecordId());
                        counter++;
                    }
                }
            } else {
                // The store is closed before deleteRecordStore; the next open with create set to
                // true makes it again, empty.
                recordCount = 0;
                entryCounts.removeAllElements();
                entries.removeAllElements();
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore("smsRS");
            }
            // Closed here only when records remain, because the other branch has already closed
            // it.
            if (recordCount > 0) {
                recordStore.closeRecordStore();
            }
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }

        // Builds a new list from the rebuilt vectors, keeps the delete soft keys since the screen
        // is still in delete mode, and moves the selection back to the first message.
        if (recordCount > 0) { // rebuild the list
            canvas.scrollMenu.stopScroll();
            canvas.scrollMenu = new ScrollMenu(
                    canvas, entries, entryCounts, null, areaX, areaY, areaWidth, areaHeight);
            canvas.scrollMenu.setSoftKeys(
                    canvas.labelFive, null, canvas.labelFour);
            canvas.scrollMenu.setArrowImage(banner);
            selectedIndex = 0;
            canvas.scrollMenu.resetSelection(0);
        } else { // no messages left, close the list
            // With nothing left, the list is torn down and the screen falls back to the action
            // menu.
            canvas.itemListMenu.reset();
            canvas.drawerPanel.setActive(true);
            canvas.scrollMenu.stopScroll();
            canvas.scrollMenu.setActive(false);
            canvas.scrollBar.setActive(false);
            canvas.scrollMenu = null;
            menuOpen = false;
        }
        canvas.repaint();
    }

    public final boolean isLoaded() {
        return loaded;
    }

    /**
     * The argument has no effect; the call only clears loaded.
     */
    public final void unload(boolean x) {
        loaded = false;
    }
}
