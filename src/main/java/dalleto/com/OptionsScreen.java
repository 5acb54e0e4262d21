/*
 * Shows a settings list, changes its values from key presses and saves them to a record store.
 * Loading copies the static MBook settings into local flags and indices. Each paint lays out 14
 * rows from the top, shifted by a scroll offset that the two move methods set along with the
 * more-above and more-below arrows. A value change sets redrawPending and restarts a Timer that
 * runs a ColumnShiftTask every 100 ms; the static accessors at the end expose this screen's
 * private state to other classes in the package. The constructor must finish before paint, because
 * loadSettings builds the selection bar layer and the city widths that paint reads.
 */
package dalleto.com;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The canvas keeps a reference to this screen in canvas.optionsScreen; the exit soft key sets that
 * reference to null.
 */
public final class OptionsScreen {

    /**
     * Source of the bar images, the soft-key labels, the banner and the city name table.
     */
    private BookCanvas canvas;
    /**
     * Set to true by loadSettings; read and changed only through isActive and setActive.
     */
    private boolean active;
    /**
     * Screen bounds of the list; paint clips to these and right-aligns every row against originX +
     * width - 5.
     */
    private int originX;
    private int originY;
    private int width;
    private int height;
    /**
     * Each label below is an array of glyph codes for the alternate bitmap font; drawText draws
     * element 0 at the rightmost position and moves left for each later element.
     */
    private final short[] keyboardRowLabel = {
            99, 112, 92, 70, 115, 120, 130, 26, 233
    };
    private final short[] keyboardOnLabel = {
            123, 68, 115, 130, 8
    };
    private final short[] keyboardOffLabel = {
            95, 68, 123, 74
    };
    private final short[] loadRowLabel = {
            79, 8, 29, 117, 28, 7, 29, 73, 233
    };
    private final short[] fontRowLabel = {
            123, 68, 47, 243, 113, 120, 62, 233
    };
    private final short[] fontSizeRowLabel = {
            7, 123, 26, 7, 31, 69, 243, 113, 120, 62, 233
    };
    private final short[] skinRowLabel = {
            82, 68, 95, 84, 70, 233
    };
    private final short[] effectRowLabel = {
            7, 111, 116, 14, 122, 124, 68
    };
    private final short[] showRowLabel = {
            122, 68, 113, 14
    };
    private final short[] showValueLabel = {
            25, 7, 127, 62
    };
    private final short[] showTimeRowLabel = {
            123, 121, 8, 129, 38, 31, 122, 8, 63, 122, 104, 8, 119, 108, 70
    };
    private final short[] speedRowLabel = {
            95, 30, 107, 14, 82, 130, 121, 8, 129, 38, 233
    };
    private final short[] sendRowLabel = {
            7, 29, 95, 8, 59, 82, 130, 8, 122, 56, 233
    };
    private final short[] sendOnLabel = {
            163, 157, 163
    };
    private final short[] sendOffLabel = {
            163, 157, 157
    };
    private final short[] mshowRowLabel = {
            123, 121, 8, 129, 38, 122, 124, 68, 79, 100, 68, 29, 13, 233
    };
    private final short[] mshowValueLabel = {
            119, 130, 96, 14
    };
    private final short[] mshowOptionLabel = {
            87, 26, 67, 59
    };
    private final short[] calendarRowLabel = {
            83, 124, 106, 130, 62, 83, 8, 29, 129, 24, 113, 121, 30, 73, 233
    };
    private final short[] calendarValueLabel = {
            29, 67, 31
    };
    private final short[] saveMessageTitle = {
            83, 110, 130, 130, 30, 7, 13, 82, 36, 7, 31, 7, 87, 30, 7, 73
    };
    private final short[] saveMessageBody = {
            122, 88, 26, 25, 7, 107, 121, 8, 59, 122,
            130, 118, 30, 25, 25};
    private final short[] showTimeDialogTitle = {
            122, 26, 13, 31, 122, 8, 63, 122, 104, 8, 119, 108, 70
    };
    private final short[] showTimeDialogBody = {
            99, 112, 30, 93, 68, 7, 125, 26, 97, 26, 232, 7, 25, 7, 122, 70, 227
    };
    private final short[] cityRowLabel = {
            122, 68, 113, 108, 130, 14, 233
    };
    private final short[] extraRowLabel = {
            107, 121, 68, 25, 73
    };
    /**
     * Four images; paint indexes them with skinIndex, fontIndex and fontSizeIndex.
     */
    private Image[] skinImages;
    /**
     * Drawn at the right end of each stepper row and shifted right by offsets[row][1].
     */
    private Image dotImage;
    /**
     * Drawn at the left end of each stepper row and shifted left by offsets[row][0].
     */
    private Image leftArrowImage;
    /**
     * Three images filled out of order by the constructor; the speed and load rows both index
     * them.
     */
    private Image[] loadImages;
    /**
     * Radio pair: onImage marks the chosen choice of a two-way row and offImage marks the other
     * one.
     */
    private Image onImage;
    private Image offImage;
    /**
     * Drawn in the second position of the row that reads mshowValue, and in the extra row on tall
     * screens.
     */
    private Image selectedImage;
    /**
     * Arrows that paint shows at the bottom centre of the screen when hasMoreAbove or hasMoreBelow
     * is set.
     */
    private Image topArrowImage;
    private Image bottomArrowImage;
    private Image[] sizeImages;
    /**
     * Check box images for the show-time and effect rows.
     */
    private Image uncheckedImage;
    private Image checkedImage;
    /**
     * Five images indexed by calIndex + 2, which maps the range -2..2 onto 0..4.
     */
    private Image[] calImages;
    /**
     * True when MBook.KEYBOARD is 0; saveSettings writes it back as 0 for true and 1 for false.
     */
    private boolean keyboardFlag;
    /**
     * Follows MBook.KSHOW, with 1 meaning true.
     */
    private boolean showKeysFlag;
    private boolean showTimeFlag;
    private boolean sendFlag;
    /**
     * Zero-based copies of the one-based MBook FONT, SKIN and FSIZE values; saveSettings adds 1
     * back before writing them.
     */
    private int fontIndex;
    private int skinIndex;
    private int fontSizeIndex;
    /**
     * Index 0, 1 or 2 for the load values 2550, 5110 and 10230.
     */
    private int loadIndex;
    /**
     * Seven left/right pixel shifts, one pair per stepper row: 0 load, 1 font, 2 font size, 3
     * skin, 4 speed, 5 calendar, 6 city. Element [0] moves the left arrow further left and element
     * [1] moves the dot further right. paint only reads them; getOffsets hands out this same
     * array.
     */
    private int[][] offsets;
    /**
     * Kept in 0..2 by the clamps in decrementValue and incrementValue, and written unchanged as
     * MBook.SSPEED.
     */
    private int speedIndex;
    /**
     * Kept in -2..2 by the clamps, so paint can index calImages with calIndex + 2.
     */
    private int calIndex;
    /**
     * One-row strip of bar tiles that drawSelection paints between the left and right bar end
     * images.
     */
    private TiledLayer scrollLayer;
    /**
     * Top edge of the selected row; paint sets it just before each drawSelection call, which reads
     * it.
     */
    private int cursorY;
    /**
     * Zero or negative pixel shift applied to the first row; only the two move methods set it.
     */
    private int scrollOffset;
    /**
     * Number of text lines the list height holds, less one; the move methods compare selectedRow
     * with it to decide when to scroll.
     */
    private int visibleRows;
    /**
     * Selected row index 0..13 in paint order; row 10 is skipped on screens under 300 px high.
     */
    private int selectedRow;
    /**
     * Scratch x and y positions that paint moves from right to left and from top to bottom while
     * it lays out the rows.
     */
    private int cursorX;
    private int rowY;
    /**
     * Copy of MBook.MSHOW; neither incrementValue nor decrementValue changes it, so only
     * saveSettings reads it, writing it back.
     */
    private int mshowValue;
    /**
     * Pixel width of each city name in canvas.charTableA, used to centre the name in its box; the
     * 30 slots match the 0..29 clamp on cityIndex.
     */
    private int[] cityWidths = new int[30];
    private int cityIndex;
    /**
     * At most one timer exists at a time: every value change cancels the previous timer and task
     * before creating new ones.
     */
    private Timer scrollTimer;
    private ColumnShiftTask scrollTask;
    private RecordStore recordStore;
    /**
     * Set once any value changes after loading. saveSettings does nothing while it is false, and
     * paint picks the right footer label from it.
     */
    private boolean redrawPending;
    private boolean effectFlag;
    /**
     * When another class sets this, the next paint calls canvas.shutdown before drawing;
     * loadSettings clears it.
     */
    public boolean canvasDirty;
    /**
     * Set by the move methods to show the scroll arrows; hasMoreBelow also gets its first value in
     * loadSettings.
     */
    private boolean hasMoreAbove;
    private boolean hasMoreBelow;
    /**
     * While true, handleSoftKey only answers the show-time dialog and ignores list navigation.
     */
    public boolean dialogOpen = false;

    /**
     * Creates a new screen.
     *
     * @param canvas The active canvas.
     * @param x      The left screen boundary.
     * @param y      The top screen boundary.
     * @param width  The screen width.
     * @param height The screen height.
     */
    public OptionsScreen(BookCanvas canvas, int x, int y, int width, int height) {
        // On touch devices the virtual keypad and input mode are switched before anything else.
        if (BookCanvas.touchEnabled) {
            canvas.virtualKeypad.setState(1);
            BookCanvas.inputMode = 1;

        }
        // Cache references.
        this.canvas = canvas;
        // Cache dimensions.
        if (BookCanvas.screenWidth > 128) {
            // Screens wider than 128 px use the bounds passed in. Narrower ones keep a 5 px margin
            // on each side: a 128 px screen gets originX 5 and width 118, whatever x and width
            // were.
            this.originX = x;
            this.originY = y;
            this.width = width;
            this.height = height;
        } else {
            this.originX = 5;
            this.originY = y;
            this.width = BookCanvas.screenWidth - 10;
            this.height = height;
        }
        // Array sizes fix the valid index ranges: 4 skins, 3 load or speed images, 5 calendar
        // images and 7 offset pairs.
        skinImages = new Image[4];
        loadImages = new Image[3];
        calImages = new Image[5];
        sizeImages = new Image[3];
        offsets = new int[7][2];
        for (int i = 0; i < offsets.length; i++) {
            for (int j = 0; j < offsets[i].length; j++) {
                offsets[i][j] = 0;
            }
        }
        // An IOException only prints its stack trace, so construction continues into loadSettings
        // with every image after the failing one left null.
        try {
            // Load the images.
            skinImages[0] = Image.createImage("/gfx/st1.png");
            skinImages[1] = Image.createImage("/gfx/st2.png");
            skinImages[2] = Image.createImage("/gfx/st3.png");
            skinImages[3] = Image.createImage("/gfx/st4.png");

            dotImage = Image.createImage("/gfx/st6.png");
            leftArrowImage = Image.createImage("/gfx/st5.png");

            // The load images fill slots 0, 2 and 1 in that order, so the image at index 1 is the
            // one loaded last.
            loadImages[0] = Image.createImage("/gfx/st8.png");
            loadImages[2] = Image.createImage("/gfx/st9.png");
            loadImages[1] = Image.createImage("/gfx/st10.png");

            sizeImages[0] = Image.createImage("/gfx/93.png");
            sizeImages[1] = Image.createImage("/gfx/st10.png");
            sizeImages[2] = Image.createImage("/gfx/94.png");
            uncheckedImage = Image.createImage("/gfx/62.png");
            checkedImage = Image.createImage("/gfx/61.png");

            onImage = Image.createImage("/gfx/r2.png");
            offImage = Image.createImage("/gfx/r1.png");
            selectedImage = Image.createImage("/gfx/r11.png");
            topArrowImage = Image.createImage("/gfx/st19.png");
            bottomArrowImage = Image.createImage("/gfx/st18.png");

            calImages[0] = Image.createImage("/gfx/st32.png");
            calImages[1] = Image.createImage("/gfx/st33.png");
            calImages[2] = Image.createImage("/gfx/st34.png");
            calImages[3] = Image.createImage("/gfx/st35.png");
            calImages[4] = Image.createImage("/gfx/st36.png");



        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Must run after the bounds are set: it derives visibleRows from height and sizes the bar
        // layer from width.
        loadSettings();

    }

    /**
     * Renders the screen.
     *
     * @param g The graphics context to use.
     */
    public final void paint(Graphics g) {
        // A dirty flag makes the screen shut the canvas down before it draws anything.
        if (canvasDirty) {
            canvas.shutdown();
        }
        // The right footer label is labelNine once a value has changed and labelFour before that.
        // Touch devices put the labels on the virtual keypad; other devices draw them in the
        // footer.
        if (redrawPending) {
            if (BookCanvas.touchEnabled) {
                canvas.virtualKeypad.setIcons(canvas.labelFive, null, canvas.labelNine);
            } else {
                canvas.gameBoard.drawFooter(g, canvas.labelFive, null, canvas.labelNine, false);
            }
        } else {
            if (BookCanvas.touchEnabled) {
                canvas.virtualKeypad.setIcons(canvas.labelFive, null, canvas.labelFour);
            } else {
                canvas.gameBoard.drawFooter(g, canvas.labelFive, null, canvas.labelFour, false);
            }
        }
        // Clipping to the list bounds cuts off rows that the negative scroll offset pushes above
        // the top.
        g.setClip(originX, originY, width, height);
        // Rows start at originY plus scrollOffset; for example, an offset of -40 with 20 px lines
        // hides the first two lines above the clip.
        rowY = originY + scrollOffset;

// Calendar adjustment
        cursorX = originX + width - 5;
        drawText(g, calendarRowLabel, cursorX, rowY);
        // Wider than 176 px, the stepper shares the label's line and its right end lies at 2 *
        // (width / 4) plus the dot width plus half the value image width. A width of 240 gives 120
        // + dot + image/2. Narrower screens move the stepper to a new line and centre it from
        // originX + width / 2 instead.
        if (width > 176) { // Wide screen: value on the label's line.
            cursorX = 2 * (width / 4) + dotImage.getWidth() + calImages[(calIndex + 2)].getWidth() / 2;
        } else { // Narrow screen: value on its own line.
            rowY += BitmapFont.altHeight;
            cursorX = originX + width / 2 + dotImage.getWidth() + calImages[(calIndex + 2)].getWidth() / 2;
        }
        // The dot is right-aligned at cursorX, and offsets[5][1] pushes it further right.
        g.drawImage(dotImage, cursorX + this.offsets[5][1], rowY + 5, Graphics.TOP | Graphics.RIGHT);
        // The value image sits 10 px left of the dot's anchor.
        cursorX -= 10;


        g.drawImage(calImages[(calIndex + 2)], cursorX, rowY + 5, Graphics.TOP | Graphics.RIGHT);
        // Stepping left by the width of image 1 keeps the arrow in place whichever calendar image
        // is shown.
        cursorX -= calImages[1].getWidth() + 2;
        g.drawImage(leftArrowImage, cursorX - this.offsets[5][0], rowY + 5, Graphics.TOP | Graphics.RIGHT);
        // Row 0 uses the row top itself as cursorY, while most other rows use one pixel above it.
        if (this.selectedRow == 0) {
            cursorY = rowY;
            drawSelection(g);
        }
        // The value label is drawn 13 px left of the arrow anchor, after the selection bar.
        cursorX -= 13;
        drawText(g, calendarValueLabel, cursorX, rowY);
// Skin
        cursorX = originX + width - 5;
        rowY += BitmapFont.altHeight;
        // The width drawText returns is subtracted here, but the stepper position that follows
        // replaces cursorX.
        cursorX -= drawText(g, skinRowLabel, cursorX, rowY) + 3;

        if (width > 176) { // Wide screen: value on the label's line.
            cursorX = 2 * (width / 4) + dotImage.getWidth() + skinImages[skinIndex].getWidth() / 2;
        } else { // Narrow screen: value on its own line.
            rowY += BitmapFont.altHeight;
            cursorX = originX + width / 2 + dotImage.getWidth() + skinImages[skinIndex].getWidth() / 2;
        }
        g.drawImage(dotImage, cursorX + this.offsets[3][1], rowY + 5, Graphics.TOP | Graphics.RIGHT);
        cursorX -= 10;
        g.drawImage(skinImages[skinIndex], cursorX, rowY + 5, Graphics.TOP | Graphics.RIGHT);
        cursorX -= skinImages[1].getWidth() + 2;
        g.drawImage(leftArrowImage, cursorX - this.offsets[3][0], rowY + 5, Graphics.TOP | Graphics.RIGHT);
        if (this.selectedRow == 1) {
            cursorY = rowY - 1;
            drawSelection(g);
        }
// Font

        cursorX = originX + width - 5;
        rowY += BitmapFont.altHeight;
        cursorX -= drawText(g, fontRowLabel, cursorX, rowY) + 3;
        if (width > 176) { // Wide screen: value on the label's line.
            // The font row indexes skinImages with fontIndex, so it shows whichever of those four
            // images matches its index.
            cursorX = 2 * (width / 4) + dotImage.getWidth() + skinImages[fontIndex].getWidth() / 2;
        } else { // Narrow screen: value on its own line.
            rowY += BitmapFont.altHeight;
            cursorX = originX + width / 2 + dotImage.getWidth() + skinImages[fontIndex].getWidth() / 2;
        }
        g.drawImage(dotImage, cursorX + this.offsets[1][1], rowY + 5, Graphics.TOP | Graphics.RIGHT);
        cursorX -= 10;
        g.drawImage(skinImages[fontIndex], cursorX, rowY + 5, Graphics.TOP | Graphics.RIGHT);
        cursorX -= skinImages[1].getWidth() + 2;
        g.drawImage(leftArrowImage, cursorX - this.offsets[1][0], rowY + 5, Graphics.TOP | Graphics.RIGHT);
        if (this.selectedRow == 2) {
            cursorY = rowY - 1;
            drawSelection(g);
        }

// Font size
        cursorX = originX + width - 5;
        rowY += BitmapFont.altHeight;
        cursorX -= drawText(g, fontSizeRowLabel, cursorX, rowY) + 3;
        if (width > 176) { // Wide screen: value on the label's line.
            // fontSizeIndex may reach 3, which still falls inside the four skinImages.
            cursorX = 2 * (width / 4) + dotImage.getWidth() + skinImages[fontSizeIndex].getWidth() / 2;
        } else { // Narrow screen: value on its own line.
            rowY += BitmapFont.altHeight;
            cursorX = originX + width / 2 + dotImage.getWidth() + skinImages[fontSizeIndex].getWidth() / 2;
        }
        g.drawImage(dotImage, cursorX + this.offsets[2][1], rowY + 5, Graphics.TOP | Graphics.RIGHT);
        cursorX -= 10;
        g.drawImage(skinImages[fontSizeIndex], cursorX, rowY + 5, Graphics.TOP | Graphics.RIGHT);
        cursorX -= skinImages[1].getWidth() + 2;
        g.drawImage(leftArrowImage, cursorX - this.offsets[2][0], rowY + 5, Graphics.TOP | Graphics.RIGHT);
        if (this.selectedRow == 3) {
            cursorY = rowY - 1;
            drawSelection(g);
        }

        //speed
        cursorX = originX + width - 5;
        rowY += BitmapFont.altHeight;
        cursorX -= drawText(g, speedRowLabel, cursorX, rowY) + 3;

        if (width > 176) { // Wide screen: value on the label's line.
            cursorX = 2 * (width / 4) + dotImage.getWidth() + loadImages[speedIndex].getWidth() / 2;
        } else { // Narrow screen: value on its own line.
            rowY += BitmapFont.altHeight;
            cursorX = originX + width / 2 + dotImage.getWidth() + loadImages[speedIndex].getWidth() / 2;
        }
        // The speed row's dot is drawn 2 px lower than the dots of the other stepper rows.
        g.drawImage(dotImage, cursorX + this.offsets[4][1], rowY + 7, Graphics.TOP | Graphics.RIGHT);
        cursorX -= 10;
        g.drawImage(loadImages[speedIndex], cursorX, rowY + 5, Graphics.TOP | Graphics.RIGHT);
        cursorX -= loadImages[1].getWidth() + 2;
        g.drawImage(leftArrowImage, cursorX - this.offsets[4][0], rowY + 5, Graphics.TOP | Graphics.RIGHT);
        if (this.selectedRow == 4) {
            cursorY = rowY - 1;
            drawSelection(g);
        }



// Load
        cursorX = originX + width - 5;
        rowY += BitmapFont.altHeight;
        cursorX -= drawText(g, loadRowLabel, cursorX, rowY) + 3;

        if (width > 176) { // Wide screen: value on the label's line.
            cursorX = 2 * (width / 4) + dotImage.getWidth() + loadImages[loadIndex].getWidth() / 2;
        } else { // Narrow screen: value on its own line.
            rowY += BitmapFont.altHeight;
            cursorX = originX + width / 2 + dotImage.getWidth() + loadImages[loadIndex].getWidth() / 2;
        }
        g.drawImage(dotImage, cursorX + this.offsets[0][1], rowY + 5, Graphics.TOP | Graphics.RIGHT);
        cursorX -= 10;
        g.drawImage(loadImages[loadIndex], cursorX, rowY + 5, Graphics.TOP | Graphics.RIGHT);
        cursorX -= loadImages[1].getWidth() + 2;
        g.drawImage(leftArrowImage, cursorX - this.offsets[0][0], rowY + 5, Graphics.TOP | Graphics.RIGHT);
        if (this.selectedRow == 5) {
            // The load row's bar starts 2 px above the row, one pixel higher than on most other
            // rows.
            cursorY = rowY - 2;
            drawSelection(g);
        }
// Keyboard

        cursorX = originX + width - 5;
        // Two-way rows: the label takes its own line, then the right-hand image shows onImage when
        // keyboardFlag is true. The image at the centre shows the opposite, so exactly one of the
        // two choices is drawn as on.
        rowY += BitmapFont.altHeight;
        drawText(g, keyboardRowLabel, cursorX, rowY);
        rowY += BitmapFont.altHeight;
        if (keyboardFlag) {
            g.drawImage(onImage, cursorX, rowY + 5, Graphics.TOP | Graphics.RIGHT);
        } else {
            g.drawImage(offImage, cursorX, rowY + 5, Graphics.TOP | Graphics.RIGHT);
        }
        cursorX -= onImage.getWidth() + 3;
        cursorX -= drawText(g, keyboardOnLabel, cursorX, rowY) + 3;
        // The second choice sits at the centre of the list; at 120 px wide or less the centre is
        // taken from width alone, without originX.
        if (width > 120) {
            cursorX = originX + width / 2;
        } else {
            cursorX = width / 2;
        }
        if (keyboardFlag) {
            g.drawImage(offImage, cursorX, rowY + 5, Graphics.TOP | Graphics.RIGHT);
        } else {
            g.drawImage(onImage, cursorX, rowY + 5, Graphics.TOP | Graphics.RIGHT);
        }
        cursorX -= onImage.getWidth() + 3;
        cursorX -= drawText(g, keyboardOffLabel, cursorX, rowY) + 3;
        if (this.selectedRow == 6) {
            cursorY = rowY - 1;
            drawSelection(g);
        }

// show keys
        cursorX = originX + width - 5;
        rowY += BitmapFont.altHeight;
        // The show-keys row puts both choices on the label's own line instead of a separate line.
        if (showKeysFlag) {
            g.drawImage(onImage, cursorX, rowY + 5, Graphics.TOP | Graphics.RIGHT);
        } else {
            g.drawImage(offImage, cursorX, rowY + 5, Graphics.TOP | Graphics.RIGHT);
        }
        cursorX -= onImage.getWidth() + 3;
        cursorX -= drawText(g, showRowLabel, cursorX, rowY) + 3;
        if (width > 120) {
            cursorX = originX + width / 2;
        } else {
            cursorX = width / 2;
        }
        if (showKeysFlag) {
            g.drawImage(offImage, cursorX, rowY + 5, Graphics.TOP | Graphics.RIGHT);
        } else {
            g.drawImage(onImage, cursorX, rowY + 5, Graphics.TOP | Graphics.RIGHT);
        }
        cursorX -= onImage.getWidth() + 3;
        cursorX -= drawText(g, showValueLabel, cursorX, rowY) + 3;
        if (this.selectedRow == 7) {
            cursorY = rowY - 1;
            drawSelection(g);
        }

// Send

        cursorX = originX + width - 5;
        rowY += BitmapFont.altHeight;
        drawText(g, sendRowLabel, cursorX, rowY);
        rowY += BitmapFont.altHeight;
        // The send row draws its images 1 px higher than the other two-way rows (rowY + 4).
        if (sendFlag) {
            g.drawImage(onImage, cursorX, rowY + 4, Graphics.TOP | Graphics.RIGHT);
        } else {
            g.drawImage(offImage, cursorX, rowY + 4, Graphics.TOP | Graphics.RIGHT);
        }
        cursorX -= onImage.getWidth() + 3;
        cursorX -= drawText(g, sendOnLabel, cursorX, rowY) + 3;
        if (width > 120) {
            cursorX = originX + width / 2;
        } else {
            cursorX = width / 2;
        }
        if (sendFlag) {
            g.drawImage(offImage, cursorX, rowY + 4, Graphics.TOP | Graphics.RIGHT);
        } else {
            g.drawImage(onImage, cursorX, rowY + 4, Graphics.TOP | Graphics.RIGHT);
        }
        cursorX -= onImage.getWidth() + 3;
        cursorX -= drawText(g, sendOffLabel, cursorX, rowY) + 4;
        if (this.selectedRow == 8) {
            cursorY = rowY - 1;
            drawSelection(g);
        }

// mshow
        cursorX = originX + width - 5;
        rowY += BitmapFont.altHeight;
        drawText(g, mshowRowLabel, cursorX, rowY);

        rowY += BitmapFont.altHeight;
        // The first image depends on mshowValue; both branches for the second position draw
        // selectedImage.
        if (mshowValue == 0) {
            g.drawImage(onImage, cursorX, rowY + 5, Graphics.TOP | Graphics.RIGHT);
        } else {
            g.drawImage(offImage, cursorX, rowY + 5, Graphics.TOP | Graphics.RIGHT);
        }
        cursorX -= onImage.getWidth() + 3;
        cursorX -= drawText(g, mshowOptionLabel, cursorX, rowY) + 3;
        if (width > 120) {
            cursorX = originX + width / 2;
        } else {
            cursorX = width / 2;
        }
        if (mshowValue == 0) {
            g.drawImage(selectedImage, cursorX, rowY + 5, Graphics.TOP | Graphics.RIGHT);
        } else {
            g.drawImage(selectedImage, cursorX, rowY + 5, Graphics.TOP | Graphics.RIGHT);
        }
        cursorX -= onImage.getWidth() + 3;
        cursorX -= drawText(g, mshowValueLabel, cursorX, rowY) + 3;
        if (this.selectedRow == 9) {
            cursorY = rowY - 1;
            drawSelection(g);
        }
        // Row 10 is painted only on screens taller than 300 px; on screens under 300 px the move
        // methods skip index 10.
        if (BookCanvas.screenHeight > 300) {
// Extra row, only on tall screens
            cursorX = originX + width - 5;
            rowY += BitmapFont.altHeight;
            if (mshowValue == 0) {
                g.drawImage(selectedImage, cursorX, rowY + 5, Graphics.TOP | Graphics.RIGHT);
            } else {
                g.drawImage(selectedImage, cursorX, rowY + 5, Graphics.TOP | Graphics.RIGHT);
            }
            cursorX -= onImage.getWidth() + 3;
            cursorX -= drawText(g, extraRowLabel, cursorX, rowY) + 3;
            if (this.selectedRow == 10) {
                cursorY = rowY - 1;
                drawSelection(g);
            }
        }

// Show time
        cursorX = originX + width - 5;
        rowY += BitmapFont.altHeight;
        // Check box rows: the image goes at the right edge and the label sits to its left, 5 px
        // beyond the check box width.
        if (showTimeFlag) {
            g.drawImage(checkedImage, cursorX, rowY + 4, Graphics.TOP | Graphics.RIGHT);
        } else {
            g.drawImage(uncheckedImage, cursorX, rowY + 4, Graphics.TOP | Graphics.RIGHT);
        }
        cursorX -= checkedImage.getWidth() + 5;
        cursorX -= drawText(g, showTimeRowLabel, cursorX, rowY) + 3;
        if (this.selectedRow == 11) {
            cursorY = rowY - 1;
            drawSelection(g);
        }


// Effect
        cursorX = originX + width - 5;
        rowY += BitmapFont.altHeight;
        if (effectFlag) {
            g.drawImage(checkedImage, cursorX, rowY + 4, Graphics.TOP | Graphics.RIGHT);
        } else {
            g.drawImage(uncheckedImage, cursorX, rowY + 4, Graphics.TOP | Graphics.RIGHT);
        }
        cursorX -= checkedImage.getWidth() + 5;
        cursorX -= drawText(g, effectRowLabel, cursorX, rowY) + 3;
        if (this.selectedRow == 12) {
            cursorY = rowY - 1;
            drawSelection(g);
        }

// City

        cursorX = originX + width - 5;
        // City row: the label takes one line, and on the next line a white rounded box 80 px wide,
        // drawn 8 px shorter than a line, holds the city name.
        rowY += BitmapFont.altHeight;
        drawText(g, cityRowLabel, cursorX, rowY);
        rowY += BitmapFont.altHeight;
        // With R as the right edge minus 5, the dot anchors at R - 5, and the box spans R - 90 to
        // R - 10 with its centre at R - 50.
        cursorX -= 5;
        g.drawImage(dotImage, cursorX + this.offsets[6][1], rowY + 5, Graphics.TOP | Graphics.RIGHT);
        g.setColor(0xFFFFFF);
        g.fillRoundRect(cursorX - 90, rowY + 4, 80, BitmapFont.altHeight - 8, 8, 8);
        g.setColor(0x000000);
        g.drawRoundRect(cursorX - 90 - 1, rowY + 4, 80, BitmapFont.altHeight - 8, 8, 8);
        cursorX -= 40 + 11;
        // Anchoring the right-aligned text at cursorX + width / 2 centres it on cursorX. For R =
        // 200 and a name 40 px wide: cursorX is 149, the anchor is 169 and the text runs from 129
        // to 169.
        drawText(g, canvas.charTableA[cityIndex], cursorX + cityWidths[cityIndex] / 2, rowY);
        // The left arrow sits 42 px further left (R - 93), shifted by offsets[6][0].
        cursorX -= 42;
        g.drawImage(leftArrowImage, cursorX - this.offsets[6][0], rowY + 5, Graphics.TOP | Graphics.RIGHT);

        
        if (this.selectedRow == 13) {
            cursorY = rowY - 1;
            drawSelection(g);
        }
        // The clip is reset to the whole screen so the scroll arrows can be drawn below the list
        // area.
        g.setClip(0, 0, BookCanvas.screenWidth, BookCanvas.screenHeight);
        if (hasMoreBelow) {
            // The bottom arrow sits 17 px above the bottom of its image's own height. The top
            // arrow is stacked above it using the bottom arrow's height, so its position stays the
            // same whether or not the bottom arrow is shown.
            g.drawImage(bottomArrowImage, BookCanvas.screenWidth / 2, BookCanvas.screenHeight - bottomArrowImage.getHeight() - 17, Graphics.TOP | Graphics.HCENTER);
        }
        if (hasMoreAbove) {
            g.drawImage(topArrowImage, BookCanvas.screenWidth / 2, BookCanvas.screenHeight - bottomArrowImage.getHeight() - topArrowImage.getHeight() - 19, Graphics.TOP | Graphics.HCENTER);

        }

    }

    /**
     * Handles a key pad event.
     *
     * @param keyCode The key code.
     */
    public final void handleKey(int keyCode) {
        // Codes 3 and 4 move the selection down and up, 5 and 6 decrease and increase the value,
        // and 1 activates the row; any other code is ignored. Unlike handleSoftKey, this method
        // does not check dialogOpen.
        if (keyCode == 3) {
            moveSelectionDown();
        } else if (keyCode == 4) {
            moveSelectionUp();
        } else if (keyCode == 5) {
            decrementValue();
        } else if (keyCode == 6) {
            incrementValue();
        } else if (keyCode == 1) {
            activateItem();
        }
    }

    /**
     * Handles a soft key event.
     *
     * @param keyCode The key code.
     */
    public final void handleSoftKey(int keyCode) {
        // In the show-time dialog, -6 closes it and leaves the setting on, while -7 switches show
        // time off and marks a change. Both close the dialog and stop and drop the banner; any
        // other code does nothing.
        if (dialogOpen) {
            if (keyCode == -6) {
                canvas.repaint();
                dialogOpen = false;
                if (canvas.banner != null) {
                    canvas.banner.stop();
                    canvas.banner = null;
                }

            } else if (keyCode == -7) {
                showTimeFlag = false;
                redrawPending = true;
                canvas.repaint();
                dialogOpen = false;
                if (canvas.banner != null) {
                    canvas.banner.stop();
                    canvas.banner = null;
                }
            }

        } else {
            // Outside the dialog, -6 leaves the screen without saving and -7 saves; the rest
            // mirror the moves and changes of handleKey.
            switch (keyCode) {
                case -6:
                    // The running column-shift timer is cancelled first so that no task fires
                    // after the screen is dropped.
                    if (scrollTimer != null) {
                        scrollTask = null;
                        scrollTimer.cancel();
                        scrollTimer = null;
                    }
                    if (canvas.banner != null) {
                        canvas.banner.stop();
                        canvas.banner = null;
                    }
                    canvas.unusedInt1 = BookCanvas.screenWidth;
                    canvas.drawerPanel.resume();
                    // The transition flags follow MBook.MSHOW, the loaded setting, not the local
                    // mshowValue.
                    if (MBook.MSHOW == 0) {
                        new TransitionAnimator(canvas, 2, new boolean[]{false, false});
                    } else {
                        new TransitionAnimator(canvas, 2, new boolean[]{true, false});
                    }

                    // Dropping the canvas reference ends this screen; the exit transition has
                    // already been created at this point.
                    canvas.optionsScreen = null;
                    break;
                case -7:
                    saveSettings();
                    break;
                case -3:
                    decrementValue();
                    break;
                case -4:
                    incrementValue();
                    break;
                case -1:
                    moveSelectionUp();
                    break;
                case -2:
                    moveSelectionDown();
                    break;
                case -5:
                    activateItem();
                    break;
            }
        }
    }

    /**
     * Initialises the screen state from the current settings held in MBook.
     */
    private void loadSettings() {
        // Hides the other screens, inverts the game board and puts the canvas in screen mode 9
        // before any state is read.
        canvas.hideAllScreens();
        active = true;
        canvas.gameBoard.setInverted(true);
        BookCanvas.screenMode = 9;
        scrollOffset = 0;
        // A list 200 px high with 20 px lines gives 200 / 20 - 1 = 9 visible rows.
        visibleRows = height / BitmapFont.altHeight - 1;
        selectedRow = 0;
        // Both flags default to true, so KEYBOARD or KSHOW values other than 0 and 1 leave them
        // on.
        keyboardFlag = true;
        showKeysFlag = true;
        redrawPending = false;
        if (MBook.KEYBOARD == 0) {
            keyboardFlag = true;
        } else if (MBook.KEYBOARD == 1) {
            keyboardFlag = false;
        }
        if (MBook.KSHOW == 1) {
            showKeysFlag = true;
        } else if (MBook.KSHOW == 0) {
            showKeysFlag = false;
        }
        // A LOAD value other than the three known ones leaves loadIndex at its field default of 0.
        if (MBook.LOAD == 2550) {
            loadIndex = 0;
        } else if (MBook.LOAD == 5110) {
            loadIndex = 1;
        } else if (MBook.LOAD == 10230) {
            loadIndex = 2;
        }
        // The stored values are one-based; a FONT of 1 becomes index 0.
        fontIndex = MBook.FONT - 1;
        skinIndex = MBook.SKIN - 1;
        fontSizeIndex = MBook.FSIZE - 1;
        // For EFFECT, SHOWTIME and SEND, any value other than 0 or 1 leaves the flag at its
        // default of false.
        if (MBook.EFFECT == 0) {
            effectFlag = false;
        } else if (MBook.EFFECT == 1) {
            effectFlag = true;
        }
        if (MBook.SHOWTIME == 0) {
            showTimeFlag = false;
        } else if (MBook.SHOWTIME == 1) {
            showTimeFlag = true;
        }
        speedIndex = MBook.SSPEED;
        if (MBook.SEND == 0) {
            sendFlag = false;
        } else if (MBook.SEND == 1) {
            sendFlag = true;
        }
        mshowValue = MBook.MSHOW;
        calIndex = MBook.CALCAL;
        cityIndex = MBook.CITY;

        // Sums the alternate-font glyph widths of each city name. charTableA must have no more
        // than 30 entries, or the write into cityWidths goes out of bounds.
        for (int i = 0; i < canvas.charTableA.length; i++) {
            int sum = 0;
            for (int j = 0; j < canvas.charTableA[i].length; j++) {
                sum += BitmapFont.altWidth(canvas.charTableA[i][j]);

            }
            cityWidths[i] = sum;

        }

        // Tiled bar drawn behind the selected row.
        scrollLayer = new TiledLayer(width - canvas.leftBarImage.getWidth() - canvas.rightBarImage.getWidth(), 1, canvas.barTileImage, canvas.barTileImage.getWidth(), canvas.barTileImage.getHeight());
        scrollLayer.fillCells(0, 0, width - canvas.leftBarImage.getWidth() - canvas.rightBarImage.getWidth(), 1, 1);
        canvasDirty = false;
        hasMoreAbove = false;
        // With fewer than 10 visible rows, the bottom arrow shows from the start.
        if (visibleRows < 10) {
            hasMoreBelow = true;
        } else {
            hasMoreBelow = false;
        }
    }

    /**
     * Moves the selection up.
     */
    private void moveSelectionUp() {
        // Move the selection cursor up.
        selectedRow--;
        // Moving up from row 0 wraps to row 13.
        if (selectedRow < 0) {
            selectedRow = 13;
        }

        // On screens under 300 px high, the hidden row 10 is passed over, so moving up from 11
        // lands on 9.
        if (selectedRow == 10 && BookCanvas.screenHeight < 300) {
            selectedRow--;
        }
        // Lists taller than 350 px scroll only for row 13, by two lines, and only when selectedRow
        // + 3 exceeds visibleRows - 1. For example, with 30 px lines and 12 visible rows, 16 > 11,
        // so row 13 gets -60. On the way up, other rows meeting that test keep their current
        // offset.
        if (this.height > 350) {
            if ((selectedRow + 3) > (visibleRows - 1)) {
                if (selectedRow == 13) {
                    scrollOffset = -(BitmapFont.altHeight << 1);
                    hasMoreAbove = true;
                }
            } else {
                hasMoreAbove = false;
                scrollOffset = 0;
            }
        } else if (this.height > 176) {
            if (selectedRow >= (visibleRows - 1)) {
                hasMoreAbove = true;
                scrollOffset = -(BitmapFont.altHeight * (selectedRow - visibleRows + 1));
                if (selectedRow == 7) {
                    scrollOffset -= BitmapFont.altHeight;
                } else if (selectedRow == 8) {
                    scrollOffset -= (BitmapFont.altHeight << 1);
                } else if (selectedRow == 9) {
                    scrollOffset -= (BitmapFont.altHeight * 3);
                } else if (selectedRow == 10) {
                    scrollOffset -= (BitmapFont.altHeight * 3);
                } else if (selectedRow == 11) {
                    scrollOffset -= (BitmapFont.altHeight * 3);
                } else if (selectedRow == 12) {
                    scrollOffset -= (BitmapFont.altHeight * 3);
                } else if (selectedRow == 13) {
                    scrollOffset -= BitmapFont.altHeight << 2;
                }

            } else {
                hasMoreAbove = false;
                scrollOffset = 0;
            }
        } else {
            // Short lists: the shift starts at row 2, or at row 1 when the height is under 100 px.
            // Since * binds before <<, each formula is (altHeight * k) * 2, two lines per row
            // because values sit on their own line.
            int comp = 2;
            if (this.height < 100) {
                comp = 1;
            }
            if (selectedRow >= comp) {
                hasMoreAbove = true;
                if (comp == 1) {
                    // With 15 px lines, row 6 gives -(90 << 1) = -180. Rows not listed, such as
                    // row 3, use -(15 * 6) = -90, the same value written another way.
                    if (selectedRow == 6) {
                        scrollOffset = -(BitmapFont.altHeight * selectedRow << 1);
                    } else if (selectedRow == 7) {
                        scrollOffset = -(BitmapFont.altHeight * (selectedRow - 1) << 1);
                    } else if (selectedRow == 8) {
                        scrollOffset = -(BitmapFont.altHeight * selectedRow << 1);
                        scrollOffset += BitmapFont.altHeight;
                    } else if (selectedRow == 9) {
                        scrollOffset = -(BitmapFont.altHeight * selectedRow << 1);
                        scrollOffset += BitmapFont.altHeight;
                    } else if (selectedRow == 11) {
                        scrollOffset = -(BitmapFont.altHeight * (selectedRow - 2) << 1);
                    } else if (selectedRow == 12) {
                        scrollOffset = -(BitmapFont.altHeight * (selectedRow - 3) << 1);
                    } else if (selectedRow == 13) {
                        scrollOffset = -(BitmapFont.altHeight * (selectedRow - 3) << 1);
                    } else {
                        scrollOffset = -(BitmapFont.altHeight * (selectedRow << 1));
                    }

                } else {
                    if (selectedRow == 6) {
                        scrollOffset = -(BitmapFont.altHeight * (selectedRow - 1) << 1);
                    } else if (selectedRow == 7) {
                        scrollOffset = -(BitmapFont.altHeight * (selectedRow - 1) << 1);
                    } else if (selectedRow == 8) {
                        scrollOffset = -(BitmapFont.altHeight * (selectedRow - 1) << 1);
                    } else if (selectedRow == 9) {
                        scrollOffset = -(BitmapFont.altHeight * (selectedRow - 1) << 1);
                    } else if (selectedRow == 11) {
                        scrollOffset = -(BitmapFont.altHeight * (selectedRow - 2) << 1);
                    } else if (selectedRow == 12) {
                        scrollOffset = -(BitmapFont.altHeight * (selectedRow - 3) << 1);
                    } else if (selectedRow == 13) {
                        scrollOffset = -(BitmapFont.altHeight * (selectedRow - 3) << 1);
                    } else {
                        scrollOffset = -(BitmapFont.altHeight * (selectedRow << 1));
                    }
                }

            } else {
                hasMoreAbove = false;
                scrollOffset = 0;
            }
        }
        // Row 13 is the last, so nothing is below it. Otherwise the bottom arrow is set when fewer
        // than 14 rows fit; when 14 or more fit, the flag keeps its previous value.
        if (selectedRow == 13) {
            hasMoreBelow = false;
        } else if (visibleRows < 14) {
            hasMoreBelow = true;
        }
        // Force the screen to repaint.
        canvas.repaint();
    }

    /**
     * Moves the selection down.
     */
    private void moveSelectionDown() {
        // Moving down from row 13 wraps to row 0.
        selectedRow++;
        if (selectedRow > 13) {
            selectedRow = 0;
        }
        // On screens under 300 px high, the hidden row 10 is passed over, so moving down from 9
        // lands on 11.
        if (selectedRow == 10 && BookCanvas.screenHeight < 300) {
            selectedRow++;
        }
        // Unlike moving up, moving down resets the offset to 0 for every row except 13 in this
        // tall layout.
        if (this.height > 350) {

            if ((selectedRow + 3) > (visibleRows - 1)) {
                if (selectedRow == 13) {
                    scrollOffset = -(BitmapFont.altHeight << 1);
                    hasMoreAbove = true;
                } else {
                    scrollOffset = 0;
                    hasMoreAbove = false;
                }
            } else {
                hasMoreAbove = false;
                scrollOffset = 0;
            }
        } else if (this.height > 176) {
            // Uses the same per-row scroll table as moveSelectionUp, so a row gets the same offset
            // whichever way the selection reaches it.
            if (selectedRow >= (visibleRows - 1)) {
                hasMoreAbove = true;
                scrollOffset = -(BitmapFont.altHeight * (selectedRow - visibleRows + 1));
                if (selectedRow == 7) {
                    scrollOffset -= BitmapFont.altHeight;
                } else if (selectedRow == 8) {
                    scrollOffset -= (BitmapFont.altHeight << 1);

                } else if (selectedRow == 9) {

                    scrollOffset -= (BitmapFont.altHeight * 3);
                } else if (selectedRow == 10) {
                    scrollOffset -= (BitmapFont.altHeight * 3);
                } else if (selectedRow == 11) {
                    scrollOffset -= (BitmapFont.altHeight * 3);
                } else if (selectedRow == 12) {
                    scrollOffset -= (BitmapFont.altHeight * 3);
                } else if (selectedRow == 13) {
                    scrollOffset -= BitmapFont.altHeight << 2;
                }

            } else {
                hasMoreAbove = false;
                scrollOffset = 0;
            }

        } else {
            // Short lists use the same two-lines-per-row offsets as moveSelectionUp, starting at
            // row comp.
            int comp = 2;
            if (this.height < 100) {
                comp = 1;
            }
            if (selectedRow >= comp) {
                hasMoreAbove = true;
                if (comp == 1) {
                    if (selectedRow == 6) {
                        scrollOffset = -(BitmapFont.altHeight * selectedRow << 1);
                    } else if (selectedRow == 7) {
                        scrollOffset = -(BitmapFont.altHeight * (selectedRow - 1) << 1);
                    } else if (selectedRow == 8) {
                        scrollOffset = -(BitmapFont.altHeight * selectedRow << 1);
                        scrollOffset += BitmapFont.altHeight;
                    } else if (selectedRow == 9) {
                        scrollOffset = -(BitmapFont.altHeight * selectedRow << 1);
                        scrollOffset += BitmapFont.altHeight;
                    } else if (selectedRow == 11) {
                        scrollOffset = -(BitmapFont.altHeight * (selectedRow - 2) << 1);
                    } else if (selectedRow == 12) {
                        scrollOffset = -(BitmapFont.altHeight * (selectedRow - 3) << 1);
                    } else if (selectedRow == 13) {
                        scrollOffset = -(BitmapFont.altHeight * (selectedRow - 3) << 1);
                    } else {
                        scrollOffset = -(BitmapFont.altHeight * (selectedRow << 1));
                    }

                } else {
                    if (selectedRow == 6) {
                        scrollOffset = -(BitmapFont.altHeight * (selectedRow - 1) << 1);
                    } else if (selectedRow == 7) {
                        scrollOffset = -(BitmapFont.altHeight * (selectedRow - 1) << 1);
                    } else if (selectedRow == 8) {
                        scrollOffset = -(BitmapFont.altHeight * (selectedRow - 1) << 1);
                    } else if (selectedRow == 9) {
                        scrollOffset = -(BitmapFont.altHeight * (selectedRow - 1) << 1);
                    } else if (selectedRow == 11) {
                        scrollOffset = -(BitmapFont.altHeight * (selectedRow - 2) << 1);
                    } else if (selectedRow == 12) {
                        scrollOffset = -(BitmapFont.altHeight * (selectedRow - 3) << 1);
                    } else if (selectedRow == 13) {
                        scrollOffset = -(BitmapFont.altHeight * (selectedRow - 3) << 1);
                    } else {
                        scrollOffset = -(BitmapFont.altHeight * (selectedRow << 1));
                    }
                }

            } else {
                hasMoreAbove = false;
                scrollOffset = 0;
            }
        }
        // Recomputes the arrow flag on the way down in the same way as on the way up.
        if (selectedRow == 13) {
            hasMoreBelow = false;
        } else if (visibleRows < 14) {
            hasMoreBelow = true;
        }
        // Force the screen to repaint.
        canvas.repaint();
    }

    /**
     * Decrements the value of the currently selected option.
     */
    private void decrementValue() {
        // Each stepper row clamps at its lower bound; a press that would go below it changes
        // nothing. For example, with calIndex at -2, a press gives -3, which is put back to -2,
        // with no redraw and no timer.
        switch (selectedRow) {
            case 0:
                calIndex--;
                if (calIndex < -2) {
                    calIndex = -2;
                } else {

                    // A real change marks the screen changed and restarts the shift task with
                    // direction 0 every 100 ms, starting at once. The old timer is cancelled first
                    // so that two tasks never run together.
                    redrawPending = true;
                    canvas.repaint();
                    if (scrollTimer != null) {
                        scrollTask = null;
                        scrollTimer.cancel();
                        scrollTimer = null;
                    }
                    scrollTask = new ColumnShiftTask(this, 0);
                    scrollTimer = new Timer();
                    scrollTimer.schedule(scrollTask, 0, 100);
                }
                break;
            case 1:
                skinIndex--;
                if (skinIndex < 0) {
                    skinIndex = 0;
                } else {

                    redrawPending = true;
                    if (scrollTimer != null) {
                        scrollTask = null;
                        scrollTimer.cancel();
                        scrollTimer = null;
                    }
                    scrollTask = new ColumnShiftTask(this, 0);
                    scrollTimer = new Timer();
                    scrollTimer.schedule(scrollTask, 0, 100);
                    canvas.repaint();
                }

                break;
            case 2:
                fontIndex--;

                if (fontIndex < 0) {
                    fontIndex = 0;
                } else {

                    redrawPending = true;

                    if (scrollTimer != null) {
                        scrollTask = null;
                        scrollTimer.cancel();
                        scrollTimer = null;
                    }
                    scrollTask = new ColumnShiftTask(this, 0);
                    scrollTimer = new Timer();
                    scrollTimer.schedule(scrollTask, 0, 100);
                    canvas.repaint();
                }

                break;
            case 3:
                fontSizeIndex--;
                if (fontSizeIndex < 0) {
                    fontSizeIndex = 0;
                } else {

                    redrawPending = true;

                    if (scrollTimer != null) {
                        scrollTask = null;
                        scrollTimer.cancel();
                        scrollTimer = null;
                    }
                    scrollTask = new ColumnShiftTask(this, 0);
                    scrollTimer = new Timer();
                    scrollTimer.schedule(scrollTask, 0, 100);
                    canvas.repaint();
                }
                break;
            case 4:
                speedIndex--;
                if (speedIndex < 0) {
                    speedIndex = 0;

                } else {
                    redrawPending = true;

                    canvas.repaint();
                    if (scrollTimer != null) {
                        scrollTask = null;
                        scrollTimer.cancel();
                        scrollTimer = null;
                    }
                    scrollTask = new ColumnShiftTask(this, 0);
                    scrollTimer = new Timer();
                    scrollTimer.schedule(scrollTask, 0, 100);
                }
                break;
            case 5:
                loadIndex--;
                if (loadIndex < 0) {
                    loadIndex = 0;

                } else {
                    redrawPending = true;

                    canvas.repaint();
                    if (scrollTimer != null) {
                        scrollTask = null;
                        scrollTimer.cancel();
                        scrollTimer = null;
                    }
                    scrollTask = new ColumnShiftTask(this, 0);
                    scrollTimer = new Timer();
                    scrollTimer.schedule(scrollTask, 0, 100);
                }
                break;
            case 6:
                // Two-way rows 6 to 8 move to their second choice only when the first is set, so a
                // repeated press does nothing.
                if (keyboardFlag) {
                    keyboardFlag = false;
                    redrawPending = true;
                    canvas.repaint();
                }
                break;
            case 7:
                if (showKeysFlag) {
                    showKeysFlag = false;
                    redrawPending = true;
                    canvas.repaint();
                }
                break;
            case 8:
                if (sendFlag) {
                    sendFlag = false;
                    redrawPending = true;
                    canvas.repaint();
                }
                break;
            // Rows 9 and 10 have no left/right behaviour; rows 11 and 12 are handled only by
            // activateItem.
            case 9:
                break;
            case 10:
                break;

            case 13:

                // The city index stops at 0; otherwise it changes and triggers the same redraw and
                // timer restart as the other steppers.
                cityIndex--;
                if (cityIndex < 0) {
                    cityIndex = 0;
                } else {
                    redrawPending = true;
                    canvas.repaint();
                    if (scrollTimer != null) {
                        scrollTask = null;
                        scrollTimer.cancel();
                        scrollTimer = null;
                    }
                    scrollTask = new ColumnShiftTask(this, 0);
                    scrollTimer = new Timer();
                    scrollTimer.schedule(scrollTask, 0, 100);
                }
                break;
        }
    }

    /**
     * Increments the value of the currently selected option.
     */
    private void incrementValue() {
        // Upper bounds: calendar 2, skin 1, font 1, font size 3, speed 2, load 2, city 29.
        // Reaching a bound changes nothing; any other step restarts the shift task with direction
        // 1.
        switch (selectedRow) {
            case 0:
                calIndex++;
                if (calIndex > 2) {
                    calIndex = 2;

                } else {
                    redrawPending = true;
                    if (scrollTimer != null) {
                        scrollTask = null;
                        scrollTimer.cancel();
                        scrollTimer = null;
                    }
                    scrollTask = new ColumnShiftTask(this, 1);
                    scrollTimer = new Timer();
                    scrollTimer.schedule(scrollTask, 0, 100);
                    canvas.repaint();
                }
                break;
            case 1:
                skinIndex++;
                if (skinIndex > 1) {
                    skinIndex = 1;
                } else {
                    redrawPending = true;
                    if (scrollTimer != null) {
                        scrollTask = null;
                        scrollTimer.cancel();
                        scrollTimer = null;
                    }
                    scrollTask = new ColumnShiftTask(this, 1);
                    scrollTimer = new Timer();
                    scrollTimer.schedule(scrollTask, 0, 100);
                    canvas.repaint();
                }
                break;
            case 2:
                fontIndex++;
                if (fontIndex > 1) {
                    fontIndex = 1;
                } else {
                    redrawPending = true;
                    if (scrollTimer != null) {
                        scrollTask = null;
                        scrollTimer.cancel();
                        scrollTimer = null;
                    }
                    scrollTask = new ColumnShiftTask(this, 1);
                    scrollTimer = new Timer();
                    scrollTimer.schedule(scrollTask, 0, 100);
                    canvas.repaint();
                }
                break;
            case 3:
                fontSizeIndex++;
                if (fontSizeIndex > 3) {
                    fontSizeIndex = 3;
                } else {
                    redrawPending = true;
                    if (scrollTimer != null) {
                        scrollTask = null;
                        scrollTimer.cancel();
                        scrollTimer = null;
                    }
                    scrollTask = new ColumnShiftTask(this, 1);
                    scrollTimer = new Timer();
                    scrollTimer.schedule(scrollTask, 0, 100);
                    canvas.repaint();
                }
                break;
            case 4:
                speedIndex++;
                if (speedIndex > 2) {
                    speedIndex = 2;

                } else {
                    redrawPending = true;
                    if (scrollTimer != null) {
                        scrollTask = null;
                        scrollTimer.cancel();
                        scrollTimer = null;
                    }
                    scrollTask = new ColumnShiftTask(this, 1);
                    scrollTimer = new Timer();
                    scrollTimer.schedule(scrollTask, 0, 100);
                    canvas.repaint();
                }
                break;

            case 5:
                loadIndex++;
                if (loadIndex > 2) {
                    loadIndex = 2;

                } else {
                    redrawPending = true;
                    if (scrollTimer != null) {
                        scrollTask = null;
                        scrollTimer.cancel();
                        scrollTimer = null;
                    }
                    scrollTask = new ColumnShiftTask(this, 1);
                    scrollTimer = new Timer();
                    scrollTimer.schedule(scrollTask, 0, 100);
                    canvas.repaint();
                }
                break;
            case 6:
                // Sets the first choice only when it is not already set, and marks a change only
                // then.
                if (!keyboardFlag) {
                    keyboardFlag = true;
                    redrawPending = true;
                    canvas.repaint();
                }
                break;
            case 7:
                if (!showKeysFlag) {
                    showKeysFlag = true;
                    redrawPending = true;
                    canvas.repaint();
                }
                break;
            case 8:
                if (!sendFlag) {
                    sendFlag = true;
                    redrawPending = true;
                    canvas.repaint();
                }
                break;
            case 9:
                break;
            case 10:
                break;

            case 13:

                cityIndex++;
                if (cityIndex > 29) {
                    cityIndex = 29;
                } else {
                    redrawPending = true;
                    if (scrollTimer != null) {
                        scrollTask = null;
                        scrollTimer.cancel();
                        scrollTimer = null;
                    }
                    scrollTask = new ColumnShiftTask(this, 1);
                    scrollTimer = new Timer();
                    scrollTimer.schedule(scrollTask, 0, 100);
                    canvas.repaint();
                }
                break;
        }
    }

    /**
     * Saves the current settings in the RecordStore.
     */
    private void saveSettings() {
        // Nothing is written until some value has changed; the shift timer is stopped before the
        // store is rewritten.
        if (redrawPending) {
            if (scrollTimer != null) {
                scrollTask = null;
                scrollTimer.cancel();
                scrollTimer = null;
            }
            try {
                try {
                    // Deleting and recreating the store leaves it with exactly one settings
                    // record. A missing store is not an error here.
                    RecordStore.deleteRecordStore("mainRS");
                } catch (RecordStoreNotFoundException ex) {
                    // No store exists yet; a new one is created below.
                }
                recordStore = RecordStore.openRecordStore("mainRS", true);
                // Builds 18 colon-separated fields followed by a trailing colon. With keyboard on,
                // load index 1, font 0, size 1, skin 0, keys shown, effect off, FULLSCR 0, show
                // time off, speed 1, send on, mshow 0, calendar 0, SECURITY 0 and city 3, the
                // record is 0:5110:1:2:1:1:0:0:0:1:0:0:0:1:0:0:0:3:
                StringBuffer values = new StringBuffer();

                values.append(keyboardFlag ? 0 : 1);
                values.append(":");
                if (loadIndex == 0) {
                    values.append(2550);
                } else if (loadIndex == 1) {
                    values.append(5110);
                } else if (loadIndex == 2) {
                    values.append(10230);
                }
                values.append(":");
                values.append((fontIndex + 1));
                values.append(":");
                values.append((fontSizeIndex + 1));
                values.append(":");
                values.append((skinIndex + 1));
                values.append(":");
                values.append(showKeysFlag ? 1 : 0);
                values.append(":");
                values.append(effectFlag ? 1 : 0);
                values.append(":");
                values.append(MBook.FULLSCR);
                values.append(":");
                values.append(showTimeFlag ? 1 : 0);
                // Turning show time off also zeroes the three reading-time fields in MBook, so
                // both memory and the record hold 0. Apart from these three, MBook's values are
                // not changed here.
                if (!showTimeFlag) {
                    MBook.HREAD = 0;
                    MBook.MREAD = 0;
                    MBook.SREAD = 0;
                }
                values.append(":");
                values.append(speedIndex);
                values.append(":");
                values.append(MBook.HREAD);
                values.append(":");
                values.append(MBook.MREAD);
                values.append(":");
                values.append(MBook.SREAD);
                values.append(":");
                values.append(sendFlag ? 1 : 0);
                values.append(":");
                values.append(mshowValue);
                values.append(":");
                values.append(calIndex);
                values.append(":");
                values.append(MBook.SECURITY);
                values.append(":");
                values.append(cityIndex);

                values.append(":");
                try {
                    // The string holds only the text of numbers and colons, so its character count
                    // is used as the byte length. The finally block closes the store even if
                    // adding the record throws.
                    recordStore.addRecord(values.toString().getBytes(), 0, values.length());
                } finally {
                    recordStore.closeRecordStore();
                }

            } catch (RecordStoreFullException ex) {
                // Any record store failure prints its trace and returns before the banner is
                // shown. A failure after the delete leaves the store without the settings record.
                ex.printStackTrace();
                return;
            } catch (RecordStoreNotFoundException ex) {
                ex.printStackTrace();
                return;
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
                return;
            }
            // Shows a confirmation banner for 2500 ms, reusing the canvas banner if one exists and
            // creating one otherwise.
            if (canvas.banner == null) {
                canvas.banner = new DelayedAction(canvas, saveMessageTitle, saveMessageBody, 2500L);

            } else {
                canvas.banner.update(saveMessageTitle, saveMessageBody, 2500L);
            }
            canvas.repaint();
            canvas.banner.start();
        }
    }

    /**
     * Activates the currently selected menu item.
     */
    private void activateItem() {
        // Activating rows 1 to 10 saves; row 0 and row 13 do nothing.
        switch (selectedRow) {
            case 0:
                break;
            case 1:
                saveSettings();
                break;
            case 2:
                saveSettings();
                break;
            case 3:
                saveSettings();
                break;
            case 4:
                saveSettings();
                break;
            case 5:
                saveSettings();
                break;
            case 6:
                saveSettings();
                break;

            case 7:
                saveSettings();
                break;

            case 8:
                saveSettings();
                break;

            case 9:
                saveSettings();
                break;

            case 10:
                saveSettings();
                break;
            case 11:
                // When show time is already on, activating the row opens a dialog with a banner
                // whose duration is -1. Its -7 answer in handleSoftKey switches the setting off;
                // when the setting is off, activating turns it on at once with no dialog.
                if (showTimeFlag) {
                    canvas.repaint();
                    if (canvas.banner != null) {
                        canvas.banner.stop();
                        canvas.banner = null;
                    }
                    canvas.banner = new DelayedAction(canvas, showTimeDialogTitle, showTimeDialogBody, -1L);

                    canvas.repaint();
                    dialogOpen = true;
                    BookCanvas.started = true;
                } else {
                    showTimeFlag = true;
                    redrawPending = true;
                    canvas.repaint();
                }
                break;

            case 12:
                // The effect row flips its check box and always marks a change.
                if (effectFlag) {
                    effectFlag = false;
                } else {
                    effectFlag = true;
                }
                redrawPending = true;
                canvas.repaint();
                break;

            case 13:
                break;
        }
    }

    /**
     * Draws the selection cursor.
     *
     * @param g The graphics context to use.
     */
    private void drawSelection(Graphics g) {
        // The right bar end is right-aligned 1 px inside the list edge and the left end starts at
        // originX. The tiled strip fills the space between them at the current cursorY.
        g.drawImage(canvas.rightBarImage, originX + width - 1, cursorY, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(canvas.leftBarImage, originX, cursorY, Graphics.LEFT | Graphics.TOP);
        scrollLayer.setPosition(originX + canvas.leftBarImage.getWidth(), cursorY);
        scrollLayer.paint(g);
    }

    /**
     * Draws a string of text such that it is right-aligned with a given x
     * value.
     *
     * @param g The graphics context to use.
     * @param s The text to be shown.
     * @param x The x value against which the right edge of the text should be
     * aligned.
     * @param y The y value for the text.
     * @return The total width of the text, in pixels.
     */
    private static int drawText(Graphics g, short[] s, int x, int y) {
        // The first glyph is drawn at x and each later glyph at x minus the widths of the glyphs
        // before it. With widths 6, 5 and 7 at x = 100, glyphs are drawn at 100, 94 and 89, xx
        // ends at 82, and the result is 18.
        int xx = x;
        for (int i = 0; i < s.length; i++) {
            MBook.fonts.drawAlt(g, xx, y, s[i]);
            xx -= BitmapFont.altWidth(s[i]);
        }

        return x - xx;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Package-private static accessors that hand out private state. getOffsets returns the live
     * array, so any write through it changes what paint draws next.
     */
    static int getSelectedRow(OptionsScreen os) {
        return os.selectedRow;
    }

    static int[][] getOffsets(OptionsScreen os) {
        return os.offsets;
    }

    static BookCanvas getCanvas(OptionsScreen os) {
        return os.canvas;
    }

    /**
     * The cst argument is ignored; the method clears scrollTask and always returns null.
     */
    static ColumnShiftTask clearScrollTask(OptionsScreen os, ColumnShiftTask cst) {

        os.scrollTask = null;
        return os.scrollTask;

    }

    static Timer getScrollTimer(OptionsScreen os) {

        return os.scrollTimer;
    }

    /**
     * The timer argument is ignored; the method drops the reference without cancelling the timer
     * and always returns null.
     */
    static Timer clearScrollTimer(OptionsScreen os, Timer timer) {

        os.scrollTimer = null;
        return os.scrollTimer;
    }
}
