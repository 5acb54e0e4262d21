/*
 * Draws a vertical scroll bar from four jar images: a top cap, a tiled track, a tiled thumb and a
 * bottom cap. The track length comes from the MBook screen borders and is kept a multiple of 4.
 * setPaging sizes the thumb from the page count and page size, and scrollBy moves it in page
 * steps. paint only positions the thumb layer at thumbOffset and draws; all geometry is computed
 * in the constructor, setPaging, scrollBy, scrollToEnd and setBounds.
 */
package dalleto.com;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

/** Vertical scroll bar. */
public final class ScrollBar {
    private int          x;
    private int          y;
    private int          bottomY;
    /**
     * Height between the caps in pixels, rounded down to a multiple of 4; the track layer has
     * trackLength / 4 + 1 rows.
     */
    private int          trackLength;
    private int          trackTileWidth;
    /**
     * Row count of the thumb layer, also subtracted from trackLength to give the thumb's travel.
     */
    private int          thumbCells;
    private int          thumbWidth;
    /**
     * Thumb position in the track, from 0 to trackLength - thumbCells.
     */
    private int          thumbOffset;
    private int          scrollStep;
    /**
     * Content position from 0 to maxScroll, moved in scrollStep units.
     */
    private int          scrollPosition;
    private int          pageCount;
    private int          pageSize;
    private int          maxScroll;

    private Image        topImage;
    private Image        bottomImage;
    private Image        trackTile;
    private Image        thumbTile;

    private LayerManager layerManager;
    private TiledLayer   trackLayer;
    private TiledLayer   thumbLayer;
    private boolean      active;

    /**
     * Position comes from the MBook borders; defaults of 10 pages of 30 apply until setPaging.
     */
    public ScrollBar(BookCanvas canvas, int x, int y) {
        pageCount = 10;
        pageSize = 30;

        try {
            trackTile = Image.createImage("/gfx/69.png");
            thumbTile = Image.createImage("/gfx/70.png");
            bottomImage = Image.createImage("/gfx/71.png");
            topImage = Image.createImage("/gfx/72.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        active = false;
        this.x = MBook.BORDER_LEFT;
        this.y = MBook.BORDER_UP + 3;
        this.bottomY = BookCanvas.screenHeight - MBook.BORDER_DOWN - 3;
        layerManager = null;
        trackLayer = null;
        thumbLayer = null;
        scrollStep = pageSize;
        trackLength = bottomY - this.y - (bottomImage.getHeight() + topImage.getHeight());
        trackLength -= trackLength % 4;
        trackTileWidth = trackTile.getWidth();
        maxScroll = pageCount * pageSize;
        // The thumb shrinks as content grows: trackLength 200 with 10 pages of 30 gives min(190,
        // 40000 / 300) = 133, and it never drops below 1.
        thumbCells = Math.min(trackLength - pageSize / 3, (trackLength * trackLength) / maxScroll);
        if (thumbCells <= 0) {
            thumbCells = 1;
        }
        thumbWidth = thumbTile.getWidth();
        thumbOffset = 0;
        scrollPosition = 0;

        trackLayer = new TiledLayer(1, trackLength / 4 + 1, trackTile, trackTileWidth, trackTile.getHeight());
        trackLayer.fillCells(0, 0, 1, trackLength / 4 + 1, 1);
        thumbLayer = new TiledLayer(1, thumbCells, thumbTile, thumbWidth, thumbTile.getHeight());
        thumbLayer.fillCells(0, 0, 1, thumbCells, 1);

        layerManager = new LayerManager();
        // Appended first, so LayerManager paints the thumb above the track.
        layerManager.append(thumbLayer);
        layerManager.append(trackLayer);
    }

    public final void paint(Graphics g) {
        g.drawImage(topImage, x, y, 20);
        thumbLayer.setPosition(0, thumbOffset);
        // Both layers are drawn at x + 5, just under the top cap; anchor 20 is TOP|LEFT.
        layerManager.paint(g, x + 5, y + topImage.getHeight());
        g.drawImage(bottomImage, x, bottomY - bottomImage.getHeight(), 20);
    }

    /** @param pageCount number of pages @param rowsPerPage lines per page */
    public final void setPaging(int pageCount, int rowsPerPage) {
        // A page count of zero or less becomes 1; the thumb layer is rebuilt and the position goes
        // back to the top.
        if (pageCount <= 0) {
            pageCount = 1;
        }
        if (pageCount <= 0) {
            pageCount = 1;
        }
        this.pageCount = pageCount;
        this.pageSize = rowsPerPage;
        scrollStep = rowsPerPage;
        maxScroll = this.pageCount * rowsPerPage;
        thumbCells = Math.min(trackLength - rowsPerPage / 3, (trackLength * trackLength) / maxScroll);
        if (thumbCells <= 0) {
            thumbCells = 1;
        }
        thumbOffset = 0;
        scrollPosition = 0;
        thumbLayer = new TiledLayer(1, thumbCells, thumbTile, thumbWidth, thumbTile.getHeight());
        thumbLayer.fillCells(0, 0, 1, thumbCells, 1);
        layerManager = new LayerManager();
        layerManager.append(thumbLayer);
        layerManager.append(trackLayer);
    }

    /** Scroll by a number of steps (positive = down). */
    public final void scrollBy(int steps) {
        // Clamps the position to 0..maxScroll and maps it onto the thumb's travel: trackLength
        // 200, 133 thumb cells and maxScroll 300 put one step of 30 at 67 * 30 / 300 = 6.
        int delta = steps * scrollStep;
        scrollPosition += delta;
        if (scrollPosition < 0) {
            scrollPosition = 0;
        } else if (scrollPosition > maxScroll) {
            scrollPosition = maxScroll;
        }
        thumbOffset = ((trackLength - thumbCells) * scrollPosition) / maxScroll;
    }

    public final void reset() {
        thumbOffset = 0;
        scrollPosition = 0;
    }

    public final void scrollToEnd() {
        scrollPosition = maxScroll;
        thumbOffset = trackLength - thumbCells;
    }

    /**
     * Recomputes the track length for the new span, as the constructor does, and builds a new
     * track layer from it.
     */
    public final void setBounds(int x, int y, int bottomY) {
        this.x = x;
        this.y = y;
        this.bottomY = bottomY;
        trackLength = bottomY - y - (bottomImage.getHeight() + topImage.getHeight());
        trackLength -= trackLength % 4;
        trackLayer = new TiledLayer(1, trackLength / 4 + 1, trackTile, trackTileWidth, trackTile.getHeight());
        trackLayer.fillCells(0, 0, 1, trackLength / 4 + 1, 1);
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean b) {
        active = b;
    }
}
