/*
 * Runs a contact-book screen with three states: a command menu, browsing of stored contacts, and a
 * three-field editor whose text is typed through the canvas keypad. Key and pointer input arrive
 * through keyPressed and handleInput, which move between the states. While editing, they also
 * shuttle the active field's glyph codes between the keypad and the three field vectors. paint
 * draws the editor fields, or sets footer labels while browsing. Contacts are records in the
 * "contactRS" record store: saveRecords appends them, deleteRecord removes them, and the shared
 * contact list reloads afterwards.
 */
package dalleto.com;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * An instance is reachable as canvas.contactPanel; the outermost goBack level clears that
 * reference together with canvas.contactList.
 */
public final class ContactPanel {
    private BookCanvas canvas;
    /**
     * Set true by the constructor and reported by isActive.
     */
    private boolean active;
    /**
     * Panel bounds used for clipping; the right edge (left + width) anchors all right-to-left
     * text.
     */
    private int left;
    private int top;
    private int width;
    private int height;
    /**
     * One-row strip of tiles drawn between the left and right caps of each input bar; its width is
     * the space paint fits typed text into.
     */
    private TiledLayer tileLayer;
    private Image leftImage;
    private Image rightImage;
    private Image tileImage;
    private Image bottomImage;
    private Image topImage;
    /**
     * Glyph codes of the first field (column 0), stored as strings and turned back into shorts
     * with Short.parseShort when drawn or saved.
     */
    private Vector topItems;
    private Vector middleItems;
    /**
     * Third field (column 2), kept in the reverse of the keypad's order: scrollDown hands the
     * keypad a reversed copy, and confirm or scrollUp reverse it back when storing.
     */
    private Vector bottomItems;
    private int selectedIndex;
    /**
     * Menu index chosen on confirm: 0 starts a new contact, 1 only browses, 2 loads the selected
     * contact into the editor, 3 deletes the selected contact.
     */
    private int mode;
    /**
     * Highest field index that fits the panel height without scrolling, derived in the
     * constructor.
     */
    private int maxColumn;
    /**
     * x left behind by paint after drawing the active field's text; the text cursor is moved
     * there.
     */
    private int cursorX;
    /**
     * Index of the first keypad entry drawn, so that only the tail that fits the field is shown.
     */
    private int firstVisible;
    /**
     * Active editor field, 0 to 2; the other two fields are drawn from their vectors, the active
     * one from the keypad.
     */
    private int column;
    /**
     * Zero or negative vertical shift applied to the whole editor once the active field lies below
     * maxColumn.
     */
    private int scrollOffset;
    private boolean editing;
    private boolean browsing;
    /**
     * When true, paint draws bottomImage above the footer.
     */
    private boolean showTopHint;
    /**
     * When true, paint draws topImage above bottomImage's slot, marking that the editor is
     * scrolled.
     */
    private boolean scrolled;
    /**
     * y of the active input line before scrollOffset; it starts one line below top and moves two
     * lines per field.
     */
    private short textY;
    private short drawY;
    /**
     * Label glyph codes drawn by drawCodes above each field, in order: header, middle label,
     * bottom label.
     */
    private final short[] headerCodes = {123, 8, 61, 233};
    private final short[] middleCodes = {123, 8, 61, 93, 8, 123, 68, 7, 25, 117, 74, 233};
    private final short[] bottomCodes = {97, 121, 8, 29, 69, 125, 121, 30, 7, 69, 233};
    private RecordStore recordStore;
    /**
     * Result of the last saveRecords call; keyPressed only leaves the editor when it is true.
     */
    private boolean saved;

    public ContactPanel(BookCanvas canvas,
            int left, int top, int width, int height) {
        this.canvas = canvas;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;

        // On touch devices the virtual keypad goes to state 1 with inputMode 1, the same pair
        // goBack restores when leaving the editor.
        if (BookCanvas.touchEnabled) {
            canvas.virtualKeypad.setState(1);
            BookCanvas.inputMode = 1;
        }
        try {
            leftImage = Image.createImage("/gfx/121.png");
            tileImage = Image.createImage("/gfx/122.png");
            rightImage = Image.createImage("/gfx/123.png");
            topImage = Image.createImage("/gfx/st19.png");
            bottomImage = Image.createImage("/gfx/st18.png");
        } catch (IOException e) {
        }

        active = true;
        BookCanvas.screenMode = 17;
        topItems = new Vector();
        middleItems = new Vector();
        bottomItems = new Vector();
        canvas.contactList = new ContactList(canvas, left, top, width,
                height, new boolean[]{true, true, true});
        editing = false;
        browsing = false;
        column = 0;
        mode = 0;
        // The layer has one row and one column per pixel of gap between the two caps, with every
        // cell set to tile 1.
        tileLayer = new TiledLayer(width - leftImage.getWidth() -
                rightImage.getWidth(), 1, tileImage, tileImage.getWidth(),
                tileImage.getHeight());
        tileLayer.fillCells(0, 0, width - leftImage.getWidth() -
                rightImage.getWidth(), 1, 1);
        canvas.bookPage = null;
        // Each 47 pixels of height holds one field; for example, height 200 gives 200/47 = 4,
        // minus 1 = 3, while height 120 gives 1 and so also turns on showTopHint.
        maxColumn = height / 47 - 1;
        scrolled = false;
        if (maxColumn < 2) {
            showTopHint = true;
        } else {
            showTopHint = false;
        }
        firstVisible = 0;
        // A fresh keypad replaces canvas.keypad, so every key path below edits this panel's text.
        canvas.keypad = new PersianKeypad(canvas);
        // These four rows become the menu entries, and their selected index is what keyPressed
        // copies into mode.
        short[][] commandCodes = {
            {97, 121, 8, 29, 69, 87, 26, 129, 26},
            {123, 121, 8, 129, 38, 97, 121, 8, 29, 69},
            {67, 129, 30, 7, 129, 38, 97, 121, 8, 29, 69},
            {91, 28, 51, 97, 121, 8, 29, 69}
        };
        canvas.itemListMenu.setItems(commandCodes);
        canvas.itemListMenu.reset();
    }

    public final void paint(Graphics g) {
        // Music is paused on every repaint while this panel is painting.
        canvas.pauseMusic();
        // Editor layout: three blocks, each a label line followed by an input line, so every block
        // is two altHeight lines tall, all shifted by scrollOffset.
        if (editing) {
            g.setClip(left, top, width, height);
            drawY = (short) (top + scrollOffset);
            drawCodes(g, headerCodes, left + width - 5, drawY);
            drawY += BitmapFont.altHeight;
            // The active field is skipped here because its live text is drawn from the keypad at
            // textY below.
            if (column != 0) {
                drawItems(g, topItems, drawY);
            }
            // Each input line gets its capped bar at the same y as its text.
            drawBottomBar(g, drawY);
            drawY += BitmapFont.altHeight;
            drawCodes(g, middleCodes, left + width - 5, drawY);
            drawY += BitmapFont.altHeight;
            if (column != 1) {
                drawItems(g, middleItems, drawY);
            }
            drawBottomBar(g, drawY);
            drawY += BitmapFont.altHeight;
            drawCodes(g, bottomCodes, left + width - 5, drawY);
            drawY += BitmapFont.altHeight;
            if (column != 2) {
                drawItems(g, bottomItems, drawY);
            }
            drawBottomBar(g, drawY);
            if (canvas.keypad != null) {
                // p and h are plain aliases of this and g.
                ContactPanel p = this;
                Graphics h = g;
                int wDiacritic = 0;
                int width = 0;
                // firstVisible is recomputed on every paint from the current keypad content.
                p.firstVisible = 0;
                p.cursorX = p.left + p.width - p.rightImage.getWidth() + 3;
                // A trailing entry with code 246 is removed from the keypad itself, not just
                // skipped in drawing.
                if (p.canvas.keypad.getEntryCount() > 0) {
                    if (p.canvas.keypad.getEntry(p.canvas.keypad.
                            getEntryCount() - 1) == 246) {
                        p.canvas.keypad.removeLast();
                    }
                }
                // find the first entry that still fits into the field
                for (int i = p.canvas.keypad.getEntryCount() - 1; i >= 0; i--) {
                    // Diacritics add no width. For example, with a 15-pixel field and last three
                    // widths 6, 6, 6, the sum reaches 18 at the third entry from the end, so
                    // firstVisible becomes that index plus one and only the last two entries are
                    // drawn. If everything fits, wDiacritic ends as the total width.
                    if (!BookCanvas.isDiacritic(p.canvas.keypad.getEntry(i))) {
                        wDiacritic += BitmapFont.altWidth(p.canvas.keypad.
                                getEntry(i));
                        if (wDiacritic > p.tileLayer.getWidth()) {
                            p.firstVisible = i + 1;
                            break;
                        }
                    }
                }
                // The third field is laid out left to right: the start is the right edge minus the
                // measured width, and each glyph advances before it is drawn. With right edge 100
                // and widths 5 and 6, the start is 89 and the glyphs land at 94 and 100.
                if (p.column == 2) {
                    p.cursorX = p.left + p.width - p.rightImage.getWidth() +
                            3 - wDiacritic;
                    for (int i = p.firstVisible; i <
                            p.canvas.keypad.getEntryCount(); i++) {
                        if (!BookCanvas.isDiacritic(p.canvas.keypad.
                                getEntry(i))) {
                            p.cursorX += BitmapFont.altWidth(p.canvas.
                                    keypad.getEntry(i));
                        }
                        MBook.fonts.drawAlt(h, p.cursorX,
                                p.textY + p.scrollOffset,
                                p.canvas.keypad.getEntry(i));
                    }
                } else {
                    // The other fields run right to left. Each glyph is drawn at cursorX, which
                    // then moves left by its width. A diacritic steps back by the previous glyph's
                    // width, is drawn over that glyph, and steps forward again. With right edge
                    // 100 and widths 5 and 6, the glyphs sit at 100 and 95 and the cursor ends at
                    // 89.
                    p.cursorX = p.left + p.width - p.rightImage.getWidth() + 3;
                    for (int i = p.firstVisible; i <
                            p.canvas.keypad.getEntryCount(); i++) {
                        if (!BookCanvas.isDiacritic(p.canvas.keypad.getEntry(i))) {
                            MBook.fonts.drawAlt(h, p.cursorX,
                                    p.textY + p.scrollOffset,
                                    p.canvas.keypad.getEntry(i));
                            p.cursorX -= BitmapFont.
                                    altWidth(p.canvas.keypad.getEntry(i));
                            width = BitmapFont.altWidth(p.canvas.keypad.getEntry(i));
                        } else {
                            p.cursorX += width;
                            MBook.fonts.drawAlt(h, p.cursorX,
                                    p.textY + p.scrollOffset,
                                    p.canvas.keypad.getEntry(i));
                            p.cursorX -= width;
                        }
                    }
                }
            }
            // The clip is widened back to the whole screen so the cursor, footer and hint images
            // outside the panel can be drawn.
            g.setClip(0, 0, BookCanvas.screenWidth, BookCanvas.screenHeight);
            // The cursor follows the end of the text just laid out, shifted by the same
            // scrollOffset.
            canvas.cursor.setPosition(cursorX, textY + scrollOffset);
            if (BookCanvas.touchEnabled) {
                canvas.virtualKeypad.setIcons(canvas.labelFive, null,
                        canvas.labelFour);
            } else {
                canvas.gameBoard.drawFooter(g, canvas.labelFive, null,
                        canvas.labelFour, false);
            }
            if (showTopHint) {
                g.drawImage(bottomImage, BookCanvas.screenWidth / 2,
                        BookCanvas.screenHeight - bottomImage.getHeight() - 17,
                        Graphics.TOP | Graphics.HCENTER);
            }
            // The scrolled marker is stacked above bottomImage's slot, using bottomImage's height
            // even when the top hint itself is hidden.
            if (scrolled) {
                g.drawImage(topImage, BookCanvas.screenWidth / 2,
                        BookCanvas.screenHeight - bottomImage.getHeight() -
                        topImage.getHeight() - 19,
                        Graphics.TOP | Graphics.HCENTER);
            }
        } else if (browsing) {
            // While browsing, this method only sets footer labels: mode 1 has no right-hand label,
            // while modes 2 and 3 show different ones.
            switch (mode) {
                case 1:
                    if (BookCanvas.touchEnabled) {
                        canvas.virtualKeypad.setIcons(canvas.labelFive, null, null);
                    } else {
                        canvas.gameBoard.drawFooter(g, canvas.labelFive, null,
                                null, false);
                    }
                    break;
                case 2:
                    if (BookCanvas.touchEnabled) {
                        canvas.virtualKeypad.setIcons(canvas.labelFive, null,
                                canvas.labelEight);
                    } else {
                        canvas.gameBoard.drawFooter(g, canvas.labelFive, null,
                                canvas.labelEight, false);
                    }
                    break;
                case 3:
                    if (BookCanvas.touchEnabled) {
                        canvas.virtualKeypad.setIcons(canvas.labelFive, null,
                                canvas.labelNine);
                    } else {
                        canvas.gameBoard.drawFooter(g, canvas.labelFive, null,
                                canvas.labelNine, false);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final void handleInput(int cmd, int keyCode, int pressedKeys,
            int x, int y) {
        // cmd 3 and 4 act like the down and up keys; cmd 1 pointer events reach the menu only in
        // the menu state, and other commands are ignored.
        if (cmd == 3) {
            scrollDown();
        } else if (cmd == 4) {
            scrollUp();
        } else if (cmd == 1) {
            if (!editing && !browsing) {
                canvas.itemListMenu.handlePointerEvent(cmd, x, y, this);
            }
        }
    }

    public final void keyPressed(int keyCode) {
        ContactPanel p;
        switch (keyCode) {
            // -16, -8 and 35 (MIDP KEY_POUND) delete the last typed entry of the active field.
            case -16:
            case -8:
            case 35:
                if (editing) {
                    // Editing is only entered from modes 0 and 2, so this check passes whenever
                    // editing is true.
                    if ((mode == 0 || mode == 2) &&
                            canvas.keypad.getEntryCount() > 0) {
                        canvas.keypad.removeLast();
                        canvas.repaint();
                    }
                }
                break;
            // 42 (MIDP KEY_STAR) is forwarded to the keypad except in the third field, where it is
            // ignored.
            case 42:
                if (editing) {
                    if (column != 2) {
                        canvas.keypad.setLocked(true);
                        canvas.keypad.onKey(keyCode);
                    }
                }
                break;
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
                // The digit keys (MIDP KEY_NUM0 to KEY_NUM9) lock the keypad and pass the key on
                // for text entry.
                if (editing) {
                    canvas.keypad.setLocked(true);
                    canvas.keypad.onKey(keyCode);
                }
                break;
            case -7:
            case -5:
                // These confirm keys act only while keypad.needsRedraw is true; the back and arrow
                // keys below use the same gate.
                if (canvas.keypad.needsRedraw) {
                    p = this;
                    if (p.editing) {
                        if (p.mode == 0 || p.mode == 2) {
                            // The active field is copied from the keypad first, because scrollUp
                            // and scrollDown store a field only when leaving it, so its vector may
                            // be out of date.
                            switch (p.column) {
                                case 0:
                                    p.topItems.removeAllElements();
                                    for (int i = 0; i <
                                            p.canvas.keypad.getEntryCount();
                                            i++) {
                                        p.topItems.addElement(p.canvas.keypad.
                                                getEntry(i) + "");
                                    }
                                    break;
                                case 1:
                                    p.middleItems.removeAllElements();
                                    for (int i = 0; i <
                                            p.canvas.keypad.getEntryCount();
                                            i++) {
                                        p.middleItems.addElement(p.canvas.
                                                keypad.getEntry(i) + "");
                                    }
                                    break;
                                case 2:
                                    p.bottomItems.removeAllElements();
                                    // The third field is stored reversed, matching the order
                                    // scrollDown expects when it loads the field again.
                                    for (int i = p.canvas.keypad.
                                            getEntryCount() - 1; i >= 0;
                                            i--) {
                                        p.bottomItems.addElement(p.canvas.
                                                keypad.getEntry(i) + "");
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // If any field is empty, nothing is saved and the editor stays open.
                            if (p.topItems.size() > 0 && p.middleItems.size() > 0 &&
                                    p.bottomItems.size() > 0) {
                                // selectedIndex holds a record ID, or -1 for a new record. An
                                // edited record is added again and only then deleted, so it gets a
                                // new ID and a failed save keeps it.
                                p.saveRecords();
                                // When the save fails, the old record is kept and the editor stays
                                // open with its text.
                                if (p.saved) {
                                    if (p.selectedIndex != -1) {
                                        p.deleteRecord(p.selectedIndex);
                                        p.canvas.contactList.reload();
                                    }
                                    p.goBack();
                                }
                            }
                        }
                    } else if (p.browsing) {
                        // With no stored contacts, confirm does nothing in the browse state.
                        if (p.canvas.contactList.recordCount <= 0) {
                            break;
                        }
                        switch (p.mode) {
                            // Mode 1 only views the list, so confirm returns without a repaint.
                            case 1:
                                return;
                            case 2:
                                p.topItems.removeAllElements();
                                p.middleItems.removeAllElements();
                                p.bottomItems.removeAllElements();
                                p.canvas.keypad.clear();
                                p.canvas.keypad.setMode(0);
                                p.canvas.keypad.setLocked(false);
                                // The contact list's own selectedIndex picks the contact; this
                                // panel's selectedIndex then takes its record ID.
                                p.canvas.contactList.currentItem =
                                        (ContactItem) p.canvas.contactList.
                                        records.elementAt(p.canvas.contactList.
                                        selectedIndex);

                                // Keeping the record ID makes the next successful confirm delete
                                // the old record after adding the edited copy.
                                p.selectedIndex = p.canvas.contactList.currentItem.recordId;

                                // The top field is filled from suffixParts, the middle from
                                // prefixParts and the bottom from values. setEntries runs on each
                                // pass, so the keypad ends holding the whole top field; with no
                                // suffixParts, it stays cleared.
                                for (int i = 0; i <
                                        p.canvas.contactList.currentItem.
                                        suffixParts.size(); i++) {
                                    p.topItems.addElement(p.canvas.contactList.
                                            currentItem.suffixParts.elementAt(i));
                                    p.canvas.keypad.setEntries(p.topItems);
                                }

                                for (int i = 0; i <
                                        p.canvas.contactList.currentItem.
                                        prefixParts.size(); i++) {
                                    p.middleItems.addElement(p.canvas.
                                            contactList.currentItem.prefixParts.
                                            elementAt(i));
                                }

                                for (int i = 0; i <
                                        p.canvas.contactList.currentItem.values.size();
                                        i++) {
                                    // values are copied in stored order; the keypad only gets the
                                    // reversed copy when scrollDown enters the third field.
                                    p.bottomItems.addElement(p.canvas.
                                            contactList.currentItem.values.elementAt(i));
                                }
                                p.column = 0;
                                p.browsing = false;
                                // The list's back handling runs before the editor takes over the
                                // screen.
                                p.canvas.contactList.handleKey(-6);
                                p.editing = true;
                                if (BookCanvas.touchEnabled) {
                                    p.canvas.virtualKeypad.setState(2);
                                    BookCanvas.inputMode = 2;
                                }
                                // The editor opens on the first input line, with the cursor at the
                                // field's right edge.
                                p.textY = (short) (p.top +
                                        BitmapFont.altHeight);
                                p.canvas.cursor.setPosition(p.left + p.width - p.rightImage.getWidth() + 3, p.textY);
                                p.canvas.cursor.setVisible(true);
                                p.canvas.cursor.start();
                                break;
                            // Delete acts at once on the selected contact and reloads the list. If
                            // that empties the list, control returns to the menu; otherwise
                            // browsing continues and the keypad lock follows hasOverflow.
                            case 3:
                                p.canvas.contactList.currentItem = null;
                                p.canvas.contactList.currentItem =
                                        (ContactItem) p.canvas.contactList.
                                        records.elementAt(p.canvas.contactList.
                                        selectedIndex);
                                p.deleteRecord(p.canvas.contactList.currentItem.recordId);
                                p.canvas.contactList.reload();
                                if (p.canvas.contactList.recordCount <= 0) {
                                    p.canvas.itemListMenu.reset();
                                    p.canvas.drawerPanel.setActive(true);
                                    p.canvas.contactList.handleKey(-6);
                                    p.browsing = false;
                                } else if (p.canvas.contactList.hasOverflow) {
                                    p.canvas.keypad.setLocked(true);
                                } else {
                                    p.canvas.keypad.setLocked(false);
                                }
                                break;
                            default:
                                return;
                        }
                        p.canvas.repaint();
                    } else {
                        // Menu state: the chosen entry becomes mode, and the editor always opens
                        // unscrolled.
                        p.scrollOffset = 0;
                        p.mode = p.canvas.itemListMenu.getSelectedIndex();
                        switch (p.mode) {
                            // A new contact has selectedIndex -1, so a successful confirm only
                            // adds a record.
                            case 0:
                                p.canvas.itemListMenu.handleCommand(-6);
                                p.canvas.drawerPanel.setActive(false);
                                p.topItems.removeAllElements();
                                p.middleItems.removeAllElements();
                                p.bottomItems.removeAllElements();
                                p.canvas.keypad.clear();
                                p.canvas.keypad.setMode(0);
                                p.column = 0;
                                p.selectedIndex = -1;
                                p.editing = true;
                                if (BookCanvas.touchEnabled) {
                                    p.canvas.virtualKeypad.setState(2);
                                    BookCanvas.inputMode = 2;
                                }
                                p.textY = (short) (p.top + BitmapFont.altHeight);
                                p.canvas.cursor.setPosition(p.left + p.width - p.rightImage.getWidth() + 3, p.textY);
                                p.canvas.cursor.setVisible(true);
                                p.canvas.cursor.start();
                                break;
                            // Modes 1 to 3 all enter browsing when contacts exist. Otherwise a
                            // 1000 ms banner is shown, reusing an existing banner through update
                            // rather than creating another.
                            case 1:
                                if (p.canvas.contactList.recordCount > 0) {
                                    p.canvas.itemListMenu.handleCommand(-6);
                                    p.canvas.drawerPanel.setActive(false);
                                    p.browsing = true;
                                    if (p.canvas.contactList.hasOverflow) {
                                        p.canvas.keypad.setLocked(true);
                                    }
                                    p.canvas.contactList.resetSelection();
                                } else if (p.canvas.banner == null) {
                                    p.canvas.banner = new DelayedAction(
                                            p.canvas, p.canvas.bannerText, null, 1000L);
                                    p.canvas.banner.start();
                                } else {
                                    p.canvas.banner.update(p.canvas.bannerText,
                                            null, 1000L);
                                    p.canvas.banner.start();
                                }
                                p.canvas.repaint();
                                // The early return follows the repaint; mode 3 instead breaks to
                                // the shared repaint below, with the same effect.
                                return;
                            case 2:
                                if (p.canvas.contactList.recordCount > 0) {
                                    p.canvas.itemListMenu.handleCommand(-6);
                                    p.canvas.drawerPanel.setActive(false);
                                    p.browsing = true;
                                    if (p.canvas.contactList.hasOverflow) {
                                        p.canvas.keypad.setLocked(true);
                                    }
                                    p.canvas.contactList.resetSelection();
                                } else if (p.canvas.banner == null) {
                                    p.canvas.banner = new DelayedAction(
                                            p.canvas, p.canvas.bannerText, null, 1000L);
                                    p.canvas.banner.start();
                                } else {
                                    p.canvas.banner.update(p.canvas.bannerText,
                                            null, 1000L);
                                    p.canvas.banner.start();
                                }
                                p.canvas.repaint();
                                return;
                            case 3:
                                if (p.canvas.contactList.recordCount > 0) {
                                    p.canvas.itemListMenu.handleCommand(-6);
                                    p.canvas.drawerPanel.setActive(false);
                                    p.browsing = true;
                                    if (p.canvas.contactList.hasOverflow) {
                                        p.canvas.keypad.setLocked(true);
                                    }
                                    p.canvas.contactList.resetSelection();
                                } else {
                                    if (p.canvas.banner == null) {
                                        p.canvas.banner = new DelayedAction(p.canvas, p.canvas.bannerText, null, 1000L);
                                    } else {
                                        p.canvas.banner.update(p.canvas.bannerText, null, 1000L);
                                    }
                                    p.canvas.banner.start();
                                }
                                break;
                            default:
                                return;
                        }
                        p.canvas.repaint();
                    }
                }
                break;
            case -6:
                if (canvas.keypad.needsRedraw) {
                    // Back steps out one level; see goBack.
                    goBack();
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

    private void scrollUp() {
        // Moves to the previous field, storing the keypad's text into the field being left and
        // loading the previous one. On the first field, column stays 0 and the method returns
        // without a repaint.
        if (editing) {
            column--;
            if (column < 0) {
                column = 0;
                return;
            }
            // column + 1 is the field being left.
            switch (column + 1) {
                case 1:
                    middleItems.removeAllElements();
                    for (int i = 0; i < canvas.keypad.getEntryCount(); i++) {
                        middleItems.addElement(canvas.keypad.getEntry(i) + "");
                    }
                    canvas.keypad.clear();
                    canvas.keypad.setEntries(topItems);
                    break;
                case 2:
                    // Leaving the third field stores its entries reversed and puts the keypad back
                    // in mode 0 before loading the middle field.
                    bottomItems.removeAllElements();
                    for (int i = canvas.keypad.getEntryCount() - 1; i >= 0; i--) {
                        bottomItems.addElement(canvas.keypad.getEntry(i) + "");
                    }
                    canvas.keypad.clear();
                    canvas.keypad.setMode(0);
                    canvas.keypad.setEntries(middleItems);
                    break;
                default:
                    break;
            }
            // Each field is two lines tall, so the active input line moves up by two altHeight
            // steps.
            textY -= BitmapFont.altHeight << 1;
            // For example, with altHeight 16, maxColumn 1 and column 2, the offset is -(16 × 1) <<
            // 1 = -32; once column is at or below maxColumn, the offset returns to 0.
            if (column > maxColumn) {
                scrolled = true;
                scrollOffset = -BitmapFont.altHeight * (column - maxColumn) << 1;
            } else {
                scrolled = false;
                scrollOffset = 0;
            }
            // The hint hides on the third field; elsewhere it comes back only for short panels, so
            // on tall panels it stays false.
            if (column == 2) {
                showTopHint = false;
            } else {
                if (maxColumn < 2) {
                    showTopHint = true;
                }
            }
            canvas.repaint();
        } else if (browsing) {
            canvas.contactList.handleKey(-1);
        } else {
            canvas.itemListMenu.handleCommand(-1);
        }
    }

    private void scrollDown() {
        // Mirrors scrollUp: it moves to the next field, and on the third field column stays 2 and
        // the method returns without a repaint.
        if (editing) {
            column++;
            if (column > 2) {
                column = 2;
                return;
            }
            switch (column - 1) {
                case 0:
                    topItems.removeAllElements();
                    for (int i = 0; i < canvas.keypad.getEntryCount(); i++) {
                        topItems.addElement(canvas.keypad.getEntry(i) + "");
                    }
                    canvas.keypad.clear();
                    canvas.keypad.setEntries(middleItems);
                    break;
                // Entering the third field switches the keypad to mode 3 and gives it a reversed
                // copy of bottomItems, leaving the vector itself unchanged.
                case 1:
                    middleItems.removeAllElements();
                    for (int i = 0; i < canvas.keypad.getEntryCount(); i++) {
                        middleItems.addElement(canvas.keypad.getEntry(i) + "");
                    }
                    canvas.keypad.clear();
                    canvas.keypad.setMode(3);
                    Vector tempItems = new Vector();
                    for (int i = bottomItems.size() - 1; i >= 0; i--) {
                        tempItems.addElement(bottomItems.elementAt(i));
                    }
                    canvas.keypad.setEntries(tempItems);
                    break;
                default:
                    break;
            }
            // Moves the active input line down two lines, then recomputes scrollOffset as in
            // scrollUp.
            textY += BitmapFont.altHeight << 1;
            if (column > maxColumn) {
                scrolled = true;
                scrollOffset = -(BitmapFont.altHeight
                        * (column - maxColumn)) << 1;
            } else {
                scrolled = false;
                scrollOffset = 0;
            }
            if (column == 2) {
                showTopHint = false;
            } else {
                if (maxColumn < 2) {
                    showTopHint = true;
                }
            }
            canvas.repaint();
        } else if (browsing) {
            canvas.contactList.handleKey(-2);
        } else {
            canvas.itemListMenu.handleCommand(-2);
        }
    }

    private void goBack() {
        // Back from the editor returns to the menu: the cursor stops, all fields and the keypad
        // are cleared, scrolling resets, and the drawer panel becomes active again.
        if (editing) {
            canvas.cursor.stop();
            canvas.cursor.setVisible(false);
            if (BookCanvas.touchEnabled) {
                canvas.virtualKeypad.setState(1);
                BookCanvas.inputMode = 1;
            }
            editing = false;
            scrollOffset = 0;
            scrolled = false;
            showTopHint = maxColumn < 2;
            column = 0;
            mode = 0;
            topItems.removeAllElements();
            middleItems.removeAllElements();
            bottomItems.removeAllElements();
            canvas.keypad.clear();
            canvas.itemListMenu.reset();
            canvas.drawerPanel.setActive(true);
            canvas.repaint();
        } else if (browsing) {
            browsing = false;
            editing = false;
            canvas.keypad.setLocked(false);
            canvas.itemListMenu.reset();
            canvas.contactList.handleKey(-6);
            canvas.drawerPanel.setActive(true);
            canvas.repaint();
        } else {
            // Back from the menu leaves the panel: any banner is stopped, canvas.contactList is
            // cleared, and the drawer panel resumes. canvas.contactPanel is cleared last, after
            // the repaint is requested.
            canvas.itemListMenu.handleCommand(-6);
            canvas.cursor.stop();
            canvas.cursor.setVisible(false);
            if (canvas.banner != null) {
                canvas.banner.stop();
                canvas.banner = null;
            }
            canvas.contactList = null;
            canvas.drawerPanel.resume();
            // When MBook.MSHOW is nonzero, the board animation restarts, but the check below then
            // stops it and its timer if the board is inverted, so that order decides the final
            // state.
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
            canvas.contactPanel = null;
        }
    }

    private void drawBottomBar(Graphics g, int drawY) {
        // The right cap is anchored one pixel inside the right edge, the left cap at the left
        // edge, and the tile strip starts rightImage's width in from the left.
        g.drawImage(rightImage, left + width - 1, drawY, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(leftImage, left, drawY, Graphics.TOP | Graphics.LEFT);
        tileLayer.setPosition(left + rightImage.getWidth(), drawY);
        tileLayer.paint(g);
    }

    private void drawItems(Graphics g, Vector items, int drawY) {
        // Draws a stored field right to left from the field's right edge, like paint's non-third
        // branch. It stops once x passes the left cap, so overlong text keeps its start and drops
        // its tail. A diacritic is drawn over the previous glyph without moving x.
        if (items.size() > 0) {
            int lastWidth = 0;
            int x = left + width - rightImage.getWidth() + 3;
            for (int i = 0; i < items.size(); i++) {
                if (x < left + leftImage.getWidth()) {
                    break;
                }
                if (!BookCanvas.isDiacritic(Short.
                        parseShort(items.elementAt(i) + ""))) {
                    MBook.fonts.drawAlt(g, x, drawY,
                            Short.parseShort(items.elementAt(i) + ""));
                    x -= BitmapFont.altWidth(Short.
                            parseShort(items.elementAt(i) + ""));
                    lastWidth = BitmapFont.altWidth(Short.
                            parseShort(items.elementAt(i) + ""));
                } else {
                    x += lastWidth;
                    MBook.fonts.drawAlt(g, x, drawY,
                            Short.parseShort(items.elementAt(i) + ""));
                    x -= lastWidth;
                }
            }
        }
    }

    private static int drawCodes(Graphics g, short[] codes, int startX, int drawY) {
        // Draws the codes right to left from startX and returns the total advance; for example,
        // widths 4 and 5 from 100 place glyphs at 100 and 96 and return 9.
        int xWidth = startX;
        for (int i = 0; i < codes.length; i++) {
            MBook.fonts.drawAlt(g, xWidth, drawY, codes[i]);
            xWidth -= BitmapFont.altWidth(codes[i]);
        }
        return startX - xWidth;
    }

    // Record layout: count and codes of the middle, top and bottom lists, colon separated.
    private void saveRecords() {
        try {
            // saved is reset first, so a failed open or a full store leaves it false and
            // keyPressed keeps the editor open.
            saved = false;
            recordStore = null;
            recordStore = RecordStore.openRecordStore("contactRS", true);
            // A record is written only when the store reports free space; otherwise the store is
            // closed with saved still false.
            if (recordStore.getSizeAvailable() > 0) {
                StringBuffer buffer = new StringBuffer();
                // For example, middle [5, 7], top [3] and bottom [9] give "2:5:7:1:3:1:9:", with
                // bottom in its stored reversed order.
                buffer.append(middleItems.size());
                for (int i = 0; i < middleItems.size(); i++) {
                    buffer.append(":");
                    buffer.append(Short.parseShort(middleItems.elementAt(i) + ""));
                }
                buffer.append(":");
                buffer.append(topItems.size());
                for (int i = 0; i < topItems.size(); i++) {
                    buffer.append(":");
                    buffer.append(Short.parseShort(topItems.elementAt(i) + ""));
                }
                buffer.append(":");
                buffer.append(bottomItems.size());
                for (int i = 0; i < bottomItems.size(); i++) {
                    buffer.append(":");
                    buffer.append(Short.parseShort(bottomItems.elementAt(i) + ""));
                }
                buffer.append(":");
                recordStore.addRecord(buffer.toString().getBytes(), 0, buffer.length());
                saved = true;
                buffer.delete(0, buffer.length());
            }
            // On success the store is closed and the field nulled, so the finally block does not
            // close it a second time; the contact list then reloads.
            recordStore.closeRecordStore();
            recordStore = null;
            canvas.contactList.reload();
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        } finally {
            // The finally block closes the store only when an exception left it open.
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e) {
                }
                recordStore = null;
            }
        }
    }

    private void deleteRecord(int recordId) {
        // recordId must be an ID the store assigned; callers reload the contact list themselves
        // after this call.
        try {
            recordStore = RecordStore.openRecordStore("contactRS", true);
            recordStore.deleteRecord(recordId);
            recordStore.closeRecordStore();
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean isActive) {
        this.active = false;
    }
}
