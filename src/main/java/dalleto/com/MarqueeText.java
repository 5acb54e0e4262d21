/*
 * Shows a scrollable list of entries, each drawn as a right-to-left run of bitmap-font glyphs
 * beside a pointer icon, and opens the chosen entry in the canvas's reader split into subpages.
 * The constructor parses an index resource into glyph tokens and per-entry markers, sizes the
 * visible window and scroll bar, and builds the highlight bar. paint then draws the visible rows,
 * records their bounds for touch hit tests, and starts a MarqueeTask timer when the selected entry
 * is wider than its row. Key, touch and command input move the selection with wrap-around, open an
 * entry by loading its data file and cutting it into subpages, page between subpages, return to
 * the list, or tear this screen down. paint holds the lock object while drawing.
 */
package dalleto.com;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class MarqueeText {
    /**
     * Minimum row height in pixels; the constructor uses the larger of this and the main font
     * height.
     */
    private static final int LINE_HEIGHT = 45;

    private BookCanvas canvas;
    private boolean active;
    
    private short left;
    private short top;
    private short right;
    private short height;
    private Image pointerImage;
    
    /**
     * firstVisible is the entry index of the top visible row, visibleCount the rows that fit
     * (clamped to pageCount), selectedIndex the highlighted entry, and pageCount the number of
     * entries found by loadPages.
     */
    private int firstVisible;
    private int visibleCount;
    private int selectedIndex;
    private int pageCount;
    
    /**
     * Set by drawLine when the selected entry's glyphs run past the left edge and no blink task
     * exists; paint consumes it to start the timer once.
     */
    private boolean blinkPending;
    
    private short rightEdge;  // får högra x-koordinaten för text (eller cursor)
    private short lineY;  // får y-koordinaten för raden som ska ritas upp
    
    private short lineHeight;

    private String resourcePath;
    /**
     * tokens holds glyph codes as strings, with -1 or -2 separating entries; markers holds, per
     * entry, the tokens index of its separator; offsets holds the start byte of each subpage of
     * the open entry and ends with the data length.
     */
    private Vector tokens;
    private Vector offsets;
    private Vector markers;
    
    private boolean redrawPending;
    
    private MarqueeTask blinkTask = null;  // timer task, blinkar textmarkering
    
    private Timer blinkTimer;
    private TiledLayer cursorLayer;
    private boolean showingPage;
    /**
     * Bytes of the open entry, with each subpage break byte and the final byte overwritten by -1.
     */
    private byte[] pageData;
    /**
     * Held by paint for the whole of its drawing.
     */
    private Object lock = new Object();
    
    private int subPageIndex;
    /**
     * y of the selected row, set by drawLine and used by paint to place the highlight bar after
     * all rows are drawn.
     */
    private short selectedY;
    
    /**
     * Starting x for the selected entry's glyphs; changed through the static accessors and reset
     * to rightEdge minus the pointer width on every selection change.
     */
    private short textX;
    /**
     * Per-row top-left corner as [x, y], indexed by entry index, rebuilt on each list paint and
     * read by handleTouch.
     */
    private short[][] lineBounds;
    private short currentToken;
    /**
     * How far the selected text reaches past the left edge: left minus the x after the last drawn
     * glyph, positive once it overflows.
     */
    private short offsetX;

    public MarqueeText(BookCanvas canvas, int left, int top, int right, int height) {
        this.canvas = canvas;
        this.left = (short) left;
        this.top = (short) top;
        this.right = (short) right;
        this.height = (short) height;
        try {
            pointerImage = Image.createImage("/gfx/60.png");
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        
        resourcePath = "/1/c.bin";
        
        blinkPending = false;
        showingPage = false;

        // On touch devices the virtual keypad state and input mode are switched before the list is
        // shown.
        if (BookCanvas.touchEnabled) {
            canvas.virtualKeypad.setState(1);
            BookCanvas.inputMode = 1;
        }

        canvas.hideAllScreens();
        active = true;
        canvas.gameBoard.setInverted(true);
        BookCanvas.screenMode = 10;
        // Must run before the sizing below, since it sets pageCount and fills tokens and markers.
        loadPages(resourcePath);

        // räkna ut andra parametrar
        rightEdge = (short) (this.left + this.right - canvas.rightCapImage.getWidth());
        // rightEdge, set just above, is the x just left of the right end cap, where the pointer
        // icon is right-aligned.
        lineY = this.top;

        // sätt variabler
        selectedIndex = 0;
        firstVisible = 0;
        
        // With a 30 px font this stays 45; with a 50 px font rows become 50 px.
        lineHeight = (short) Math.max(LINE_HEIGHT, BitmapFont.mainHeight);

        // Glyphs of the selected entry start at the left edge of the pointer icon.
        textX = (short) (rightEdge - pointerImage.getWidth());
        
        // Integer division drops a partial row: height 300 with 45 px rows gives 6. The scroll
        // range set next is the number of rows hidden below the window, e.g. 10 entries with 6
        // visible gives 4.
        visibleCount = this.height / lineHeight;  // beräkna antal synliga rader

        // initiera scroll bar
        canvas.scrollBar.setPaging(pageCount - visibleCount, lineHeight);
        canvas.scrollBar.setActive(true);

        // om det ryms alla rader i sidan så ska scrollbar inte visas
        if (pageCount <= visibleCount) {
            // Clamping keeps the paint loop and moveUp's wrap-around within the entries: 4 entries
            // with room for 6 gives visibleCount 4, so wrapping sets firstVisible to 0.
            visibleCount = pageCount;
            canvas.scrollBar.setActive(false);
        }

        // initiera marquee cursor layer
        cursorLayer = new TiledLayer((this.right - canvas.leftCapImage.getWidth() - canvas.rightCapImage.getWidth()), 1, canvas.tileSet,
                        canvas.tileSet.getWidth(), canvas.tileSet.getHeight());

        // One row of cells, every cell set to tile 1, forms the middle of the highlight bar
        // between the two end caps.
        cursorLayer.fillCells(0, 0, this.right - canvas.leftCapImage.getWidth() - canvas.rightCapImage.getWidth(), 1, 1);
        
        // vektor som lagrar start-offset för varje undersida
        offsets = new Vector();
    }

    /**
     * While an entry is open in the reader only the footer or keypad icons are set; otherwise the
     * visible rows and the highlight bar are drawn.
     */
    public final void paint(Graphics g) {
        synchronized(lock) {
            if (showingPage) {
                // visa markerad sida
                if (BookCanvas.touchEnabled) {
                    canvas.virtualKeypad.setIcons(canvas.labelFive, null, null);
                }
                else {
                    canvas.gameBoard.drawFooter(g, canvas.labelFive, null, null, false);
                }
            }
            else {
                // Rows are laid out from the top on every paint, so lineY is the running row
                // position that drawLine reads.
                lineY = top;
                
                // rita bakgrund och highlight
                if (BookCanvas.touchEnabled) {
                    canvas.virtualKeypad.setIcons(canvas.labelFive, null, canvas.labelFour);
                }
                else {
                    canvas.gameBoard.drawFooter(g, canvas.labelFive, null, canvas.labelFour, false);
                }
                
                // Sized so entry indices index it directly; rows before firstVisible stay zero and
                // handleTouch starts its scans at firstVisible.
                lineBounds = new short[firstVisible + visibleCount][2];
                // Clip keeps overflowing glyphs inside the list area, left of the right cap.
                g.setClip(left, top, right - canvas.rightCapImage.getWidth(), height);
                
                for (int addr = firstVisible; addr < firstVisible + visibleCount; addr++) {
                    if (addr < lineBounds.length) {
                        lineBounds[addr][0] = left;
                        lineBounds[addr][1] = lineY;
                    }
                    
                    // markers turns the row's entry index into the tokens index of its separator,
                    // where drawLine starts.
                    if (addr == selectedIndex) {
                        drawLine(g, Integer.parseInt(markers.elementAt(addr) + ""), true);
                    }
                    else {
                        drawLine(g, Integer.parseInt(markers.elementAt(addr) + ""), false);
                    }
                    
                    lineY += lineHeight;
                }
                
                // starta blinktimern vid behov
                if (blinkPending) {
                    // Runs only after the selected row was drawn and found to overflow: a 2 s
                    // delay, then a tick every 250 ms, with textX first reset to its start
                    // position.
                    textX = (short) (rightEdge - pointerImage.getWidth());
                    blinkTimer = new Timer();
                    blinkTask = new MarqueeTask(MarqueeText.this);
                    blinkTimer.scheduleAtFixedRate(blinkTask, 2000, 250);
                    blinkPending = false;
                }
                
                // Clip is reset so the end caps and tiled bar, drawn after the rows, are not cut;
                // all three are centred vertically on the selected row recorded by drawLine.
                g.setClip(0, 0, BookCanvas.screenWidth, BookCanvas.screenHeight);
                
                // cursor
                g.drawImage(canvas.rightCapImage, left + right - 1, selectedY + lineHeight / 2, (Graphics.VCENTER | Graphics.RIGHT));
                g.drawImage(canvas.leftCapImage, left, selectedY + lineHeight / 2, (Graphics.VCENTER | Graphics.LEFT));
                cursorLayer.setPosition(left + canvas.leftCapImage.getWidth(), selectedY + (lineHeight / 2) -
                                (canvas.tileSet.getHeight() / 2));
                cursorLayer.paint(g);
            }
        }
    }

    /**
     * Maps a tap to a row: first finds the row the highlight bar sits in (0 if none matches), then
     * the tapped row, steps the selection there through moveUp or moveDown so scrolling and the
     * scroll bar stay in step, and opens it. Both hit tests span the full bar width and 25 px down
     * from each row's top. Example: bar on row 5, tap on row 3 gives two moveUp calls, then
     * openPage.
     */
    private void handleTouch(int x, int y) {
        int lineWidth = cursorLayer.getWidth() + canvas.rightCapImage.getWidth() + canvas.leftCapImage.getWidth();
        int curX = cursorLayer.getX();
        int curY = cursorLayer.getY();
        
        // ta reda på det index som cursor står på just nu
        int currentIndex = 0;

        lineWidth = cursorLayer.getWidth() + canvas.rightCapImage.getWidth() + canvas.leftCapImage.getWidth();
    
        for (int a = firstVisible; a < lineBounds.length; a++) {
            if (curX >= lineBounds[a][0] && curY >= lineBounds[a][1] &&
                            curX <= lineBounds[a][0] + lineWidth &&
                            curY <= lineBounds[a][1] + 25) {
                            
                currentIndex = a;
                break;
            }
        }
        
        // hur många rader vi ska hoppa
        for (int a = firstVisible; a < lineBounds.length; a++) {
            if (x >= lineBounds[a][0] && y >= lineBounds[a][1] &&
                            x <= lineBounds[a][0] + lineWidth &&
                            y <= lineBounds[a][1] + 25) {
                if (currentIndex > a) {
                    // flytta upp
                    int ty = currentIndex - a;
                    for (int b = 0; b < ty; b++) this.moveUp();
                }
                else {
                    // flytta ner
                    int ty = a - currentIndex;
                    for (int b = 0; b < ty; b++) this.moveDown();
                }
                
                this.openPage();
            }
        }
    }

    /**
     * Key 3 moves down, key 4 up, and key 1 is a tap; any running fling animation is cancelled
     * first so it cannot keep moving the list after the tap.
     */
    public final void handleInput(int key, int keyCode, int pointerX, int pointerY, long time) {
        /**
         * Hanterar tangentbordsinmatning.
        */

        // villkoret är alltid sant, övriga grenar nås aldrig
        if (0L == 0L) {
            // kolla om tangent trycktes ner
            if (key == 3) {
                moveDown();
            }
            else if (key == 4) {
                moveUp();
            }
            else if (key == 1) {
                if (canvas.flingTimer != null) {
                    canvas.flingTimer.cancel();
                    canvas.flingTimer = null;
                }
                
                handleTouch(pointerX, pointerY);
            }
        }
        else if (0L > 10000L) {
            if (canvas.flingTimer == null) {
                canvas.flingTimer = new Timer();
                canvas.animationTask = new AnimationTask(canvas.flingTimer, this, key);
                canvas.flingTimer.schedule(canvas.animationTask, 0, 25);
            }
            else {
                canvas.flingTimer.cancel();
                canvas.flingTimer = null;
                canvas.flingTimer = new Timer();
                canvas.animationTask = new AnimationTask(canvas.flingTimer, this, key);
                canvas.flingTimer.schedule(canvas.animationTask, 0, 25);
            }
        }
        else if (key == 1) {
            if (canvas.flingTimer != null) {
                canvas.flingTimer.cancel();
                canvas.flingTimer = null;
            }

            handleTouch(pointerX, pointerY);
        }
    }

    /**
     * -7 and -5 open the selection, -2 and -1 move it, -4 and -3 page through subpages, and -6
     * either closes the open entry or, on the list, shuts this screen down.
     */
    public final void handleCommand(int command) {
        switch (command) {
        case -7:
        case -5:
            openPage();
            break;

        case -6:
            // With an entry open, the reader gets the back key, the scroll bar gets the list's
            // bounds, range and position (scrolled by firstVisible) back, and a transition returns
            // to the list; the break skips the teardown below.
            if (showingPage) {
                // gå tillbaka till sidväljaren
                canvas.reader.handleKey(-6);
                showingPage = false;

                // ställa om scrollbar
                canvas.scrollBar.setBounds(MBook.BORDER_LEFT, MBook.BORDER_UP + 3, BookCanvas.screenHeight - MBook.BORDER_DOWN - 3);
                canvas.scrollBar.setPaging(pageCount - visibleCount, lineHeight);
                canvas.scrollBar.scrollBy(firstVisible);
                canvas.scrollBar.setActive(true);

                if (pageCount <= visibleCount) {
                    visibleCount = pageCount;
                    canvas.scrollBar.setActive(false);
                }

                canvas.slideOffset = BookCanvas.screenWidth;
                canvas.reader.setBusy(false);

                // återuppliva renderern
                canvas.gameBoard.stopTimer();
                canvas.gameBoard.stopAnimation();

                if (BookCanvas.touchEnabled) {
                    canvas.virtualKeypad.stopAnimation();
                }

                new TransitionAnimator(canvas, 2, new boolean[] { true, false });
                break;
            }

            // se till att rensa bort alla pending actions
            if (blinkTimer != null) {
                blinkTimer.cancel();
                blinkTimer = null;
                blinkTask = null;
            }

            // Scroll bar, banner and book page are released before the drawer panel resumes.
            canvas.scrollBar.reset();
            canvas.scrollBar.setActive(false);

            if (canvas.banner != null) {
                canvas.banner.stop();
                canvas.banner = null;
            }

            if (canvas.bookPage != null) {
                canvas.bookPage.close();
                canvas.bookPage = null;
            }

            // gå tillbaka till huvudmenyn
            canvas.slideOffset = BookCanvas.screenWidth;
            canvas.drawerPanel.resume();

            // MBook.MSHOW selects the flags passed to the closing transition.
            if (MBook.MSHOW == 0) {
                new TransitionAnimator(canvas, 2, new boolean[] { false, false });
            }
            else {
                new TransitionAnimator(canvas, 2, new boolean[] { true, false });
            }

            // Dropping the canvas's reference ends this screen.
            canvas.pageReader = null;
            break;

        case -2:
            moveDown();
            break;

        case -1:
            moveUp();
            break;

        case -4:
            nextSubPage();
            break;

        case -3:
            // Previous subpage: copies offsets[i] up to offsets[i+1] - 1, leaving out the -1 break
            // byte. With offsets 0, 120, 260 and subPageIndex going from 1 to 0, bytes 0 to 118
            // (119 bytes) go to the reader with their start offset.
            if (showingPage && subPageIndex > 0) {
                subPageIndex--;
                int start = Integer.parseInt(offsets.elementAt(subPageIndex) + "");
                int end = Integer.parseInt(offsets.elementAt(subPageIndex + 1) + "");
                int counter = 0;

                end = end - 1;
                byte[] bytes = new byte[end - start];

                for (int addr = start; addr < end; addr++) {
                    bytes[counter] = pageData[addr];
                    counter++;
                }

                canvas.reader.loadContent(bytes, start);
                canvas.repaint();
            }
            break;
        }
    }
    
    /**
     * A '#' or '$' byte starts a new entry, storing its tokens index in markers and adding
     * separator -1 or -2; all other bytes are decimal digits read in groups of three, each group
     * minus 100 and wrapped into 0 to 255.
     */
    private void loadPages(String resourcePath) {
        /**
         * Laddar sidinformation från resursen.
        */

        short value = 0;
        InputStream is = Sprite.openResource(resourcePath);  // öppna strömmen
        byte[] data = null;
        
        try {
            data = new byte[is.available()];
            is.read(data);  // läs data från resursen
            is.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        
        StringBuffer dBuffer = new StringBuffer();
        int addr = 1;
        int digitCount = 1;  // räknar endast siffertecken, inte markörer
        
        tokens = new Vector();
        markers = new Vector();
        pageCount = 0;
        
        while (addr <= data.length) {
            value = (short) data[addr - 1];  // hämta nästa byte
            
            if ((char) value == '#' || (char) value == '$') {
                pageCount++;
                markers.addElement(tokens.size() + "");
                
                if ((char) value == '#') tokens.addElement("-1");
                else if ((char) value == '$') tokens.addElement("-2");

                addr++;
                continue;
            }
            
            dBuffer.append((char) value);  // append data

            // Example: the digits 1, 6, 5 give 165 - 100 = 65; the digits 0, 9, 7 give -3, wrapped
            // to 253. Marker bytes do not advance digitCount.
            if (digitCount % 3 == 0) {  // vi får typ 3 teckenkoden
                value = (short) (Short.parseShort(dBuffer.toString()) - 100);
                if (value < 0) value += 256;

                tokens.addElement(value + "");

                // deleta buffer data
                dBuffer.delete(0, dBuffer.length());
            }

            digitCount++;
            addr++;
        }
        
        // Closing separator lets drawLine stop after the last entry's glyphs.
        tokens.addElement("-1");
    }
    
    /**
     * In the reader the key is passed on; in the list the selection moves up one row, scrolls the
     * window when on its top row, and wraps to the last entry from the first. Example: 10 entries
     * with 6 visible wrap to selectedIndex 9 and firstVisible 4.
     */
    private void moveUp() {
        // checka om vi är i sidvisaren, i så fall gå en rad upp
        if (showingPage) {
            canvas.reader.handleKey(-1);
            return;
        }
        
        if (selectedIndex == firstVisible) {
            // vi står på första synliga raden
            if (firstVisible == 0) {
                // vi kom till första sidan, går till sluta direkt
                selectedIndex = pageCount - 1;
                firstVisible = pageCount - visibleCount;
                canvas.scrollBar.scrollToEnd();
            } else {
                // vi spolar en rad upp
                firstVisible--;
                selectedIndex--;
                canvas.scrollBar.scrollBy(-1);
            }
        }
        else {
            // vi går en rad upp, ingen spolning
            selectedIndex--;
        }

        // om tidigare markering inte har suddats, sudda den
        if (blinkTimer != null) {
            blinkTimer.cancel();
            blinkTimer = null;
            blinkTask = null;
        }

        // With any running marquee stopped, textX and lineY are reset so the next paint starts the
        // new selection's text at its start position and can request a fresh timer.
        textX = (short) (rightEdge - pointerImage.getWidth());
        lineY = top;
        canvas.repaint();
    }

    /**
     * Scrolls one row when the selection sits on the last visible row and entries remain below,
     * wraps to the top from the last entry, otherwise moves down one row. Example: firstVisible 0,
     * 6 visible, selection 5 of 10 entries gives firstVisible 1 and selection 6.
     */
    private void moveDown() {
        // kolla om vi är i sidvisaren
        if (showingPage) {
            canvas.reader.handleKey(-2);
            return;
        }

        lineY = top;
        textX = (short) (rightEdge - pointerImage.getWidth());

        if ((firstVisible + visibleCount < pageCount) && (selectedIndex - firstVisible == visibleCount - 1)) {
            // vi spolar ner
            firstVisible++;
            selectedIndex++;
            canvas.scrollBar.scrollBy(1);
        }
        else if (selectedIndex == pageCount - 1) {
            // vi går till sidans topp
            firstVisible = 0;
            selectedIndex = 0;
            canvas.scrollBar.reset();
        }
        else {
            // vi går en rad ner, ingen spolning
            selectedIndex++;
        }
        
        // Stops the previous selection's marquee; paint restarts it if the new selection
        // overflows.
        if (blinkTimer != null) {
            blinkTimer.cancel();
            blinkTimer = null;
            blinkTask = null;
        }
        
        canvas.repaint();
    }

    /**
     * Loads the following subpage into the reader, using the same slice rule as the
     * previous-subpage command.
     */
    private void nextSubPage() {
        /**
         * Går till nästa undersida i indexet.
        */

        // ifall vi inte visar sida i sidvisaren, avbryt
        if (!showingPage || (subPageIndex + 2 >= offsets.size())) return;

        // offsets has one more entry than there are subpages, so the guard above lets index i
        // advance only while i + 1 is a subpage: with offsets 0, 120, 260 only index 0 may
        // advance, to 1.
        subPageIndex++;
        Object lock = offsets.elementAt(subPageIndex);
        int start = Integer.parseInt(lock + "");
        lock = offsets.elementAt(subPageIndex + 1);
        int end = Integer.parseInt(lock + "");
        int counter = 0;

        // Drops the -1 byte that marks the break.
        end = end - 1;

        byte[] bytes = new byte[end - start];

        for (int addr = start; addr < end; addr++) {
            bytes[counter] = pageData[addr];
            counter++;
        }

        canvas.reader.loadContent(bytes, start);
        canvas.repaint();
    }

    /**
     * Loads the selected entry's data file, splits it into subpages, gives the first to the reader
     * with bounds for normal or full-screen layout, and starts the transition to the reader; does
     * nothing if an entry is already open.
     */
    private void openPage() {
        // ifall redan visar en markerad sida, gör ingenting
        if (showingPage) return;

        if (blinkTimer != null) {
            blinkTimer.cancel();
            blinkTimer = null;
            blinkTask = null;
        }

        showingPage = true;

        // ladda sidan som vi valde
        loadPageBytes("/1/" + (selectedIndex + 1) + ".dat");
        // Entry files are numbered from 1, so selectedIndex 0 reads /1/1.dat; subpage counting
        // restarts at 0.
        subPageIndex = 0;

        Object lock = offsets.elementAt(0);
        int start = Integer.parseInt(lock + "");
        lock = offsets.elementAt(1);
        int end = Integer.parseInt(lock + "");

        end = end - 1;  // vi ska skippa sista tecknet

        byte[] bytes = new byte[end - start];
        System.arraycopy(pageData, start, bytes, start, end - start);

        // sätt bounds
        if (MBook.FULLSCR == 0) {
            // MBook.FULLSCR picks between a layout inside the MBook borders using this list's
            // height and the full screen width minus 12 and height minus 45.
            canvas.reader.setBounds((MBook.BORDER_LEFT + 10), MBook.BORDER_UP, (BookCanvas.screenWidth - MBook.BORDER_LEFT - MBook.BORDER_RIGHT - 12),
                            height);
        } else {
            canvas.reader.setBounds(10, 0, (BookCanvas.screenWidth - 12), (BookCanvas.screenHeight - 45));
        }

        // The reader gets the small font and the first subpage's bytes with their start offset;
        // the slide offset is then set opposite in sign to the one used when returning to the
        // list.
        canvas.reader.setSmallFont(true);
        canvas.reader.loadContent(bytes, start);

        // nollställ scrollers
        canvas.slideOffset = -BookCanvas.screenWidth;
        canvas.reader.setBusy(true);

        // återuppliva renderern
        canvas.gameBoard.stopTimer();
        canvas.gameBoard.stopAnimation();

        if (BookCanvas.touchEnabled) {
            canvas.virtualKeypad.stopAnimation();
        }

        // starta övergång till sidvisaren
        new TransitionAnimator(canvas, 6, new boolean[] { true, false });
    }
    
    /**
     * Draws one entry at lineY starting from its separator token at addr; glyphs go right to left,
     * each moving x left by its width unless it is a diacritic, and stop at the next separator or
     * once x drops below left. The selected row starts at textX so the marquee can shift it, and
     * records offsetX, selectedY and blinkPending; other rows start at the default position.
     */
    private void drawLine(Graphics g, int addr, boolean selected) {
        currentToken = Short.parseShort(tokens.elementAt(addr) + "");

        if (selected) {
            // Both separator kinds are drawn the same way.
            if (currentToken == -1) {
                addr++;
                currentToken = Short.parseShort(tokens.elementAt(addr) + "");

                // rita ut markering
                short tx = textX;

                while (currentToken != -1 && currentToken != -2) {
                    MBook.fonts.drawAlt(g, tx, lineY + 1, currentToken);

                    // flytta cursor/text position endast om vi har en faktisk glyph (inte diakritisk)
                    if (BookCanvas.isDiacritic(currentToken) == false)
                        tx -= BitmapFont.altWidth(currentToken);
                        
                    // Example: left 10 and x 4 after a glyph give offsetX 6.
                    offsetX = (short) (left - tx);
                    
                    if (tx >= left) {
                        addr++;
                        currentToken = Short.parseShort(tokens.elementAt(addr) + "");
                    }
                    else {
                        // Requests a timer only when none runs, so repaints during the marquee do
                        // not start more.
                        if (blinkTask == null) blinkPending = true;
                        break;  // klar
                    }
                }

                // Right-aligned at rightEdge, the pointer ends just right of where the glyphs
                // start by default.
                g.drawImage(pointerImage, rightEdge, lineY + (lineHeight / 2), (Graphics.VCENTER | Graphics.RIGHT));
            }
            else if (currentToken == -2) {
                addr++;
                currentToken = Short.parseShort(tokens.elementAt(addr) + "");

                // rita ut markering
                short tx = textX;

                while (currentToken != -1 && currentToken != -2) {
                    MBook.fonts.drawAlt(g, tx, lineY + 1, currentToken);

                    // flytta cursor/text position endast om vi har en faktisk glyph (inte diakritisk)
                    if (BookCanvas.isDiacritic(currentToken) == false)
                        tx -= BitmapFont.altWidth(currentToken);
                        
                    offsetX = (short) (left - tx);
                    
                    if (tx >= left) {
                        addr++;
                        currentToken = Short.parseShort(tokens.elementAt(addr) + "");
                    }
                    else {
                        if (blinkTask == null) blinkPending = true;
                        break;  // klar
                    }
                }

                g.drawImage(pointerImage, rightEdge, lineY + (lineHeight / 2), (Graphics.VCENTER | Graphics.RIGHT));
            }
            
            // Recorded for paint, which draws the highlight bar after all rows.
            selectedY = lineY;
        }
        else {
            // Unselected rows ignore textX and always start at the default position, so only the
            // selected row moves.
            short tx = (short) (rightEdge - pointerImage.getWidth());

            if (currentToken == -1) {
                // Left-anchored at rightEdge minus its width, the pointer lands where the
                // right-anchored pointer of the selected row does.
                g.drawImage(pointerImage, tx, lineY + (lineHeight / 2), (Graphics.VCENTER | Graphics.LEFT));
            }
            else if (currentToken == -2) {
                g.drawImage(pointerImage, tx, lineY + (lineHeight / 2), (Graphics.VCENTER | Graphics.LEFT));
            }
            
            addr++;
            currentToken = Short.parseShort(tokens.elementAt(addr) + "");
            
            while (currentToken != -1 && currentToken != -2) {
                MBook.fonts.drawAlt(g, tx, lineY + 1, currentToken);

                // flytta cursor/text position endast om vi har en faktisk glyph (inte diakritisk)
                if (BookCanvas.isDiacritic(currentToken) == false)
                    tx -= BitmapFont.altWidth(currentToken);
                
                // Unselected text is cut off at the left edge.
                if (tx >= left) {
                    addr++;
                    currentToken = Short.parseShort(tokens.elementAt(addr) + "");
                }
                else break;
            }
        }
    }

    /**
     * Reads an entry file into pageData and fills offsets with subpage starts: once at least
     * MBook.LOAD bytes follow the last break, the next byte equal to -10 or -13 ends a subpage,
     * becomes -1, and the index after it is stored. pageData.length is stored as the closing
     * offset.
     */
    private void loadPageBytes(String res) {
        /**
         * Läser den specifierade indatan
        */
        
        int addr = 0;
        offsets.removeAllElements();
        offsets.addElement("0");

        short counter = 0;

        // läs ifrån JAR
        InputStream is = Sprite.openResource(res);

        try {
            pageData = new byte[is.available()];
            is.read(pageData);
            is.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // The final byte becomes -1 like every break byte, so each slice ending at an offset minus
        // one excludes it.
        pageData[pageData.length - 1] = -1;
        short token = 0;  // aktuell kodpunkt
        
        // få reda på vart nästa LB ligger och lägg till den i vektorn
        for (addr = 0; addr < pageData.length; addr++) {
            token = pageData[addr];
            
            // Example with LOAD 100 and no earlier split: the first -10 or -13 at index 100 or
            // later, say 119, stores 120 and restarts the count.
            if (counter >= MBook.LOAD) {
                if (token == -10 || token == -13) {
                    offsets.addElement((addr + 1) + "");  // lagra index efter nextLine + 1 tecken
                    pageData[addr] = -1;
                    counter = 0;
                }
            }

            counter++;
        }

        // Closing offset gives the last subpage's slice an end.
        offsets.addElement(pageData.length + "");
    }

    public final boolean getActive() {
        return this.active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Static helpers let code outside the class that holds an instance read and change private
     * marquee state; each setter or step returns the new value.
     */
    static boolean setRedrawPending(MarqueeText m, boolean value) {
        return m.redrawPending = value;
    }

    static boolean getRedrawPending(MarqueeText m) {
        return m.redrawPending;
    }

    static short getTextX(MarqueeText m) {
        return m.textX;
    }

    static short setTextX(MarqueeText m, short value) {
        return m.textX = value;
    }

    /**
     * The compound assignment narrows the result to short.
     */
    static short decrementTextX(MarqueeText m, int amount) {
        return m.textX -= amount;
    }

    static short incrementTextX(MarqueeText m, int amount) {
        return m.textX += amount;
    }

    static short setLineY(MarqueeText m, short value) {
        return m.lineY = value;
    }

    static short getRightEdge(MarqueeText m) {
        return m.rightEdge;
    }

    static Image getPointerImage(MarqueeText m) {
        return m.pointerImage;
    }

    static short getTop(MarqueeText m) {
        return m.top;
    }

    static BookCanvas getCanvas(MarqueeText m) {
        return m.canvas;
    }

    static short getOffsetX(MarqueeText m) {
        return m.offsetX;
    }
}
