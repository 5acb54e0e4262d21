/*
 * Shows one page of a book's contents as a right-aligned list: each row's glyph codes are drawn
 * from a right start point leftwards, and the selected row sits on a cursor bar between two cap
 * images. loadPages collects the entries whose parent column in owner.pageRanges equals the page
 * id. loadVisibleLines reads only the rows currently in the window from "/0/c.bin" at the offsets
 * in owner.pageOffsets. Key, soft-key and touch handlers move the selection with wrap-around, step
 * into '$' sub pages using pageStack/indexStack, and either open '#' entries as a BookPage or
 * store them in the "signRS" record store. When the selected row is wider than the area, paint
 * starts a TextScrollTask2 timer, which reads and moves scrollX through the static accessors at
 * the end of the class.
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
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

// Scrollable list of book entries with a selection cursor, a page counter
// and horizontal scrolling of the selected line. Only the visible lines
// are loaded from the resource file.
public final class BookPageView {
    
    // Owning canvas
    private BookCanvas owner;
    
    // Screen position and size of the list
    private short originX, originY, width, height;
    /**
     * Vertical draw position: paint resets it to originY and advances it by lineHeight for each
     * row, and drawLine draws at it.
     */
    private short lineY;
    /**
     * Row height in pixels, at least 45 or the main font height if that is larger; visibleCount is
     * height divided by this.
     */
    private short lineHeight;
    /**
     * Right limit of the text area, just left of the right cap image; the '#'/'$' marker images
     * are right-aligned here and unselected text starts one marker width to its left.
     */
    private short rightEdge;
    /**
     * Two rows handed to owner.itemListMenu.setItems: row 0 is a fixed code list and row 1 is
     * owner.altKeyCodes; openItem rebuilds both rows the same way before using the menu.
     */
    private short[][] tabPattern = new short[2][];
    
    // Current page, first visible line and number of visible lines
    private int currentPage, firstVisible, visibleCount;
    // Number of lines on the current page
    private int pageCount;
    // Index of the selected line
    private int currentIndex;
    // Line X and Y coordinates for clicking
    private short[][] hitBoxes;
    // Marker images drawn at the right edge of a line
    private Image markerImage, markerImageAlt;
    // True if the selected line has to be scrolled
    private boolean needsScroll;
    // Flag shared with the scroll task
    private boolean scrollEnabled;
    // True if going back from the top page restores the previous screen
    private boolean restorePending;
    private boolean confirmPending;
    // Text scroll offset and start position of the selected line
    private short scrollOffset, scrollX;
    // Scroll TimerTask
    private TextScrollTask2 scrollTask = null;
    // Scroll Timer
    private Timer scrollTimer = null;
    // Strip of the cursor bar
    private TiledLayer cursor;
    // Stacks of the parent pages and their selected indices
    private Stack indexStack, pageStack;
    // Line ids of the page and their decoded glyphs and states
    private Vector pageIds, pageLines[];
    /**
     * Per-line state parallel to pageLines: 0 means not read yet, -1 a line whose data starts with
     * '#', -2 one starting with '$'. A line starting with anything else stays 0 and is therefore
     * read again on each loadVisibleLines pass that covers it.
     */
    private byte lineStates[];
    /**
     * Y of the selected row during the last paint; the caps and cursor bar are centred on this
     * row.
     */
    private short lastLineY;
    // Maps display row -> actual line index
    private int[] pageOrder;
    
    // True while this view is the active screen
    private boolean active;
    // Record store
    private RecordStore recordStore;
    
    /**
     * Monitor held for the whole of paint.
     */
    private final Object lock = new Object();
    
    /**
     * Builds the view already showing page 0 with the first line selected, and makes it the active
     * screen (screenMode 2, inverted game board).
     */
    public BookPageView(BookCanvas mb, int x, int y, int w, int h, boolean visible) {
        owner = mb;
        originX = (short) x;
        originY = (short) y;
        width = (short) w;
        height = (short) h;
        restorePending = true;
        
        try {
            markerImage = Image.createImage("/gfx/53.png");
            markerImageAlt = Image.createImage("/gfx/54.png");
        } catch (IOException e) {}     

        pageStack = new Stack();
        indexStack = new Stack();
        needsScroll = false;

        // Create the main list (page 0)
        owner.hideAllScreens();
        // The inverted board state is undone by the back key only when leaving from the root page.
        owner.gameBoard.setInverted(true);
        active = true;
        
        BookCanvas.screenMode = 2;
        // Must be set before loadPages, because loadPages divides height by it to get
        // visibleCount.
        lineHeight = (short) Math.max(45, BitmapFont.mainHeight);
        
        firstVisible = 0;
        // Allocates the per-line arrays; loadVisibleLines indexes into them, so it has to follow.
        loadPages(0);
        loadVisibleLines();
        
        rightEdge = (short) (originX + width - owner.rightCapImage.getWidth());
        lineY = originY;
        currentIndex = 0;
        
        // Push the first page to the stack
        pageStack.push("0");
        // The selected row starts unscrolled at the same x as the other rows.
        scrollX = (short) (rightEdge - markerImage.getWidth());
        
        // Create the cursor image
        cursor = new TiledLayer(width - owner.leftCapImage.getWidth() - owner.rightCapImage.getWidth(), 1, owner.tileSet, owner.tileSet.getWidth(), owner.tileSet.getHeight());
        // Fills every cell of the single row with tile 1.
        cursor.fillCells(0, 0, width - owner.leftCapImage.getWidth() - owner.rightCapImage.getWidth(), 1, 1);
        tabPattern[0] = new short[] { 123, 121, 8, 129, 38 };
        tabPattern[1] = owner.altKeyCodes;
        owner.itemListMenu.setItems(tabPattern);
        
        // On touch devices the virtual keypad is switched to state 1 and input mode 1 is selected.
        if (BookCanvas.touchEnabled) {
            owner.virtualKeypad.setState(1);
            BookCanvas.inputMode = 1;
        }
    }
    
    // Performs drawing for the current screen
    
    public final void paint(Graphics g) {
        synchronized (lock) {
        // Rows are laid out from the top of the area on every paint, so lineY must be reset here.
        lineY = originY; // Position to draw items
        // Clips off the right cap column so that long rows do not draw over it.
        g.setClip(originX, originY, width - owner.rightCapImage.getWidth(), height);
        
        // Lines to screen
        hitBoxes = new short[visibleCount][2];
        for(int i = firstVisible, ix = 0; i < firstVisible + visibleCount; ++i, ++ix) {
            // Update hit boxes
            if (ix < visibleCount) {
                hitBoxes[ix][0] = originX;            
                hitBoxes[ix][1] = (short) (lineY + 2);
            }
            
            // pageOrder maps the list position to the line index; it is filled as an identity map,
            // so position i draws line i.
            if (i == currentIndex) {
                // Cursor item text
                drawLine(g, pageOrder[i], true);
            } else {
                // Regular item text
                drawLine(g, pageOrder[i], false);
            }
            lineY += lineHeight;
        }
        
        // drawLine sets needsScroll only while no scroll timer exists. The task starts after 2000
        // ms and runs every 250 ms from the right start position. The flag is cleared so the next
        // paint does not start a second timer.
        if(needsScroll){
            scrollX = (short) (rightEdge - markerImage.getWidth());
            scrollTimer = new Timer();
            scrollTask = new TextScrollTask2(this);
            scrollTimer.scheduleAtFixedRate(scrollTask,2000,250);
            needsScroll = false;
        }
        
        // Full-screen clip for the caps, cursor bar, counter and footer, which lie outside the
        // list area.
        g.setClip(0, 0, BookCanvas.screenWidth, BookCanvas.screenHeight);
        
        // Caps, cursor bar and counter are drawn only when the page has lines; an empty page shows
        // just the first footer label.
        if (pageCount > 0) {
            g.drawImage(owner.rightCapImage, (originX + width - 1),
            (lastLineY + (lineHeight / 2)),
            Graphics.VCENTER | Graphics.RIGHT);
            // Left cap
            g.drawImage(owner.leftCapImage, originX, (lastLineY + (lineHeight / 2)),
            Graphics.VCENTER | Graphics.LEFT);
            
            // Cursor bar
            cursor.setPosition((originX + owner.leftCapImage.getWidth()),
            (lastLineY + (lineHeight / 2)) - (owner.tileSet.getHeight() / 2));
            // Drawn after the rows, on the row recorded in lastLineY.
            cursor.paint(g);
            
            // Draws the "current / total" counter near the bottom of the screen.
            drawPageNumbers(g);
            if (BookCanvas.touchEnabled)
                owner.virtualKeypad.setIcons(owner.labelFive, owner.labelSeven, owner.labelEight);
            else
                owner.gameBoard.drawFooter(g, owner.labelFive, owner.labelSeven, owner.labelEight, false);
        } else {
            if (BookCanvas.touchEnabled)
                owner.virtualKeypad.setIcons(owner.labelFive, null, null);
            else
                owner.gameBoard.drawFooter(g, owner.labelFive, null, null, false);
        }
        }
    }
    
    /**
     * Обработчик событий ввода
     * @param keyCode
     * @param pointerX
     * @param pointerY
     * @param elapsed
     */
    public final void handleInput(int keyCode, int pointerX, int pointerY, long elapsed) {
        // A nonzero elapsed time is a fling. An AnimationTask is started every 25 ms, and any
        // running fling timer is cancelled first so that only one task drives the list.
        if (elapsed != 0) {
            if (owner.flingTimer == null) {
                owner.flingTimer = new Timer();
                owner.animationTask = new AnimationTask(owner.flingTimer, this, keyCode);
                owner.flingTimer.schedule(owner.animationTask, 0, 25);
            } else {
                owner.flingTimer.cancel();
                owner.flingTimer = null;

                owner.flingTimer = new Timer();
                owner.animationTask = new AnimationTask(owner.flingTimer, this, keyCode);
                owner.flingTimer.schedule(owner.animationTask, 0, 25);
            }
            return;            
        } else {
        
            // Code 3 moves the selection down one line and code 4 moves it up one line; both wrap
            // at the ends.
            if (keyCode == 3) 
            {
                nextPage();
                return;
            }
            if (keyCode == 4) 
            {
                previousPage();
                return;
            }
        
            // A tap stops any fling in progress before it is resolved against the row hit boxes.
            if (keyCode == 1) {
                if (owner.flingTimer != null) {
                    owner.flingTimer.cancel();
                    owner.flingTimer = null;
                }
                selectAt(pointerX, pointerY);
            }
        }
    }
    
    /**
     * Resolves a tap to a row, then walks the selection there one step at a time with
     * nextPage/previousPage so the window scrolling and wrap rules apply. If the keypad allows it,
     * the tapped entry is then opened.
     */
    private void selectAt(int pX, int pY) {
        // A tap box spans the cursor bar plus both caps horizontally and one row height
        // vertically.
        int hitWidth = cursor.getWidth() + owner.rightCapImage.getWidth() + owner.leftCapImage.getWidth();
        int hitHeight = Math.max(45, BitmapFont.mainHeight);
        
        // The cursor bar's top-left corner is used to find which display row is currently
        // selected.
        int relX = cursor.getX();
        int relY = cursor.getY();

        // Row currently under the cursor bar
        int ix = 0;
        {
            int aWid = relX;
            int aHgt = relY;
        
            int zoneX = cursor.getWidth() + owner.rightCapImage.getWidth() + owner.leftCapImage.getWidth();
            // Vertical tolerance for matching the bar's corner to a row box; if no box matches, ix
            // stays 0.
            int zoneY = 25;
            
            if (hitBoxes != null && hitBoxes.length > 0) 
            {
                for (int o = 0; o < hitBoxes.length; ++o) 
                {
                    if (aWid >= hitBoxes[o][0] && aHgt >= hitBoxes[o][1] && aWid <= (hitBoxes[o][0] + zoneX)
                        && aHgt <= (hitBoxes[o][1] + zoneY)) 
                    {
                        ix = o;
                        break;
                    }
                }
            }
        }
            
        if (hitBoxes != null && hitBoxes.length > 0) 
        {
            for (int i = 0; i < hitBoxes.length; ++i) 
            {
                if (pX >= hitBoxes[i][0] && pY >= hitBoxes[i][1] && pX <= (hitBoxes[i][0] + hitWidth)
                    && pY <= (hitBoxes[i][1] + hitHeight)) 
                {
                    // Example: the selection is on display row 1 and row 3 is tapped, so s = 2 and
                    // nextPage runs twice. Tapping the selected row gives s = 0, so only openItem
                    // follows.
                    if(ix > i)
                    {
                        int s = ix-i;
                        for(int k = 0; k < s; k++)
                            previousPage();
                    } 
                    else
                    {
                        int s = i-ix;
                        for(int k = 0; k < s; k++)
                            nextPage();
                    }
        
                    // Tapping a row both moves the selection and opens it, but only when the
                    // keypad's needsRedraw flag is set.
                    if (owner.keypad.needsRedraw) openItem();
                }
            }
        }
    }
    
    // Soft key and navigation key handler
    
    public final void handleSoftKey(int keyCode) {
        // Every branch except -7 does nothing unless owner.keypad.needsRedraw is set.
        switch (keyCode) {
            // Stops the title scroll and hands over to a new EventListener opened with
            // returnToMain. On a non-empty page, the selected entry's id is passed to markOpened.
            case -7:
                if(scrollTimer != null) {
                    scrollTimer.cancel();
                    scrollTimer = null;
                    scrollTask = null;
                }
                owner.slideOffset = -BookCanvas.screenWidth;
                if (BookCanvas.touchEnabled) owner.virtualKeypad.stopAnimation();
                owner.chapterList = new EventListener(owner, originX, originY, width, height);
                owner.chapterList.returnToMain = true;
                if (!pageIds.isEmpty())
                    owner.chapterList.markOpened(Integer.parseInt(pageIds.elementAt(pageOrder[currentIndex]) + ""));
                new TransitionAnimator(owner, 2, new boolean[] { true, true });
                return;
                
            // Inside a sub page this pops back to the parent page. On the root page it tears the
            // view down and returns to the previous screen.
            case -6:  // Back
                if (!owner.keypad.needsRedraw) return;
                if(scrollTimer != null) {
                    scrollTimer.cancel();
                    scrollTimer = null;
                    scrollTask = null;
                }
                if (BookCanvas.touchEnabled)
                    owner.virtualKeypad.stopAnimation();
                if (pageStack.size() > 1) {
                    owner.slideOffset = BookCanvas.screenWidth;
                    // The popped value is the parent page id that openItem pushed.
                    currentPage = Integer.parseInt(pageStack.pop() + "");
                    
                    // Must run before the index is used below, because it resets visibleCount and
                    // pageCount for the restored page.
                    loadPages(currentPage);
                    currentIndex = Integer.parseInt(indexStack.pop() + "");
                    if(owner.scrollBar.isActive()){
                        owner.scrollBar.setPaging(pageCount - visibleCount, lineHeight);
                        owner.scrollBar.scrollBy(currentIndex - visibleCount + 1);
                    }
                    // Puts the restored selection on the bottom visible row. Example: visibleCount
                    // 5 and index 7 give rows 3 to 7; index 2 gives -2, which is clamped to 0.
                    firstVisible = currentIndex - visibleCount + 1;
                    if(firstVisible < 0)
                        firstVisible = 0;
                    loadVisibleLines();
                    lineY = originY;
                    scrollX = (short) (rightEdge - markerImage.getWidth());
                    
                    owner.gameBoard.stopTimer();
                    owner.gameBoard.stopAnimation();
                    
                    // The transition flags differ from the forward transition used when entering a
                    // sub page.
                    new TransitionAnimator(owner, 2, new boolean[] { true, false });
                } else {
                    owner.gameBoard.setSimpleMode(false);
                    // Scroll bar bounds for the non-full-screen layout, the same ones resetView
                    // uses when MBook.FULLSCR is not 1.
                    owner.scrollBar.setBounds(MBook.BORDER_LEFT, MBook.BORDER_UP + 3, BookCanvas.screenHeight - MBook.BORDER_DOWN - 3);

                    if (restorePending) {
                        // Reset the status bar
                        owner.gameBoard.stopTimer();
                        owner.gameBoard.setInverted(false);

                        if (owner.banner != null) {
                            owner.banner.stop();
                            owner.banner = null;
                        }
                        if (owner.banner != null) {
                            owner.banner.stop();
                            owner.banner = null;
                        }
                        owner.slideOffset = BookCanvas.screenWidth;
                        // The drawer panel is resumed and the transition style depends on
                        // MBook.MSHOW.
                        owner.drawerPanel.resume();
                        if(MBook.MSHOW == 0) {
                            new TransitionAnimator(owner, 2, new boolean[] { false, false });
                        }
                        else
                        {
                            new TransitionAnimator(owner, 2, new boolean[] { true, false });
                        }
                        // Dropping the owner's reference ends this view; a new one is built from
                        // page 0 next time.
                        owner.bookPageView = null;
                    }
                }
                return;
                
            // -5 opens the selected entry, and -2 and -1 move the selection down and up.
            case -5:
                if (!owner.keypad.needsRedraw) return;
                openItem();
                return;
            case -2:
                if (!owner.keypad.needsRedraw) return;
                nextPage();
                return;
            case -1:
                if (!owner.keypad.needsRedraw) return;
                previousPage();
                return;
            default:
                return;
        }
    }
    
    /**
     * Load the lines of the given page into the list
     * @param pageID The page to load
     */
    private void loadPages(int pageID) {
        // Integer division: for example height 300 and lineHeight 45 give 6 visible rows.
        visibleCount = height / lineHeight;    // Calc # of visible lines
        
        // Create the line id vector
        pageIds = new Vector();
        
        // Collect the lines belonging to the page
        for (int x = 1; x < owner.pageRanges.length; ++x) {
            // Index 0 of pageRanges is skipped. An entry belongs to the page when its first column
            // equals the page id, and its index is stored as a string id. Entries keep ascending
            // index order.
            if (owner.pageRanges[x][0] == pageID)
                pageIds.addElement(x + "");
        }
        
        // Set page count for paging purposes
        pageCount = pageIds.size();
        
        pageLines = new Vector[pageCount];
        // Resetting every state to 0 makes loadVisibleLines re-read all lines of the new page.
        lineStates = new byte[pageCount];
        pageOrder = new int[pageCount];
        
        for (int x = 0; x < pageLines.length; ++x) {
            pageLines[x] = null;
            lineStates[x] = 0;
            pageOrder[x] = x; // Natural display order
        }
        
            // Paging range is lines minus visible rows; the bar is then turned off below if
            // everything fits on screen.
            owner.scrollBar.setPaging(pageCount - visibleCount, lineHeight);
            owner.scrollBar.setActive(true);
        
        
        // Check and see if the number of lines is less than the page size
        if (pageCount <= visibleCount) {
            // Change the page size to miminum value
            visibleCount = pageCount;
            // Example: 3 lines with room for 6 rows shows 3 rows and no scroll bar.
            owner.scrollBar.setActive(false);
        }
        
        // Clear key array
        owner.keypad.clear();
    }
    
    /**
     * Load the content of the visible lines
     */
    private void loadVisibleLines() {
        // BookCanvas.started is false while the lines are read and set back to true at the end.
        BookCanvas.started = false;
        
        // Load the content of the visible lines
        for (int x = firstVisible; x < firstVisible + visibleCount; ++x) {
            // Only load those lines which weren't previously read
            if (lineStates[x] == 0) {
                // Create a string buffer to hold the line being read
                StringBuffer line = new StringBuffer();
                // Created before the read, so a failed read leaves an empty or partial vector
                // instead of null for drawLine.
                pageLines[x] = new Vector();
                
                try {
                    // The resource is opened again for each line. The line's bytes are found by
                    // skipping pageOffsets[id][0] bytes and reading pageOffsets[id][1] bytes.
                    InputStream is = Sprite.openResource("/0/c.bin");
                    // Get the ID of the line to read
                    int id = Integer.parseInt(pageIds.elementAt(x) + "");
                    byte[] read = new byte[owner.pageOffsets[id][1]];
                    is.skip(owner.pageOffsets[id][0]);
                    is.read(read, 0, read.length);
                    is.close();
                    // The first byte marks the line type
                    if ((char) read[0] == '#') lineStates[x] = -1;
                    else if ((char) read[0] == '$') lineStates[x] = -2;
                    
                    // Every three digits encode one glyph code
                    for (int s = 1, t = 1; s < read.length; ++s) {
                        // Digits are gathered in groups of three; t advances together with s from
                        // 1, so a group closes at bytes 3, 6, 9 and so on.
                        line.append((char) read[s]);
                        
                        if ((t % 3) == 0) {
                            // Subtracts 100 and wraps negatives into 0 to 255. Example: "350"
                            // gives 250, and "050" gives -50 and then 206.
                            short value = (short) (Short.parseShort(line.toString()) - 100);
                            if (value < 0) value += 256;
                            pageLines[x].addElement(value + "");
                            line.delete(0, line.length());
                        }
                        
                        ++t;
                    }
                } catch (Exception e) {
                }
            }
        }
        BookCanvas.started = true;
    }
    
    /**
     * Draws line x from right to left at lineY and then its marker image. The local width holds
     * the advance of the last base glyph.
     */
    private void drawLine(Graphics g, int x, boolean selected) {
        short width = 0;
        
        if (selected) {
            // The selected row starts at scrollX, which the scroll task moves, so the row can
            // slide across the area.
            short startX = scrollX;

            for (int t = 0; t < pageLines[x].size(); ++t) {
                short value = Short.parseShort(pageLines[x].elementAt(t) + "");
                // A base glyph is drawn and the pen moves left by its width. A diacritic is drawn
                // at startX + width, the x of the previous base glyph, and does not advance the
                // pen.
                if (!BookCanvas.isDiacritic(value)) {
                    // Write the character
                    MBook.fonts.drawMain(g, startX, lineY, value);
                    // Increase counter width
                    width = (short) BitmapFont.mainWidth(value);
                    // Shift destination
                    startX -= width;
                } else {
                    MBook.fonts.drawMain(g, startX + width, lineY, value);
                }
                
                // How far the text has passed the left edge, read by the scroll task through
                // getScrollOffset; it is negative while the text still fits.
                this.scrollOffset = (short) (originX - startX);
                // Drawing stops after the first glyph that crosses originX. A scroll is requested
                // only if no scroll timer is already running.
                if (startX < originX) {
                    if(scrollTimer == null) {
                        needsScroll = true;
                    }
                    break;
                }
            }
            // Records the selected row's y for the cursor bar and caps drawn later in paint.
            lastLineY = lineY;
        } else {
            // Unselected rows are never scrolled; they are cut off at the left edge in the same
            // way.
            short startX = (short) (rightEdge - markerImage.getWidth());
            for (int t = 0; t < pageLines[x].size(); ++t) {
                short value = Short.parseShort(pageLines[x].elementAt(t) + "");
                if (!BookCanvas.isDiacritic(value)) {
                    // Write the character
                    MBook.fonts.drawMain(g, startX, lineY, value);
                    // Increase counter width
                    width = (short) BitmapFont.mainWidth(value);
                    // Shift destination
                    startX -= width;
                } else {
                    MBook.fonts.drawMain(g, startX + width, lineY, value);
                }
                if (startX < originX) {
                    break;
                }
            }
        }
        if (lineStates[x] == -1) {
            g.drawImage(markerImage, rightEdge, (lineY + (lineHeight / 2)),
            Graphics.VCENTER | Graphics.RIGHT);
        } else if (lineStates[x] == -2) {
            g.drawImage(markerImageAlt, rightEdge, (lineY + (lineHeight / 2)),
            Graphics.VCENTER | Graphics.RIGHT);
        }
    }
    
    // Moves the selection up
    
    private void previousPage() {
        // Stopping the timer lets paint start a fresh scroll for the newly selected row if that
        // row overflows.
        if(scrollTimer != null) {
            scrollTimer.cancel();
            scrollTimer = null;
            scrollTask = null;
        }
        // Moving up from the top visible row either wraps or scrolls the window; otherwise only
        // the selection moves.
        if (currentIndex == firstVisible) {
            if (firstVisible == 0) {
                currentIndex = pageCount - 1;
                // Wraps to the last line with the last window shown. Example: 10 lines and 6 rows
                // give firstVisible 4 and currentIndex 9.
                firstVisible = (pageCount - visibleCount);
                
                loadVisibleLines();
                owner.scrollBar.scrollToEnd();
            } else {
                --firstVisible;
                --currentIndex;
                loadVisibleLines();
                owner.scrollBar.scrollBy(-1);
            }
        } else {
            --currentIndex;
        }
        // The new selection starts unscrolled.
        scrollX = (short) (rightEdge - markerImage.getWidth());
        lineY = originY;
        owner.repaint();
    }
    
    // Moves the selection down
    
    private void nextPage() {
        if(scrollTimer != null) {
            scrollTimer.cancel();
            scrollTimer = null;
            scrollTask = null;
        }
        lineY = originY;
        scrollX = (short) (rightEdge - markerImage.getWidth());
        // Check and see if we filled this page, and if more remain on next page
        if ((firstVisible + visibleCount) < pageCount && currentIndex - firstVisible == (visibleCount - 1)) {
            // Shift the page down
            ++firstVisible;
            ++currentIndex;

            loadVisibleLines();
            owner.scrollBar.scrollBy(1);
        } else if (currentIndex == pageCount - 1) {
            // Reset the page showing to the first
            firstVisible = 0;
            currentIndex = 0;
            loadVisibleLines();

            owner.scrollBar.reset();
        } else {
            // Select the next item
            ++currentIndex;
        }
        owner.repaint();
    }

    // Returns the ID of the selected line
    public final int getPageId() {
        // Id of the selected entry, or 0 when the page has no lines.
        if (!pageIds.isEmpty()) {
            return Integer.parseInt(pageIds.elementAt(pageOrder[currentIndex]) + "");
        } else {
            return 0;
        }
    }
    
    private void openItem() {
        // Does nothing on an empty page. '#' entries go through the item menu; '$' entries open a
        // sub page.
        if (visibleCount > 0) {
            if(scrollTimer != null) {
                scrollTimer.cancel();
                scrollTimer = null;
                scrollTask = null;
            }
            if (lineStates[pageOrder[currentIndex]] == -1) {
                tabPattern[0] = new short[] { 123, 121, 8, 129, 38 };
                tabPattern[1] = owner.altKeyCodes;
                owner.itemListMenu.setItems(tabPattern);
                // Index -1 or 0 opens the entry; index 1 adds it to the record store.
                switch (owner.itemListMenu.getSelectedIndex()) {
                    case -1:
                    case 0:
                        // Open the selected entry
                        owner.itemListMenu.handleCommand(-7);
                        confirmPending = false;
                        owner.gameBoard.stopTimer();
                        owner.gameBoard.stopAnimation();
                        owner.hideAllScreens();
                        if (BookCanvas.touchEnabled) {
                            owner.virtualKeypad.setState(1);
                            owner.virtualKeypad.stopAnimation();
                        }
                        String id = String.valueOf(Integer.parseInt(pageIds.elementAt(pageOrder[currentIndex]) + ""));
                        // The file name gets a "-1" suffix when owner.indexOfPage finds the id.
                        // Example: id 17 opens "/0/17.dat" or "/0/17-1.dat".
                        if(owner.indexOfPage(Integer.parseInt(id)) != -1)
                            id += "-1";
                        owner.searchList = new Vector();
                        owner.slideOffset = -BookCanvas.screenWidth;
                        owner.bookPage = new BookPage(owner, originX, originY, width, height,
                            "/0/" + id + ".dat");
                        owner.bookmarkList = null;
                        
                        owner.bookPage.clockOn = true;
                        
                        new TransitionAnimator(owner, 6, new boolean[] { true, false });
                        return;
                    case 1:
                        // Add the current line to the record store
                        saveSignRecord();
                        owner.itemListMenu.handleCommand(-7);
                        if (BookCanvas.touchEnabled) {
                            BookCanvas.inputMode = 1;
                            owner.virtualKeypad.setState(1);
                        } else {
                            owner.gameBoard.requestStart(true);
                        }
                        confirmPending = false;
                        owner.repaint();
                        break;
                }
            } else if (lineStates[pageOrder[currentIndex]] == -2) {
                // Enter the sub page of the selected line
                owner.slideOffset = -BookCanvas.screenWidth;
                // Saves the parent page and the selected index so that Back can restore both.
                pageStack.push(currentPage + "");
                indexStack.push(pageOrder[currentIndex] + "");
                currentPage = Integer.parseInt(pageIds.elementAt(pageOrder[currentIndex]) + "");
                currentIndex = 0;
                firstVisible = 0;
                // Reloads the arrays for the sub page and resets the window to its first line.
                loadPages(currentPage);

                loadVisibleLines();
                lineY = originY;
                scrollX = (short) (rightEdge - markerImage.getWidth());

                owner.gameBoard.stopTimer();
                owner.gameBoard.stopAnimation();
                if (BookCanvas.touchEnabled)
                    owner.virtualKeypad.stopAnimation();
                new TransitionAnimator(owner, 6, new boolean[] { true, false });
            }
        }
    }
    
     /**
     * Called when this view becomes the active screen
     */
    public final void resetView() {
        // Brings the view back as the active screen: it recomputes the row count and scroll bar
        // layout for the current screen mode and keeps the selected line in view.
        if(scrollTimer != null) {
            scrollTimer.cancel();
            scrollTimer = null;
            scrollTask = null;
        }
        owner.hideAllScreens();
        active = true;
        
        // Recomputed from height because loadPages may have clamped it to a smaller page.
        visibleCount = height / lineHeight;

        // In full-screen mode the scroll bar starts near the top-left of the screen; otherwise it
        // is placed inside MBook's borders.
        if(MBook.FULLSCR == 1) {
            owner.gameBoard.setSimpleMode(true);
            owner.scrollBar.setBounds(0, 2,
                    BookCanvas.screenHeight - MBook.BORDER_DOWN - 2);
        }
        else {
            owner.gameBoard.setSimpleMode(false);
            owner.scrollBar.setBounds(MBook.BORDER_LEFT, MBook.BORDER_UP + 3,
                    BookCanvas.screenHeight - MBook.BORDER_DOWN - 3);
        }
            owner.scrollBar.setPaging(pageCount - visibleCount, lineHeight);

        // Check and see if the number of lines is less than the page size
        if (pageCount <= visibleCount) {
            // Change the page size to miminum value
            visibleCount = pageCount;
            owner.scrollBar.setActive(false);
        } else {
            owner.scrollBar.setActive(true);
            owner.scrollBar.scrollBy(currentIndex - visibleCount + 1);
        }

        // Same placement as Back: the selection becomes the bottom visible row, clamped at 0.
        firstVisible = currentIndex - visibleCount + 1;
        if(firstVisible < 0)
            firstVisible = 0;
        loadVisibleLines();

        BookCanvas.screenMode = 2;
        restorePending = true;
        lineY = originY;
    }
    
    // Draw the index of the current line and the number of lines

    private void drawPageNumbers(Graphics g) {
        // Draws "current / total" around the horizontal centre, at lineHeight plus 15 pixels above
        // the bottom of the screen. Glyph 228 sits between the two numbers.
        Vector indexCodes = new Vector();
        Vector countCodes = new Vector();
        // Map current position and item count
        indexCodes = BookCanvas.numberToWords(currentIndex + 1);
        countCodes = BookCanvas.numberToWords(pageCount);
        int loc = BookCanvas.screenWidth / 2;
        int offset = BookCanvas.screenHeight - 15 - lineHeight;
        // Draw the separator glyph in the middle
        MBook.fonts.drawAlt(g, loc + BitmapFont.altWidth(228) / 2, offset, 228);
        // Draw the line count
        loc += BitmapFont.altWidth(228);
        // The total is drawn rightwards, and loc is advanced by each glyph's width before that
        // glyph is drawn.
        for (int x = 0; x < countCodes.size(); ++x) {
            loc += BitmapFont.altWidth(Integer.parseInt(countCodes.elementAt(x) + ""));
            MBook.fonts.drawAlt(g, loc, offset, Integer.parseInt(countCodes.elementAt(x) + ""));
        }
        // Draw current index
        loc = BookCanvas.screenWidth / 2 - BitmapFont.altWidth(228);
        // The current index is drawn leftwards from the separator, last element first, so the
        // sequence ends next to the separator.
        for (int x = indexCodes.size() - 1; x >= 0; --x) {
            MBook.fonts.drawAlt(g, loc, offset, Integer.parseInt(indexCodes.elementAt(x) + ""));
            loc -= BitmapFont.altWidth(Integer.parseInt(indexCodes.elementAt(x) + ""));
        }
    }
    
    // Saves the selected line into the record store

    private void saveSignRecord() {
        // A StringBuffer used to build the record values
        StringBuffer buffer = new StringBuffer();
        // Whether the line is already stored
        boolean exists = false;
        // Builds a record of the form "/0/<id>.dat:0:0:<glyph>:<glyph>...". Example: id 17 with
        // glyphs 250 and 206 gives "/0/17.dat:0:0:250:206". The record is added only if no
        // identical record exists, and a different banner is shown for each outcome.
        String record = new String();
        try {
            // Open up the record store
            recordStore = RecordStore.openRecordStore("signRS", true);
            
            // Get the file of the selected line
            String id = String.valueOf(Integer.parseInt(pageIds.elementAt(currentIndex) + ""));
            // Same file-name rule as opening the entry, so the stored path matches what openItem
            // would load.
            if(owner.indexOfPage(Integer.parseInt(id)) != -1)
                id += "-1";

            // Append the file name to the string buffer
            buffer.append("/0/" + id + ".dat");
            // Colon separated fields
            buffer.append(":"); buffer.append(0); buffer.append(":"); buffer.append(0);
            
            // Save the glyph codes of the selected line
            for (int x = 0; x < pageLines[currentIndex].size(); ++x) {
                buffer.append(":");
                buffer.append(Integer.parseInt(pageLines[currentIndex].elementAt(x) + ""));
            }
            
            // Check to see if the current line is already in the record store
            RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
            // Compares the whole record string, so the same entry with the same glyphs is never
            // stored twice.
            while (re.hasNextElement()) {
                // Get the next record to compare
                record = new String(re.nextRecord());

                // If the records match then mark as found
                if (record.compareTo(buffer.toString()) == 0) {
                    exists = true;
                    break;
                }
            }
            
            // Add the line if it wasn't stored yet; show a banner either way
            if (!exists) {
                // On a new record the banner shows owner.altKeyCodes with signOnCodes; an existing
                // banner is updated and started again.
                recordStore.addRecord(buffer.toString().getBytes(), 0, buffer.length());
                if (owner.banner == null) {
                    owner.banner = new DelayedAction(owner, owner.altKeyCodes, owner.signOnCodes, 1000);
                    owner.banner.start();
                } else {
                    owner.banner.update(owner.altKeyCodes, owner.signOnCodes, 1000);
                    owner.banner.start();
                }
            } else {
                if (owner.banner == null) {
                    owner.banner = new DelayedAction(owner, owner.signOffCodes, owner.signOffFlags, 1000);
                    owner.banner.start();
                } else {
                    owner.banner.update(owner.signOffCodes, owner.signOffFlags, 1000);
                    owner.banner.start();
                }
            }
            // Close out the record store
            recordStore.closeRecordStore();
            // Cleared after a normal close so that the finally block does not close the store a
            // second time.
            recordStore = null;
        } catch (RecordStoreFullException rsfe) {
        } catch (RecordStoreNotFoundException snf) {
        } catch (RecordStoreException rse) {
        } finally {
            // After an exception the store is closed here. All record store errors are swallowed,
            // so a failed save shows no banner.
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e) {}
                recordStore = null;
            }
        }
    }
    
    /**
     * Applies a new area: it recomputes rightEdge, the start x, the row count clamped to the
     * page's line count, and a new cursor bar for the new width.
     */
    public final void setBounds(int startX, int startY, int width, int height) {
        originX = (short) startX;
        originY = (short) startY;

        this.width = (short) width;
        this.height = (short) height;
        this.rightEdge = (short) (originX + width - owner.rightCapImage.getWidth());
        lineY = originY; // Position to draw items
        scrollX = (short) (rightEdge - markerImage.getWidth());
        // Calc # of visible lines
        visibleCount = height / lineHeight;
        if (visibleCount > pageCount) visibleCount = pageCount;
            
        // Create the cursor image
        cursor = new TiledLayer((width - owner.leftCapImage.getWidth() - owner.rightCapImage.getWidth()), 1,
                                    owner.tileSet, owner.tileSet.getWidth(),
                                    owner.tileSet.getHeight());
        cursor.fillCells(0, 0, (width - owner.leftCapImage.getWidth() - owner.rightCapImage.getWidth()), 1, 1);
    }
    
    /**
     * Set to true by the constructor and by resetView.
     */
    public final boolean isActive() { return active; }
    
    public final void setActive(boolean v) { active = v; }

    // Accessors used by the scroll task

    static boolean setScrollEnabled(BookPageView view, boolean enabled) {
        view.scrollEnabled = enabled;
        return enabled;
    }

    static boolean isScrollEnabled(BookPageView view) {
        return view.scrollEnabled;
    }

    static short getScrollX(BookPageView view) {
        return view.scrollX;
    }

    static short getRightEdge(BookPageView view) {
        return view.rightEdge;
    }

    static Image getMarkerImage(BookPageView view) {
        return view.markerImage;
    }

    static short setScrollX(BookPageView view, short x) {
        view.scrollX = x;
        return x;
    }

    /**
     * Moves the selected row's start left by step pixels.
     */
    static short shiftScrollLeft(BookPageView view, int step) {
        return view.scrollX -= step;
    }

    static short setLineY(BookPageView view, short y) {
        view.lineY = y;
        return y;
    }

    static short getOriginY(BookPageView view) {
        return view.originY;
    }

    static BookCanvas getOwner(BookPageView view) {
        return view.owner;
    }

    /**
     * Value set by drawLine on the last paint of the selected row.
     */
    static short getScrollOffset(BookPageView view) {
        return view.scrollOffset;
    }

    /**
     * Moves the selected row's start right by step pixels.
     */
    static short shiftScrollRight(BookPageView view, int step) {
        return view.scrollX += step;
    }
}
