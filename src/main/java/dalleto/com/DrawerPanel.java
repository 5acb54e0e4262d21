/*
 * Shows a menu of the book's sections in one of four styles, chosen by MBook.MSHOW: an icon grid
 * (0), a scrolling text list with a bar on the selected row (1), a horizontal carousel strip under
 * a large image (2), or a vertical wheel of labels beside a preview (3). The constructor loads or
 * slices one image per content byte, and layout computes positions and the glyph label for each
 * entry before the first paint. Keys and touch events are routed into the move methods, which
 * change the shared selection state (selected, firstIndex, pixelOffset, textCursor). paint then
 * draws that state. Some moves start helper threads instead of stepping at once, and those threads
 * drive the same fields through the static accessors at the end of the class. Enter opens the
 * screen for the selected content byte, and the soft key tears down every timer and thread before
 * returning to the splash screen.
 */
package dalleto.com;

import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Holds the menu state for one visit; handleKey clears canvas.drawerPanel when the menu is left,
 * so a fresh instance is built for each visit.
 */
public final class DrawerPanel {
    
    /**
     * Owner canvas; it supplies the content bytes, shared cap and tile images, the footer, the
     * music player and the fields for every screen this menu opens.
     */
    private BookCanvas canvas;
    private boolean active;
    private int originX;
    private int originY;
    private int width;
    private int height;
    private int gridX;
    private int gridY;
    private int gridRows;
    private int gridCols;
    /**
     * One entry per content byte, so every per-entry array below has this length and is indexed
     * the same way as canvas.contentBytes.
     */
    private int pageCount;
    private Image[] itemImages;
    /**
     * Only filled in mode 2, where it holds the small 20 by 25 strip cells; other modes leave it
     * null.
     */
    private Image[] altImages;
    private Image sheetImage;
    private Image frameImage;
    /**
     * Only loaded in mode 3, where it is drawn behind the wheel.
     */
    private Image sideImage;
    private Sprite highlight;
    /**
     * In modes 0 and 1 this is the index of the first visible entry. Mode 2 adds it to selected
     * (with wrap) to choose the centre of the strip.
     */
    private int firstIndex;
    private int drawIndex;
    /**
     * In mode 0 this is the icon width in pixels. In mode 2, layout reuses it as the number of
     * strip neighbours drawn on each side of the centre.
     */
    private int itemWidth;
    private int margin;
    private int gap;
    private int centerX;
    private int selected;
    private int cursorX;
    private int cursorY;
    /**
     * Pixel shift applied to moving parts while an animation runs; every move resets it to 0 so
     * the next frame starts at rest.
     */
    private int pixelOffset;
    private int highlightX;
    private int highlightY;
    private int dragOffset;
    private boolean highlightOn;
    private boolean showFrame;
    /**
     * Set by each mode 0 move; the next paint clears it and starts or stops the AnimationThread3
     * transition.
     */
    private boolean needsRefresh;
    private boolean firstPaint;
    /**
     * Gates Enter in handleKey; paint sets it false when it starts the mode 0 transition.
     */
    private boolean enabled;
    private boolean busy;
    private AnimationThread animThread = null;
    private AnimationThread3 transition = null;
    private RecordStore recordStore;
    private long lastTick;
    private long timeMark;
    private int rowY;
    private boolean needsTimer;
    /**
     * Mode 1 only: right-hand x where the selected row's text starts. The scroll task moves it
     * through moveBy and setStep so a long label can scroll.
     */
    private short textCursor;
    private ScrollTaskAlt scrollTask = null;
    private Timer scrollTimer = null;
    /**
     * Distance by which the selected row's text last ran past originX, written by drawRow.
     */
    private int textOffset;
    private int selectedRowY;
    private int visibleRows;
    private TiledLayer tileLayer;
    private ScrollAnimator scroller;
    private SlideWorker slider;
    private ScrollThread scrollThread;
    /**
     * Move code read by applyStep, stepIndex and the helper threads: 1 previous, 2 next, 3 back, 4
     * forward.
     */
    private int direction;
    /**
     * Per-entry glyph codes copied from layout's table, together with pageWidths, which holds the
     * summed advance widths.
     */
    private short[][] pageGlyphs;
    private short[] pageWidths;
    private int previewX;
    private int previewY;
    /**
     * Tap targets as [x, y] per entry, rebuilt on every paint of modes 0, 1 and 3; handleTap reads
     * them.
     */
    private short[][] hitBoxes;
    private int[] cursorPoint;
    
    /**
     * Image loading depends on the mode. An IOException in any mode leaves the affected image
     * null, and later drawing of it can fail.
     */
    public DrawerPanel(BookCanvas canvas, int originX, int originY, int width, int height) {
        super();
        this.canvas = canvas;
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
        // The content byte array fixes how many entries the menu shows.
        pageCount = canvas.contentBytes.length;
        altImages = null;
        sideImage = null;
        if(MBook.MSHOW == 0) {
            itemImages = new Image[pageCount];
            for(int i=0; i<pageCount; i++) {
                try {
                    // Panels up to 240 pixels wide take icons from the 48 folder, wider ones from
                    // the 72 folder; the frame is loaded once, on the first entry.
                    if(width <= 240) {
                        itemImages[i] = Image.createImage("/gfx/48/" + canvas.contentBytes[i] + ".png");
                        if(i == 0) frameImage = Image.createImage("/gfx/48/over.png");
                    }
                    else {
                        itemImages[i] = Image.createImage("/gfx/72/" + canvas.contentBytes[i] + ".png");
                        if(i == 0) frameImage = Image.createImage("/gfx/72/over.png");
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The grid's highlight sprite uses the frame image, so that image must have loaded for
            // mode 0.
            highlight = new Sprite(frameImage, 25, 4, 4);
            // Reads entry 1, so mode 0 needs at least two entries.
            itemWidth = itemImages[1].getWidth();
            margin = 4;
            // Gap between cells grows with the panel width: 20, 48 or 68 pixels.
            if(width <= 240)
                gap = 20;
            else if(width <= 360)
                gap = 48;
            else
                gap = 68;
        }
        else if(MBook.MSHOW == 1) {
            try {
                frameImage = Image.createImage("/gfx/0.png");
                sheetImage = Image.createImage("/gfx/138.png");
                Image.createImage("/gfx/65.png");
            }
            catch (IOException e) {
            }
            itemImages = new Image[pageCount];
            for(int i=0; i<pageCount; i++) {
                // Entry images are 20 by 25 cells sliced from one strip by content byte: byte 3
                // takes the cell at x 60.
                itemImages[i] = Image.createImage(sheetImage, canvas.contentBytes[i]*20, 0, 20, 25, 0);
            }
        }
        else if(MBook.MSHOW == 2) {
            try {
                frameImage = Image.createImage("/gfx/0.png");
                sheetImage = Image.createImage("/gfx/63.png");
            }
            catch (IOException e) {
            }
            itemImages = new Image[pageCount];
            altImages = new Image[pageCount];
            for(int i=0; i<pageCount; i++) {
                // Large 56 by 56 cells are sliced first. The sheet is then replaced by the 20 by
                // 25 strip for the carousel cells, so the order of these two steps matters.
                itemImages[i] = Image.createImage(sheetImage, canvas.contentBytes[i]*56, 0, 56, 56, 0);
            }
            try {
                sheetImage = Image.createImage("/gfx/138.png");
            }
            catch (IOException e) {
            }
            for(int i=0; i<pageCount; i++) {
                altImages[i] = Image.createImage(sheetImage, canvas.contentBytes[i]*20, 0, 20, 25, 0);
            }
        }
        else if(MBook.MSHOW == 3) {
            try {
                sheetImage = Image.createImage("/gfx/63.png");
                // Screens narrower than 315 pixels get the smaller frame and side artwork; paint
                // and handleTap use matching coordinates for each size.
                if(BookCanvas.screenWidth < 315) {
                    frameImage = Image.createImage("/gfx/18.png");
                    sideImage = Image.createImage("/gfx/19.png");
                }
                else {
                    frameImage = Image.createImage("/gfx/20.png");
                    sideImage = Image.createImage("/gfx/21.png");
                }
            }
            catch (IOException e) {
            }
            itemImages = new Image[pageCount];
            for(int i=0; i<pageCount; i++) {
                itemImages[i] = Image.createImage(sheetImage, canvas.contentBytes[i]*56, 0, 56, 56, 0);
            }
        }
        // The source sheet is dropped once sliced; only the cut-out images stay referenced.
        sheetImage = null;
        firstPaint = true;
        // Sizing has to run after the images exist, because it reads image widths and heights.
        layout();
    }
    
    public final void paint(Graphics g) {
        // Resumes the player that the Enter path paused, the first time the menu is painted again.
        if(canvas.player != null && canvas.musicPaused) {
            canvas.resumeMusic();
        }
        if(MBook.MSHOW == 0) {
            // Half-differences between the frame and icon sizes, used to centre the frame over the
            // selected icon: a 62 pixel frame over a 48 pixel icon gives 7.
            int f = (frameImage.getWidth() - itemImages[1].getWidth())/2;
            int x = (frameImage.getHeight() - itemImages[1].getHeight())/2;
            if(showFrame) {
                g.drawImage(frameImage, cursorX-f, cursorY-pixelOffset-x, Graphics.TOP | Graphics.LEFT);
            }
            drawIndex = firstIndex;
            // Boxes always use the cells' resting grid positions, even for the selected icon that
            // may be drawn shifted by pixelOffset.
            hitBoxes = new short[pageCount][2];
            for(int i=0; i<gridRows; i++) {
                for(int j=0; j<gridCols; j++) {
                    if(drawIndex < pageCount) {
                        // Only the selected icon follows cursorX and cursorY minus pixelOffset, so
                        // an animation can move it apart from the rest of the grid.
                        if(drawIndex == selected) {
                            g.drawImage(itemImages[drawIndex], cursorX, cursorY-pixelOffset, Graphics.TOP | Graphics.LEFT);
                        }
                        else
                            g.drawImage(itemImages[drawIndex], gridX + j * (itemWidth + gap), 
                                        gridY + i * (itemWidth + gap), Graphics.TOP | Graphics.LEFT);
                        hitBoxes[drawIndex][0] = (short)(gridX + j * (itemWidth + gap));
                        hitBoxes[drawIndex][1] = (short)(gridY + i * (itemWidth + gap));
                        drawIndex++;
                    }
                }
            }
            // Labels are laid out from right to left, so the start x is the right edge of a label
            // centred under the frame: cursorX plus (frame width + label width) / 2, then 8 pixels
            // in.
            x = (frameImage.getWidth() - pageWidths[selected])/2;
            drawText(g, pageGlyphs[selected], cursorX + frameImage.getWidth() - x - 8, cursorY - pixelOffset + frameImage.getHeight() - 8);
            drawNumbers(g);
            // Touch devices get the soft labels on the virtual keypad; other devices get them
            // drawn in the footer.
            if(BookCanvas.touchEnabled) 
                canvas.virtualKeypad.setIcons(canvas.labelFive, null, canvas.labelSix);
            else
                canvas.gameBoard.drawFooter(g, canvas.labelFive, null, canvas.labelSix, false);
            if(highlightOn) {
                int hx = highlightX;
                int hy = highlightY - pixelOffset;
                // While the sprite is unpaused it is drawn whole, centred on the highlight point;
                // when paused it is drawn in tiles that gather back into place.
                if(!highlight.finished) {
                    if(!highlight.paused) {
                        g.drawImage(highlight.image, hx, hy, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    else {
                        // the image is cut into tiles that move from spread-out positions back into place
                        int clipX = g.getClipX();
                        int clipY = g.getClipY();
                        int clipWidth = g.getClipWidth();
                        int clipHeight = g.getClipHeight();
                        int left = hx - highlight.imageWidth/2;
                        int top = hy - highlight.imageHeight/2;
                        g.translate(left, top);
                        long elapsed;
                        // Elapsed time is capped at startTime. Reaching it marks the sprite
                        // finished and unpaused, so later paints skip it.
                        if((elapsed = System.currentTimeMillis() - highlight.lastTime) > highlight.startTime) {
                            elapsed = highlight.startTime;
                            highlight.finished = true;
                            highlight.paused = false;
                        }
                        // Share of the effect still left, from 100 down to 0: startTime 500 with
                        // 125 ms elapsed gives 75.
                        int percent = (int)(100L * (highlight.startTime - elapsed) / highlight.startTime);
                        // cellWidth and cellHeight serve as the counts of tile columns and rows,
                        // so each tile is the image size divided by those counts.
                        int tileW = highlight.imageWidth / highlight.cellWidth;
                        int tileH = highlight.imageHeight / highlight.cellHeight;
                        int halfW = (highlight.imageWidth - tileW)/2;
                        int halfH = (highlight.imageHeight - tileH)/2;
                        for(int col=0; col<highlight.cellWidth; col++) {
                            for(int row=0; row<highlight.cellHeight; row++) {
                                // A tile's start point lies away from its home position, in the
                                // direction of its offset from the centre, scaled by padding: col
                                // 1, tileW 10, halfW 15, padding 2 gives fromX 0.
                                int fromX = col*tileW + (col*tileW - halfW) * highlight.padding;
                                int fromY = row*tileH + (row*tileH - halfH) * highlight.padding;
                                // Moves linearly from the start point to home as percent falls:
                                // with fromX 0 and home 10, percent 50 gives tx 5.
                                int tx = col*tileW + (fromX - col*tileW) * percent / 100;
                                int ty = row*tileH + (fromY - row*tileH) * percent / 100;
                                // Each tile is clipped to its own cell, and the whole image is
                                // drawn shifted so only that tile's part shows.
                                g.setClip(tx, ty, tileW, tileH);
                                g.drawImage(highlight.image, tx - col*tileW, ty - row*tileH, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        // Undoes the translate and restores the caller's clip so the rest of the
                        // frame draws normally.
                        g.translate(-left, -top);
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                }
            }
            if(needsRefresh) {
                needsRefresh = false;
                // A move stops any running transition before it sets needsRefresh, so this
                // normally finds none and starts one; enabled stays false until the thread sets it
                // again.
                if((transition == null)) {
                    enabled = false;
                    transition = new AnimationThread3(this);
                    transition.start();
                }
                else {
                    AnimationThread3.stop(transition, false);
                    busy = false;
                    transition = null;
                }
            }
        }
        else if(MBook.MSHOW == 1) {
            // Rows start firstIndex rows above the panel top so the first visible entry lands at
            // originY: firstIndex 2, row height 20 and originY 40 give rowY 0.
            rowY = originY - firstIndex * BitmapFont.altHeight;
            // Text is clipped short of the right cap and the icon column so labels cannot run
            // under them.
            g.setClip(originX, originY, width - canvas.rightCapImage.getWidth() - itemImages[1].getWidth(), height);
            for(int i=0; i<pageCount; i++) {
                if(i == selected) {
                    drawRow(g, true, i);
                    selectedRowY = rowY;
                }
                else
                    drawRow(g, false, i);
                rowY += BitmapFont.altHeight;
            }
            // drawRow raises this flag when the selected label is wider than its row. A timer then
            // scrolls it, every 250 ms after a 2 s pause, starting from the reset textCursor.
            if(needsTimer) {
                textCursor = (short)(originX + width - itemImages[1].getWidth() - canvas.rightCapImage.getWidth() - 2);
                scrollTimer = new Timer();
                scrollTask = new ScrollTaskAlt(this);
                scrollTimer.scheduleAtFixedRate(scrollTask, 2000L, 250L);
                needsTimer = false;
            }
            // A second pass draws the icons right-aligned against the right cap and records a row
            // box for each entry.
            g.setClip(originX, originY, width, height);
            rowY = originY - firstIndex * BitmapFont.altHeight;
            hitBoxes = new short[pageCount][2];
            for(int i=0; i<pageCount; i++) {
                hitBoxes[i][0] = (short)originX;
                hitBoxes[i][1] = (short)rowY;
                g.drawImage(itemImages[i], originX + width - canvas.rightCapImage.getWidth(), rowY + (BitmapFont.altHeight/2), Graphics.VCENTER | Graphics.RIGHT);
                rowY += BitmapFont.altHeight;
            }
            g.setClip(0, 0, BookCanvas.screenWidth, BookCanvas.screenHeight);
            drawNumbers(g);
            if(BookCanvas.touchEnabled)
                canvas.virtualKeypad.setIcons(canvas.labelFive, null, canvas.labelSix);
            else
                canvas.gameBoard.drawFooter(g, canvas.labelFive, null, canvas.labelSix, false);
            // The caps and the tiled bar frame the selected row; pixelOffset lets a ScrollAnimator
            // slide them between rows.
            g.drawImage(canvas.rightCapImage, originX + width - 1, selectedRowY + (BitmapFont.altHeight/2)+ pixelOffset, Graphics.VCENTER | Graphics.RIGHT);
            g.drawImage(canvas.leftCapImage, originX, selectedRowY + (BitmapFont.altHeight/2)+ pixelOffset, Graphics.VCENTER | Graphics.LEFT);
            tileLayer.setPosition(originX + canvas.leftCapImage.getWidth(), selectedRowY + pixelOffset - 1);
            tileLayer.paint(g);
        }
        else if(MBook.MSHOW == 2) {
            // Centre index is selected plus firstIndex, wrapped once each way; firstIndex must
            // stay within one lap of the list for this to land in range.
            int t;
            if((t = selected + firstIndex) < 0) t += pageCount;
            if(t > pageCount-1) t -= pageCount;
            g.drawImage(itemImages[selected], cursorX, cursorY, Graphics.TOP | Graphics.HCENTER);
            drawText(g, pageGlyphs[selected], BookCanvas.screenWidth/2 + pageWidths[selected]/2, originY + height - BitmapFont.altHeight);
            // The centre strip cell moves by pixelOffset while a SlideWorker runs, and so does
            // every neighbour.
            g.drawImage(altImages[t], cursorX - pixelOffset, originY + height - BitmapFont.altHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);
            // The strip is clipped to its own band so cells slid past its edges are not drawn over
            // other parts.
            g.setClip(originX, originY + height - BitmapFont.altHeight - 5 - altImages[0].getHeight(), width, altImages[0].getHeight());
            // Draws itemWidth + 1 neighbours to the left, walking backwards with wrap; the extra
            // cell covers the gap left while the strip slides.
            for(int i=1; i<=itemWidth + 1; i++) {
                t -= 1;
                if(t < 0)
                    t += pageCount;
                g.drawImage(altImages[t], cursorX - i * (altImages[0].getWidth() + 5) - pixelOffset, originY + height - BitmapFont.altHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);
            }
            // The centre index is recomputed because the left loop has moved t.
            if((t = selected + firstIndex) < 0) t += pageCount;
            if(t > pageCount-1) t -= pageCount;
            for(int i=1; i<=itemWidth + 1; i++) {
                t += 1;
                if(t > pageCount-1)
                    t -= pageCount;
                g.drawImage(altImages[t], cursorX + i * (altImages[0].getWidth() + 5) - pixelOffset, originY + height - BitmapFont.altHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);
            }
            g.setClip(0, 0, BookCanvas.screenWidth, BookCanvas.screenHeight);
            // The selection frame sits at highlightX, less dragOffset, which a helper can set to
            // shift it.
            g.drawImage(frameImage, highlightX - dragOffset, highlightY, Graphics.BOTTOM | Graphics.HCENTER);
            
            if(!BookCanvas.touchEnabled)
                canvas.gameBoard.drawFooter(g, canvas.labelFive, null, canvas.labelSix, false);
            else
                canvas.virtualKeypad.setIcons(canvas.labelFive, null, canvas.labelSix);
        }
        else if(MBook.MSHOW == 3) {
            if(BookCanvas.screenWidth < 315) {
                // Small layout: the wheel axis sits 37 pixels right of centre; the other figures
                // are fixed pixel positions for the small artwork.
                centerX = (BookCanvas.screenWidth/2) + 37;
                g.drawImage(sideImage, centerX - sideImage.getWidth()/2 + 1, 170, Graphics.VCENTER | Graphics.HCENTER);
                // previewX is the right edge of the preview image, because it is drawn with a
                // RIGHT anchor; handleTap tests the 56 pixel box to its left.
                previewX = centerX - 47; previewY = 142;
                g.drawImage(itemImages[selected], previewX, previewY, Graphics.TOP | Graphics.RIGHT);
                g.drawImage(frameImage, centerX + 36, 162, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0x664C33);
                g.drawLine(centerX, 95, centerX, 245);
                g.fillRect(centerX - 2, 95, 5, 5);
                g.fillRect(centerX - 2, 245, 5, 5);
                // The wheel is clipped to its window, so labels scrolled past the rail ends stay
                // hidden.
                g.setClip(0, 95, BookCanvas.screenWidth, BitmapFont.altHeight * 7 - 45);
                drawWheel(g, centerX + 36, 71 + pixelOffset);
                // Tap boxes use the unshifted start y, so during a roll they match the resting
                // label positions.
                buildHitBoxes(centerX, 71);
                g.setClip(0, 0, BookCanvas.screenWidth, BookCanvas.screenHeight);
                if(BookCanvas.screenHeight > 320) {
                    
                }
            }
            else {
                // Large layout uses its own fixed positions, 55 pixels right of centre, plus the
                // 10 pixel gap set in layout.
                centerX = (BookCanvas.screenWidth/2) + 55;
                g.drawImage(sideImage, centerX - sideImage.getWidth()/2 - 4, 208, Graphics.VCENTER | Graphics.HCENTER);
                previewX = centerX - 80; previewY = 179;
                g.drawImage(itemImages[selected], previewX, previewY, Graphics.TOP | Graphics.RIGHT);
                g.drawImage(frameImage, centerX + 46, 200, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0x664C33);
                int railEnd;
                // The rail ends 4 pixels above the screen bottom, or earlier if the whole list
                // fits: 8 entries of height 20 plus gap 10 end at 340.
                if((railEnd = BookCanvas.screenHeight - 4) > 100 + (BitmapFont.altHeight + gap) * pageCount)
                    railEnd = 100 + (BitmapFont.altHeight + gap) * pageCount;
                g.drawLine(centerX, 100, centerX, railEnd-8);
                g.fillRect(centerX - 2, 100, 5, 5);
                g.fillRect(centerX - 2, railEnd - 8, 5, 5);
                int railLength = railEnd - 100;
                // The indicator height is the rail length rounded down to whole frame heights,
                // divided by pageCount. For example, railLength 200, frame height 30 and 15 pages give
                // 180/15 = 12 pixels, and the box for entry 4 starts at 105 + 48.
                g.fillRect(centerX - 1, 105 + selected * ((railLength / frameImage.getHeight()* frameImage.getHeight())/pageCount), 3, (railLength / frameImage.getHeight()* frameImage.getHeight())/pageCount);
                // Clips the wheel to the rail span.
                g.setClip(0, 100, BookCanvas.screenWidth, railEnd - 100);
                drawWheel(g, centerX + 46, 68 + pixelOffset);
                buildHitBoxes(centerX, 68);
                g.setClip(0, 0, BookCanvas.screenWidth, BookCanvas.screenHeight);
            }
            if(BookCanvas.touchEnabled)
                canvas.virtualKeypad.setIcons(canvas.labelFive, null, canvas.labelSix);
            else
                canvas.gameBoard.drawFooter(g, canvas.labelFive, null, canvas.labelSix, false);
        }
    }
    
    /**
     * Event type 3 moves down a row, 4 up, 5 back one item and 6 forward one item. Type 1 is a
     * tap, which first cancels any fling timer so the list stops before the hit test. Other types
     * are ignored.
     */
    public final void handleEvent(int type, int x, int y, long time) {
        if(0L == 0L) {
            if(type == 3) {
                moveNext();
                return;
            }
            if(type == 4) {
                movePrevious();
                return;
            }
            if(type == 5) {
                moveBackward();
                return;
            }
            if(type == 6) {
                moveForward();
                return;
            }
            if(type == 1) {
                if(canvas.flingTimer != null) {
                    canvas.flingTimer.cancel();
                    canvas.flingTimer = null;
                }
                handleTap(x, y);
                return;
            }
        }
        else if(type == 1) {
            if(canvas.flingTimer != null) {
                canvas.flingTimer.cancel();
                canvas.flingTimer = null;
            }
            handleTap(x, y);
        }
    }
    
    private void handleTap(int x, int y) {
        // Hit box sizes depend on the mode; mode 2 has no branch below, so taps do nothing there.
        int hitWidth = 0, hitHeight = 0;
        if(MBook.MSHOW == 0) {
            if(width <= 240) {
                hitWidth = 62; hitHeight = 62;
            }
            else {
                hitWidth = 86; hitHeight = 86;
            }
        }
        else if(MBook.MSHOW == 1) {
            hitWidth = tileLayer.getWidth() + canvas.rightCapImage.getWidth() + canvas.leftCapImage.getWidth(); hitHeight = 25;
        }
        else if(MBook.MSHOW == 3) {
            hitWidth = frameImage.getWidth(); hitHeight = frameImage.getHeight();
        }
        if(MBook.MSHOW == 0) {
            if(hitBoxes != null) {
                // Only the cells shown in the current window can be hit.
                int last = firstIndex + gridRows * gridCols;
                for(int i=firstIndex; i<hitBoxes.length && i<last; i++) {
                    if(x >= hitBoxes[i][0] && y >= hitBoxes[i][1]
                        && x <= hitBoxes[i][0] + hitWidth && y <= hitBoxes[i][1] + hitHeight) {
                        if(selected != i) {
                            if(i > selected) {
                                // The target is reached with whole-row moves plus single-item
                                // moves: with 3 columns, selected 1 and a tap on 8, the distance 7
                                // gives 2 moveNext calls and 1 moveForward.
                                int n = (i - selected) / gridCols;
                                int r = (i - selected) % gridCols;
                                for(int j=0; j<n; j++)
                                    moveNext();
                                for(int j=0; j<r; j++)
                                    moveForward();
                            }
                            else {
                                int n = (selected - i) / gridCols;
                                int r = (selected - i) % gridCols;
                                for(int j=0; j<r; j++)
                                    moveBackward();
                                for(int j=0; j<n; j++)
                                    movePrevious();
                            }
                        }
                        // A hit always ends by sending Enter, so tapping a cell selects it and
                        // opens it in one gesture.
                        canvas.keyPressed(-7);
                    }
                }
            }
        }
        else if(MBook.MSHOW == 1) {
            // Row boxes are originX and rowY from the last paint, with a fixed height of 25.
            for(int i=0; i<hitBoxes.length; i++) {
                if(x >= hitBoxes[i][0] && y >= hitBoxes[i][1]
                    && x <= hitBoxes[i][0] + hitWidth && y <= hitBoxes[i][1] + hitHeight) {
                    if(selected != i) {
                        // The label scroll timer is stopped first, then applyStep runs once per
                        // row so the window scrolls as it would for key presses.
                        cancelScrollTimer();
                        if(selected > i) {
                            int n = selected - i;
                            direction = 1;
                            for(int j=0; j<n; j++)
                                applyStep();
                        }
                        else {
                            int n = i - selected;
                            direction = 2;
                            for(int j=0; j<n; j++)
                                applyStep();
                        }
                    }
                    canvas.keyPressed(-7);
                }
            }
        }
        else if(MBook.MSHOW == 3) {
            // A tap on the 56 pixel preview image opens the current entry.
            if(x >= previewX - 56 && x <= previewX && y >= previewY && y <= previewY + 56) {
                canvas.keyPressed(-7);
            }
            else {
                // Box i holds entry selected - 3 + i (drawWheel starts three entries back), so box
                // 3 is the current entry: a tap on box 5 steps forward twice.
                for(int i=0; i<hitBoxes.length; i++) {
                    if(x >= hitBoxes[i][0] && y >= hitBoxes[i][1]
                        && x <= hitBoxes[i][0] + hitWidth && y <= hitBoxes[i][1] + hitHeight) {
                        // Taps within 60 pixels of the canvas bottom are ignored.
                        if(y < canvas.getHeight() - 60) {
                            if(i > 3) {
                                for(int j=0; j<i-3; j++)
                                    stepSelection(this, 2);
                            }
                            else if(i < 3) { 
                                for(int j=0; j<3-i; j++)
                                    stepSelection(this, 1);
                            }
                            canvas.keyPressed(-7);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Keys -7 and -5 open the selected entry, -6 leaves to the splash screen, and -1 to -4 move
     * the selection.
     */
    public final void handleKey(int key) {
        switch(key) {
            case -7:
            case -5:
            // Enter is ignored while enabled is false. The scroll timer stops and music pauses
            // before the next screen is built.
            if(enabled) {
                cancelScrollTimer();
                canvas.pauseMusic();
                byte temp = canvas.contentBytes[selected];
                // With SECURITY 0 or 1 the content byte picks the screen; SECURITY 2 and 3 open
                // one fixed screen whatever is selected.
                switch(MBook.SECURITY) {
                    case 0:
                    case 1:
                    switch(temp) {
                        // Screens that slide in first stop the board timer and animation, put
                        // slideOffset one screen width to the negative side and start a
                        // TransitionAnimator; other cases just repaint.
                        case 0:
                        canvas.gameBoard.stopTimer();
                        canvas.gameBoard.stopAnimation();
                        canvas.slideOffset = -BookCanvas.screenWidth;
                        if(BookCanvas.touchEnabled)
                            canvas.virtualKeypad.stopAnimation();
                        // With FULLSCR 1 the page view gets near full-screen bounds and simple
                        // board mode; otherwise it keeps this panel's bounds.
                        if(MBook.FULLSCR == 1) {
                            canvas.gameBoard.setSimpleMode(true);
                            canvas.scrollBar.setBounds(0, 2, BookCanvas.screenHeight - MBook.BORDER_DOWN - 2);
                            canvas.bookPageView = new BookPageView(canvas, 10, 20, BookCanvas.screenWidth - 12, BookCanvas.screenHeight - 60, true);
                        }
                        else {
                            canvas.gameBoard.setSimpleMode(false);
                            canvas.scrollBar.setBounds(MBook.BORDER_LEFT, MBook.BORDER_UP + 3, BookCanvas.screenHeight - MBook.BORDER_DOWN - 3);
                            canvas.bookPageView = new BookPageView(canvas, originX, originY, width, height, true);
                        }
                        new TransitionAnimator(canvas, 6, new boolean[]{true, false});
                        break;
                        case 1:
                        // Reopens the last saved reading position, or shows a banner when none is
                        // stored.
                        restoreLastPosition();
                        break;
                        case 2:
                        canvas.gameBoard.stopTimer();
                        canvas.gameBoard.stopAnimation();
                        canvas.slideOffset = -BookCanvas.screenWidth;
                        if(BookCanvas.touchEnabled)
                            canvas.virtualKeypad.stopAnimation();
                        canvas.chapterList = new EventListener(canvas, originX, originY, width, height);
                        new TransitionAnimator(canvas, 6, new boolean[]{true, true});
                        break;
                        case 3:
                        canvas.noteScreen = new NoteScreen(canvas, originX, originY, width, height);
                        canvas.repaint();
                        break;
                        case 4:
                        canvas.contactPanel = new ContactPanel(canvas, originX, originY, width, height);
                        canvas.repaint();
                        break;
                        case 5:
                        canvas.readingScreen = new ReadingScreen(canvas, originX, originY, width, height);
                        canvas.repaint();
                        break;
                        case 6:
                        canvas.gameBoard.stopTimer();
                        canvas.gameBoard.stopAnimation();
                        canvas.slideOffset = -BookCanvas.screenWidth;
                        if(BookCanvas.touchEnabled)
                            canvas.virtualKeypad.stopAnimation();
                        canvas.pageReader = new MarqueeText(canvas, originX, originY, width, height);
                        new TransitionAnimator(canvas, 6, new boolean[]{true, false});
                        break;
                        case 7:
                        canvas.gameBoard.stopTimer();
                        canvas.gameBoard.stopAnimation();
                        canvas.slideOffset = -BookCanvas.screenWidth;
                        if(BookCanvas.touchEnabled)
                            canvas.virtualKeypad.stopAnimation();
                        canvas.readingScreen2 = new ReadingScreen2(canvas, originX, originY, width, height);
                        new TransitionAnimator(canvas, 6, new boolean[]{true, false});
                        break;
                        case 8:
                        canvas.smsViewer = new SmsViewer(canvas, originX, originY, width, height);
                        canvas.repaint();
                        break;
                        case 9:
                        canvas.gameBoard.stopTimer();
                        canvas.gameBoard.stopAnimation();
                        canvas.slideOffset = -BookCanvas.screenWidth;
                        if(BookCanvas.touchEnabled)
                            canvas.virtualKeypad.stopAnimation();
                        canvas.videoPage = new VideoPage(canvas, originX, originY, width, height);
                        new TransitionAnimator(canvas, 6, new boolean[]{true, false});
                        break;
                        case 10:
                        canvas.gameBoard.stopTimer();
                        canvas.gameBoard.stopAnimation();
                        canvas.slideOffset = -BookCanvas.screenWidth;
                        if(BookCanvas.touchEnabled)
                            canvas.virtualKeypad.stopAnimation();
                        // This screen gets 35 pixels less height than the panel.
                        canvas.audioPageView = new AudioPageView(canvas, originX, originY, width, height - 35);
                        new TransitionAnimator(canvas, 6, new boolean[]{true, false});
                        break;
                        case 11:
                        canvas.gameBoard.stopTimer();
                        canvas.gameBoard.stopAnimation();
                        canvas.slideOffset = -BookCanvas.screenWidth;
                        if(BookCanvas.touchEnabled)
                            canvas.virtualKeypad.stopAnimation();
                        canvas.optionsScreen = new OptionsScreen(canvas, originX, originY, width, height);
                        new TransitionAnimator(canvas, 6, new boolean[]{true, false});
                        break;
                        case 12:
                        canvas.signListScreen = new SignListScreen(canvas, originX, originY, width, height);
                        canvas.repaint();
                        break;
                        case 13:
                        canvas.gameBoard.stopTimer();
                        canvas.gameBoard.stopAnimation();
                        canvas.slideOffset = -BookCanvas.screenWidth;
                        if(BookCanvas.touchEnabled)
                            canvas.virtualKeypad.stopAnimation();
                        // This screen is built with full-screen size rather than the panel bounds.
                        canvas.calendarScreen = new CalendarScreen(canvas, 0, BookCanvas.screenWidth, BookCanvas.screenHeight);
                        new TransitionAnimator(canvas, 6, new boolean[]{true, false});
                        break;
                        default:
                        break;
                    }
                    // Returns so the SECURITY cases below are not reached.
                    return;
                    case 2:
                    canvas.candidateBar = new CandidateBar(canvas, originX, originY, width, height);
                    canvas.gameBoard.stopTimer();
                    canvas.gameBoard.stopAnimation();
                    canvas.slideOffset = -BookCanvas.screenWidth;
                    if(BookCanvas.touchEnabled)
                        canvas.virtualKeypad.stopAnimation();
                    new TransitionAnimator(canvas, 6, new boolean[]{true, false});
                    return;
                    case 3:
                    canvas.pageCache = new PageCache(canvas, originX, originY, width, height);
                    canvas.gameBoard.stopTimer();
                    canvas.gameBoard.stopAnimation();
                    canvas.slideOffset = -BookCanvas.screenWidth;
                    if(BookCanvas.touchEnabled)
                        canvas.virtualKeypad.stopAnimation();
                    new TransitionAnimator(canvas, 6, new boolean[]{true, false});
                    break;
                    default:
                    break;
                }
            }
            break;
            case -6: /* to start screen */
            if(MBook.SHOWTIME == 1)
                canvas.stopClock();
            canvas.gameBoard.stopAnimation();
            canvas.gameBoard.stopTimer();
            // Keys are disabled and all timers and helper threads of this menu are stopped before
            // the splash screen takes over, so none of them keeps painting this panel.
            BookCanvas.keysEnabled = false;
            cancelScrollTimer();
            if(transition != null) {
                AnimationThread3.stop(transition, false);
                busy = false;
                transition = null;
            }
            if(scroller != null) {
                ScrollAnimator.setRunning(scroller, false);
                scroller = null;
            }
            if(animThread != null) {
                AnimationThread.clearRunning(animThread, false);
                animThread = null;
            }
            // Asks for garbage collection before the splash screen loads its own images.
            System.gc();
            canvas.splashScreen = new SplashScreen(canvas);
            canvas.repaint();
            // Cleared last; this panel's images stay reachable until the splash screen exists.
            canvas.drawerPanel = null;
            return;
            // The arrow keys map as -4 forward, -3 back, -2 down a row and -1 up a row.
            case -4:
            moveForward();
            return;
            case -3:
            moveBackward();
            return;
            case -2:
            moveNext();
            return;
            case -1:
            movePrevious();
            return;
            default:
            break;
        }
    }
    
    private void layout() {
        // Touch input is put in keypad state 0 and input mode 1 for this menu.
        if(BookCanvas.touchEnabled) {
            canvas.virtualKeypad.setState(0);
            BookCanvas.inputMode = 1;
        }
        canvas.hideAllScreens();
        active = true;
        canvas.gameBoard.setInverted(true);
        BookCanvas.screenMode = 1;
        // Every entry starts at the first item with no offset; resume keeps the selection instead.
        pixelOffset = 0;
        firstIndex = 0;
        selected = 0;
        // Label glyph codes indexed by content byte value, so content bytes must be between 0 and
        // 13.
        short[][] glyphs = {
            {0x007A, 0x0054, 0x0044, 0x003F}, // 0
            {0x0005, 0x005D, 0x001E, 0x0081, 0x0040, 0x00F3, 0x007A, 0x0068, 0x0008, 0x0077, 0x006C, 0x0046}, // 1
            {0x0057, 0x0060, 0x0054, 0x0058, 0x0044}, // 2
            {0x0063, 0x0070, 0x005C, 0x0008, 0x000D, 0x00F3, 0x007A, 0x0040}, // 3
            {0x0081, 0x0008, 0x0019, 0x0019, 0x0007, 0x0061, 0x000E}, // 4
            {0x0052, 0x0082, 0x0008, 0x007A, 0x0038, 0x00F3, 0x007D, 0x0008}, // 5
            {0x0053, 0x007C, 0x006A, 0x0082, 0x0079, 0x0008, 0x000D}, // 6
            {0x001D, 0x0007, 0x007D, 0x007C, 0x0079, 0x0008}, // 7
            {0x0019, 0x001D, 0x004F, 0x0008, 0x001D, 0x0045, 0x00F3, 0x007A, 0x0008}, // 8
            {0x0075, 0x0008, 0x0077, 0x001E, 0x0049, 0x00F3, 0x006B, 0x0074, 0x0024}, // 9
            {0x0075, 0x0008, 0x0077, 0x001E, 0x0049, 0x00F3, 0x0063, 0x0044, 0x000D}, // 10
            {0x0075, 0x0008, 0x0077, 0x001E, 0x0049, 0x00F3, 0x006F, 0x0082, 0x0078, 0x003E}, // 11
            {0x0019, 0x006F, 0x0054, 0x001E, 0x0059, 0x0046, 0x00F3, 0x0053, 0x0078, 0x0070, 0x0040}, // 12
            {0x001D, 0x0043, 0x001F, 0x0061, 0x0079, 0x0008, 0x001D}  // 13
        };
        pageGlyphs = new short[pageCount][];
        pageWidths = new short[pageCount];
        // Copies each label and sums its advance widths, which are used later to centre or fit it.
        for(int i=0; i<pageGlyphs.length; i++) {
            pageGlyphs[i] = new short[glyphs[(int)canvas.contentBytes[i]].length];
            int u = 0;
            for(int j=0; j<pageGlyphs[i].length; j++) {
                pageGlyphs[i][j] = glyphs[(int)canvas.contentBytes[i]][j];
                u += BitmapFont.altWidth(pageGlyphs[i][j]);
            }
            pageWidths[i] = (short)u;
        }
        if(MBook.MSHOW == 0) {
            int i;
            // Columns are the cells that fit after the first one plus margins: width 240,
            // itemWidth 48, margin 4 and gap 20 give 184 / 68 = 2, then 3 with the first cell, and
            // the remainder 48 centres the grid.
            i = width - itemWidth - ( margin << 1 );
            gridCols = i / (itemWidth + gap);
            i = i % (itemWidth + gap);
            gridX = i/2 + margin + originX - 4;
            gridCols++;
            // Rows are worked out the same way from the height, then moved down by an amount that
            // grows with the panel width.
            i = height - itemWidth - ( margin << 1 );
            gridRows = i / (itemWidth + gap);
            i = i % (itemWidth + gap);
            gridY = (i/2) + margin + originY;
            if(width <= 240)
                gridY += 2;
            else if(width <= 360)
                gridY += 15;
            else if(width <= 800)
                gridY += 20;
            else
                gridY += 30;
            gridRows++;
            // The row count is cut down to the rows the entries need: 7 entries in 3 columns give
            // 3 rows.
            if(gridRows * gridCols > pageCount) {
                gridRows = pageCount / gridCols;
                if(pageCount % gridCols != 0)
                    gridRows++;
            }
            // The cursor starts on the first cell. The highlight sits 2 pixels up and left of it.
            cursorX = gridX;
            cursorY = gridY;
            cursorPoint = new int[2];
            cursorPoint[0] = cursorX;
            cursorPoint[1] = cursorY;
            highlightX = cursorX - 2;
            highlightY = cursorY - 2;
            enabled = true;
            highlightOn = false;
            showFrame = false;
            if(MBook.EFFECT == 0)
                needsRefresh = false;
            new Vector();
            return;
        }
        if(MBook.MSHOW == 1) {
            needsRefresh = false;
            // Rows shown at once: the panel height divided by the font's row height.
            visibleRows = height / BitmapFont.altHeight;
            textCursor = (short)(originX + width - itemImages[1].getWidth() - canvas.rightCapImage.getWidth() - 2);
            textOffset = 0;
            enabled = true;
            // The bar is one row of cells, one per pixel of bar width, each the size of the whole
            // tile set image, all filled with tile 1.
            tileLayer = new TiledLayer(width - canvas.leftCapImage.getWidth() - canvas.rightCapImage.getWidth(), 1, 
                        canvas.tileSet, canvas.tileSet.getWidth(), canvas.tileSet.getHeight());
            tileLayer.fillCells(0, 0, width - canvas.leftCapImage.getWidth() - canvas.rightCapImage.getWidth(), 1, 1);
            return;
        }
        if(MBook.MSHOW == 2) {
            needsRefresh = false;
            enabled = true;
            // Neighbours per side of the carousel: width 240 with 20 pixel cells gives (220 / 2) /
            // 25 = 4.
            itemWidth = ((width - altImages[0].getWidth()) / 2) / (altImages[0].getWidth() + 5);
            cursorX = BookCanvas.screenWidth/2;
            // Centres the large image in the space above the frame, the label line and a 10 pixel
            // margin.
            cursorY = originY + (height - BitmapFont.altHeight - frameImage.getHeight() - 10 - itemImages[0].getHeight())/2;
            highlightX = cursorX;
            highlightY = originY + height - BitmapFont.altHeight;
            firstIndex = 0;
            return;
        }
        if(MBook.MSHOW == 3) {
            needsRefresh = false;
            enabled = true;
            // The gap is the spacing between wheel rows: none on small screens, 10 pixels
            // otherwise.
            if(BookCanvas.screenWidth < 315)
                gap = 0;
            else
                gap = 10;
        }
    }
    
    /**
     * Draws one mode 1 label from right to left at rowY; flag b marks the selected row.
     */
    private void drawRow(Graphics g, boolean b, int i) {
        if(b) {
            int k=0;
            // The selected row starts at textCursor, which the scroll task moves, so a long label
            // can slide into view.
            short u = textCursor;
            for(k=0; k<pageGlyphs[i].length; k++) {
                short t = Short.parseShort(pageGlyphs[i][k] + "");
                MBook.fonts.drawAlt(g, u, rowY, t);
                // Diacritic glyphs do not advance the pen, so they stack on the glyph before them.
                if(!BookCanvas.isDiacritic(t)) u -= BitmapFont.altWidth(t);
                // Records how far the label has run past the left edge; the scroll task reads it
                // through getRemaining.
                textOffset = (short)(originX - u);
                // On first overflow with no scroll task yet, drawing stops and paint is asked to
                // start the timer; once the task exists, drawing only stops at the edge.
                if(u < originX) {
                    if(scrollTask == null) {
                        needsTimer = true;
                        return;
                    }
                    else
                        break;
                }
            }
            return;
        }
        int k=0;
        // Unselected rows start at a fixed right edge, clear of the icon column and the cap, and
        // are cut off at originX.
        short u = (short)(originX + width - itemImages[1].getWidth());
        u -= canvas.rightCapImage.getWidth() + 2;
        for(k=0; k<pageGlyphs[i].length; k++) {
            short t = Short.parseShort(pageGlyphs[i][k] + "");
            MBook.fonts.drawAlt(g, u, rowY, t);
            if(!BookCanvas.isDiacritic(t)) u -= BitmapFont.altWidth(t);
            if(u < originX) break;
        }
    }

    /**
     * Makes pageCount + 1 boxes, one per row drawWheel paints, spaced by row height plus gap.
     */
    private void buildHitBoxes(int x, int y) {
        hitBoxes = new short[pageCount+1][2];
        for(int i=0; i<=pageCount; i++) {
            hitBoxes[i][0] = (short)x; hitBoxes[i][1] = (short)y;
            y += BitmapFont.altHeight + gap;
        }
    }
    
    private void drawWheel(Graphics g, int x, int y) {
        int k;
        // The wheel starts three entries before the selected one, wrapped, so the selected entry
        // is the fourth row: with 5 entries and selected 1 the order is 3, 4, 0, 1, 2, 3.
        if((k = selected - 3) < 0) k += pageCount;
        for(int i=0; i<=pageCount; i++) {
            if(k > pageCount-1) k -= pageCount;
            int u = x;
            // Glyphs run leftwards from x plus half the label width, which centres each label on
            // x.
            u += pageWidths[k] / 2;
            for(int j=0; j<pageGlyphs[k].length; j++) {
                short t = Short.parseShort(pageGlyphs[k][j] + "");
                MBook.fonts.drawAlt(g, u, y, t);
                if(!BookCanvas.isDiacritic(t)) u -= BitmapFont.altWidth(t);
            }
            y += BitmapFont.altHeight + gap;
            k++;
        }
    }
    
    /**
     * Draws a counter such as current of total near the screen bottom. The separator glyph is
     * centred on the screen, the total runs to its right and the current position to its left.
     */
    private void drawNumbers(Graphics g) {
        Vector x1 = new Vector();
        Vector x2 = new Vector();
        // numberToWords supplies the glyph codes of each number as a Vector, read back with
        // parseInt.
        x1 = BookCanvas.numberToWords(selected + 1);
        x2 = BookCanvas.numberToWords(pageCount);
        int x = BookCanvas.screenWidth / 2;
        MBook.fonts.drawAlt(g, x + BitmapFont.altWidth(228) / 2, BookCanvas.screenHeight - BitmapFont.altHeight - 20, 228);
        x += BitmapFont.altWidth(228);
        for(int k=0; k<x2.size(); k++) {
            // The pen moves right by a glyph's width before drawing, because glyphs are placed
            // from their right edge.
            x += BitmapFont.altWidth(Integer.parseInt(x2.elementAt(k)+""));
            MBook.fonts.drawAlt(g, x, BookCanvas.screenHeight - BitmapFont.altHeight - 20, Integer.parseInt(x2.elementAt(k)+""));
        }
        x = BookCanvas.screenWidth / 2 - BitmapFont.altWidth(228);
        // The position digits are walked from the last element backwards, stepping left.
        for(int k=x1.size()-1; k>=0; k--) {
            MBook.fonts.drawAlt(g, x, BookCanvas.screenHeight - BitmapFont.altHeight - 20, Integer.parseInt(x1.elementAt(k)+""));
            x -= BitmapFont.altWidth(Integer.parseInt(x1.elementAt(k)+""));
        }
    }
    
    /*
     Mode switches
    */
    
    private void movePrevious() {
        // Mode 0 moves up a row and stops on the top row. Any running transition is ended first so
        // it cannot overwrite the new state.
        if(MBook.MSHOW == 0) {
            if(selected - gridCols < 0)
                return;
            else if(transition != null) {
                AnimationThread3.stop(transition, false);
                busy = false;
                transition = null;
            }
            pixelOffset = 0;
            selected -= gridCols;
            cursorY -= itemWidth + gap;
            // Leaving the window shifts firstIndex up a row and puts the cursor back, so the
            // cursor stays on the same screen row.
            if(selected < firstIndex) {
                firstIndex -= gridCols;
                cursorY += itemWidth + gap;
            }
            highlightX = cursorX - 2;
            highlightY = cursorY - 2;
            // Asks the next paint to start a fresh transition; control then falls through to the
            // repaint at the end.
            needsRefresh = true;
            highlightOn = false;
            showFrame = false;
        }
        else if(MBook.MSHOW == 1) {
            if(selected > 0) {
                // BookCanvas.started is false while the move is in progress; it is set back at
                // once unless a ScrollAnimator has been started, which takes over the move.
                BookCanvas.started = false;
                direction = 1;
                cancelScrollTimer();
                // The row animation runs only when the selection is below the top of the window;
                // at the top, applyStep scrolls the window at once.
                if(firstIndex < selected) {
                    if(MBook.EFFECT == 1) {
                        scroller = new ScrollAnimator(this);
                        scroller.start();
                    }
                    else {
                        applyStep();
                        canvas.repaint();
                    }
                }
                else {
                    applyStep();
                    canvas.repaint();
                }
                if(scroller == null)
                    BookCanvas.started = true;
            }
            return;
        }
        else if(MBook.MSHOW == 2 || MBook.MSHOW != 3) {
            return;
        }
        else {
            // With effects on, the wheel roll is run by a ScrollThread. Without them, selected
            // steps back at once and wraps to the last entry.
            if(MBook.EFFECT == 1) {
                direction = 1;
                startTransition();
                return;
            }
            else {
                selected--;
                if(selected < 0) selected = pageCount - 1;
            }
        }
        canvas.repaint();
    }
    
    private void moveNext() {
        if(MBook.MSHOW == 0) {
            // Moves down a row only when that row has an entry at the same column.
            if(selected + gridCols < pageCount) {
                if(transition != null) {
                    AnimationThread3.stop(transition, false);
                    busy = false;
                    transition = null;
                }
                pixelOffset = 0;
                selected += gridCols;
                cursorY += itemWidth + gap;
                // Past the last visible row the window scrolls down a row and the cursor keeps its
                // screen row.
                if(selected >= firstIndex + (gridRows * gridCols)) {
                    firstIndex += gridCols;
                    cursorY -= itemWidth + gap;
                }
                highlightX = cursorX - 2;
                highlightY = cursorY - 2;
                needsRefresh = true;
                highlightOn = false;
                showFrame = false;
                canvas.repaint();
            }
        }
        else if(MBook.MSHOW == 1) {
            if(selected < pageCount-1) {
                BookCanvas.started = false;
                direction = 2;
                cancelScrollTimer();
                // The row animation runs only while the selection is above the last visible row;
                // on that row applyStep scrolls the window instead.
                if(firstIndex + visibleRows - 1 > selected) {
                    if(MBook.EFFECT == 1) {
                        scroller = new ScrollAnimator(this);
                        scroller.start();
                    }
                    else {
                        applyStep();
                        canvas.repaint();
                    }
                }
                else {
                    applyStep();
                    canvas.repaint();
                }
                if(scroller == null)
                    BookCanvas.started = true;
                else
                    return;
            }
            else
                return;
        }
        else if(MBook.MSHOW == 2) {
            // Mode 2 ignores vertical moves.
            return;
        }
        else if(MBook.MSHOW == 3) {
            // Mode 3 steps the wheel forward, through a ScrollThread when effects are on,
            // otherwise wrapping to entry 0 past the end.
            if(MBook.EFFECT == 1) {
                direction = 2;
                startTransition();
            }
            else {
                selected++;
                if(selected > pageCount - 1) selected = 0;
                pixelOffset = 0;
                canvas.repaint();
            }
        }
    }
    
    private void moveBackward() {
        if(MBook.MSHOW == 0) {
            if(selected > 0) {
                if(transition != null) {
                    AnimationThread3.stop(transition, false);
                    busy = false;
                    transition = null;
                }
                pixelOffset = 0;
                // From the first column the cursor wraps to the last column of the row above.
                if(selected % gridCols == 0) {
                    cursorX = gridX + (itemWidth + gap) * (gridCols - 1);
                    cursorY -= itemWidth + gap;
                }
                else
                    cursorX -= itemWidth + gap;
                // Stepping back from the first visible cell scrolls the window up a row, and the
                // cursor goes back down one row on screen.
                if(selected <= firstIndex) {
                    firstIndex -= gridCols;
                    cursorY += (itemWidth + gap);
                }
                highlightX = cursorX - 2;
                highlightY = cursorY - 2;
                // The cursor is moved before selected changes, because the column test above uses
                // the old index.
                selected--;
                needsRefresh = true;
                highlightOn = false;
                showFrame = false;
                canvas.repaint();
            }
        }
        else if(MBook.MSHOW == 1) {
            // Mode 1 pages up by a whole window. firstIndex is clamped at 0, but selected keeps
            // the full step.
            if(selected >= visibleRows) {
                cancelScrollTimer();
                firstIndex -= visibleRows;
                selected -= visibleRows;
                if(firstIndex < 0)
                    firstIndex = 0;
                canvas.repaint();
            }
        }
        else if(MBook.MSHOW == 2) {
            // Mode 2 slides the strip back, through a SlideWorker when effects are on, otherwise
            // by one wrapped step.
            direction = 3;
            if(MBook.EFFECT == 1) {
                slider = new SlideWorker(this);
                slider.start();
            }
            else {
                stepIndex();
                canvas.repaint();
            }
        }
    }
    
    private void moveForward() {
        if(MBook.MSHOW == 0) {
            if(selected + 1 < pageCount) {
                if(transition != null) {
                    AnimationThread3.stop(transition, false);
                    busy = false;
                    transition = null;
                }
                pixelOffset = 0;
                selected++;
                // Past the last column the cursor wraps to the first column of the next row.
                if(selected % gridCols == 0) {
                    cursorX = gridX;
                    cursorY += itemWidth + gap;
                }
                else
                    cursorX += itemWidth + gap;
                if(selected >= firstIndex + (gridRows * gridCols)) {
                    firstIndex += gridCols;
                    cursorY -= itemWidth + gap;
                }
                highlightX = cursorX - 2;
                highlightY = cursorY - 2;
                needsRefresh = true;
                highlightOn = false;
                showFrame = false;
                canvas.repaint();
            }
        }
        else if(MBook.MSHOW == 1) {
            // Mode 1 pages down while a further window exists; selected is clamped to the last
            // entry.
            if(firstIndex + visibleRows < pageCount) {
                cancelScrollTimer();
                firstIndex += visibleRows;
                selected += visibleRows;
                if(selected >= pageCount)
                    selected = pageCount - 1;
                canvas.repaint();
            }
        }
        else if(MBook.MSHOW == 2) {
            direction = 4;
            if(MBook.EFFECT == 1) {
                slider = new SlideWorker(this);
                slider.start();
            }
            else {
                stepIndex();
                canvas.repaint();
            }
        }
    }

    /*
     App life-cycle
    */
    
    public final void resume() {
        // Unlike layout, resume keeps selected and firstIndex, so the menu reopens on the same
        // entry; touch input moves to keypad state 1.
        if(BookCanvas.touchEnabled) {
            canvas.virtualKeypad.stopAnimation();
            canvas.virtualKeypad.setState(1);
            BookCanvas.inputMode = 1;
        }
        canvas.hideAllScreens();
        active = true;
        canvas.gameBoard.stopTimer();
        canvas.gameBoard.stopAnimation();
        canvas.gameBoard.setInverted(true);
        BookCanvas.screenMode = 1;
        // The grid repeats its opening state: the next paint starts a transition and firstPaint is
        // true again.
        if(MBook.MSHOW == 0) {
            BookCanvas.started = false;
            needsRefresh = true;
            highlightOn = false;
            showFrame = false;
            pixelOffset = 0;
            firstPaint = true;
        }
        else if(MBook.MSHOW == 1) {
            // The selected row's label returns to its unscrolled start.
            textCursor = (short)(originX + width - itemImages[1].getWidth() - canvas.rightCapImage.getWidth() - 2);
            textOffset = 0;
            enabled = true;
            needsRefresh = false;
        }
    }

    /*
     Helpers
    */
    
    private void restoreLastPosition() {
        RecordEnumeration e = null;
        try {
            // The store is created if absent, so a first run reaches the no-record branch rather
            // than an exception.
            recordStore = RecordStore.openRecordStore("lastRS", true);
            if((e = recordStore.enumerateRecords(null, null, false)).numRecords() > 0) {
                // Record 1 holds a name, a start and a position separated by colons: a:12:340
                // gives name a, start 12 and position 340.
                String x = new String(recordStore.getRecord(1));
                int y = x.indexOf(":");
                String url = new String(x.substring(0, y));
                x = x.substring(y+1);
                y = x.indexOf(":");
                int start = Integer.parseInt(x.substring(0, y) + "");
                x = x.substring(y+1);
                int pos = Integer.parseInt(x.substring(0, x.length()) + "");
                canvas.slideOffset = -BookCanvas.screenWidth;
                canvas.bookPage = new BookPage(canvas, originX, originY, width, height, url);
                canvas.bookmarkList = null;
                // The page is built and placed before the board stops and the slide-in transition
                // begins.
                canvas.bookPage.showPage(start, pos, false);
                canvas.gameBoard.stopTimer();
                canvas.gameBoard.stopAnimation();
                if(BookCanvas.touchEnabled)
                    canvas.virtualKeypad.stopAnimation();
                new TransitionAnimator(canvas, 6, new boolean[]{true, false});
            }
            else {
                // With nothing saved, a banner shows bannerText for 1000 ms; an existing banner is
                // reused.
                if(canvas.banner == null) {
                    canvas.banner = new DelayedAction(canvas, canvas.bannerText, null, 1000L);
                    canvas.banner.start();
                }
                else {
                    canvas.banner.update(canvas.bannerText, null, 1000L);
                    canvas.banner.start();
                }
                canvas.repaint();
            }
        }
        catch(RecordStoreFullException rsfe) {
        }
        catch(RecordStoreNotFoundException rsnfe) {
        }
        catch(RecordStoreException rse) {
        }
        finally {
            // The enumeration and store are released on every path, and the field is cleared so
            // the next call opens the store again.
            if(e != null)
                e.destroy();
            if(recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch(RecordStoreException ex) {
                }
                recordStore = null;
            }
        }
    }
    
    /**
     * Stops the label scroll timer. Clearing scrollTask lets drawRow flag the next overflow so
     * paint can schedule a new timer.
     */
    private void cancelScrollTimer() {
        if(scrollTimer != null) {
            scrollTimer.cancel();
            scrollTimer = null;
            scrollTask = null;
        }
    }
    
    /**
     * Moves the mode 1 selection one row in the given direction, scrolling the window and the
     * scroll bar together when the row leaves it. Callers check the list ends first; at firstIndex
     * 0, moving up does nothing.
     */
    private void applyStep() {
        if(direction == 1) {
            if(selected == firstIndex) {
                if(firstIndex > 0) {
                    firstIndex--;
                    selected--;
                    canvas.scrollBar.scrollBy(-1);
                }
            }
            else
                selected--;
        }
        else if(direction == 2) {
            // When the next row would fall below the window, firstIndex moves down too, so the
            // selection stays on the last visible row.
            if(selected + 1 > firstIndex + visibleRows - 1) {
                firstIndex++;
                selected++;
                canvas.scrollBar.scrollBy(1);
            }
            else
                selected++;
        }
        // The new selected row's text starts unscrolled.
        textCursor = (short)(originX + width - itemImages[1].getWidth() - canvas.rightCapImage.getWidth() - 2);
    }

    /**
     * Moves the mode 2 selection one step, wrapping at both ends; other directions leave it
     * unchanged.
     */
    private void stepIndex() {
        if(direction == 3) {
            selected--;
            if(selected < 0) {
                selected = pageCount-1;
            }
        }
        else if(direction == 4) {
            selected++;
            if(selected > pageCount-1) {
                selected = 0;
            }
        }
    }

    /**
     * Draws glyphs leftwards from x and returns the total advance: widths 5 and 7 from x 100 end
     * at 88 and return 12.
     */
    private static int drawText(Graphics g, short[] s, int x, int y) {
        int temp = x;
        for(int i=0; i<s.length; i++) {
            MBook.fonts.drawAlt(g, temp, y, s[i]);
            temp -= BitmapFont.altWidth(s[i]);
        }
        return x - temp;
    }

    /*
     Transitions & animation
    */
    
    private void startTransition() {
        // Any running roll is stopped before a new ScrollThread starts, so at most one thread
        // drives the wheel.
        if(scrollThread != null) {
            ScrollThread.setRunning(scrollThread, false);
            scrollThread = null;
        }
        scrollThread = new ScrollThread(this);
        scrollThread.start();
    }

    /*
     State flags
    */
    
    public final boolean isActive() {
        return active;
    }
    
    public final void setActive(boolean b) {
        active = b;
    }
    
    public final void markDirty(boolean b) {
        needsRefresh = true;
    }

    /**
     * These static accessors give the helper threads and timer tasks access to the private state;
     * several names differ from the fields they touch.
     */
    static BookCanvas getCanvas(DrawerPanel p) {
        return p.canvas;
    }

    static int getDirection(DrawerPanel p) {
        return p.direction;
    }

    static int getGap(DrawerPanel p) {
        return p.gap;
    }

    /** Commits one wheel step: direction 1 selects the previous entry, 2 the next, with wrap. */
    static void stepSelection(DrawerPanel p, int direction) {
        if (direction == 1) {
            p.selected--;
            if (p.selected < 0) p.selected = p.pageCount - 1;
        } else {
            p.selected++;
            if (p.selected > p.pageCount - 1) p.selected = 0;
        }
        // Clearing pixelOffset puts the wheel back at rest after each committed step.
        p.pixelOffset = 0;
    }

    /**
     * Returns textCursor, the start x of the selected row's label.
     */
    static short getMaxScroll(DrawerPanel p) {
        return p.textCursor;
    }

    static short setScrollX(DrawerPanel p, short x) {
        return p.textCursor = x;
    }

    /**
     * Moves the label start left by step, scrolling the text one tick.
     */
    static short moveBy(DrawerPanel p, int step) {
        return p.textCursor -= step;
    }

    /**
     * Moves the label start right by step.
     */
    static short setStep(DrawerPanel p, int step) {
        return p.textCursor += step;
    }

    /**
     * Returns how far the label last overran the row, so the scroll task can tell when the whole
     * text has been shown.
     */
    static int getRemaining(DrawerPanel p) {
        return p.textOffset;
    }

    static int getStartX(DrawerPanel p) {
        return p.originX;
    }

    static int getTotalWidth(DrawerPanel p) {
        return p.width;
    }

    static Image[] getArrowImages(DrawerPanel p) {
        return p.itemImages;
    }

    /**
     * Returns the selected row's y from the last mode 1 paint.
     */
    static int getTop(DrawerPanel p) {
        return p.selectedRowY;
    }

    static int setOffset(DrawerPanel p, int y) {
        return p.rowY = y;
    }

    /**
     * Switches the highlight sprite drawing in mode 0 paint on or off.
     */
    static boolean setMoving(DrawerPanel p, boolean b) {
        return p.highlightOn = b;
    }

    /**
     * Controls whether mode 0 paint draws the frame behind the selected icon.
     */
    static boolean setSettled(DrawerPanel p, boolean b) {
        return p.showFrame = b;
    }

    static boolean isSettled(DrawerPanel p) {
        return p.showFrame;
    }

    static boolean isDragging(DrawerPanel p) {
        return p.busy;
    }

    static boolean setDragging(DrawerPanel p, boolean b) {
        return p.busy = b;
    }

    /**
     * Sets the Enter gate, which paint clears when a transition starts.
     */
    static boolean setFinished(DrawerPanel p, boolean b) {
        return p.enabled = b;
    }

    static boolean isReady(DrawerPanel p) {
        return p.active;
    }

    /**
     * Returns firstPaint, which the constructor and resume set to true.
     */
    static boolean isOpen(DrawerPanel p) {
        return p.firstPaint;
    }

    static boolean setOpen(DrawerPanel p, boolean b) {
        return p.firstPaint = b;
    }

    static int getX(DrawerPanel p) {
        return p.highlightX;
    }

    static int setX(DrawerPanel p, int x) {
        return p.highlightX = x;
    }

    static int getY(DrawerPanel p) {
        return p.highlightY;
    }

    static int setY(DrawerPanel p, int y) {
        return p.highlightY = y;
    }

    static int getWidth(DrawerPanel p) {
        return p.itemWidth;
    }

    static int getPosition(DrawerPanel p) {
        return p.pixelOffset;
    }

    static Sprite getSprite(DrawerPanel p) {
        return p.highlight;
    }

    static AnimationThread getAnimator(DrawerPanel p) {
        return p.animThread;
    }

    static AnimationThread setAnimator(DrawerPanel p, AnimationThread t) {
        return p.animThread = t;
    }

    /**
     * Stores the transition thread; passing null clears it so the next refresh starts a new one.
     */
    static AnimationThread3 clearWorker(DrawerPanel p, AnimationThread3 t) {
        return p.transition = t;
    }

    static ScrollAnimator setAnimator(DrawerPanel p, ScrollAnimator a) {
        return p.scroller = a;
    }

    static long setStartTime(DrawerPanel p, long t) {
        return p.timeMark = t;
    }

    static long getStartTime(DrawerPanel p) {
        return p.timeMark;
    }

    static long setElapsed(DrawerPanel p, long t) {
        return p.lastTick = t;
    }

    static long getElapsed(DrawerPanel p) {
        return p.lastTick;
    }

    static Image[] getCursorImages(DrawerPanel p) {
        return p.altImages;
    }

    static int setStartX(DrawerPanel p, int x) {
        return p.dragOffset = x;
    }

    static int getDelta(DrawerPanel p) {
        return p.dragOffset;
    }

    /**
     * Sets the shared pixel offset that paint applies to moving parts.
     */
    static int setSlideOffset(DrawerPanel p, int x) {
        return p.pixelOffset = x;
    }

    static void stepIndex(DrawerPanel p) {
        p.stepIndex();
    }

    /**
     * Drops the slider reference once a slide has ended.
     */
    static void stopMotion(DrawerPanel p) {
        p.slider = null;
    }

    /**
     * Instance forms of the timing and direction accessors, for helpers that hold a panel
     * reference.
     */
    final long setStartTime(long t) {
        return timeMark = t;
    }

    final long getStartTime() {
        return timeMark;
    }

    final long setElapsed(long t) {
        return lastTick = t;
    }

    final long getElapsed() {
        return lastTick;
    }

    final int getDirection() {
        return direction;
    }

    final BookCanvas getCanvas() {
        return canvas;
    }

    /**
     * Unlike the static moveBy, this sets pixelOffset rather than textCursor.
     */
    final int moveBy(int offset) {
        return pixelOffset = offset;
    }

    final int getOffset() {
        return pixelOffset;
    }

    /** Commits the animated row step, as the plain key path does. */
    final void stopAnimation() {
        applyStep();
    }

    final ScrollAnimator setAnimator(ScrollAnimator a) {
        return scroller = a;
    }
}
