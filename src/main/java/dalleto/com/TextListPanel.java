/*
 * A panel that shows a book page and, on request, a right-aligned list of items with a selection
 * bar and a centred number line near the bottom. Until listOpen is set, arrow keys and commands 3
 * to 6 drive canvas.bookPage; once it is open, up and down move selectedIndex and topIndex through
 * items instead. Select presses first open the list, then hand the chosen index to the
 * BluetoothSender. setPending stores a page that applyPending rebuilds, and closing from the open
 * list also closes the sender.
 */
package dalleto.com;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.TiledLayer;

// Page panel with an optional selectable text list and a number line at the bottom
public final class TextListPanel {
    private BookCanvas canvas;
    private boolean active;
    private int x, y, width, height;
    private PageInfo pendingEntry;
    /**
     * This is the screen y of the selected row, updated while painting and used to place the
     * selection bar; it starts at the panel top.
     */
    private int cursorY;

    public String[] items;
    public boolean showItems = false;
    /**
     * Once this is true, up and down move through items rather than the page, and paint draws the
     * list, the number line and the footer.
     */
    public boolean listOpen = false;
    public boolean showNumbers = false;
    public boolean paused = false;
    public int categoryIndex = 0;

    /**
     * selectedIndex is the highlighted row in items and topIndex the first row drawn; scrolling
     * keeps selectedIndex within topIndex to topIndex + visibleCount - 1.
     */
    private int selectedIndex = 0;
    private int topIndex = 0;
    private int visibleCount;
    private TiledLayer trackLayer;

    /**
     * Created on the first select press and closed by -6 while the list is open.
     */
    public BluetoothSender pageState;

    public TextListPanel(BookCanvas canvas, int x, int y, int width, int height) {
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
        // The layer has one row, with as many columns as the pixel width left between the left and
        // right bar images; each cell is the size of barTileImage, and the layer forms the middle
        // of the selection bar.
        trackLayer = new TiledLayer(
                this.width - canvas.leftBarImage.getWidth() - canvas.rightBarImage.getWidth(),
                1, canvas.barTileImage, canvas.barTileImage.getWidth(), canvas.barTileImage.getHeight());
        // Every cell is set to tile 1, the first tile of barTileImage, because TiledLayer tile
        // indices start at 1 and 0 means empty.
        trackLayer.fillCells(0, 0,
                this.width - canvas.leftBarImage.getWidth() - canvas.rightBarImage.getWidth(), 1, 1);

        cursorY = this.y;
        // This is the number of whole rows that fit at the bar tile height. For example, height 200
        // with a 16-pixel tile gives 12, and the partial row is dropped.
        visibleCount = this.height / canvas.barTileImage.getHeight();
    }

    /**
     * While the list is closed only the footer labels are drawn; on touch screens the virtual
     * keypad icons are set instead.
     */
    public final void paint(Graphics g) {
        if (!listOpen) {
            if (BookCanvas.touchEnabled) {
                canvas.virtualKeypad.setIcons(canvas.labelFive, null, canvas.labelSix);
            } else {
                canvas.gameBoard.drawFooter(g, canvas.labelFive, null, canvas.labelSix, true);
            }
        } else {
            if (showItems) {
                int currentY = y;
                int lineHeight = Font.getDefaultFont().getHeight();
                // This offset centres text vertically in each row: a 20-pixel tile and a 14-pixel
                // font give an offset of 3.
                int centeringOffset = (trackLayer.getHeight() - lineHeight) / 2;

                g.setClip(x, y, width, height);
                g.setColor(0);
                // Every row from topIndex to the end is drawn; the clip hides those below the
                // panel, and cursorY picks up the selected row's y on the way.
                for (int i = topIndex; i < items.length; i++) {
                    g.drawString(items[i], x + width - 3, currentY + centeringOffset,
                            Graphics.RIGHT | Graphics.TOP);
                    if (i == selectedIndex) {
                        cursorY = currentY;
                    }
                    currentY += trackLayer.getHeight();
                }
                // The clip goes back to the full screen so the footer drawn below is not cut by
                // the panel clip.
                g.setClip(0, 0, BookCanvas.screenWidth, BookCanvas.screenHeight);

                // selection bar behind the selected row
                g.drawImage(canvas.rightBarImage, x + width - 1, cursorY, Graphics.RIGHT | Graphics.TOP);
                g.drawImage(canvas.leftBarImage, x, cursorY, Graphics.LEFT | Graphics.TOP);
                trackLayer.setPosition(x + canvas.leftBarImage.getWidth(), cursorY);
                trackLayer.paint(g);
            }
            if (showNumbers) {
                Vector digits = new Vector();
                int totalWidth = 0;
                // Each element of the vector from numberToWords is parsed as an int and used as a
                // BitmapFont alt glyph code.
                digits = BookCanvas.numberToWords(categoryIndex);

                for (int d = 0; d < digits.size(); d++) {
                    totalWidth += BitmapFont.altWidth(Integer.parseInt(digits.elementAt(d) + ""));
                }
                totalWidth += BitmapFont.altWidth(219) + 4;
                // This centres the line: screen width 240 and a total width of 60 start it at 90.
                int drawX = (BookCanvas.screenWidth / 2) - (totalWidth / 2);

                for (int d = 0; d < digits.size(); d++) {
                    // drawX moves past each glyph's width before that glyph is drawn, and glyph
                    // 219 comes last, 4 pixels further on, matching the widths summed above.
                    drawX += BitmapFont.altWidth(Integer.parseInt(digits.elementAt(d) + ""));
                    MBook.fonts.drawAlt(g, drawX, BookCanvas.screenHeight - 45 - BitmapFont.altHeight, Integer.parseInt(digits.elementAt(d) + ""));
                }
                drawX += BitmapFont.altWidth(219) + 4;
                MBook.fonts.drawAlt(g, drawX, BookCanvas.screenHeight - 45 - BitmapFont.altHeight, 219);
            }
            if (BookCanvas.touchEnabled) {
                canvas.virtualKeypad.setIcons(canvas.labelFive, null, canvas.labelSix);
            } else {
                canvas.gameBoard.drawFooter(g, canvas.labelFive, null, canvas.labelSix, true);
            }
        }
    }

    /**
     * With the list open, commands 5 and 6 do nothing and 3 and 4 move the selection; unlike keys,
     * commands do not check keypad.needsRedraw.
     */
    public final void onCommand(int command) {
        if (command == 3) {
            scrollDown();
        } else if (command == 4) {
            scrollUp();
        } else if (command == 5) {
            moveLeft();
        } else if (command == 6) {
            moveRight();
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
                    selectItem();
                }
                break;
            // -6 restores the pending page; with the list open the sender is closed first, and a
            // failure there does not stop the restore.
            case -6:
                if (canvas.keypad.needsRedraw) {
                    if (listOpen) {
                        try {
                            pageState.close();
                        } catch (Exception e) {
                            // closing the list is best effort
                        }
                        applyPending();
                    } else {
                        applyPending();
                    }
                }
                break;
            // -5 selects when the keypad is ready and otherwise goes to the reader, unlike -7,
            // which then does nothing.
            case -5:
                if (canvas.keypad.needsRedraw) {
                    selectItem();
                } else {
                    canvas.reader.handleKey(keyCode);
                }
                break;
            case -4:
                if (canvas.keypad.needsRedraw) {
                    moveRight();
                }
                break;
            case -3:
                if (canvas.keypad.needsRedraw) {
                    moveLeft();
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
        if (!listOpen) {
            canvas.bookPage.handleKey(-1);
        } else {
            // Moving above row 0 is undone with no repaint, and moving above topIndex scrolls the
            // window up one row: from row 3 with topIndex 3, pressing up gives 2 and 2.
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex++;
            } else {
                if (selectedIndex < topIndex) {
                    topIndex--;
                }
                canvas.repaint();
            }
        }
    }

    private void scrollDown() {
        if (!listOpen) {
            canvas.bookPage.handleKey(-2);
        } else {
            selectedIndex++;
            if (selectedIndex > items.length - 1) {
                selectedIndex--;
            } else {
                // With visibleCount 12 and topIndex 0, moving to row 12 shifts topIndex to 1 so
                // the row stays in view; a move past the last item is undone with no repaint.
                if (selectedIndex >= topIndex + visibleCount) {
                    topIndex++;
                }
                canvas.repaint();
            }
        }
    }

    /**
     * Left and right only page the book; with the list open they are ignored.
     */
    private void moveLeft() {
        if (!listOpen) {
            canvas.bookPage.handleKey(-3);
        }
    }

    private void moveRight() {
        if (!listOpen) {
            canvas.bookPage.handleKey(-4);
        }
    }

    private void selectItem() {
        // The first press opens the list: it shows the list loading banner, starts a BluetoothSender
        // and hides the rows until showItems is set again.
        if (!listOpen) {
            BookCanvas.started = false;
            if (BookCanvas.touchEnabled) {
                canvas.virtualKeypad.stopAnimation();
                canvas.virtualKeypad.setState(1);
                BookCanvas.inputMode = 1;
            } else {
                canvas.gameBoard.stopAnimation();
            }
            canvas.banner = null;
            canvas.banner = new DelayedAction(canvas, canvas.listLoadingText, null, -1);
            canvas.repaint();
            canvas.banner.start();
            pageState = new BluetoothSender(canvas);
            showItems = false;
            listOpen = true;
        } else {
            // A later press asks the sender to search the selected index and shows the item
            // loading banner, reusing an existing banner through update.
            BookCanvas.started = false;
            pageState.searchDevice(selectedIndex);
            canvas.gameBoard.stopAnimation();
            if (BookCanvas.touchEnabled) {
                canvas.virtualKeypad.stopAnimation();
                canvas.virtualKeypad.setState(1);
                BookCanvas.inputMode = 1;
            } else {
                canvas.gameBoard.stopAnimation();
            }
            if (canvas.banner == null) {
                canvas.banner = new DelayedAction(canvas, canvas.itemLoadingText, null, -1);
                canvas.repaint();
                canvas.banner.start();
            } else {
                canvas.banner.update(canvas.itemLoadingText, null, -1);
                canvas.repaint();
                canvas.banner.start();
            }
            active = true;
        }
    }

    /**
     * Replaces the page with one built from raw bytes and drops any bookmark list. It also puts
     * the reader back in selection mode, unlocked and not marking, under screen mode 22.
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
        BookCanvas.screenMode = 22;
        active = true;

        if (BookCanvas.touchEnabled) {
            canvas.virtualKeypad.setState(1);
            BookCanvas.inputMode = 1;
        }

    }

    /**
     * menuIndex is stored in x, lineHeight in width and pageHeight in y. applyPending passes x to
     * showPage, the reader page index and the scroll bar, and passes y and width to
     * enterSelectionAt.
     */
    public final void setPending(String label, int cursorRow, int menuIndex,
                                 int lineHeight, int pageHeight, boolean wrap) {
        pendingEntry = new PageInfo(this);
        pendingEntry.label = label;
        pendingEntry.index = cursorRow;
        pendingEntry.x = menuIndex;
        pendingEntry.width = lineHeight;
        pendingEntry.y = pageHeight;
        pendingEntry.selected = wrap;
    }

    /**
     * Needs a prior setPending call because it reads pendingEntry; it rebuilds the page from the
     * stored label and shows cursorRow at menuIndex.
     */
    public final void applyPending() {
        canvas.bookPage = null;
        canvas.bookPage = new BookPage(canvas, x, y, width, height, pendingEntry.label);
        canvas.bookPage.showPage(pendingEntry.index, pendingEntry.x, pendingEntry.selected);
        if (canvas.bookmarkList != null) {
            canvas.bookmarkList = null;
        }
        canvas.reader.setPageIndex(pendingEntry.x);
        canvas.reader.enterSelectionAt(pendingEntry.y, pendingEntry.width);
        canvas.reader.scrollLocked = false;
        canvas.bookPage.frozen = false;
        canvas.reader.marking = false;
        // The reset comes before scrollBy, so the bar moves by menuIndex from its reset position
        // rather than from where it was.
        canvas.scrollBar.reset();
        canvas.scrollBar.scrollBy(pendingEntry.x);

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

        // With paused set, the reader is unpaused and fullscreen is toggled.
        if (paused) {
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
}
