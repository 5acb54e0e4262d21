/*
 * Shows a rotating list of menu entries over a tiled background, moves the focus by key or touch
 * and turns a choice into an action on the owning BookCanvas. The constructor builds all layout
 * once through initLayout. paint draws the list and records the row hit boxes that handlePointer
 * tests later, so a tap before the first paint finds nothing. handleKey and handlePointer route
 * navigation to moveUp, moveDown and select, which share focusIndex and write back the static
 * BookCanvas flags keysEnabled, screenMode and inputMode. While a DialogScreen opened here is
 * owner.inputBarView, visible is false, digit keys go to that dialog, and the next select closes
 * it.
 */
package dalleto.com;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

/** Menu screen: list selection, key and touch handling. */
public final class MenuScreen {
    /**
     * True while the list is shown; false while a DialogScreen opened from this menu is in front,
     * which changes what paint, moveUp, moveDown and select do.
     */
    private boolean        visible;
    private int            screenWidth;
    private int            screenHeight;
    private TiledLayer     background;
    private LayerManager   layers;
    private TiledLayer     leftBorder;
    private TiledLayer     rightBorder;
    /**
     * Glyph codes per entry for the font's alternate face; of the 18 entries the first 17 rotate
     * in the list, and the last is drawn only in place of entry 7 in fullscreen.
     */
    private short[][]      wordGlyphs;
    /**
     * Pixel width of each entry, summed from altWidth, used to center words that drawWord lays out
     * right to left.
     */
    private short[]        wordWidths;
    /**
     * Top-left corners of the first five visible rows, rebuilt on every paint of the list; null
     * until then.
     */
    private short[][]      hitBoxes;
    /**
     * Entry index one before the first drawn row; it starts at -1, so the first row shows entry 0.
     */
    private int            focusIndex;
    private int            centerX;
    private int            topY;
    /**
     * Choice made by select, or -1 for none; entries handled inside select reset it to -1, the
     * rest leave it set for getSelectedIndex.
     */
    private int            selectedIndex;
    private boolean        active;
    private int            borderWidth;
    private BookCanvas     owner;
    private int            originX;
    private int            pageIndex;

    /**
     * Disables BookCanvas key handling while the menu is up and, on touch devices, sets the
     * virtual keypad to state 1 before laying out.
     */
    public MenuScreen(BookCanvas owner) {
        this.owner = owner;
        BookCanvas.keysEnabled = false;
        if (BookCanvas.touchEnabled) {
            owner.virtualKeypad.setState(1);
            BookCanvas.inputMode = 1;
        }
        initLayout();
    }

    /** Render the menu and overlay UI onto {@code g}. */
    public final void paint(Graphics g) {
        background.paint(g);
        layers.paint(g, 0, 0);
        // Soft key images sit at the bottom corners: anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so
        // the right one ends borderWidth pixels from the edge.
        g.drawImage(owner.leftKeyImage, 0 + borderWidth, 0 + screenHeight - owner.leftKeyImage.getHeight(), 20);
        g.drawImage(owner.rightKeyImage, 0 + screenWidth - borderWidth, 0 + screenHeight - owner.leftKeyImage.getHeight(), 24);

        if (visible) {
            // Anchor 17 is TOP|HCENTER; the cursor frame starts 18 pixels above the first row.
            g.drawImage(owner.cursorImage, centerX, topY - 18, 17);
            // First drawn entry; indices wrap at 17 back to 0, so the list rotates through entries
            // 0 to 16.
            int idx = focusIndex + 1;
            int y = topY;
            final int menuCount = 5;
            hitBoxes = new short[menuCount][2];
            // Clips to a window 125 pixels tall under the cursor, so only the rows inside it show
            // although all 17 are drawn.
            g.setClip(centerX - owner.cursorImage.getWidth() / 2, topY, owner.cursorImage.getWidth(), 125);

            // Draws wordGlyphs.length - 1 rows; only the first five get hit boxes, matching the
            // five boxes handlePointer checks.
            for (int i = 0; i < wordGlyphs.length - 1; i++) {
                if (idx == wordGlyphs.length - 1) {
                    idx = 0;
                }
                if (i < menuCount) {
                    hitBoxes[i][0] = (short) (centerX - owner.cursorImage.getWidth() / 2);
                    hitBoxes[i][1] = (short) y;
                }

                // In fullscreen mode the slot of entry 7 shows the extra last entry instead;
                // select maps the same slot to 17.
                if (idx == 7) {
                    if (MBook.FULLSCR == 1) {
                        // Adding half the width to centerX centers the word, because drawWord
                        // advances leftward from its x.
                        drawWord(g, wordGlyphs[wordGlyphs.length - 1], centerX + wordWidths[wordWidths.length - 1] / 2, y - 8);
                    } else {
                        drawWord(g, wordGlyphs[idx], centerX + wordWidths[idx] / 2, y - 8);
                    }
                } else {
                    drawWord(g, wordGlyphs[idx], centerX + wordWidths[idx] / 2, y - 8);
                }

                // Each row takes 35 pixels plus one separator height; the separator image is drawn
                // below only the first two rows.
                y += 35;
                if (i < 2) {
                    g.drawImage(owner.separatorImage, centerX, y, 17);
                }
                y += owner.separatorImage.getHeight();
                idx++;
            }

            // Restores the full-screen clip before the hint and the soft key labels are drawn.
            g.setClip(0, 0, BookCanvas.screenWidth, BookCanvas.screenHeight);
            g.drawImage(owner.hintImage, centerX, topY + 44, 17);
            // Touch devices show the labels on the virtual keypad; others draw them over the
            // bottom corners.
            if (BookCanvas.touchEnabled) {
                owner.virtualKeypad.setIcons(owner.labelOne, null, owner.labelFour);
            } else {
                g.drawImage(owner.labelFive, 0 + borderWidth / 2, 0 + screenHeight - owner.labelFive.getHeight() + 2, 17);
                g.drawImage(owner.labelFour, 0 + screenWidth - borderWidth / 2, 0 + screenHeight - owner.labelFour.getHeight() + 2, 17);
            }
        } else {
            if (BookCanvas.touchEnabled) {
                owner.virtualKeypad.setIcons(owner.labelFive, null, owner.labelFour);
            } else {
                g.drawImage(owner.labelFive, 0 + borderWidth / 2, 0 + screenHeight - owner.labelFive.getHeight() + 2, 17);
                g.drawImage(owner.labelFour, 0 + screenWidth - borderWidth / 2, 0 + screenHeight - owner.labelFour.getHeight() + 2, 17);
            }
            // With the list hidden, the open dialog paints itself over the menu.
            owner.inputBarView.paint(g);
        }
    }

    /**
     * Pointer input: actions 3 and 4 move the focus, action 1 selects the
     * touched menu item.
     */
    public final void handlePointer(int action, int px, int py) {
        if (action == 3) {
            moveDown();
        } else if (action == 4) {
            moveUp();
        } else if (action == 1) {
            // Box size comes from the cursor width and the hint image height, not from the row
            // pitch used in paint.
            int itemWidth = owner.cursorImage.getWidth();
            int itemHeight = owner.hintImage.getHeight();
            if (hitBoxes != null) {
                // A hit in any of the five boxes calls select, which acts on focusIndex rather
                // than on the row touched; the tap is consumed even when keypad.needsRedraw is
                // false.
                for (int i = 0; i < 5; i++) {
                    if (px >= hitBoxes[i][0] && py >= hitBoxes[i][1] && px <= hitBoxes[i][0] + itemWidth && py <= hitBoxes[i][1] + itemHeight) {
                        if (owner.keypad.needsRedraw) {
                            select();
                        }
                        return;
                    }
                }
            }
        }
    }

    /** Key input: digit keys go to the input bar, navigation keys move or select. */
    public final void handleKey(int key) {
        // Codes 35 and 48 to 57 are the MIDP '#' and '0' to '9' keys; they, -8 and -16 go to the
        // open dialog if there is one, and every other handled code acts only while
        // owner.keypad.needsRedraw is true.
        switch (key) {
            case -16:
            case -8:
            case 35:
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
                if (owner.inputBarView != null) {
                    owner.inputBarView.handleKey(key);
                }
                return;

            case -7:
                if (owner.keypad.needsRedraw) {
                    select();
                }
                return;

            // Leaves the menu without a choice: stops the board timer, clears the keypad, drops
            // any dialog and returns to screen mode 3.
            case -6:
                if (owner.keypad.needsRedraw) {
                    if (BookCanvas.touchEnabled) {
                        owner.virtualKeypad.setState(1);
                        BookCanvas.inputMode = 1;
                    }
                    owner.gameBoard.stopTimer();
                    owner.keypad.clear();
                    selectedIndex = -1;
                    active = false;
                    owner.inputBarView = null;
                    BookCanvas.keysEnabled = true;
                    BookCanvas.screenMode = 3;
                    owner.repaint();
                }
                return;

            case -5:
                if (owner.keypad.needsRedraw) {
                    select();
                }
                return;

            case -2:
                if (owner.keypad.needsRedraw) {
                    moveDown();
                }
                return;

            case -1:
                if (owner.keypad.needsRedraw) {
                    moveUp();
                }
                return;

            default:
                return;
        }
    }

    /**
     * Sets screen mode 12 and active and builds the word tables and layers that paint
     * dereferences, so it has to run before the first paint.
     */
    private void initLayout() {
        int count = 18;
        active = true;
        BookCanvas.screenMode = 12;
        pageIndex = 0;
        originX = 0;
        screenWidth = BookCanvas.screenWidth;
        screenHeight = BookCanvas.screenHeight;
        selectedIndex = -1;
        wordGlyphs = new short[count][];
        wordWidths = new short[count];

        wordGlyphs[0] = new short[] { 7, 129, 88, 8, 25, 125, 8, 73, 119, 8, 129, 14 };
        wordGlyphs[1] = new short[] { 91, 28, 51, 125, 8, 73, 119, 8, 129, 14 };
        wordGlyphs[2] = new short[] { 7, 29, 95, 8, 59, 82, 130, 8, 122, 56 };
        wordGlyphs[3] = new short[] { 123, 98, 8, 123, 70, 117, 28, 7, 29, 73 };
        wordGlyphs[4] = new short[] { 129, 8, 25, 25, 7, 97, 14 };
        wordGlyphs[5] = new short[] { 79, 30, 67, 79, 70, 93, 44, 232, 232, 232 };
        wordGlyphs[6] = new short[] { 79, 30, 67, 79, 70, 99, 112, 92, 70, 232, 232, 232 };
        wordGlyphs[7] = new short[] { 83, 121, 8, 61, 99, 112, 92, 70 };
        wordGlyphs[8] = new short[] { 89, 30, 93, 38, 122, 84, 64 };
        wordGlyphs[9] = new short[] { 122, 124, 68, 73, 7, 99, 120, 74 };
        wordGlyphs[10] = new short[] { 82, 130, 121, 8, 129, 38, 93, 68, 25, 115, 8, 29 };
        wordGlyphs[11] = new short[] { 7, 29, 95, 8, 59, 79, 70, 7, 129, 121, 130, 60 };
        wordGlyphs[12] = new short[] { 7, 29, 95, 8, 59, 79, 70, 79, 120, 68, 83, 68, 15 };
        wordGlyphs[13] = new short[] { 7, 129, 88, 8, 25, 91, 8, 97, 130, 70 };
        wordGlyphs[14] = new short[] { 123, 121, 8, 129, 38, 91, 8, 97, 130, 70 };
        wordGlyphs[15] = new short[] { 91, 28, 51, 91, 8, 97, 130, 70 };
        wordGlyphs[16] = new short[] { 115, 124, 84, 30, 59, 243, 99, 68, 13 };
        wordGlyphs[17] = new short[] { 7, 103, 120, 8, 107, 8, 13, 243, 79, 130, 98, 84, 30 };

        // Each width is the sum of its glyph widths; glyphs 6, 7 and 5 pixels wide give an entry
        // 18 pixels wide.
        for (int i = 0; i < wordGlyphs.length; i++) {
            short total = 0;
            for (int j = 0; j < wordGlyphs[i].length; j++) {
                total += BitmapFont.altWidth(wordGlyphs[i][j]);
            }
            wordWidths[i] = total;
        }

        // Background grid in 30-pixel steps plus one extra column and row so it reaches the screen
        // edge; a 240-pixel width gives 9 columns, each cell the size of tileImage.
        background = new TiledLayer((screenWidth / 30 + 1), (screenHeight / 30 + 1), owner.tileImage,
                owner.tileImage.getWidth(), owner.tileImage.getHeight());
        background.fillCells(0, 0, (screenWidth / 30 + 1), (screenHeight / 30 + 1), 1);
        focusIndex = -1;
        centerX = screenWidth / 2;
        // Centers the cursor frame in the height above a 30-pixel bottom strip and moves the first
        // row down 18 pixels, the amount paint subtracts again for the cursor.
        topY = (screenHeight - 30) / 2 - owner.cursorImage.getHeight() / 2 + 18;
        layers = new LayerManager();

        // A third of the width left between the two soft key images, for example (240 - 40 - 40) /
        // 3 = 53; it is both the column count of each border bar and the pixel inset of the
        // labels.
        borderWidth = screenWidth - owner.leftKeyImage.getWidth() - owner.rightKeyImage.getWidth();
        borderWidth /= 3;

        leftBorder = new TiledLayer(borderWidth, 1, owner.barImage, owner.barImage.getWidth(), owner.barImage.getHeight());
        leftBorder.fillCells(0, 0, borderWidth, 1, 1);
        leftBorder.setPosition(0, 0 + screenHeight - owner.barImage.getHeight());
        layers.append(leftBorder);

        rightBorder = new TiledLayer(borderWidth, 1, owner.barImage, owner.barImage.getWidth(), owner.barImage.getHeight());
        rightBorder.fillCells(0, 0, borderWidth, 1, 1);
        rightBorder.setPosition(0 + screenWidth - borderWidth, 0 + screenHeight - owner.barImage.getHeight());
        layers.append(rightBorder);

        visible = true;
    }

    /**
     * Steps the focus back, wrapping below zero to 16 (wordGlyphs.length - 2); does nothing while
     * a dialog is open.
     */
    private void moveUp() {
        if (visible) {
            focusIndex--;
            if (focusIndex < 0) {
                focusIndex = wordGlyphs.length - 2;
            }
            owner.repaint();
        }
    }

    /**
     * Steps the focus forward, wrapping from 16 back to 0.
     */
    private void moveDown() {
        if (visible) {
            focusIndex++;
            if (focusIndex >= wordGlyphs.length - 1) {
                focusIndex = 0;
            }
            owner.repaint();
        }
    }

    /**
     * With the list visible, turns the focus into an entry number and runs its action; with a
     * dialog open, closes the dialog instead.
     */
    private void select() {
        if (visible) {
            // The chosen entry is three past focusIndex, folded back by 17 when above 17:
            // focusIndex 0 gives 3, focusIndex 16 gives 19 and then 2.
            selectedIndex = focusIndex + 3;
            if (selectedIndex > wordGlyphs.length - 1) {
                selectedIndex -= wordGlyphs.length - 1;
            }

            // Entry 17 reuses an existing MediaPanel by calling initialize, or creates one.
            if (selectedIndex == 17) {
                selectedIndex = -1;
                active = false;
                BookCanvas.keysEnabled = true;
                if (owner.mediaPanel != null) {
                    owner.mediaPanel.initialize();
                } else {
                    owner.mediaPanel = new MediaPanel(owner);
                }
                owner.repaint();
            } else if (selectedIndex == 16) {
                selectedIndex = -1;
                active = false;
                BookCanvas.screenMode = 3;
                BookCanvas.keysEnabled = true;
                owner.bookPage.deleteAnnotation();
            } else if (selectedIndex == 15) {
                selectedIndex = -1;
                active = false;
                BookCanvas.screenMode = 3;
                BookCanvas.keysEnabled = true;
                owner.bookPage.openAnnotation();
            } else if (selectedIndex == 14) {
                selectedIndex = -1;
                active = false;
                BookCanvas.keysEnabled = true;
                owner.bookPage.openSign();
            } else if (selectedIndex == 11) {
                owner.reader.exitSelection();
                owner.bookPage.frozen = true;
                selectedIndex = -1;
                active = false;
                BookCanvas.screenMode = 3;
                BookCanvas.keysEnabled = true;
                owner.repaint();
                owner.reader.startAutoScroll();
            } else if (selectedIndex == 10) {
                owner.bookPage.advanceChunk();
                selectedIndex = -1;
                active = false;
                BookCanvas.screenMode = 3;
                BookCanvas.keysEnabled = true;
                owner.repaint();
            } else if (selectedIndex == 9) {
                // Entry 9 needs enough memory; otherwise keys stay disabled and a DelayedAction at
                // the last pointer position runs for 1000 ms, created once and reused through
                // update afterwards.
                if (BookCanvas.hasEnoughMemory()) {
                    owner.reader.toggleFullscreen();
                    active = false;
                    BookCanvas.screenMode = 3;
                    BookCanvas.keysEnabled = true;
                    selectedIndex = -1;
                    owner.gameBoard.stopTimer();
                    owner.repaint();
                } else {
                    BookCanvas.keysEnabled = false;
                    selectedIndex = -1;
                    if (owner.banner == null) {
                        owner.banner = new DelayedAction(owner, owner.pointerX, owner.pointerY, 1000L);
                        owner.repaint();
                        owner.banner.start();
                    } else {
                        owner.banner.update(owner.pointerX, owner.pointerY, 1000L);
                        owner.repaint();
                        owner.banner.start();
                    }
                }
            } else if (selectedIndex == 8) {   // fullscreen toggle
                // Leaving fullscreen gives the reader and page view the MBook border margins back,
                // entering it uses fixed 10, 20 offsets and a 60-pixel height loss; both paths
                // then save settings.
                if (MBook.FULLSCR == 1) {
                    MBook.FULLSCR = 0;
                    owner.gameBoard.startAnimation();
                    owner.reader.resize(MBook.BORDER_LEFT + 10, MBook.BORDER_UP, BookCanvas.screenWidth - MBook.BORDER_LEFT - MBook.BORDER_RIGHT - 12, BookCanvas.screenHeight - MBook.BORDER_UP - MBook.BORDER_DOWN);
                    if (owner.bookPageView != null) {
                        owner.bookPageView.setBounds(MBook.BORDER_LEFT + 10, MBook.BORDER_UP, BookCanvas.screenWidth - MBook.BORDER_LEFT - MBook.BORDER_RIGHT - 12, BookCanvas.screenHeight - MBook.BORDER_UP - MBook.BORDER_DOWN);
                    }
                    if (owner.gameBoard.isInverted()) {
                        owner.gameBoard.setInverted(true);
                    }
                } else {
                    MBook.FULLSCR = 1;
                    owner.gameBoard.setInverted(true);
                    owner.gameBoard.startAnimation();
                    owner.reader.resize(10, 20, BookCanvas.screenWidth - 12, BookCanvas.screenHeight - 60);
                    if (owner.bookPageView != null) {
                        owner.bookPageView.setBounds(10, 20, BookCanvas.screenWidth - 12, BookCanvas.screenHeight - 60);
                    }
                }
                owner.saveSettings();
                active = false;
                BookCanvas.screenMode = 3;
                BookCanvas.keysEnabled = true;
                selectedIndex = -1;
                owner.gameBoard.stopTimer();
                owner.repaint();
            } else if (selectedIndex == 7 && MBook.FULLSCR != 1) {
                owner.inputBarView = new DialogScreen(owner, true);
                visible = false;
                selectedIndex = -1;
                owner.repaint();
            } else if (selectedIndex == 6) {
                owner.inputBarView = new DialogScreen(owner, false);
                visible = false;
                selectedIndex = -1;
                owner.repaint();
            } else {
                if (selectedIndex == 7) {
                    // In fullscreen the row of entry 7 shows entry 17 (paint), BookPage's mode 17.
                    selectedIndex = 17;
                }
                active = false;
                BookCanvas.screenMode = 3;
                BookCanvas.keysEnabled = true;
                owner.repaint();
            }
        } else {
            // Dialog open: sends it key -7 before dropping it, then shows the list again and
            // leaves in mode 3.
            if (BookCanvas.touchEnabled) {
                owner.virtualKeypad.setState(1);
                BookCanvas.inputMode = 1;
            }
            owner.inputBarView.handleKey(-7);
            owner.keypad.clear();
            owner.inputBarView = null;
            visible = true;
            active = false;
            BookCanvas.screenMode = 3;
            BookCanvas.keysEnabled = true;
            owner.gameBoard.stopTimer();
            owner.repaint();
        }
    }

    /** Shows the menu again with its list visible. */
    public final void resume() {
        active = true;
        visible = true;
        // Drops any open dialog so the next select acts on the list.
        owner.inputBarView = null;
        BookCanvas.screenMode = 12;
        selectedIndex = -1;
        BookCanvas.keysEnabled = false;
        if (BookCanvas.touchEnabled) {
            owner.virtualKeypad.setState(1);
            BookCanvas.inputMode = 1;
        }
    }

    /**
     * Draws glyphs from x leftward, each stepped back by its width, and returns the total width;
     * glyphs 6 and 5 wide end the cursor at x - 11 and return 11.
     */
    private static int drawWord(Graphics g, short[] word, int x, int y) {
        int cursor = x;
        for (int i = 0; i < word.length; i++) {
            MBook.fonts.drawAlt(g, cursor, y, word[i]);
            cursor -= BitmapFont.altWidth(word[i]);
        }
        return x - cursor;
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * Clears the active flag; the argument has no effect.
     */
    public final void setActive(boolean active) {
        this.active = false;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Resets the pending choice to -1; the index argument is not used.
     */
    public final void clearSelection(int index) {
        this.selectedIndex = -1;
    }

}
