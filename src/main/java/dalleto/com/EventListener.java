/*
 * Runs a form screen on the owning BookCanvas. The form has a text header, filled from
 * owner.keypad and drawn right to left, and three option rows, each with two choices, moved
 * through by keys or taps. It also has two list modes. One is a hierarchical picker, opened with
 * key -5 on row 2: its levels come from the parent links in owner.pageRanges, its records are read
 * from /0/c.bin at owner.pageOffsets, and its chosen ids collect in selectedItems. The other is a
 * submenu of ItemGroups, switched on from outside, which opens BookPage previews and then full
 * pages. openEntry and confirm test the same flags in the same order (blocked, selectingItems,
 * inSubmenu, then the option rows), and paint, the key handlers and the static accessors used by
 * other classes all share them. A run needs more than two keypad entries: they are copied into
 * pageData, a SignProgressBar is sized to selectedItems, and a RefreshTask is scheduled 100 ms
 * later.
 */
package dalleto.com;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class EventListener {
    /**
     * Shared by every instance: confirm clears it while blocked is set, markQuit sets it and
     * isQuitRequested reads it.
     */
    private static boolean quitRequested = false;

    /**
     * Glyph codes rather than chars, passed by drawLabel to MBook.fonts.drawAlt and
     * BitmapFont.altWidth. labelTitle and labelMessage make up the banner openEntry shows when it
     * starts loading on row 3's left choice.
     */
    private final short[] labelTitle = { 87, 96, 84, 88, 68, 243, 122, 98, 8, 79, 70, 31, 122, 8, 123, 80, 30 };

    private final short[] labelMessage = { 7, 95, 14, 232, 7, 25, 7, 122, 70, 87, 96, 84, 88, 68, 227 };

    /**
     * Only text of the banner shown while a run over the queued ids starts; the second message
     * slot is passed as null.
     */
    private final short[] labelPlain = { 25, 29, 91, 8, 59, 87, 96, 84, 88, 68, 232, 232, 232 };

    /**
     * Not drawn in this class; other classes read this and labelNoticeMessage through
     * getLabelNoticeTitle and getLabelNoticeMessage.
     */
    private final short[] labelNoticeTitle = { 125, 130, 20, 122, 68, 29, 25, 73 };

    private final short[] labelNoticeMessage = { 82, 130, 26, 7, 123, 98, 26 };

    /**
     * With labelRowB, forms the 1500 ms notice openEntry shows when a run is asked for on row 2's
     * left choice while selectedItems is empty.
     */
    private final short[] labelRowA = { 125, 130, 20, 25, 95, 84, 70, 7, 73 };

    private final short[] labelRowB = { 7, 123, 84, 94, 8, 9, 123, 98, 26, 69, 7, 95, 14 };

    /**
     * labelRowC, labelRowF and labelRowI title option rows 1 to 3. D and E, H and G, and J and K
     * are the right and left choices drawn under them.
     */
    private final short[] labelRowC = { 122, 30, 83, 10, 95, 8, 31, 73, 233 };

    private final short[] labelRowD = { 99, 108, 68, 25, 73 };

    private final short[] labelRowE = { 123, 32, 67, 119, 74 };

    private final short[] labelRowF = { 87, 96, 84, 88, 68, 25, 29, 233 };

    private final short[] labelRowG = { 87, 32, 0 };

    private final short[] labelRowH = { 115, 60 };

    private final short[] labelRowI = { 123, 68, 47, 107, 80, 8, 29, 13, 233 };

    private final short[] labelRowJ = { 122, 124, 104, 80, 54, 79, 8 };

    private final short[] labelRowK = { 122, 98, 8, 79, 70, 79, 8 };

    private BookCanvas owner;

    /**
     * Only stored through setLoader and dropped when confirm leaves the form.
     */
    private PageLoader loader;

    private boolean active;

    /**
     * Keypad entries as signed bytes, filled when a run starts; when a submenu page opens, its
     * length becomes owner.searchSpan.
     */
    private byte[] pageData;

    private int originX;

    private int originY;

    /**
     * Form area in pixels; height also sizes the picker and submenu lists and yields pageSize and
     * visibleRows.
     */
    private int width;

    private int height;

    /**
     * Pen x left after paintText draws the header text; paint moves owner.cursor to it.
     */
    private int textX;

    private Image leftCapImage;

    private Image rightCapImage;

    private Image tileImage;

    private Image arrowOffImage;

    private Image arrowOnImage;

    private Image downArrowImage;

    private Image upArrowImage;

    private Image lockImage;

    /**
     * Top of the highlight bar, one pixel above the choice line of the focused row, set just
     * before paintNavBar runs.
     */
    private int rowY;

    /**
     * Pen position reused throughout paint; labels are right-aligned at cursorX and drawn
     * leftward.
     */
    private int cursorX;

    private int cursorY;

    /**
     * Tiled strip between the two cap images, behind the typed text; its pixel width bounds how
     * much text paintText shows.
     */
    private TiledLayer headerLayer;

    /**
     * Strip between owner's bar end images, moved by paintNavBar to rowY under the focused row.
     */
    private TiledLayer footerLayer;

    /**
     * pathStack, indexStack and levelStack grow together, one entry per folder entered in the
     * picker: the level id left, the index selected in it and its selectMode. pathStack starts
     * with "/0", which is never parsed because confirm pops only while more than one entry
     * remains.
     */
    private Stack pathStack;

    private Stack indexStack;

    private Stack levelStack;

    /**
     * Parent id whose children the picker currently lists; the picker opens at 0.
     */
    private int currentLevel;

    /**
     * First entry of the picker window. firstIndex + pageSize must not pass entryCount, because
     * buildVisibleLists reads every index of the window.
     */
    private int firstIndex;

    /**
     * Row 1 choice: true marks labelRowD on the right, false labelRowE in the middle.
     */
    private boolean upSelected;

    /**
     * Row 3 choice: 0 marks labelRowJ, 1 marks labelRowK; any other value draws no arrows.
     */
    private int selectedToggle;

    /**
     * Row 2 choice: true marks labelRowH. False is the case where key -5 can open the picker, the
     * middle soft key shows and openEntry runs over the picked ids.
     */
    private boolean confirmSelected;

    /**
     * Highlighted index in the picker or submenu, reread from owner.scrollMenu after each move.
     */
    private int selectedItem;

    /**
     * 0 is the text header and 1 to 3 the option rows; moveUp and moveDown wrap it within 0 to 3.
     */
    private int selectedRow;

    /**
     * Picker mode. Every handler tests it before inSubmenu, so it wins when both are set.
     */
    private boolean selectingItems;

    /**
     * Submenu mode, set from outside through setInSubmenu; its entries are the ItemGroups in
     * items.
     */
    private boolean inSubmenu;

    /**
     * Inside the submenu, true while a preview BookPage is open. Moves then go to owner.bookPage,
     * and paint sets only the soft keys.
     */
    private boolean waiting;

    /**
     * owner.scrollBar state saved when a preview opens and put back when confirm closes it.
     */
    private boolean wasOn;

    /**
     * With selectedToggle 1, decides the next command: openEntry starts loading when it is true,
     * and confirm stops loading when it is false. setToggleOff sets it and setToggleOn clears it.
     */
    private boolean toggleChanged;

    /**
     * True while the loading banner runs; it blocks text entry, the arrow keys and key -5.
     */
    private boolean loading;

    /**
     * hintVisible draws downArrowImage and scrollUpVisible draws upArrowImage near the bottom
     * centre; both are set by the row moves from selectedRow and visibleRows.
     */
    private boolean hintVisible;

    private boolean scrollUpVisible;

    /**
     * Pixel shift, zero or negative, added to the option rows in the tall layout so the focused
     * row stays inside the clip.
     */
    private int scrollOffset;

    /**
     * Lines that fit below the header cap, at least 1.
     */
    private int visibleRows;

    /**
     * While set, confirm and openEntry do nothing, except that confirm clears quitRequested.
     */
    private boolean blocked;

    /**
     * ItemGroups of the submenu, indexed like its menu entries.
     */
    private Vector items;

    private Vector itemNames;

    private Vector itemValues;

    /**
     * ScrollMenu data from buildVisibleLists: the window's decoded values joined in order, one end
     * offset per entry and one check state per entry.
     */
    private Vector texts;

    private Vector offsets;

    private Vector statuses;

    /**
     * Decoded record values per picker entry, filled only once the entry enters the window.
     */
    private Vector[] children;

    /**
     * Values for the preview BookPage, built by loadEntryData.
     */
    private Vector decodedValues;

    /**
     * Ids of the listed entries as strings, in ascending id order.
     */
    private Vector entryIds;

    /**
     * Descendant ids gathered by markOpened; a run uses them in place of the pageRanges scan when
     * returnToMain is set.
     */
    private Vector openedIds = new Vector();

    /**
     * Stack of the parent levels' selectionStates arrays, pushed on descent and copied back by
     * confirm.
     */
    private Vector savedStates;

    /**
     * Chosen ids, each stored as "id", or as one "id-part" string per part for ids that
     * owner.indexOfPage finds; the progress bar is sized to its count.
     */
    private Vector selectedItems;

    /**
     * Record kind per entry: 0 not read yet, -1 selectable, -2 folder.
     */
    private byte[] flags;

    /**
     * Check state per entry: 0 off, 1 on, -1 folder; mirrored as strings in
     * owner.scrollMenu.itemFlags.
     */
    private byte[] selectionStates;

    private int entryCount;

    /**
     * Set to 1 by key -5's select-all so that entries read afterwards start checked; 0 on each new
     * level.
     */
    private int selectMode;

    /**
     * Entries shown at once: height / BitmapFont.altHeight, capped at entryCount.
     */
    private int pageSize;

    /**
     * One-shot timer that runs RefreshTask 100 ms after a run starts; it is replaced on each start
     * and cancelled when confirm leaves the form.
     */
    private Timer animTimer;

    private RefreshTask animTask;

    /**
     * Chooses the ids a run covers (openedIds, or the page view's id) and the slide direction and
     * transition confirm uses on exit.
     */
    public boolean returnToMain = false;

    /**
     * Loads the form images and takes over the screen: other screens are hidden, screenMode
     * becomes 5 and the board is inverted. The text cursor is placed at the header's right edge
     * with row 0 in focus. Touch devices switch the virtual keypad to state 2.
     */
    public EventListener(BookCanvas canvas, int x, int y, int w, int h) {
        if (BookCanvas.touchEnabled) {
            canvas.virtualKeypad.setState(2);
            BookCanvas.inputMode = 2;
        }
        this.owner = canvas;
        // On screens 128 pixels wide or less, x and w are ignored and a 5 pixel margin is kept on
        // each side; y and h are always used.
        if (BookCanvas.screenWidth > 128) {
            this.originX = x;
            this.originY = y;
            this.width = w;
        } else {
            this.originX = 5;
            this.originY = y;
            this.width = BookCanvas.screenWidth - 10;
        }
        this.height = h;
        this.selectedToggle = 0;
        this.toggleChanged = false;
        try {
            this.leftCapImage = Image.createImage("/gfx/73.png");
            this.rightCapImage = Image.createImage("/gfx/74.png");
            this.tileImage = Image.createImage("/gfx/75.png");
            this.arrowOnImage = Image.createImage("/gfx/r2.png");
            this.arrowOffImage = Image.createImage("/gfx/r1.png");
            this.lockImage = Image.createImage("/gfx/r11.png");
            this.downArrowImage = Image.createImage("/gfx/st19.png");
            this.upArrowImage = Image.createImage("/gfx/st18.png");
        } catch (IOException e) {}
        this.owner.hideAllScreens();
        this.active = true;
        BookCanvas.screenMode = 5;
        this.owner.gameBoard.setInverted(true);
        this.owner.cursor.setPosition(this.originX + this.width - 3, this.originY + 5);
        this.owner.cursor.setActive(true);
        // Header columns are the width less both cap widths. Every cell is tile 1 of tileImage,
        // and the strip starts just right of the left cap.
        this.headerLayer = new TiledLayer(this.width - this.leftCapImage.getWidth() - this.rightCapImage.getWidth(), 1, this.tileImage, this.tileImage.getWidth(), this.tileImage.getHeight());
        this.headerLayer.fillCells(0, 0, this.width - this.leftCapImage.getWidth() - this.rightCapImage.getWidth(), 1, 1);
        this.headerLayer.setPosition(this.originX + this.leftCapImage.getWidth(), this.originY);
        this.upSelected = true;
        this.confirmSelected = true;
        this.selectedRow = 0;
        this.firstIndex = 0;
        this.scrollOffset = 0;
        // Example: h 100, a 20 pixel cap and altHeight 16 give 80 / 16 - 1 = 4 lines.
        this.visibleRows = (this.height - this.leftCapImage.getHeight()) / BitmapFont.altHeight - 1;
        if (this.visibleRows <= 0)
            this.visibleRows = 1;
        this.savedStates = new Vector();
        this.selectedItems = new Vector();
        this.inSubmenu = false;
        // Bar strip sized from owner's bar images, the same way the header is sized from its caps.
        this.footerLayer = new TiledLayer(this.width - this.owner.leftBarImage.getWidth() - this.owner.rightBarImage.getWidth(), 1, this.owner.barTileImage, this.owner.barTileImage.getWidth(), this.owner.barTileImage.getHeight());
        this.footerLayer.fillCells(0, 0, this.width - this.owner.leftBarImage.getWidth() - this.owner.rightBarImage.getWidth(), 1, 1);
        // A fresh keypad per form; its entries are the typed text that paintText draws and that a
        // run copies into pageData.
        this.owner.keypad = new PersianKeypad(this.owner);
        this.loading = false;
        // When fewer than three lines fit, the up arrow shows from the start.
        if (this.visibleRows < 3) {
            this.scrollUpVisible = true;
        } else {
            this.scrollUpVisible = false;
        }
    }

    /**
     * Draws the form for the focused row, then the soft keys and the scroll arrows. Screens under
     * 170 pixels high get only the focused row at originY. Taller screens get the header and all
     * three rows, clipped under the header and shifted by scrollOffset.
     */
    public final void paint(Graphics graphics) {
        this.owner.unusedFlag = false;
        // With a preview open, only the soft key labels are set and the form itself is not drawn.
        if (this.waiting) {
            if (BookCanvas.touchEnabled) {
                this.owner.virtualKeypad.setIcons(this.owner.labelFive, null, this.owner.labelFour);
            } else {
                this.owner.gameBoard.drawFooter(graphics, this.owner.labelFive, null, this.owner.labelFour, false);
            }
            return;
        }
        if (BookCanvas.screenHeight < 170) {
            // Case 0 draws the text header alone. Cases 1 to 3 draw one row's title and choice
            // line, with the highlight bar at the choice line.
            switch (this.selectedRow) {
                case 0:
                    this.owner.cursor.setActive(true);
                    // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so the right cap and the arrows
                    // hang to the left of their x.
                    graphics.drawImage(this.leftCapImage, this.originX, this.originY, 20);
                    graphics.drawImage(this.rightCapImage, this.originX + this.width - this.rightCapImage.getWidth(), this.originY, 20);
                    this.headerLayer.paint(graphics);
                    this.owner.cursor.setPosition(this.textX, this.originY + 4);
                    if (this.owner.keypad != null)
                        paintText(graphics);
                    break;
                case 1:
                    this.owner.cursor.setActive(false);
                    this.cursorY = this.originY;
                    this.cursorX = this.originX + this.width - 5;
                    drawLabel(graphics, this.labelRowC, this.cursorX, this.cursorY);
                    this.cursorY += BitmapFont.altHeight;
                    if (this.upSelected) {
                        // The filled arrow marks the current choice; the other choice gets the
                        // empty one.
                        graphics.drawImage(this.arrowOnImage, this.cursorX, this.cursorY + 5, 24);
                    } else {
                        graphics.drawImage(this.arrowOffImage, this.cursorX, this.cursorY + 5, 24);
                    }
                    // The next label ends 3 pixels left of the arrow; the second choice then
                    // starts at the horizontal middle.
                    this.cursorX -= this.arrowOnImage.getWidth() + 3;
                    drawLabel(graphics, this.labelRowD, this.cursorX, this.cursorY);
                    this.cursorX = this.originX + this.width / 2;
                    if (this.upSelected) {
                        graphics.drawImage(this.arrowOffImage, this.cursorX, this.cursorY + 5, 24);
                    } else {
                        graphics.drawImage(this.arrowOnImage, this.cursorX, this.cursorY + 5, 24);
                    }
                    this.cursorX -= this.arrowOnImage.getWidth() + 3;
                    drawLabel(graphics, this.labelRowE, this.cursorX, this.cursorY);
                    this.rowY = this.cursorY - 1;
                    paintNavBar(graphics);
                    break;
                case 2:
                    this.owner.cursor.setActive(false);
                    this.cursorY = this.originY;
                    this.cursorX = this.originX + this.width - 5;
                    drawLabel(graphics, this.labelRowF, this.cursorX, this.cursorY);
                    this.cursorY += BitmapFont.altHeight;
                    if (this.confirmSelected) {
                        graphics.drawImage(this.arrowOnImage, this.cursorX, this.cursorY + 5, 24);
                    } else {
                        graphics.drawImage(this.arrowOffImage, this.cursorX, this.cursorY + 5, 24);
                    }
                    this.cursorX -= this.arrowOnImage.getWidth() + 3;
                    drawLabel(graphics, this.labelRowH, this.cursorX, this.cursorY);
                    this.cursorX = this.originX + this.width / 2;
                    if (this.confirmSelected) {
                        graphics.drawImage(this.arrowOffImage, this.cursorX, this.cursorY + 5, 24);
                    } else {
                        graphics.drawImage(this.arrowOnImage, this.cursorX, this.cursorY + 5, 24);
                    }
                    this.cursorX -= this.arrowOnImage.getWidth() + 3;
                    drawLabel(graphics, this.labelRowG, this.cursorX, this.cursorY);
                    this.rowY = this.cursorY - 1;
                    paintNavBar(graphics);
                    break;
                case 3:
                    this.owner.cursor.setActive(false);
                    this.cursorY = this.originY;
                    this.cursorX = this.originX + this.width - 5;
                    drawLabel(graphics, this.labelRowI, this.cursorX, this.cursorY);
                    this.cursorY += BitmapFont.altHeight;
                    if (this.selectedToggle == 0) {
                        graphics.drawImage(this.arrowOnImage, this.cursorX, this.cursorY + 5, 24);
                    } else if (this.selectedToggle == 1) {
                        graphics.drawImage(this.arrowOffImage, this.cursorX, this.cursorY + 5, 24);
                    }
                    this.cursorX -= this.arrowOnImage.getWidth() + 3;
                    // Here the second choice follows the first directly: drawLabel returns the
                    // width it drew, so cursorX moves past it instead of jumping to the middle.
                    this.cursorX -= drawLabel(graphics, this.labelRowJ, this.cursorX, this.cursorY);
                    if (this.selectedToggle == 0) {
                        graphics.drawImage(this.arrowOffImage, this.cursorX, this.cursorY + 5, 24);
                    } else if (this.selectedToggle == 1) {
                        graphics.drawImage(this.arrowOnImage, this.cursorX, this.cursorY + 5, 24);
                    }
                    this.cursorX -= this.arrowOnImage.getWidth() + 3;
                    drawLabel(graphics, this.labelRowK, this.cursorX, this.cursorY);
                    this.rowY = this.cursorY - 1;
                    paintNavBar(graphics);
                    break;
            }
        } else {
            graphics.drawImage(this.leftCapImage, this.originX, this.originY, 20);
            graphics.drawImage(this.rightCapImage, this.originX + this.width - this.rightCapImage.getWidth(), this.originY, 20);
            this.headerLayer.paint(graphics);
            // The rows are clipped to the area under the header, so the negative scrollOffset
            // cannot draw over the header.
            graphics.setClip(this.originX, this.originY + this.leftCapImage.getHeight(), this.width, this.height - this.leftCapImage.getHeight());
            this.cursorY = this.originY + this.leftCapImage.getHeight() + this.scrollOffset;
            this.cursorX = this.originX + this.width - 5;
            drawLabel(graphics, this.labelRowC, this.cursorX, this.cursorY);
            this.cursorY += BitmapFont.altHeight;
            if (this.upSelected) {
                graphics.drawImage(this.arrowOnImage, this.cursorX, this.cursorY + 5, 24);
            } else {
                graphics.drawImage(this.arrowOffImage, this.cursorX, this.cursorY + 5, 24);
            }
            this.cursorX -= this.arrowOnImage.getWidth() + 3;
            drawLabel(graphics, this.labelRowD, this.cursorX, this.cursorY);
            this.cursorX = this.originX + this.width / 2;
            if (this.upSelected) {
                graphics.drawImage(this.arrowOffImage, this.cursorX, this.cursorY + 5, 24);
            } else {
                graphics.drawImage(this.arrowOnImage, this.cursorX, this.cursorY + 5, 24);
            }
            this.cursorX -= this.arrowOnImage.getWidth() + 3;
            drawLabel(graphics, this.labelRowE, this.cursorX, this.cursorY);
            // The bar is drawn only for the focused row, at its choice line.
            if (this.selectedRow == 1) {
                this.rowY = this.cursorY - 1;
                paintNavBar(graphics);
            }
            this.cursorY += BitmapFont.altHeight;
            this.cursorX = this.originX + this.width - 5;
            drawLabel(graphics, this.labelRowF, this.cursorX, this.cursorY);
            this.cursorY += BitmapFont.altHeight;
            if (this.confirmSelected) {
                graphics.drawImage(this.arrowOnImage, this.cursorX, this.cursorY + 5, 24);
            } else {
                graphics.drawImage(this.arrowOffImage, this.cursorX, this.cursorY + 5, 24);
            }
            this.cursorX -= this.arrowOnImage.getWidth() + 3;
            drawLabel(graphics, this.labelRowH, this.cursorX, this.cursorY);
            this.cursorX = this.originX + this.width / 2;
            // In this layout the left choice of row 2 always shows the lock image, not an arrow
            // that follows confirmSelected.
            graphics.drawImage(this.lockImage, this.cursorX, this.cursorY + 5, 24);
            this.cursorX -= this.arrowOnImage.getWidth() + 3;
            drawLabel(graphics, this.labelRowG, this.cursorX, this.cursorY);
            if (this.selectedRow == 2) {
                this.rowY = this.cursorY - 1;
                paintNavBar(graphics);
            }
            this.cursorY += BitmapFont.altHeight;
            this.cursorX = this.originX + this.width - 5;
            drawLabel(graphics, this.labelRowI, this.cursorX, this.cursorY);
            this.cursorY += BitmapFont.altHeight;
            if (this.selectedToggle == 0) {
                graphics.drawImage(this.arrowOnImage, this.cursorX, this.cursorY + 5, 24);
            } else if (this.selectedToggle == 1) {
                graphics.drawImage(this.arrowOffImage, this.cursorX, this.cursorY + 5, 24);
            }
            this.cursorX -= this.arrowOnImage.getWidth() + 3;
            drawLabel(graphics, this.labelRowJ, this.cursorX, this.cursorY);
            this.cursorX = this.originX + this.width / 2;
            if (this.selectedToggle == 0) {
                graphics.drawImage(this.arrowOffImage, this.cursorX, this.cursorY + 5, 24);
            } else if (this.selectedToggle == 1) {
                graphics.drawImage(this.arrowOnImage, this.cursorX, this.cursorY + 5, 24);
            }
            this.cursorX -= this.arrowOnImage.getWidth() + 3;
            drawLabel(graphics, this.labelRowK, this.cursorX, this.cursorY);
            if (this.selectedRow == 3) {
                this.rowY = this.cursorY - 1;
                paintNavBar(graphics);
            }
            // The full-screen clip is restored before the header text and soft keys, which lie
            // outside the row area.
            graphics.setClip(0, 0, BookCanvas.screenWidth, BookCanvas.screenHeight);
            this.owner.cursor.setPosition(this.textX, this.originY + 4);
            if (this.owner.keypad != null)
                paintText(graphics);
        }
        // The middle soft key shows only on row 2 with its left choice, the state in which key -5
        // can open the picker.
        if (this.selectedRow == 2 && !this.confirmSelected) {
            if (BookCanvas.touchEnabled) {
                this.owner.virtualKeypad.setIcons(this.owner.labelFive, this.owner.labelSeven, this.owner.labelEight);
            } else {
                this.owner.gameBoard.drawFooter(graphics, this.owner.labelFive, this.owner.labelSeven, this.owner.labelEight, false);
            }
        } else if (BookCanvas.touchEnabled) {
            this.owner.virtualKeypad.setIcons(this.owner.labelFive, null, this.owner.labelEight);
        } else {
            this.owner.gameBoard.drawFooter(graphics, this.owner.labelFive, null, this.owner.labelEight, false);
        }
        // Anchor 17 is TOP|HCENTER. The up arrow sits 4 pixels above the bottom edge, and the down
        // arrow sits above it with a 2 pixel gap.
        if (this.scrollUpVisible)
            graphics.drawImage(this.upArrowImage, BookCanvas.screenWidth / 2, BookCanvas.screenHeight - this.upArrowImage.getHeight() - 4, 17);
        if (this.hintVisible)
            graphics.drawImage(this.downArrowImage, BookCanvas.screenWidth / 2, BookCanvas.screenHeight - this.upArrowImage.getHeight() - this.downArrowImage.getHeight() - 6, 17);
    }

    /**
     * A zero duration is a tap: actions 3 to 6 map to down, up, off and on. Otherwise a move of at
     * least 100 pixels in under 50 ms starts a fling, and only while owner.unusedFlag is set.
     */
    public final void onPointerEvent(int action, int distanceX, int distanceY, long duration) {
        if (duration == 0L) {
            if (action == 3) {
                moveDown();
            } else if (action == 4) {
                moveUp();
            } else if (action == 5) {
                setToggleOff();
            } else if (action == 6) {
                setToggleOn();
            }
        } else if ((distanceX >= 100 || distanceY >= 100) && duration < 50L && this.owner.unusedFlag) {
            // a fast swipe restarts the scrolling animation
            if (this.owner.flingTimer == null) {
                this.owner.flingTimer = new Timer();
                this.owner.animationTask = new AnimationTask(this.owner.flingTimer, this, action);
                this.owner.flingTimer.schedule(this.owner.animationTask, 0L, 25L);
            } else {
                // A cancelled java.util.Timer takes no new tasks, so a new Timer is made for the
                // restarted animation.
                this.owner.flingTimer.cancel();
                this.owner.flingTimer = null;
                this.owner.flingTimer = new Timer();
                this.owner.animationTask = new AnimationTask(this.owner.flingTimer, this, action);
                this.owner.flingTimer.schedule(this.owner.animationTask, 0L, 25L);
            }
        }
    }

    /**
     * Dispatches raw key codes. Typing and delete keys reach owner.keypad only on row 0, outside
     * the list modes, the preview and loading. -1 and -2 move, -3 and -4 switch choices, -6 runs
     * confirm and -7 runs openEntry. Apart from typing and deleting, each key acts only while
     * (owner.keypad).needsRedraw is set.
     */
    public final void onKeyPressed(int keyCode) {
        switch (keyCode) {
            case -8:
            case -16:
            case 35:
                // Deleting also needs at least one entry, so removeLast never runs on an empty
                // keypad.
                if (!this.selectingItems && !this.inSubmenu && !this.waiting && !this.loading && this.selectedRow == 0 && this.owner.keypad.getEntryCount() > 0) {
                    this.owner.keypad.removeLast();
                    this.owner.repaint();
                }
                break;
            case -7:
                if ((this.owner.keypad).needsRedraw)
                    openEntry();
                break;
            case -6:
                if ((this.owner.keypad).needsRedraw)
                    confirm();
                break;
            case -5:
                if (!this.loading) {
                    if ((this.owner.keypad).needsRedraw) {
                        // In the picker, -5 checks every non-folder entry of the level once;
                        // further presses do nothing while selectMode stays 1.
                        if (this.selectingItems) {
                            if (this.selectMode != 1) {
                                this.selectMode = 1;
                                for (int i = 0; i < this.selectionStates.length; i++) {
                                    if (this.selectionStates[i] != -1) {
                                        this.selectionStates[i] = 1;
                                        // itemFlags is kept aligned with selectionStates by
                                        // replacing the string at the same index instead of
                                        // appending.
                                        this.owner.scrollMenu.itemFlags.removeElementAt(i);
                                        this.owner.scrollMenu.itemFlags.insertElementAt("1", i);
                                    }
                                }
                                this.owner.repaint();
                            }
                        } else if (!this.inSubmenu && this.selectedRow == 2 && !this.confirmSelected) {
                            if (BookCanvas.touchEnabled) {
                                this.owner.virtualKeypad.setState(1);
                                BookCanvas.inputMode = 1;
                            }
                            // Opens the picker at root level 0 with an empty selection and
                            // selectMode 0; the form turns inactive and the text cursor stops.
                            this.active = false;
                            this.pathStack = new Stack();
                            this.indexStack = new Stack();
                            this.pathStack.push("/0");
                            this.selectedItem = 0;
                            this.firstIndex = 0;
                            this.currentLevel = 0;
                            this.levelStack = new Stack();
                            this.levelStack.push("0");
                            this.selectMode = 0;
                            loadEntries(this.currentLevel);
                            buildVisibleLists();
                            this.owner.scrollMenu = null;
                            this.owner.cursor.stop();
                            this.owner.cursor.setActive(false);
                            this.selectedItems.removeAllElements();
                            // The menu's geometry comes from MBook's borders and this form's
                            // height; confirm and openEntry rebuild it with the same arguments.
                            this.owner.scrollMenu = new ScrollMenu(this.owner, this.texts, this.offsets, this.statuses, MBook.BORDER_LEFT + 10, MBook.BORDER_UP, BookCanvas.screenWidth - MBook.BORDER_LEFT - MBook.BORDER_RIGHT - 29, this.height);
                            this.selectingItems = true;
                            this.owner.scrollMenu.setSoftKeys(this.owner.labelFive, this.owner.labelSix, this.owner.labelSeven);
                            this.owner.repaint();
                        }
                        break;
                    }
                    // Without needsRedraw, -5 is passed on as a typed key when the text row has
                    // focus.
                    if (this.selectedRow == 0) {
                        this.owner.keypad.setLocked(true);
                        this.owner.keypad.onKey(keyCode);
                    }
                }
                break;
            case -4:
                if ((this.owner.keypad).needsRedraw && !this.loading)
                    setToggleOn();
                break;
            case -3:
                if ((this.owner.keypad).needsRedraw && !this.loading)
                    setToggleOff();
                break;
            case -2:
                if ((this.owner.keypad).needsRedraw && !this.loading)
                    moveDown();
                break;
            case -1:
                if ((this.owner.keypad).needsRedraw && !this.loading)
                    moveUp();
                break;
            // 48 to 57 and 42 are MIDP's KEY_NUM0 to KEY_NUM9 and KEY_STAR; the 35 above is
            // KEY_POUND.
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
                if (!this.selectingItems && !this.inSubmenu && !this.waiting && !this.loading && this.selectedRow == 0) {
                    this.owner.keypad.setLocked(true);
                    this.owner.keypad.onKey(keyCode);
                }
                break;
        }
    }

    /**
     * Moves focus one step up in the active mode and repaints. While a preview is open the key
     * goes to owner.bookPage instead, with no repaint here.
     */
    private void moveUp() {
        if (this.selectingItems) {
            // At the window's top entry the window itself shifts up. From the very first entry it
            // wraps to the last: 12 entries with pageSize 10 give firstIndex 2 and selectedItem
            // 11.
            if (this.selectedItem == this.firstIndex) {
                if (this.firstIndex == 0) {
                    this.selectedItem = this.entryCount - 1;
                    this.firstIndex = this.entryCount - this.pageSize;
                    buildVisibleLists();
                    this.owner.scrollMenu.stopScroll();
                    // setItems is needed after each window change, since only entries in the
                    // window carry texts.
                    this.owner.scrollMenu.setItems(this.texts, this.offsets, this.statuses);
                } else {
                    this.firstIndex--;
                    this.selectedItem--;
                    buildVisibleLists();
                    this.owner.scrollMenu.stopScroll();
                    this.owner.scrollMenu.setItems(this.texts, this.offsets, this.statuses);
                }
            } else {
                this.selectedItem--;
            }
            // owner.scrollMenu keeps its own index, and selectedItem is reread from it after the
            // move.
            this.owner.scrollMenu.moveUp();
            this.selectedItem = this.owner.scrollMenu.getSelectedIndex();
        } else if (this.inSubmenu) {
            if (this.waiting) {
                this.owner.bookPage.handleKey(-1);
                return;
            }
            this.owner.scrollMenu.moveUp();
            this.selectedItem = this.owner.scrollMenu.getSelectedIndex();
        } else {
            // Rows wrap from 0 to 3. Row 0 starts the text cursor; the other rows stop it.
            this.selectedRow--;
            if (this.selectedRow < 0)
                this.selectedRow = 3;
            if (this.selectedRow == 0) {
                if (!this.owner.cursor.isActive()) {
                    this.owner.cursor.start();
                    this.owner.cursor.setActive(true);
                }
                this.scrollUpVisible = false;
                this.hintVisible = false;
            } else {
                if (this.owner.cursor.isActive()) {
                    this.owner.cursor.stop();
                    this.owner.cursor.setActive(false);
                }
                // Each row past the visible lines shifts the form up two lines, negated and then
                // doubled by << 1. altHeight 14, visibleRows 2 and row 3 give -(14 * 2) << 1 =
                // -56.
                if (this.selectedRow >= this.visibleRows) {
                    this.hintVisible = true;
                    this.scrollOffset = -(BitmapFont.altHeight * (this.selectedRow - this.visibleRows + 1)) << 1;
                } else {
                    this.hintVisible = false;
                    this.scrollOffset = 0;
                }
                // Row 3 hides the up arrow; on the other rows it shows again when fewer than three
                // lines fit.
                if (this.selectedRow == 3) {
                    this.scrollUpVisible = false;
                } else if (this.visibleRows < 3) {
                    this.scrollUpVisible = true;
                }
            }
        }
        this.owner.repaint();
    }

    /**
     * Mirror of moveUp: one step down with the same window, wrap and preview rules.
     */
    private void moveDown() {
        if (this.selectingItems) {
            // The window shifts when the selection sits on its last row and entries remain below.
            // From the last entry, the selection wraps to entry 0 with the window at the top.
            if (this.firstIndex + this.pageSize < this.entryCount && this.selectedItem - this.firstIndex == this.pageSize - 1) {
                this.firstIndex++;
                this.selectedItem++;
                buildVisibleLists();
                this.owner.scrollMenu.stopScroll();
                this.owner.scrollMenu.setItems(this.texts, this.offsets, this.statuses);
            } else if (this.selectedItem == this.entryCount - 1) {
                this.firstIndex = 0;
                this.selectedItem = 0;
                buildVisibleLists();
                this.owner.scrollMenu.stopScroll();
                this.owner.scrollMenu.setItems(this.texts, this.offsets, this.statuses);
            } else {
                this.selectedItem++;
            }
            this.owner.scrollMenu.moveDown();
            this.selectedItem = this.owner.scrollMenu.getSelectedIndex();
        } else if (this.inSubmenu) {
            if (this.waiting) {
                this.owner.bookPage.handleKey(-2);
                return;
            }
            this.owner.scrollMenu.moveDown();
            this.selectedItem = this.owner.scrollMenu.getSelectedIndex();
        } else {
            this.selectedRow++;
            // Rows wrap from 3 to 0.
            if (this.selectedRow > 3)
                this.selectedRow = 0;
            if (this.selectedRow == 0) {
                if (!this.owner.cursor.isActive()) {
                    this.owner.cursor.start();
                    this.owner.cursor.setActive(true);
                }
                this.scrollUpVisible = false;
                this.hintVisible = false;
            } else {
                if (this.owner.cursor.isActive()) {
                    this.owner.cursor.stop();
                    this.owner.cursor.setActive(false);
                }
                if (this.selectedRow >= this.visibleRows) {
                    this.hintVisible = true;
                    this.scrollOffset = -(BitmapFont.altHeight * (this.selectedRow - this.visibleRows + 1)) << 1;
                } else {
                    this.hintVisible = false;
                    this.scrollOffset = 0;
                }
                if (this.selectedRow == 3) {
                    this.scrollUpVisible = false;
                } else if (this.visibleRows < 3) {
                    this.scrollUpVisible = true;
                }
            }
        }
        this.owner.repaint();
    }

    /**
     * Selects the left-hand choice of row 1 or row 3. Row 3's change also sets toggleChanged. Rows
     * 0 and 2 and both list modes ignore it.
     */
    private void setToggleOff() {
        if (!this.selectingItems && !this.inSubmenu)
            switch (this.selectedRow) {
                case 0:
                    return;
                case 1:
                    if (this.upSelected) {
                        this.upSelected = false;
                        this.owner.repaint();
                    }
                    return;
                case 3:
                    if (this.selectedToggle == 0) {
                        this.selectedToggle = 1;
                        this.toggleChanged = true;
                        this.owner.repaint();
                    }
                    return;
            }
    }

    /**
     * Selects the right-hand choice of row 1 or row 3; on row 3 it also clears toggleChanged.
     */
    private void setToggleOn() {
        if (!this.selectingItems && !this.inSubmenu)
            switch (this.selectedRow) {
                case 0:
                    return;
                case 1:
                    if (!this.upSelected) {
                        this.upSelected = true;
                        this.owner.repaint();
                    }
                    return;
                case 3:
                    if (this.selectedToggle == 1) {
                        this.selectedToggle = 0;
                        this.toggleChanged = false;
                        this.owner.repaint();
                    }
                    return;
            }
    }

    /**
     * Leaves the innermost active mode. In the picker it commits the check states to
     * selectedItems, then climbs a level or goes back to owner.chapterList. In the submenu it
     * closes the preview or the submenu. On the form it stops a running load, or else releases
     * everything and plays the exit transition.
     */
    private void confirm() {
        if (this.blocked) {
            quitRequested = false;
            return;
        }
        if (this.selectingItems) {
            // Only checked and unchecked entries count. Folders (-1) are skipped, and entries
            // never read still hold 0, so they are removed as unchecked.
            for (int i = 0; i < this.selectionStates.length; i++) {
                if (this.selectionStates[i] == 1) {
                    int pageIndex = this.owner.indexOfPage(Integer.parseInt(this.entryIds.elementAt(i) + ""));
                    if (pageIndex != -1) {
                        // a large page is split into parts of 51200
                        int parts = this.owner.pageNumbers[pageIndex] / 51200;
                        // Rounding up: 120000 is 2 full parts with 17600 left over, so id 12 is
                        // queued as "12-1", "12-2" and "12-3"; exactly 102400 gives two parts.
                        if (this.owner.pageNumbers[pageIndex] % 51200 > 0)
                            parts++;
                        for (int part = 1; part <= parts; part++)
                            this.selectedItems.addElement(this.entryIds.elementAt(i) + "-" + part);
                    } else {
                        this.selectedItems.addElement(this.entryIds.elementAt(i) + "");
                    }
                    continue;
                }
                // Unchecking removes each part, or the plain id. indexOfEntry also matches the
                // "id-part" forms of a plain id.
                if (this.selectionStates[i] == 0) {
                    int pageIndex = this.owner.indexOfPage(Integer.parseInt(this.entryIds.elementAt(i) + ""));
                    if (pageIndex != -1) {
                        int parts = this.owner.pageNumbers[pageIndex] / 51200;
                        if (this.owner.pageNumbers[pageIndex] % 51200 > 0)
                            parts++;
                        for (int part = 1; part <= parts; part++) {
                            int index = indexOfEntry(this.entryIds.elementAt(i) + "-" + part);
                            if (index != -1)
                                this.selectedItems.removeElementAt(index);
                        }
                        continue;
                    }
                    int index = indexOfEntry(this.entryIds.elementAt(i) + "" + "");
                    if (index != -1)
                        this.selectedItems.removeElementAt(index);
                }
            }
            // One level up: the three stacks return the parent id, the index selected there and
            // its selectMode.
            if (this.pathStack.size() > 1) {
                this.currentLevel = Integer.parseInt(this.pathStack.pop() + "");
                this.selectedItem = Integer.parseInt(this.indexStack.pop() + "");
                this.selectMode = Integer.parseInt(this.levelStack.pop() + "");
                loadEntries(this.currentLevel);
                // The restored selection becomes the window's last row: selectedItem 13 with
                // pageSize 10 gives firstIndex 4, and smaller indexes give 0.
                this.firstIndex = this.selectedItem - this.pageSize + 1;
                if (this.firstIndex < 0)
                    this.firstIndex = 0;
                buildVisibleLists();
                this.owner.scrollMenu.stopScroll();
                this.owner.scrollMenu = null;
                this.owner.scrollMenu = new ScrollMenu(this.owner, this.texts, this.offsets, this.statuses, MBook.BORDER_LEFT + 10, MBook.BORDER_UP, BookCanvas.screenWidth - MBook.BORDER_LEFT - MBook.BORDER_RIGHT - 29, this.height);
                this.owner.scrollMenu.setSoftKeys(this.owner.labelFive, this.owner.labelSix, this.owner.labelSeven);
                // A new menu starts at index 0, so it is stepped down to the restored selection.
                for (int i = 0; i < this.selectedItem; i++)
                    this.owner.scrollMenu.moveDown();
                // The parent's saved states replace the zeros from loadEntries, and itemFlags is
                // rebuilt to match; the saved array is then popped.
                byte[] states = (byte[])this.savedStates.elementAt(this.savedStates.size() - 1);
                this.owner.scrollMenu.itemFlags.removeAllElements();
                for (int i = 0; i < states.length; i++) {
                    this.selectionStates[i] = states[i];
                    this.owner.scrollMenu.itemFlags.addElement(states[i] + "");
                }
                this.savedStates.removeElementAt(this.savedStates.size() - 1);
                this.owner.repaint();
            } else {
                // At the root the picker closes and owner.chapterList is shown; selectedItems
                // keeps the choices.
                this.owner.scrollMenu.stopScroll();
                this.owner.scrollMenu = null;
                this.selectingItems = false;
                this.owner.chapterList.show();
                this.owner.repaint();
            }
        } else if (this.inSubmenu) {
            // Closing a preview gives focus back to the submenu and restores the scroll bar state
            // saved when it opened.
            if (this.waiting) {
                this.waiting = false;
                this.active = false;
                this.owner.scrollMenu.setActive(true);
                this.owner.scrollBar.setActive(this.wasOn);
                this.owner.bookPage.close();
                this.owner.bookPage = null;
                this.owner.repaint();
            } else {
                this.owner.scrollMenu.stopScroll();
                this.owner.scrollMenu = null;
                // Leaving the submenu clears its lists and selectedItems only when row 2 holds its
                // right choice.
                if (this.confirmSelected) {
                    this.itemNames.removeAllElements();
                    this.itemValues.removeAllElements();
                    this.selectedItems.removeAllElements();
                }
                this.inSubmenu = false;
                this.owner.chapterList.show();
                this.owner.repaint();
            }
        } else if (this.selectedToggle == 1 && !this.toggleChanged) {
            if (this.owner.banner != null) {
                this.owner.banner.stop();
                this.owner.banner = null;
            }
            this.toggleChanged = true;
            this.loading = false;
            this.owner.repaint();
        } else {
            // Leaving the form: the text, cursor, menu, banner and run timer are released before
            // the transition starts.
            this.owner.keypad.clear();
            if (this.loader != null) {
                this.loader = null;
            }
            this.owner.cursor.stop();
            this.owner.cursor.setActive(false);
            if (this.owner.scrollMenu != null) {
                this.owner.scrollMenu.stopScroll();
                this.owner.scrollMenu = null;
            }
            if (this.owner.banner != null) {
                this.owner.banner.stop();
                this.owner.banner = null;
            }
            if (this.animTimer != null) {
                this.animTimer.cancel();
                this.animTask = null;
                this.animTimer = null;
            }
            // Without returnToMain the drawer panel resumes with slideOffset +screenWidth. With it
            // the page view is reset, slideOffset is -screenWidth and the touch keypad returns to
            // state 1.
            if (!this.returnToMain) {
                this.owner.slideOffset = BookCanvas.screenWidth;
                this.owner.drawerPanel.resume();
                if (MBook.MSHOW == 0) {
                    new TransitionAnimator(this.owner, 2, new boolean[] { false, false });
                } else {
                    new TransitionAnimator(this.owner, 2, new boolean[] { true, false });
                }
            } else {
                this.owner.slideOffset = -BookCanvas.screenWidth;
                if (BookCanvas.touchEnabled) {
                    this.owner.virtualKeypad.setState(1);
                    BookCanvas.inputMode = 1;
                }
                this.owner.bookPageView.resetView();
                if (MBook.MSHOW == 0) {
                    new TransitionAnimator(this.owner, 6, new boolean[] { true, false });
                } else {
                    new TransitionAnimator(this.owner, 6, new boolean[] { true, false });
                }
                this.owner.repaint();
            }
            this.owner.chapterList = null;
        }
    }

    /**
     * Forward command, checked in the same mode order as confirm. In the picker it enters a folder
     * or flips an entry's check. In the submenu it opens a preview, then the full page. On the
     * form it starts or resets loading, or starts a run over the queued ids.
     */
    private void openEntry() {
        if (!this.blocked)
            if (this.selectingItems) {
                // For a folder, the level, index and selectMode are pushed. The states array
                // itself is saved, because loadEntries replaces selectionStates with a new array.
                if (this.flags[this.selectedItem] == -2) {
                    this.pathStack.push(this.currentLevel + "");
                    this.indexStack.push(this.selectedItem + "");
                    this.levelStack.push(this.selectMode + "");
                    this.currentLevel = Integer.parseInt(this.entryIds.elementAt(this.selectedItem) + "");
                    this.savedStates.addElement(this.selectionStates);
                    this.selectedItem = 0;
                    this.firstIndex = 0;
                    this.selectMode = 0;
                    loadEntries(this.currentLevel);
                    buildVisibleLists();
                    this.owner.scrollMenu.stopScroll();
                    this.owner.scrollMenu = null;
                    this.owner.scrollMenu = new ScrollMenu(this.owner, this.texts, this.offsets, this.statuses, MBook.BORDER_LEFT + 10, MBook.BORDER_UP, BookCanvas.screenWidth - MBook.BORDER_LEFT - MBook.BORDER_RIGHT - 29, this.height);
                    this.owner.scrollMenu.setSoftKeys(this.owner.labelFive, this.owner.labelSix, this.owner.labelSeven);
                    // Children already in selectedItems, as "id" or as any "id-part", show as
                    // checked on the new level.
                    for (int i = 0; i < this.selectionStates.length; i++) {
                        if (this.selectionStates[i] != -1)
                            if (this.owner.indexOfPage(Integer.parseInt(this.entryIds.elementAt(i) + "")) != -1) {
                                int index = indexOfEntry(String.valueOf(this.entryIds.elementAt(i)));
                                if (index != -1) {
                                    this.selectionStates[i] = 1;
                                    this.owner.scrollMenu.itemFlags.removeElementAt(i);
                                    this.owner.scrollMenu.itemFlags.insertElementAt("1", i);
                                }
                            } else {
                                int index = indexOfEntry(this.entryIds.elementAt(i) + "" + "");
                                if (index != -1) {
                                    this.selectionStates[i] = 1;
                                    this.owner.scrollMenu.itemFlags.removeElementAt(i);
                                    this.owner.scrollMenu.itemFlags.insertElementAt("1", i);
                                }
                            }
                    }
                    this.owner.repaint();
                } else if (Integer.parseInt(this.selectionStates[this.selectedItem] + "") == 0) {
                    this.selectionStates[this.selectedItem] = 1;
                    this.owner.scrollMenu.itemFlags.removeElementAt(this.selectedItem);
                    this.owner.scrollMenu.itemFlags.insertElementAt("1", this.selectedItem);
                    this.owner.repaint();
                } else {
                    this.selectionStates[this.selectedItem] = 0;
                    this.owner.scrollMenu.itemFlags.removeElementAt(this.selectedItem);
                    this.owner.scrollMenu.itemFlags.insertElementAt("0", this.selectedItem);
                    this.owner.repaint();
                }
            } else if (this.inSubmenu) {
                // Second open, from the preview: the selected ItemGroup's page loads from "/0/" +
                // title + ".dat" and seeks to its first child, and the submenu's menu is
                // discarded.
                if (this.waiting) {
                    this.owner.scrollMenu.stopScroll();
                    this.owner.scrollMenu = null;
                    this.owner.cursor.stop();
                    this.owner.cursor.setActive(false);
                    ItemGroup itemGroup = (ItemGroup)this.items.elementAt(this.selectedItem);
                    this.owner.slideOffset = -BookCanvas.screenWidth;
                    this.owner.bookPage = null;
                    this.owner.bookPage = new BookPage(this.owner, this.originX, this.originY, this.width, this.height, "/0/" + itemGroup.title + ".dat");
                    this.owner.bookPage.clockOn = false;
                    this.owner.bookmarkList = itemGroup.children;
                    // Needs pageData from an earlier run; its length becomes owner.searchSpan.
                    this.owner.searchSpan = this.pageData.length;
                    this.owner.verseIndex = 0;
                    this.owner.bookPage.loadPartIndex();
                    if (BookCanvas.touchEnabled) {
                        this.owner.virtualKeypad.setState(1);
                        BookCanvas.inputMode = 1;
                        this.owner.virtualKeypad.setEnabled(true);
                    }
                    this.owner.bookPage.seekTo(Integer.parseInt(itemGroup.children.elementAt(0) + ""));
                    this.owner.gameBoard.stopTimer();
                    this.owner.gameBoard.stopAnimation();
                    this.waiting = false;
                    new TransitionAnimator(this.owner, 6, new boolean[] { true, false });
                } else {
                    ItemGroup itemGroup = (ItemGroup)this.items.elementAt(this.selectedItem);
                    // The id is the title up to its first dash: "12-3" and "12" both give 12.
                    int dash = itemGroup.title.indexOf("-");
                    int entryId;
                    if (dash == -1) {
                        entryId = Integer.parseInt(itemGroup.title);
                    } else {
                        entryId = Integer.parseInt(itemGroup.title.substring(0, dash));
                    }
                    loadEntryData(entryId);
                    this.owner.scrollMenu.stopScroll();
                    this.owner.cursor.stop();
                    this.owner.cursor.setActive(false);
                    // The decoded strings become the preview page's bytes. waiting then sends
                    // moves to that page and makes the next openEntry open the full page.
                    byte[] values = new byte[this.decodedValues.size()];
                    for (int i = 0; i < this.decodedValues.size(); i++)
                        values[i] = Byte.parseByte(this.decodedValues.elementAt(i) + "");
                    this.wasOn = this.owner.scrollBar.isActive();
                    this.owner.hideAllScreens();
                    this.active = true;
                    if (BookCanvas.touchEnabled) {
                        this.owner.virtualKeypad.setState(1);
                        BookCanvas.inputMode = 1;
                        this.owner.virtualKeypad.setEnabled(true);
                    }
                    this.owner.bookPage = new BookPage(this.owner, this.originX, this.originY, this.width, this.height, values);
                    this.owner.bookPage.needsRedraw = false;
                    this.owner.bookmarkList = null;
                    this.waiting = true;
                    this.owner.repaint();
                }
            } else if (this.selectedToggle == 1 && this.toggleChanged) {
                this.owner.cursor.stop();
                this.owner.cursor.setActive(false);
                if (this.owner.banner != null) {
                    this.owner.banner.stop();
                    this.owner.banner = null;
                }
                this.loading = true;
                this.owner.banner = new DelayedAction(this.owner, this.labelTitle, this.labelMessage, -1L);
                this.owner.repaint();
                this.toggleChanged = false;
                BookCanvas.started = true;
            } else {
                // Any other press on row 3's left choice sets toggleChanged back, so the next
                // press starts loading again.
                if (this.selectedToggle == 1) {
                    this.toggleChanged = true;
                    this.loading = false;
                }
                // A run needs more than two keypad entries; with fewer, nothing starts.
                if (this.confirmSelected) {
                    if (this.owner.keypad.getEntryCount() > 2) {
                        BookCanvas.started = false;
                        if (BookCanvas.touchEnabled) {
                            this.owner.virtualKeypad.setState(1);
                            BookCanvas.inputMode = 1;
                        }
                        this.owner.cursor.stop();
                        this.owner.cursor.setActive(false);
                        if (this.owner.banner != null) {
                            this.owner.banner.stop();
                            this.owner.banner = null;
                        }
                        this.owner.banner = new DelayedAction(this.owner, this.labelPlain, null, -1L);
                        this.owner.repaint();
                        this.selectedItems.removeAllElements();
                        // Without returnToMain, each id from 1 up whose pageRanges[id][1] is -1 is
                        // queued, split into numbered parts when owner.indexOfPage finds it.
                        if (!this.returnToMain) {
                            for (int id = 1; id < this.owner.pageRanges.length; id++) {
                                if (this.owner.pageRanges[id][1] == -1) {
                                    int pageIndex = this.owner.indexOfPage(id);
                                    if (pageIndex != -1) {
                                        int parts = this.owner.pageNumbers[pageIndex] / 51200;
                                        if (this.owner.pageNumbers[pageIndex] % (MBook.LOAD + 1) > 0)
                                            parts++;
                                        for (int part = 0; part < parts; part++)
                                            this.selectedItems.addElement(id + "-" + (part + 1));
                                        continue;
                                    }
                                    this.selectedItems.addElement(id + "");
                                }
                            }
                        } else {
                            // With returnToMain the ids gathered by markOpened are queued. If none
                            // were gathered, the id selected in owner.bookPageView is queued instead.
                            for (int i = 0; i < this.openedIds.size(); i++) {
                                int pageIndex = this.owner.indexOfPage(Integer.parseInt(this.openedIds.elementAt(i) + ""));
                                if (pageIndex != -1) {
                                    int parts = this.owner.pageNumbers[pageIndex] / 51200;
                                    if (this.owner.pageNumbers[pageIndex] % (MBook.LOAD + 1) > 0)
                                        parts++;
                                    for (int part = 0; part < parts; part++)
                                        this.selectedItems.addElement(this.openedIds.elementAt(i) + "" + "-" + (part + 1));
                                    continue;
                                }
                                this.selectedItems.addElement(this.openedIds.elementAt(i) + "" + "");
                            }
                            if (this.openedIds.isEmpty()) {
                                this.selectedItems.addElement(this.owner.bookPageView.getPageId() + "" + "");
                            }
                        }
                        // Entries above 127 wrap to negative bytes, so 200 becomes -56; 0 to 127
                        // are copied unchanged.
                        this.pageData = new byte[this.owner.keypad.getEntryCount()];
                        for (int i = 0; i < this.pageData.length; i++) {
                            if (this.owner.keypad.getEntry(i) > 127) {
                                this.pageData[i] = (byte)(this.owner.keypad.getEntry(i) - 256);
                            } else {
                                this.pageData[i] = (byte)this.owner.keypad.getEntry(i);
                            }
                        }
                        // The progress bar is sized to the number of queued ids. Any earlier timer
                        // is cancelled, and RefreshTask runs once 100 ms later on a fresh Timer.
                        this.owner.signProgressBar = new SignProgressBar(this.owner, this.selectedItems.size());
                        this.owner.signProgressBar.setFinished(true);
                        if (this.animTimer != null) {
                            this.animTimer.cancel();
                            this.animTask = null;
                            this.animTimer = null;
                        }
                        this.animTimer = new Timer();
                        this.animTask = new RefreshTask(this);
                        this.animTimer.schedule(this.animTask, 100L);
                    }
                } else if (this.selectedItems.size() > 0) {
                    if (BookCanvas.touchEnabled) {
                        this.owner.virtualKeypad.setState(1);
                        BookCanvas.inputMode = 1;
                    }
                    if (this.owner.keypad.getEntryCount() > 2) {
                        BookCanvas.started = false;
                        this.owner.cursor.stop();
                        this.owner.cursor.setActive(false);
                        if (this.owner.banner != null) {
                            this.owner.banner.stop();
                            this.owner.banner = null;
                        }
                        this.owner.banner = new DelayedAction(this.owner, this.labelPlain, null, -1L);
                        this.owner.repaint();
                        this.pageData = new byte[this.owner.keypad.getEntryCount()];
                        for (int i = 0; i < this.pageData.length; i++)
                            this.pageData[i] = (byte)(this.owner.keypad.getEntry(i) - 256);
                        // itemNames stays null until setItemNames assigns it; itemValues is
                        // cleared along with it.
                        if (this.itemNames != null) {
                            this.itemNames.removeAllElements();
                            this.itemValues.removeAllElements();
                        }
                        this.owner.signProgressBar = new SignProgressBar(this.owner, this.selectedItems.size());
                        this.owner.signProgressBar.setFinished(true);
                        if (this.animTimer != null) {
                            this.animTimer.cancel();
                            this.animTask = null;
                            this.animTimer = null;
                        }
                        this.animTimer = new Timer();
                        this.animTask = new RefreshTask(this);
                        this.animTimer.schedule(this.animTask, 100L);
                    }
                } else {
                    // Nothing picked: the notice made of labelRowA and labelRowB shows for 1500
                    // ms.
                    this.owner.cursor.stop();
                    this.owner.cursor.setActive(false);
                    if (this.owner.banner != null) {
                        this.owner.banner.stop();
                        this.owner.banner = null;
                    }
                    this.owner.banner = new DelayedAction(this.owner, this.labelRowA, this.labelRowB, 1500L);
                    this.owner.repaint();
                    this.owner.banner.start();
                }
            }
    }

    /**
     * Draws owner.keypad's entries leftward from the header's right edge, the earliest kept entry
     * rightmost. When the text is wider than the header, the earliest entries are left out.
     * Diacritics add no width.
     */
    private void paintText(Graphics graphics) {
        int totalWidth = 0;
        int lastWidth = 0;
        // The pen starts 3 pixels right of the right cap's left edge.
        this.textX = this.originX + this.width - this.rightCapImage.getWidth() + 3;
        // A trailing entry of 246 is removed from the keypad itself, so it never stays in the
        // text.
        if (this.owner.keypad.getEntryCount() > 0 && this.owner.keypad.getEntry(this.owner.keypad.getEntryCount() - 1) == 246)
            this.owner.keypad.removeLast();
        // find the first character that still fits into the header, counting from the end
        int start = 0;
        // Example: a 60 pixel header and eight entries 10 pixels wide. Widths sum to 60 for
        // entries 7 down to 2, and entry 1 makes 70, so start is 2 and six entries are drawn.
        for (int i = this.owner.keypad.getEntryCount() - 1; i >= 0; i--) {
            if (!BookCanvas.isDiacritic(this.owner.keypad.getEntry(i))) {
                if ((totalWidth += BitmapFont.altWidth(this.owner.keypad.getEntry(i))) > this.headerLayer.getWidth()) {
                    start = i + 1;
                    break;
                }
                start = 0;
            }
        }
        this.textX = this.originX + this.width - this.rightCapImage.getWidth() + 3;
        // Each base character moves the pen left by its width and remembers that width for a
        // following diacritic.
        for (int j = start; j < this.owner.keypad.getEntryCount(); j++) {
            if (!BookCanvas.isDiacritic(this.owner.keypad.getEntry(j))) {
                MBook.fonts.drawAlt(graphics, this.textX, this.originY + 5, this.owner.keypad.getEntry(j));
                this.textX -= BitmapFont.altWidth(this.owner.keypad.getEntry(j));
                lastWidth = BitmapFont.altWidth(this.owner.keypad.getEntry(j));
                continue;
            }
            // diacritics are drawn over the previous character
            this.textX += lastWidth;
            MBook.fonts.drawAlt(graphics, this.textX, this.originY + 5, this.owner.keypad.getEntry(j));
            this.textX -= lastWidth;
        }
    }

    /**
     * Brings the form back after another screen. In the submenu it rebuilds the list from
     * itemNames and itemValues, steps it to selectedItem and leaves the form inactive. Otherwise
     * it restarts text entry on row 0.
     */
    public final void show() {
        this.owner.hideAllScreens();
        this.active = true;
        this.owner.gameBoard.setInverted(true);
        BookCanvas.screenMode = 5;
        this.owner.bookmarkList = null;
        if (this.inSubmenu) {
            if (BookCanvas.touchEnabled) {
                this.owner.virtualKeypad.setState(1);
                BookCanvas.inputMode = 1;
            }
            this.owner.cursor.setActive(false);
            this.owner.cursor.stop();
            this.owner.scrollMenu = new ScrollMenu(this.owner, this.itemNames, this.itemValues, null, MBook.BORDER_LEFT + 10, MBook.BORDER_UP, BookCanvas.screenWidth - MBook.BORDER_LEFT - MBook.BORDER_RIGHT - 17, this.height);
            this.owner.scrollMenu.setSoftKeys(this.owner.labelFive, null, this.owner.labelFour);
            this.owner.scrollMenu.setActive(true);
            this.active = false;
            // A new ScrollMenu starts at index 0; stepping down selectedItem times restores the
            // previous highlight.
            for (int i = 0; i < this.selectedItem; i++)
                this.owner.scrollMenu.moveDown();
        } else {
            if (BookCanvas.touchEnabled) {
                this.owner.virtualKeypad.setState(2);
                BookCanvas.inputMode = 2;
            }
            this.owner.cursor.setPosition(this.originX + this.width - 3, this.originY + 5);
            this.owner.cursor.setActive(true);
            this.owner.cursor.start();
            this.selectedRow = 0;
        }
    }

    /**
     * Returns the first index in selectedItems equal to entry or starting with entry + "-", else
     * -1. "12" matches "12" and "12-3" but not "123".
     */
    private int indexOfEntry(String entry) {
        for (int i = 0; i < this.selectedItems.size(); i++) {
            if ((this.selectedItems.elementAt(i) + "").compareTo(entry) == 0)
                return i;
            if ((this.selectedItems.elementAt(i) + "").startsWith(entry + "-"))
                return i;
        }
        return -1;
    }

    /**
     * Highlight bar at rowY: the right end image is right-aligned to the form's right edge, the
     * left end sits at originX and the strip fills the gap.
     */
    private void paintNavBar(Graphics graphics) {
        graphics.drawImage(this.owner.rightBarImage, this.originX + this.width, this.rowY, 24);
        graphics.drawImage(this.owner.leftBarImage, this.originX, this.rowY, 20);
        this.footerLayer.setPosition(this.originX + this.owner.leftBarImage.getWidth(), this.rowY);
        this.footerLayer.paint(graphics);
    }

    /**
     * Draws glyph codes leftward, each at the pen x, moving the pen left by the glyph's width, and
     * returns the total width. Widths 5, 6 and 4 from x 100 draw at 100, 95 and 89 and return 15.
     */
    private static int drawLabel(Graphics graphics, short[] label, int x, int y) {
        int i = x;
        for (int j = 0; j < label.length; j++) {
            MBook.fonts.drawAlt(graphics, i, y, label[j]);
            i -= BitmapFont.altWidth(label[j]);
        }
        return x - i;
    }

    /**
     * Builds decodedValues for a preview of entryId. Six fixed leading values come first. Then
     * each ancestor, top down, ending with entryId itself, adds a run of -35 values one longer per
     * level, its decoded record and a closing -10.
     */
    private void loadEntryData(int entryId) {
        this.decodedValues = new Vector();
        this.decodedValues.addElement("122");
        this.decodedValues.addElement("96");
        this.decodedValues.addElement("-126");
        this.decodedValues.addElement("30");
        this.decodedValues.addElement("-23");
        this.decodedValues.addElement("-10");
        StringBuffer stringBuffer = new StringBuffer();
        InputStream inputStream = Sprite.openResource("/0/c.bin");
        Vector vector;
        (vector = new Vector()).addElement(entryId + "");
        // collect the chain of parents up to the root
        int i = this.owner.pageRanges[entryId][0];
        // pageRanges[id][0] is the parent id, and the walk stops at 0 without adding it. Entry 7
        // under 3 under 0 gives [3, 7].
        while (i != 0) {
            vector.insertElementAt(i + "", 0);
            i = this.owner.pageRanges[i][0];
        }
        // In the [3, 7] example, record 3 follows one -35 and record 7 follows two.
        for (int level = 0; level < vector.size(); level++) {
            int j = Integer.parseInt(vector.elementAt(level) + "");
            byte[] data = new byte[this.owner.pageOffsets[j][1]];
            try {
                for (int k = 0; k < level + 1; k++)
                    this.decodedValues.addElement("-35");
                // Marking before the skip and resetting after the read return the stream to its
                // start, so each pageOffsets[j][0] is skipped from the beginning.
                inputStream.mark(this.owner.pageOffsets[j][0]);
                inputStream.skip(this.owner.pageOffsets[j][0]);
                inputStream.read(data, 0, data.length);
                // every three digits encode one value shifted by 100
                int count = 1;
                // Digits are read in threes after the kind byte, each group less 100; results
                // above 127 wrap negative. "250" gives 150, then -106, and "050" gives -50.
                for (int k = 1; k < data.length; k++) {
                    stringBuffer.append((char)data[k]);
                    if (count % 3 == 0) {
                        short s;
                        if ((s = (short)(Short.parseShort(stringBuffer.toString()) - 100)) > 127)
                            s = (short)(s - 256);
                        this.decodedValues.addElement(s + "");
                        stringBuffer.delete(0, stringBuffer.length());
                    }
                    count++;
                }
                inputStream.reset();
                this.decodedValues.addElement("-10");
            } catch (Exception exception) {}
        }
        try {
            inputStream.close();
        } catch (Exception exception) {}
    }

    /**
     * Adds every descendant of parentId to openedIds, depth first, skipping ids already present.
     * If 5 has children 8 and 9 and 9 has child 11, then 8, 9 and 11 are added. The parent links
     * must not form a cycle.
     */
    public final void markOpened(int parentId) {
        for (int i = 0; i < this.owner.pageRanges.length; i++) {
            if (this.owner.pageRanges[i][0] == parentId) {
                if (!this.openedIds.contains(i + ""))
                    this.openedIds.addElement(i + "");
                markOpened(i);
            }
        }
    }

    /**
     * Lists the children of parentId (ids from 1 whose pageRanges[id][0] equals it) and resets the
     * per-entry arrays to not-read, so buildVisibleLists must run before the lists are used.
     */
    private void loadEntries(int parentId) {
        // Example: height 160 and altHeight 16 give 10. With only 4 entries, pageSize drops to 4
        // and the scroll bar is switched off.
        this.pageSize = this.height / BitmapFont.altHeight;
        this.entryIds = new Vector();
        for (int i = 1; i < this.owner.pageRanges.length; i++) {
            if (this.owner.pageRanges[i][0] == parentId)
                this.entryIds.addElement(i + "");
        }
        this.entryCount = this.entryIds.size();
        this.children = new Vector[this.entryCount];
        this.selectionStates = new byte[this.entryCount];
        this.flags = new byte[this.entryCount];
        for (int i = 0; i < this.children.length; i++) {
            this.children[i] = null;
            this.flags[i] = 0;
        }
        // The paging span is the count of entries beyond one page, set before pageSize is capped.
        this.owner.scrollBar.setPaging(this.entryCount - this.pageSize, BitmapFont.altHeight);
        this.owner.scrollBar.setActive(true);
        if (this.entryCount <= this.pageSize) {
            this.pageSize = this.entryCount;
            this.owner.scrollBar.setActive(false);
        }
    }

    /**
     * Reads the not-yet-read records of the window's entries from /0/c.bin, then flattens them for
     * ScrollMenu. Each offset is the end of that entry's values in texts: 0 above the window and
     * texts.size() below it. Five entries, firstIndex 1, pageSize 2 and 3 then 4 values give
     * offsets 0, 3, 7, 7, 7.
     */
    private void buildVisibleLists() {
        for (int index = this.firstIndex; index < this.firstIndex + this.pageSize; index++) {
            // A record starting with neither mark keeps flag 0 and is read again on the next call.
            if (this.flags[index] == 0) {
                StringBuffer stringBuffer = new StringBuffer();
                this.children[index] = new Vector();
                try {
                    InputStream inputStream = Sprite.openResource("/0/c.bin");
                    int i = Integer.parseInt(this.entryIds.elementAt(index) + "");
                    byte[] data = new byte[this.owner.pageOffsets[i][1]];
                    inputStream.skip(this.owner.pageOffsets[i][0]);
                    inputStream.read(data, 0, data.length);
                    inputStream.close();
                    // '#' marks a selectable entry, '$' a folder
                    if ((char)data[0] == '#') {
                        this.flags[index] = -1;
                        // New selectable entries follow select-all: checked in selectMode 1,
                        // unchecked in 0.
                        if (this.selectMode == 1) {
                            this.selectionStates[index] = 1;
                        } else if (this.selectMode == 0) {
                            this.selectionStates[index] = 0;
                        }
                    } else if ((char)data[0] == '$') {
                        this.flags[index] = -2;
                        this.selectionStates[index] = -1;
                    }
                    // Same three-digit groups as loadEntryData, but negative results are lifted by
                    // 256: "050" gives -50, then 206. A trailing group shorter than three digits
                    // is dropped.
                    int count = 1;
                    for (int k = 1; k < data.length; k++) {
                        stringBuffer.append((char)data[k]);
                        if (count % 3 == 0) {
                            short s;
                            if ((s = (short)(Short.parseShort(stringBuffer.toString()) - 100)) < 0)
                                s = (short)(s + 256);
                            this.children[index].addElement(s + "");
                            stringBuffer.delete(0, stringBuffer.length());
                        }
                        count++;
                    }
                } catch (Exception exception) {}
            }
        }
        this.texts = new Vector();
        this.offsets = new Vector();
        this.statuses = new Vector();
        for (int i = 0; i < this.firstIndex; i++) {
            this.offsets.addElement("0");
            this.statuses.addElement(this.selectionStates[i] + "");
        }
        for (int i = this.firstIndex; i < this.firstIndex + this.pageSize; i++) {
            // Every window entry has children set, because flags turn nonzero only after
            // children[index] is created.
            for (int k = 0; k < this.children[i].size(); k++)
                this.texts.addElement(this.children[i].elementAt(k));
            this.offsets.addElement(this.texts.size() + "");
            this.statuses.addElement(this.selectionStates[i] + "");
        }
        for (int i = this.firstIndex + this.pageSize; i < this.entryCount; i++) {
            this.offsets.addElement(this.texts.size() + "");
            this.statuses.addElement(this.selectionStates[i] + "");
        }
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void setActive(boolean value) {
        this.active = false;
    }

    /**
     * Package-level static accessors through which other classes read and set this form's private
     * state: the submenu lists, mode flags, timers and run data.
     */
    static Vector setItemNames(EventListener listener, Vector vector) {
        return listener.itemNames = vector;
    }

    static Vector setItemValues(EventListener listener, Vector vector) {
        return listener.itemValues = vector;
    }

    static Vector setItems(EventListener listener, Vector vector) {
        return listener.items = vector;
    }

    static boolean setInSubmenu(EventListener listener, boolean value) {
        return listener.inSubmenu = value;
    }

    static boolean setEnabledFlag(EventListener listener, boolean value) {
        return listener.active = value;
    }

    static boolean markQuit(boolean value) {
        return quitRequested = true;
    }

    static boolean setBlocked(EventListener listener, boolean value) {
        return listener.blocked = value;
    }

    static boolean setLoading(EventListener listener, boolean value) {
        return listener.loading = value;
    }

    static boolean clearSelecting(EventListener listener, boolean value) {
        listener.selectingItems = false;
        return false;
    }

    static short[] getLabelNoticeTitle(EventListener listener) {
        return listener.labelNoticeTitle;
    }

    static short[] getLabelNoticeMessage(EventListener listener) {
        return listener.labelNoticeMessage;
    }

    static Timer getAnimTimer(EventListener listener) {
        return listener.animTimer;
    }

    static RefreshTask clearAnimTask(EventListener listener, RefreshTask task) {
        listener.animTask = null;
        return null;
    }

    static Timer clearAnimTimer(EventListener listener, Timer timer) {
        listener.animTimer = null;
        return null;
    }

    static PageLoader setLoader(EventListener listener, PageLoader pageLoader) {
        return listener.loader = pageLoader;
    }

    /**
     * Returns the array itself, filled by openEntry when a run starts.
     */
    static byte[] getPageData(EventListener listener) {
        return listener.pageData;
    }

    static boolean isUpSelected(EventListener listener) {
        return listener.upSelected;
    }

    static BookCanvas getOwner(EventListener listener) {
        return listener.owner;
    }

    /**
     * Returns the live vector, so changes made through it show up in this form's selection.
     */
    static Vector getSelectedItems(EventListener listener) {
        return listener.selectedItems;
    }

    static boolean isQuitRequested() {
        return quitRequested;
    }

    static int getSelectedToggle(EventListener listener) {
        return listener.selectedToggle;
    }

    static Vector getItemNames(EventListener listener) {
        return listener.itemNames;
    }

    static Vector getItems(EventListener listener) {
        return listener.items;
    }

    static Vector getItemValues(EventListener listener) {
        return listener.itemValues;
    }

    static int getPageSize(EventListener listener) {
        return listener.height;
    }

    static int setSelectedItem(EventListener listener, int index) {
        return listener.selectedItem = index;
    }
}
