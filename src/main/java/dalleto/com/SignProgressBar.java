/*
 * Draws a progress bar of cellWidth*100 tiles near the bottom of the screen, with the number of
 * filled cells drawn beside it in the bitmap font at the same height. The constructor fixes the
 * geometry and the per-step rates from maxCount. Each advance call then stands for one more
 * finished item and rebuilds the filled layer when the cell count changes. The finished flag
 * changes only through setFinished.
 */
package dalleto.com;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class SignProgressBar {
    private TiledLayer trackLayer;
    private TiledLayer fillLayer;
    private Image emptyImage;
    private Image filledImage;
    private BookCanvas app;
    /**
     * For maxCount up to 100 this is cells per item, rounded down. Above 100 it is items per cell,
     * rounded up.
     */
    private int itemsPerCell;
    private int totalCount;
    private int startX;
    private int posY;
    private int cellWidth;
    private int step;
    /**
     * The part lost to that rounding. For counts up to 100 it is in hundredths of a cell per item;
     * above 100 it is 100 minus maxCount mod 100.
     */
    private int remainder;
    private int accumulator;
    private int fullRows;
    private boolean finished;
    private int filledCount;

    public SignProgressBar(BookCanvas app, int maxCount) {
        this.app = app;
        this.totalCount = maxCount;
        try {
            this.emptyImage = Image.createImage("/gfx/86.png");
            this.filledImage = Image.createImage("/gfx/87.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.finished = false;
        // Integer division, so a 240-pixel screen gives cellWidth 2 and a track of 200 columns.
        // startX centres a span of cellWidth*100 pixels, which matches the layer when the tile
        // image is one pixel wide. A screen under 100 pixels gives 0 columns, which TiledLayer
        // rejects.
        this.cellWidth = BookCanvas.screenWidth / 100;
        this.startX = BookCanvas.screenWidth / 2 - this.cellWidth * 100 / 2;
        this.posY = BookCanvas.screenHeight - MBook.BORDER_DOWN - 20;
        this.trackLayer = new TiledLayer(this.cellWidth * 100, 1, this.emptyImage,
                this.emptyImage.getWidth(), this.emptyImage.getHeight());
        this.trackLayer.fillCells(0, 0, this.cellWidth * 100, 1, 1);
        this.trackLayer.setPosition(this.startX, this.posY);

        this.step = 0;
        // maxCount must be positive, since both branches divide by it. Example: 30 gives
        // itemsPerCell 3 and remainder 10*100/30 = 33.
        if (this.totalCount <= 100) {
            this.itemsPerCell = 100 / this.totalCount;
            this.remainder = (100 % this.totalCount) * 100 / this.totalCount;
        } else {
            // Example: 250 gives itemsPerCell 3 (2 rounded up) and remainder 50.
            this.itemsPerCell = this.totalCount / 100;
            if (this.totalCount % 100 > 0) {
                this.itemsPerCell++;
            }
            if (this.totalCount % 100 != 0) {
                this.remainder = 100 - this.totalCount % 100;
            } else {
                this.remainder = 0;
            }
        }

        this.accumulator = 0;
        this.filledCount = 0;
        this.fillLayer = null;
    }

    public final void paint(Graphics g) {
        this.trackLayer.paint(g);
        if (this.fillLayer != null) {
            this.fillLayer.setPosition(this.startX, this.posY);
            this.fillLayer.paint(g);
        }

        // Each glyph index from numberToWords is measured first so that the count, glyph 219 and a
        // 4-pixel gap can be centred together. While drawing, x advances by a glyph's width before
        // that glyph is drawn.
        Vector digits = new Vector();
        digits = BookCanvas.numberToWords(this.filledCount);

        int textWidth = 0;
        for (int i = 0; i < digits.size(); i++) {
            textWidth += BitmapFont.altWidth(Integer.parseInt(digits.elementAt(i) + ""));
        }
        textWidth += BitmapFont.altWidth(219) + 4;
        
        int textX = BookCanvas.screenWidth / 2 - textWidth / 2;
        
        for (int i = 0; i < digits.size(); i++) {
            textX += BitmapFont.altWidth(Integer.parseInt(digits.elementAt(i) + ""));
            MBook.fonts.drawAlt(g, textX, this.posY, Integer.parseInt(digits.elementAt(i) + ""));
        }
        
        textX += BitmapFont.altWidth(219) + 4;
        MBook.fonts.drawAlt(g, textX, this.posY, 219);
    }

    public final void advance() {
        // Example with maxCount 30: each step adds 3 cells and 33 to accumulator, and each time
        // accumulator reaches 100 one extra cell is added. After 15 steps that gives 45 + 4 = 49
        // cells. The guard stops growth once another step would pass 100 cells.
        if (this.totalCount <= 100) {
            if (this.itemsPerCell * (this.step + 1) * this.cellWidth <= this.cellWidth * 100) {
                this.step++;
                this.accumulator += this.remainder;
                if (this.accumulator >= 100) {
                    this.accumulator -= 100;
                    this.fullRows++;
                }
                this.fillLayer = null;
                this.fillLayer = new TiledLayer(
                        (this.itemsPerCell * this.step + this.fullRows) * this.cellWidth, 1,
                        this.filledImage, this.filledImage.getWidth(), this.filledImage.getHeight());
                this.fillLayer.fillCells(0, 0,
                        (this.itemsPerCell * this.step + this.fullRows) * this.cellWidth, 1, 1);
                this.fillLayer.setPosition(this.startX, this.posY);
                this.filledCount = this.step * this.itemsPerCell + this.fullRows;
                this.app.repaint();
            }
        } else {
            // Example with maxCount 250: only every third step redraws, adding 50 to accumulator.
            // After 150 steps that gives 50 cells plus 2500/250 = 10, so 60 cells, matching 150 of
            // 250.
            this.step++;
            if (this.step % this.itemsPerCell == 0) {
                this.accumulator += this.remainder;
                this.fullRows = this.accumulator / this.totalCount;
                this.fillLayer = null;
                this.fillLayer = new TiledLayer(
                        (this.step / this.itemsPerCell + this.fullRows) * this.cellWidth, 1,
                        this.filledImage, this.filledImage.getWidth(), this.filledImage.getHeight());
                this.fillLayer.fillCells(0, 0,
                        (this.step / this.itemsPerCell + this.fullRows) * this.cellWidth, 1, 1);
                this.fillLayer.setPosition(this.startX, this.posY);
                this.filledCount = this.step / this.itemsPerCell + this.fullRows;
                this.app.repaint();
            }
        }
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final void setFinished(boolean flag) {
        this.finished = flag;
    }

    /**
     * Number of filled cells as last set by advance; this is also the number painted.
     */
    public final int getCount() {
        return this.filledCount;
    }
}
