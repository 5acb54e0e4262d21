/*
 * Shows a picture book one page at a time. The constructor loads the arrow images and builds the
 * bar between them; when the host has pages, it decodes the caption data and the picture-name data
 * into vectors of character codes with per-page start indexes, loads page 0 and starts its flip
 * animation. paint draws the picture either still or as moving strips, then the arrows, the
 * caption, the page counter and the soft-key labels. Keys move pNumber within the page range, stop
 * any caption scrolling, load the new picture and restart the flip. A caption wider than its area
 * starts a Timer that moves textX, and the static accessors let package code read and change flip,
 * host, textX and overflow.
 */
package dalleto.com;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

// reading screen that shows the pictures of the book with their captions
public final class ReadingScreen2 {
    private BookCanvas host;
    /**
     * Picture of the current page together with its flip-animation state; null when the page's
     * picture could not be opened, which makes paint skip the picture, arrows, caption and page
     * numbers.
     */
    private ImageSprite flip;
    private Image next_sym;
    /**
     * Row of tiles drawn at the top between the arrows; it has one cell per pixel of width left
     * over by the two arrow images.
     */
    private TiledLayer middleSprite;
    private Image middleImage;
    private Vector PageNo;   // caption character codes of all pages stored in a vector of strings, every caption ends with -1
    private Vector cap;      // character codes of the picture file names stored in a vector of strings
    private Vector capPositions; // every element points to the first file name character of a page in cap vector
    private Vector PageNoPositions; //every element points to the start of a page caption in PageNo vector
    private int pNumber;  // current number of page
    private int x, y;
    private int width, height;
    private Image prev_sym;
    /**
     * Set to true by the constructor and changed afterwards only through setBusy.
     */
    private boolean busy;
    private int alt;
    
    private Timer scrollTimer = null;
    private TextScrollTask scrollTask = null;
    private short textX; // x position where the caption starts, moved while scrolling
    private short overflow; // how far the caption runs past its left limit
    /**
     * Set by drawText when the caption passes its left limit and no timer exists; paint then
     * creates the timer and clears the flag, so one request starts at most one timer.
     */
    private boolean scrollPending = false;
    
    public ReadingScreen2(BookCanvas h, int x, int y, int width, int height) {
        this.host = h;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        try {
            //arrow symbols and the tile drawn between them
            this.prev_sym = Image.createImage("/gfx/73.png");
            this.middleImage= Image.createImage("/gfx/75.png");
            this.next_sym = Image.createImage("/gfx/74.png");
        } catch (Exception e) {
        }
        //hides the other screens and sets screen mode to the picture screen
        host.hideAllScreens();
        this.busy = true;
        BookCanvas.screenMode = 14;
        host.gameBoard.setInverted(false);
        alt = 0;
        pNumber = 0;
        // Rightmost start of the caption, 12 pixels in from the right edge; stopScroll and the
        // timer start reset textX to this same value.
        textX = (short) (BookCanvas.screenWidth - 12);

        // create the tiled layer
        middleSprite = new TiledLayer( BookCanvas.screenWidth - prev_sym.getWidth() - next_sym.getWidth(), 1, middleImage, middleImage.getWidth(), middleImage.getHeight());
        // Tile index 1 is the first tile of middleImage; index 0 would leave the cells empty.
        middleSprite.fillCells(0, 0, BookCanvas.screenWidth - prev_sym.getWidth() - next_sym.getWidth(), 1, 1);
        // Without pages the vectors and flip stay null, so paint draws only the soft-key labels.
        if(host.totalItems > 0){
            // Captions must be decoded before the first paint, which reads PageNoPositions at
            // pNumber, and loadcap must run before loadPicture, which indexes capPositions.
            loadPageNo();
            loadcap();
            loadPicture();
            startFlip();
        }
    }
    
    /**
     * Everything except the soft-key labels is drawn only while flip exists; the picture is
     * centred in the area given to the constructor.
     */
    public final void paint(Graphics g) {
        // draw animation
        if (flip != null) {
            int centerX = x + width / 2;
            int centerY = y + height / 2;
            ImageSprite sprite = flip;

            int left;
            // A still image is drawn when the sprite rests visible with startIndex 0 or hidden
            // with startIndex 1; a sprite that is neither resting that way nor flipping draws no
            // picture.
            if (sprite.flipped == false && ((sprite.visible && sprite.startIndex == 0) || (!sprite.visible && sprite.startIndex == 1)) ) {
                // show image
                g.drawImage(sprite.image, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
            } else if (sprite.flipped) {
                // clip and move to updated rectangular
                left = centerX - sprite.width / 2;
                int top = centerY - sprite.height / 2;
                // Translating to the picture's top-left corner makes strip coordinates start at 0;
                // the clip read next is in these translated coordinates and is restored before
                // translating back.
                g.translate(left, top);
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                
                // determine the current frame of animation
                int elapsed;
                // After more than speed milliseconds, elapsed is held at speed and the sprite is
                // marked visible and not flipping, so with startIndex 0 the next paint takes the
                // still-image branch.
                if ((elapsed = (int) (System.currentTimeMillis() - sprite.timestamp)) > sprite.speed) {
                    elapsed = sprite.speed;
                    // animation is over
                    sprite.visible=true;
                    sprite.flipped=false;
                }
                // With startIndex 0 time runs backwards, so strips start hidden or fully displaced
                // and end at shift 0 with the whole picture in place.
                if (sprite.startIndex == 0) {
                    // open the page
                    elapsed = sprite.speed - elapsed;
                }
                // Flags 2 and 5 cut the picture into horizontal strips that move sideways; any
                // other value cuts vertical strips that move up or down.
                int stripSize = (sprite.flags != 2 && sprite.flags != 5) ? sprite.width / sprite.endIndex : sprite.height / sprite.endIndex;
                // Each strip moves during its own slice of the animation time: with speed 2000 and
                // endIndex 10, slice is 200 ms and strip 3 moves between 600 and 800 ms.
                int slice = sprite.speed / sprite.endIndex;
                int maxProjection = 0;
                // maxProjection is the full distance a strip travels, taken from the translated
                // clip so a strip can leave the visible area; flag 1 moves strips up by the clip
                // top minus the picture height, and other unlisted flags keep 0 so strips do not
                // move.
                switch (sprite.flags) {
                    case 1:
                        maxProjection = clipY - sprite.height;
                        break;
                    case 2:
                        maxProjection = clipX - sprite.width;
                        break;
                    case 5:
                        maxProjection = clipX + clipWidth;
                        break;
                    case 6:
                        maxProjection = clipY + clipHeight;
                        break;
                    default:
                        break;
                }

                for (int strip = 0; strip < sprite.endIndex; strip++) {
                    // A strip whose slice has fully passed is not drawn, and one not yet started
                    // is drawn at shift 0; with slice 200, strip 3 at elapsed 700 gets shift
                    // maxProjection * 100 / 200, half the distance.
                    if (elapsed > (strip + 1) * slice) {
                        continue;
                    }
                    // calculate current projection factor
                    int shift = elapsed < strip * slice ? 0 : maxProjection * (elapsed - strip * slice) / slice;
                    // apply projection
                    if (sprite.flags != 2 && sprite.flags != 5) {
                        // Clipping to the strip and drawing the whole picture offset by shift
                        // shows only that strip's part, moved along its axis.
                        g.setClip(strip * stripSize, shift, stripSize, sprite.height);
                        g.drawImage(sprite.image, 0, shift, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.setClip(shift, strip * stripSize, sprite.width, stripSize);
                        g.drawImage(sprite.image, shift, 0, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // revert to the previous clip and translation
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                g.translate(-left, -top);
            }

            // draw next and prev arrows
            g.drawImage(next_sym, BookCanvas.screenWidth - 1, 0, Graphics.RIGHT | Graphics.TOP);
            g.drawImage(prev_sym, 1, 0, Graphics.LEFT | Graphics.TOP);
            middleSprite.setPosition(1+next_sym.getWidth(),0);
            middleSprite.paint(g);
            // Limits the caption to one text line inset 5 pixels, cutting off glyphs past either
            // side.
            g.setClip(5, 5, BookCanvas.screenWidth-10, BitmapFont.mainHeight);
        
            //draw caption of the picture
            int a = Integer.parseInt(PageNoPositions.elementAt(pNumber)+"");
            drawText(g, a);
            // drawText has just set scrollPending if the caption overflowed, so the timer starts
            // within this paint, first running after 2 seconds and then every 250 ms, with textX
            // reset to its start.
            if(scrollPending){
                if (scrollTimer == null) {
                    textX =(short) ( BookCanvas.screenWidth - 12);
                    scrollTimer = new Timer();
                    scrollTask = new TextScrollTask(this);
                    scrollTimer.scheduleAtFixedRate(scrollTask, 2000L, 250L);
                }
                scrollPending=false;
            }
            //set clip to full to display soft buttons
            g.setClip(0,0,BookCanvas.screenWidth,BookCanvas.screenHeight);

            drawPageNumbers(g);
        }

        // print soft keys label
        if (BookCanvas.touchEnabled){
            host.virtualKeypad.setIcons(host.labelFive, null, null);
            return;
        }
        host.gameBoard.drawFooter(g, host.labelFive, null, null, false);
    }

    // key 5 goes to the previous page and key 6 to the next page
    public final void handleKey(int key) {
        if (key == 5) {
            this.prevPage();
            return;
        }
        if (key == 6) {
            this.nextPage();
        }
    }

    // soft keys: back to menu, arrows buttons forward and backward
    public final void handleSoftKey(int softKey) {
        switch (softKey) {
            case -6: // back to the menu
        // Ends the flip and cancels the caption timer before the screen is left.
        if (flip != null) {
            flip.flipped = false;
        }
        stopScroll();
        scrollPending = false;
        host.slideOffset = BookCanvas.screenWidth;
        host.drawerPanel.resume();
           // MBook.MSHOW selects the first flag passed to the transition; the second is false
           // either way.
           if(MBook.MSHOW==0)
                           new TransitionAnimator(this.host, 2, new boolean[]{false, false});
                       else new TransitionAnimator(this.host, 2, new boolean[]{true, false});
           host.readingScreen2 = null;
                break;
            case -3:  //prev page
                // Paging is ignored without pages, because the vectors it reads are only built
                // when totalItems is above 0.
                if (host.totalItems > 0) {
                    this.prevPage();
                }
                
                break;

            case -4:  //next page
                if (host.totalItems > 0) {
                    this.nextPage();
                }
                break;

        }
    }

    private void prevPage() {
        // At the first page pNumber is clamped back to 0 and nothing is reloaded, so the picture
        // and any scrolling stay as they are.
        pNumber--;
        if (pNumber < 0){
            pNumber = 0;
        }else{
            // Stopping the scroll before loading makes the new caption start at the right edge
            // with no timer running.
            stopScroll();
            loadPicture();
            startFlip();
        }
    }

    private void nextPage() {
        pNumber++;
        // Same clamping at the last page: pNumber returns to totalItems - 1 and nothing is
        // reloaded.
        if (pNumber > host.totalItems - 1) {
            pNumber = host.totalItems - 1;
        }else{
            stopScroll();
            loadPicture();
            startFlip();
        }
    }

    
    /**
     * The page's file name is built from cap entries capPositions[pNumber] up to, not including,
     * capPositions[pNumber+1]; with capPositions 0, 2, 3, page 0 uses entries 0 and 1 and page 1
     * entry 2.
     */
    private void loadPicture() {
        InputStream is = null;
        try {
            Vector picName = new Vector();
            Image image = null;
            String fileName;
            int st = Integer.parseInt(capPositions.elementAt(pNumber)+"");
            int end = Integer.parseInt(capPositions.elementAt(pNumber+1)+"");
            for(int i=st; i<end; i++)
                picName.addElement(cap.elementAt(i));

            // open the picture whose name is made of the decoded characters of this page
            if ((is = Sprite.openResource(fileName = "/pic/" + BookCanvas.decodeText(picName))) == null) {
                // clear up memory
                fileName = "pic/" + BookCanvas.decodeText(picName);
                // With no resource of that name, flip becomes null and paint shows nothing but the
                // soft keys for this page.
                flip = null;
            } else {
            //load the image
            image = Image.createImage(is);
            flip = new ImageSprite(image, 10, 0);
            }
        } catch (Exception e) {
        } finally {
            // The stream is closed whether or not createImage threw; an exception leaves flip as
            // it was before the call.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }
    /**
     * starts flipping pages
     */
    public final void startFlip() {
        // Each call starts a new RepaintLoop thread and sets flags 1, so vertical strips move up
        // over 2000 ms, with timestamp marking time zero for paint.
        if (flip != null) {
            try {
                new Thread(new RepaintLoop(this)).start();
                ImageSprite sprite = flip;
                sprite.flags = 1;
                sprite.speed = 2000;
                sprite.timestamp = System.currentTimeMillis();

                // Hiding the sprite and setting flipped sends paint into the animation branch
                // until the time runs out.
                sprite.visible = false;

                //trigger flip
                sprite.flipped = true;
               
            } catch (Exception ex) {
                System.out.println(ex);
            }
        }
    }
   
    /**
     * Draws the counter as current and total around glyph 228 at mid-screen; the elements from
     * numberToWords are parsed as glyph codes for drawAlt.
     */
    private void drawPageNumbers(Graphics g){
        Vector totalNo = new Vector();
        Vector currentPage = new Vector();
        currentPage = BookCanvas.numberToWords(pNumber + 1);
        totalNo = BookCanvas.numberToWords(host.totalItems);
        int _x = BookCanvas.screenWidth / 2;
        //draw slash
        MBook.fonts.drawAlt(g, _x + BitmapFont.altWidth(228)/2, BookCanvas.screenHeight - 15 - BitmapFont.mainHeight, 228);
        //draw total number;
        int cur_x = _x + BitmapFont.altWidth(228);
        // Total digits run rightwards from the slash, with cur_x advanced by each glyph's width
        // before it is drawn.
        for (int i = 0; i < totalNo.size(); i++) {
            cur_x+=BitmapFont.altWidth(Integer.parseInt(totalNo.elementAt(i)+""));
            MBook.fonts.drawAlt(g, cur_x,
                BookCanvas.screenHeight - 15 - BitmapFont.mainHeight, Integer.parseInt(totalNo.elementAt(i)+""));
        }
        cur_x = _x - BitmapFont.altWidth(228);
        // Current-page digits are drawn from the last element back to the first, moving left by
        // each glyph's width.
        for (int i = currentPage.size() - 1; i >= 0; i--) {
            //display current page
            MBook.fonts.drawAlt(g, cur_x,
                BookCanvas.screenHeight - 15 - BitmapFont.mainHeight, Integer.parseInt(currentPage.elementAt(i)+""));
            cur_x-=BitmapFont.altWidth(Integer.parseInt(currentPage.elementAt(i)+""));
        }
    }
    
    // reads the captions; every character is stored as three digits shifted by 100
    private void loadPageNo(){
         InputStream is;
        byte[] page_content = null;
       // Without this resource PageNo and PageNoPositions stay null.
       if ((is = Sprite.openResource("/pic/0.bin")) != null) {

            try {
                page_content = new byte[is.available()];
                is.read(page_content);
            } catch (IOException ex) {
            } finally {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }
            StringBuffer buff = new StringBuffer();
            int k = 1;
            PageNo=new Vector();
            PageNoPositions=new Vector();
            // k counts only digit bytes, so markers between digits do not break the three-digit
            // grouping.
            for (int i = 1; i <= page_content.length; i++) {
                short chr = (short) page_content[i - 1];
                if((char) chr != '#' && (char) chr != '$') {
                    buff.append((char) chr);
                    if (k % 3 == 0) {
                        // Digits 1, 6, 5 give 165 - 100 = 65; digits 0, 5, 0 give -50, which
                        // becomes 206 after adding 256.
                        short code = (short) (Short.parseShort(buff.toString()) - 100);
                        if (code < 0)
                            code += 256;
                        PageNo.addElement(code + "");
                        buff.delete(0, buff.length());
                    }
                    k++;
                } else {
                    // '#' or '$' starts a caption at the current size of PageNo, where '#' adds a
                    // -1 entry and '$' a -2.
                    PageNoPositions.addElement(PageNo.size()+"");
                    if((char) chr=='#')
                        PageNo.addElement("-1");
                    else
                        PageNo.addElement("-2");
                }
            }
            // The closing -1 ends the last caption, which has no following marker; the data
            // #165166 gives PageNoPositions 0 and PageNo -1, 65, 66, -1.
            PageNo.addElement("-1");
        }
    }
    
    
    // reads the picture file names; every character is stored as three digits shifted by 100
    private void loadcap() {
        InputStream is;
        byte[] cap_content = null;
        short chr;
        // Without this resource cap and capPositions stay null.
        if ((is = Sprite.openResource("/pic/c.bin")) != null) {
            try {
                cap_content = new byte[is.available()];
                is.read(cap_content);
            } catch (IOException ex) {
             } finally {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }
        StringBuffer buff = new StringBuffer();
        int k = 1;
        cap=new Vector();
        capPositions=new Vector();
        for (int i = 1; i <= cap_content.length; i++) {
            chr = (short) (cap_content[i - 1]);
            // A '#' records where the next name begins; unlike captions, no marker entry goes into
            // cap.
            if((char) chr == '#') {
                capPositions.addElement(cap.size()+"");
                continue;
            }
            buff.append((char) chr);
            if (k % 3 == 0) {
                    short code = (short) (Short.parseShort(buff.toString())-100);
                    if(code<0)
                    code+=256;
                    cap.addElement(code+"");
                buff.delete(0, buff.length());
            }
            k++;
        }
        // The closing entry marks the end of the last name, giving capPositions one entry more
        // than there are '#' marks.
        capPositions.addElement(cap.size()+"");
      }
    }



    // draws the caption from right to left until it reaches the left limit
    private void drawText(Graphics g, int PageNumber){
        // Glyphs are placed right to left from textX, so changing textX scrolls the whole caption.
        short currentCh;
        short x;
        short lastLengthNotDiacritic=0;
        int index=PageNumber;
        // the first entry of a caption is skipped
        currentCh = Short.parseShort(PageNo.elementAt(index)+"");
        index++;
        x=textX;
        // Both -1 and -2 end a caption, so the next page's marker stops drawing.
        while (((currentCh = Short.parseShort(PageNo.elementAt(index)+""))!= -1) && (currentCh != -2)) {
            // Only non-accent glyphs move x left; lastLengthNotDiacritic keeps that width so a
            // following accent lands at the letter's position.
            if (!BookCanvas.isDiacritic(currentCh)){
                MBook.fonts.drawMain(g, x, 5, currentCh);
                lastLengthNotDiacritic=(short)BitmapFont.mainWidth(currentCh);
                x-=lastLengthNotDiacritic;
            }else {
                // accents are drawn over the previous letter
                MBook.fonts.drawMain(g, x + lastLengthNotDiacritic, 5, currentCh);
            }

            // Refreshed after every glyph: with textX 164 and eight glyphs 20 pixels wide, x ends
            // at 4 and overflow is 2; it is negative while the caption still fits.
            overflow=(short)(6-x);
                if (x < 6) {
                    // Without a timer drawing returns at once and asks paint to start scrolling;
                    // with one running it only stops, leaving later glyphs undrawn.
                    if (scrollTimer == null) {
                        //start scrolling the text on the next paint
                        scrollPending=true;
                        return;
                    }
                    break; 
                }
            index++;
        }
        
    }

    private void stopScroll() {
        // Nulling the timer lets the next overflowing caption start a new one; textX is reset even
        // when no timer was running.
        if (scrollTimer != null) {
            scrollTimer.cancel();
            scrollTimer = null;
            scrollTask = null;
        }
        textX =(short) (BookCanvas.screenWidth - 12);
    }
    public final boolean isBusy() {
        return busy;
    }

    public final void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * These static accessors give other package classes access to this screen's private state.
     */
    static ImageSprite getFlip(ReadingScreen2 screen) {
        return screen.flip;
    }

    static BookCanvas getHost(ReadingScreen2 screen) {
        return screen.host;
    }

    static short getTextX(ReadingScreen2 screen) {
        return screen.textX;
    }

    /**
     * Returns the value it stored.
     */
    static short setTextX(ReadingScreen2 screen, short textX) {
        screen.textX = textX;
        return textX;
    }

    /**
     * The compound assignment narrows to short and returns the new value; decreaseTextX moves the
     * caption left, increaseTextX right.
     */
    static short decreaseTextX(ReadingScreen2 screen, int step) {
        return screen.textX -= step;
    }

    static short getOverflow(ReadingScreen2 screen) {
        return screen.overflow;
    }

    static short increaseTextX(ReadingScreen2 screen, int step) {
        return screen.textX += step;
    }
}
