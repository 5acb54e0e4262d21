package dalleto.com;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * This class controls the audio page
 */
public final class AudioPageView implements PlayerListener {
    private short cursorX;                    //x coordinates for the selected text
    private short scrollOffset;                //The amount which text is scrolled
    private short markerX, lineY;            //X of the line marker image and Y of the line being drawn
    private short textY;                    //Y of the selected line
    private Image cursorImage;                //line marker image

    private Image playImage, pauseImage, stopImage, volumeUpImage, volumeDownImage, selectorImage;

    private short lineHeight;                //Height of one list line
    private TiledLayer pageLayer;            //The layer filling the space between the left and right arrow images
    public int pageCount;                    //Total number of items
    private int visibleLines;                //Number of visible lines in the list
    private int selectedLine;                //Current selected line in the list
    private int firstLine;                    //The first visible line in the list
    private int volumeLevel;                //Indicate the current volume level
    private final int[] volumeLevels = {0, 25, 50, 75, 100};
    private int focusIndex;
    private MarqueeTask2 scrollTask = null; // task for scrolling long texts
    private Timer scrollTimer = null;        // used for scrolling long texts
    private short left, top, right, height;    //Area boundary points
    private boolean active;                    //Determines whether component active/inactive
    private BookCanvas host;
    private Vector pageData, clipData, pageOffsets, clipOffsets;
    private boolean paused;
    private Player player = null;            //Represents the player
    private VolumeControl volumeControl = null;
    private boolean scrollPending;                // true if pending a scroll operation
    private long mediaPosition;
    private boolean notStarted;

    /**
     * Remembers the members of this class.
     * Loads the item titles and clip data.
     * Loads the graphics related to this class according to the screen width.
     * Calculates the visible items.
     *
     * @param left   left boundary X point of the page area
     * @param top    top boundary Y point of the page area
     * @param right  width of the page area
     * @param height height of the page area
     */
    public AudioPageView(BookCanvas host, int left, int top, int right, int height) {
        this.host = host;
        this.left = (short) left;
        this.top = (short) top;
        this.right = (short) right;
        this.height = (short) height;
        try {
            cursorImage = Image.createImage("/gfx/120.png");
            if (BookCanvas.screenWidth >= 220) {
                playImage = Image.createImage("/gfx/115.png");
                pauseImage = Image.createImage("/gfx/113.png");
                volumeUpImage = Image.createImage("/gfx/118.png");
                volumeDownImage = Image.createImage("/gfx/117.png");
                selectorImage = Image.createImage("/gfx/119.png");
                stopImage = Image.createImage("/gfx/116.png");
            } else {
                playImage = Image.createImage("/gfx/27.png");
                pauseImage = Image.createImage("/gfx/26.png");
                volumeUpImage = Image.createImage("/gfx/23.png");
                volumeDownImage = Image.createImage("/gfx/24.png");
                selectorImage = Image.createImage("/gfx/25.png");
                stopImage = Image.createImage("/gfx/28.png");
            }
        } catch (IOException e) {
        }
        scrollPending = false;
        host.hideAllScreens();
        host.gameBoard.setInverted(true);
        active = true;
        BookCanvas.screenMode = 15;
        pageCount = 0;
        loadPageData();
        loadClipData();
        if (pageCount > 0) {
            markerX = (short) (this.left + this.right - host.rightCapImage.getWidth());
            lineY = this.top;
            selectedLine = 0;
            firstLine = 0;
            focusIndex = 0;
            // Rows are at least 25 pixels high even with a smaller font.
            lineHeight = (short) Math.max(25, BitmapFont.mainHeight);
            cursorX = (short) (markerX - cursorImage.getWidth());
            // Whole rows only: a height of 200 with lineHeight 25 gives 8 rows.
            visibleLines = this.height / lineHeight;
            host.scrollBar.setBounds(MBook.BORDER_LEFT, MBook.BORDER_UP + 3, BookCanvas.screenHeight - MBook.BORDER_DOWN - 38);
            // The range is set before visibleLines is clamped. When every item fits, the bar is
            // hidden just below, so a non-positive range is not shown.
            host.scrollBar.setPaging(pageCount - visibleLines, lineHeight);
            host.scrollBar.setActive(true);
            // After this, visibleLines never exceeds pageCount, so pageCount - visibleLines in
            // moveUp is never negative.
            if (pageCount <= visibleLines) {
                visibleLines = pageCount;
                host.scrollBar.setActive(false);
            }
            pageLayer = new TiledLayer((this.right - host.leftCapImage.getWidth() - host.rightCapImage.getWidth()), 1, host.tileSet,
                    host.tileSet.getWidth(), host.tileSet.getHeight());
            pageLayer.fillCells(0, 0, (this.right - host.leftCapImage.getWidth() - host.rightCapImage.getWidth()), 1, 1);
        }
        if (BookCanvas.touchEnabled) {
            host.virtualKeypad.setState(1);
            BookCanvas.inputMode = 1;
        }
        // Index into volumeLevels, so playback starts at 50.
        volumeLevel = 2;
        // No player yet, so the first select on focus 0 loads a clip rather than pausing.
        paused = true;
    }

    /**
     * Paints the graphical items to the canvas
     *
     * @param graphics for paint methods that provide this class with a graphics context
     */
    public final void paint(Graphics graphics) {
        if (pageCount > 0) {
            // The row loop advances lineY by lineHeight per row, so it must restart at top on
            // every paint.
            lineY = top;
            if (BookCanvas.touchEnabled)
                host.virtualKeypad.setIcons(host.labelFive, null, host.labelFour);
            else
                host.gameBoard.drawFooter(graphics, host.labelFive, null, host.labelFour, false);
            // Keeps the list text out of the column where the right arrow is drawn. The clip is
            // widened again below for the arrows and player controls.
            graphics.setClip(left, top, (right - host.rightCapImage.getWidth()), height);
            for (int i = firstLine; i < (firstLine + visibleLines); i++) {        //Draw the list
                if (i == selectedLine) {
                    drawPageLine(graphics, Integer.parseInt(pageOffsets.elementAt(i) + ""), true);
                } else {
                    drawPageLine(graphics, Integer.parseInt(pageOffsets.elementAt(i) + ""), false);
                }
                lineY += lineHeight;
            }
            // A marquee requested during this paint starts from the right edge after 2000 ms and
            // then ticks every 250 ms.
            if (scrollPending) {
                cursorX = (short) (markerX - cursorImage.getWidth());
                scrollTimer = new Timer();
                scrollTask = new MarqueeTask2(this);
                scrollTimer.scheduleAtFixedRate(scrollTask, 2000, 250);
                scrollPending = false;
            }
            graphics.setClip(0, 0, BookCanvas.screenWidth, BookCanvas.screenHeight);
            if (pageCount > 0) {
                graphics.drawImage(host.rightCapImage, left + right - 1, textY + (lineHeight / 2), Graphics.VCENTER | Graphics.RIGHT);
                graphics.drawImage(host.leftCapImage, left, textY + (lineHeight / 2), Graphics.VCENTER | Graphics.LEFT);
                pageLayer.setPosition(left + host.leftCapImage.getWidth(), textY + (lineHeight / 2) - (host.tileSet.getHeight() / 2));
                pageLayer.paint(graphics);
                drawTextRow(graphics);        //Draw the current line number and the total count
            }
            graphics.drawImage(stopImage, BookCanvas.screenWidth / 2 - 3, top + height, Graphics.TOP | Graphics.RIGHT);
            if (paused)
                graphics.drawImage(playImage, BookCanvas.screenWidth / 2 - 6 - selectorImage.getWidth(), top + height,
                        Graphics.TOP | Graphics.RIGHT);
            else
                graphics.drawImage(pauseImage, BookCanvas.screenWidth / 2 - 6 - selectorImage.getWidth(), top + height,
                        Graphics.TOP | Graphics.RIGHT);
            graphics.drawImage(volumeUpImage, BookCanvas.screenWidth / 2 + 3, top + height, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(volumeDownImage, BookCanvas.screenWidth / 2 + 6 + selectorImage.getWidth(), top + height,
                    Graphics.TOP | Graphics.LEFT);
            // Selector positions match the controls: 0 play/pause, 1 stop, 2 volume up, 3 volume
            // down.
            switch (focusIndex) {
                case 0:
                    graphics.drawImage(selectorImage, BookCanvas.screenWidth / 2 - 2 - selectorImage.getWidth(), top + height - 2,
                            Graphics.TOP | Graphics.RIGHT);
                    break;
                case 1:
                    graphics.drawImage(selectorImage, BookCanvas.screenWidth / 2, top + height - 2,
                            Graphics.TOP | Graphics.RIGHT);
                    break;
                case 2:
                    graphics.drawImage(selectorImage, BookCanvas.screenWidth / 2, top + height - 2,
                            Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    graphics.drawImage(selectorImage, BookCanvas.screenWidth / 2 + 2 + selectorImage.getWidth(), top + height - 2,
                            Graphics.TOP | Graphics.LEFT);
                    break;
            }
        } else {        // No items exist
            if (BookCanvas.touchEnabled)
                host.virtualKeypad.setIcons(host.labelFive, null, null);
            else
                host.gameBoard.drawFooter(graphics, host.labelFive, null, null, false);
        }
    }

    /**
     * Handles the actions given by touch panel
     *
     * @param action : determines the action given by touch panel
     *               3 : down arrow clicked
     *               4 : up arrow clicked
     *               5 : left arrow clicked
     *               6 : right arrow clicked
     */
    public final void handleAction(int action) {
        switch (action) {
            case 3:
                moveDown();
                break;
            case 4:
                moveUp();
                break;
            case 5:
                previousFocus();
                break;
            case 6:
                nextFocus();
        }
    }

    /**
     * Processes the key press events of the user.
     * Responsible for changing the line selection by using up and down buttons.
     * Responsible for moving the focus between the player controls by using left and right buttons.
     * Responsible for activating the focused control and for leaving the audio page.
     */
    public final void onKeyPressed(int keyCode) {
        switch (keyCode) {
            case -2:
                if (pageCount > 0)
                    moveDown();
                break;
            case -1:
                if (pageCount > 0)
                    moveUp();
                break;
            case -3:
                if (pageCount > 0)
                    previousFocus();
                break;
            case -4:
                if (pageCount > 0)
                    nextFocus();
                break;
            case -7:
            case -5:
                if (pageCount > 0) {
                    switch (focusIndex) {
                        case 0:
                            // With no player, the selected line's clip values are handed to
                            // SendTask on a new thread, which leaves key handling free. Once a
                            // player exists, the same control toggles play and pause.
                            if (player == null) {
                                Vector clipInfo = new Vector();
                                int lineStart = Integer.parseInt(clipOffsets.elementAt(selectedLine) + "");
                                int lineEnd = Integer.parseInt(clipOffsets.elementAt(selectedLine + 1) + "");
                                for (int i = lineStart; i < lineEnd; i++)
                                    clipInfo.addElement(clipData.elementAt(i));
                                new Thread(new SendTask(this, clipInfo)).start();
                            } else if (paused)
                                startPlayback();
                            else
                                pausePlayback();
                            host.repaint();
                            break;
                        case 1:
                            releasePlayer();
                            host.repaint();
                            break;
                        case 2:
                            if (volumeControl != null) {
                                // volumeLevel stays within 0..4, the index range of volumeLevels.
                                volumeLevel++;
                                if (volumeLevel > 4)
                                    volumeLevel = 4;
                                volumeControl.setLevel(volumeLevels[volumeLevel]);
                            }
                            break;
                        case 3:
                            if (volumeControl != null) {
                                volumeLevel--;
                                if (volumeLevel < 0)
                                    volumeLevel = 0;
                                volumeControl.setLevel(volumeLevels[volumeLevel]);
                            }
                            break;
                    }
                }
                break;
            case -6:
                // Leaving the page stops audio and the marquee timer and closes any open panels
                // before the transition starts.
                releasePlayer();
                if (scrollTimer != null) {
                    scrollTimer.cancel();
                    scrollTimer = null;
                    scrollTask = null;
                }
                host.scrollBar.reset();
                host.scrollBar.setActive(false);
                if (host.banner != null) {
                    host.banner.stop();
                    host.banner = null;
                }
                if (host.bookPage != null) {
                    host.bookPage.close();
                    host.bookPage = null;
                }
                // Restores the taller scroll bar. The constructor shortened it by 38 instead of 3
                // to leave room for the player controls row.
                host.scrollBar.setBounds(MBook.BORDER_LEFT, MBook.BORDER_UP + 3,
                        BookCanvas.screenHeight - MBook.BORDER_DOWN - 3);
                host.unusedInt1 = BookCanvas.screenWidth;
                host.drawerPanel.resume();
                if (MBook.MSHOW == 0)
                    new TransitionAnimator(host, 2, new boolean[]{false, false});
                else
                    new TransitionAnimator(host, 2, new boolean[]{true, false});
                host.audioPageView = null;        //Dismiss the current dialog
                break;
        }
    }

    private void moveUp() {
        // Changing the selected line stops playback and any marquee. The new line's text then
        // starts again from the right edge.
        releasePlayer();
        if (scrollTimer != null) {                //If there is a timer task, cancels it
            scrollTimer.cancel();
            scrollTimer = null;
            scrollTask = null;
        }
        // Moving up from the first item wraps to the last item and shows the final page of the
        // list.
        if (selectedLine == firstLine) {                //If the selected line is on the top line of the list (visible list)
            if (firstLine == 0) {        //If it is the first line of the list
                selectedLine = pageCount - 1;
                firstLine = pageCount - visibleLines;
                host.scrollBar.scrollToEnd();
            } else {                //Scrolls up by decrementing the firstline and selectedline variables
                firstLine--;
                selectedLine--;
                host.scrollBar.scrollBy(-1);
            }
        } else                                    //Else decrements selectedline
            selectedLine--;
        cursorX = (short) (markerX - cursorImage.getWidth());
        lineY = top;
        host.repaint();
    }

    private void moveDown() {
        releasePlayer();
        if (scrollTimer != null) {                //If there is a timer task, cancels it
            scrollTimer.cancel();
            scrollTimer = null;
            scrollTask = null;
        }
        lineY = top;
        cursorX = (short) (markerX - cursorImage.getWidth());
        // At the bottom visible row with more items below, the list scrolls one row. At the last
        // item it wraps to the top.
        if ((firstLine + visibleLines < pageCount) && (selectedLine - firstLine == visibleLines - 1)) {
            firstLine++;        //If selected item is at the end of visible list increments firstline and seletedline variables
            selectedLine++;
            host.scrollBar.scrollBy(1);
        } else if (selectedLine == pageCount - 1) {
            firstLine = 0;
            selectedLine = 0;
            host.scrollBar.reset();
        } else
            selectedLine++;
        host.repaint();
    }

    /**
     * Focus cycles through the four player controls, 0..3, in both directions.
     */
    private void previousFocus() {
        focusIndex--;
        if (focusIndex < 0)
            focusIndex = 3;
        host.repaint();
    }

    private void nextFocus() {
        focusIndex++;
        if (focusIndex > 3)
            focusIndex = 0;
        host.repaint();
    }

    private void loadPageData() {
        InputStream in;
        if ((in = Sprite.openResource("/audio/0.bin")) != null) {
            byte[] bytes = null;
            try {
                bytes = new byte[in.available()];
                in.read(bytes);
            } catch (IOException e) {
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            String temp;
            char symbol;
            StringBuffer cache = new StringBuffer();
            short value;
            int count = 1;
            pageData = new Vector();
            pageOffsets = new Vector();
            pageCount = 0;
            // Each group of three ASCII digits is one value, minus 100 and wrapped into 0..255:
            // "105" gives 5 and "050" gives -50 + 256 = 206. The digit count runs across
            // separators, so a group is never reset by '#' or '$'.
            for (int i = 1; i <= bytes.length; i++) {
                value = bytes[i - 1];
                // Each item's offset is the current size of pageData. That offset points at the
                // end marker added next ("-1" for '#', "-2" for '$'), which closes the previous
                // item. drawPageLine always skips the element at the offset.
                if (((char) value == '#') || ((char) value == '$')) {        //Item separator
                    pageCount++;                                            //Count the item
                    pageOffsets.addElement(pageData.size() + "");            //Store the offset of the item
                    if ((char) value == '#')
                        pageData.addElement("-1");                            //'#' also stores an end marker
                    else
                        pageData.addElement("-2");
                } else {
                    symbol = (char) value;
                    cache.append(symbol);
                    // Same three-digit, minus-100, wrap-to-0..255 decoding as loadPageData.
                    if (count % 3 == 0) {
                        value = (short) (Short.parseShort(cache.toString()) - 100);
                        if (value < 0)
                            value += 256;
                        temp = value + "";
                        pageData.addElement(temp);
                        cache.delete(0, cache.length());
                    }
                    count++;
                }
            }
            // Closes the last item so every text run in drawPageLine ends on -1.
            pageData.addElement("-1");
        }
    }

    private void loadClipData() {
        InputStream in;
        if ((in = Sprite.openResource("/audio/c.bin")) != null) {
            byte[] bytes = null;
            try {
                bytes = new byte[in.available()];
                in.read(bytes);
            } catch (IOException e) {
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            String temp;
            char symbol;
            StringBuffer cache = new StringBuffer();
            short value;
            int count = 1;
            clipData = new Vector();
            clipOffsets = new Vector();
            for (int i = 1; i <= bytes.length; i++) {
                value = bytes[i - 1];
                if ((char) value == '#')                //Clip separator
                    clipOffsets.addElement(clipData.size() + "");            //Store the offset of the clip data
                else {
                    symbol = (char) value;
                    cache.append(symbol);
                    if (count % 3 == 0) {
                        value = (short) (Short.parseShort(cache.toString()) - 100);
                        if (value < 0)
                            value += 256;
                        temp = value + "";
                        clipData.addElement(temp);
                        cache.delete(0, cache.length());
                    }
                    count++;
                }
            }
            // The closing offset lets selectedLine + 1 index the end of the last clip. clipOffsets
            // holds one entry per '#' plus this one, so c.bin needs at least pageCount separators
            // for every line to have a clip range.
            clipOffsets.addElement(clipData.size() + "");
        }
    }

    /**
     * Draws one line's glyphs right to left from the marker, stopping at a -1 or -2 code or at the
     * left edge. For the selected line it starts at cursorX, which the marquee helpers move, and
     * it records how far the text runs past the left edge.
     */
    private void drawPageLine(Graphics graphics, int offset, boolean scroll) {
        short width = 0, code = Short.parseShort(pageData.elementAt(offset) + "");
        if (scroll) {        //If selectedLine=i then scrolls the selected text
            offset++;
            code = Short.parseShort(pageData.elementAt(offset) + "");
            short x = cursorX;
            // A diacritic is drawn at x + width, over the glyph just drawn, and does not move x.
            while ((code != -1) && (code != -2)) {
                if (!BookCanvas.isDiacritic(code)) {
                    MBook.fonts.drawMain(graphics, x, lineY, code);
                    width = (short) BitmapFont.mainWidth(code);
                    x -= width;
                } else
                    MBook.fonts.drawMain(graphics, x + width, lineY, code);
                // Positive once the text has run past the left boundary. Gives the distance still
                // hidden on the left.
                scrollOffset = (short) (left - x);
                if (x >= left) {
                    offset++;
                    code = Short.parseShort(pageData.elementAt(offset) + "");
                } else {
                    // Text is too long to fit, so request a marquee. paint starts the timer on its
                    // next pass unless one is already running.
                    if (scrollTimer == null)
                        scrollPending = true;
                    break;
                }
            }
            // Anchor 10 is VCENTER | RIGHT, so the marker's right edge sits at markerX.
            graphics.drawImage(cursorImage, markerX, lineY + (lineHeight / 2), 10);
            // Remembers the selected row so paint can draw the arrows and pageLayer aligned with
            // it.
            textY = lineY;
        } else {                                    //If not selected simply writes the text by drawing graph
            short x = (short) (markerX - cursorImage.getWidth());
            // Anchor 6 is VCENTER | LEFT.
            graphics.drawImage(cursorImage, x, lineY + (lineHeight / 2), 6);
            offset++;
            code = Short.parseShort(pageData.elementAt(offset) + "");
            while ((code != -1) && (code != -2)) {
                if (!BookCanvas.isDiacritic(code)) {
                    MBook.fonts.drawMain(graphics, x, lineY, code);
                    width = (short) BitmapFont.mainWidth(code);
                    x -= width;
                } else
                    MBook.fonts.drawMain(graphics, x + width, lineY, code);
                if (x < left)
                    break;
                offset++;
                code = Short.parseShort(pageData.elementAt(offset) + "");
            }
        }
    }

    /**
     * Draws "current separator total" with glyph 228 as the separator, centred on the screen. Both
     * loops treat the x given to drawAlt as the glyph's right edge. The total therefore advances
     * before each draw, while the current number is drawn from its last digit leftwards.
     */
    private void drawTextRow(Graphics graphics) {
        Vector neededTextNumbers = new Vector(), textNumbers = new Vector();
        neededTextNumbers = BookCanvas.numberToWords(selectedLine + 1);        //converting the current line number to a digit vector
        textNumbers = BookCanvas.numberToWords(pageCount);                        //converting the total count to a digit vector
        int counter, writePoint = BookCanvas.screenWidth / 2;
        MBook.fonts.drawAlt(graphics, writePoint + (BitmapFont.altWidth(228) / 2),
                BookCanvas.screenHeight - 15 - lineHeight, 228);        //The separator between the two numbers
        writePoint += BitmapFont.altWidth(228);
        for (counter = 0; counter < textNumbers.size(); counter++) {        //The total count is drawn right of the separator
            writePoint += BitmapFont.altWidth(Integer.parseInt(textNumbers.elementAt(counter) + ""));
            MBook.fonts.drawAlt(graphics, writePoint, BookCanvas.screenHeight - 15 - lineHeight,
                    Integer.parseInt(textNumbers.elementAt(counter) + ""));
        }
        writePoint = BookCanvas.screenWidth / 2 - BitmapFont.altWidth(228);
        for (counter = neededTextNumbers.size() - 1; counter >= 0; counter--) {
            MBook.fonts.drawAlt(graphics, writePoint, BookCanvas.screenHeight - 15 - lineHeight, Integer.parseInt(neededTextNumbers.elementAt(counter) + ""));
            writePoint -= BitmapFont.altWidth(Integer.parseInt(neededTextNumbers.elementAt(counter) + ""));
        }
    }

    /**
     * The first start after openClip plays from the beginning. Later starts resume from the
     * position saved by pausePlayback.
     */
    private void startPlayback() {
        if (player != null) {
            try {
                if (notStarted) {
                    player.start();
                    notStarted = false;
                } else {
                    player.setMediaTime(mediaPosition);
                    player.start();
                }
                paused = false;
            } catch (Exception e) {
            }
        }
    }

    private void pausePlayback() {
        try {
            mediaPosition = player.getMediaTime();
            player.stop();
            paused = true;
        } catch (Exception e) {
        }
    }

    /**
     * Drops the player, so the next select on the play control loads the clip again. It always
     * leaves the view in the paused state, even when no player exists.
     */
    private void releasePlayer() {
        if (player != null) {
            if (player.getState() == Player.STARTED) {
                try {
                    player.stop();
                } catch (Exception e) {
                }
            }
            player.removePlayerListener(this);
            player.close();
            player = null;
        }
        paused = true;
    }

    public final void playerUpdate(Player player, String event, Object eventDate) {
        // Playback ended, reached its stop time or failed: the player is released and the play
        // icon shown again.
        if (((event != null) && event.equals(PlayerListener.END_OF_MEDIA)) ||
                ((event != null) && event.equals(PlayerListener.STOPPED_AT_TIME)) ||
                ((event != null) && event.equals(PlayerListener.ERROR))) {
            releasePlayer();
            host.repaint();
        }
    }

    /**
     * Returns activity of this class
     *
     * @return true if active
     */
    public final boolean isActive() {
        return active;
    }

    /**
     * Sets the activity of this class
     *
     * @param value for activity of this class
     */
    public final void setActive(boolean value) {
        active = false;        //false: this makes the class ineffective all the time
    }

    // Helpers used by other classes of the package

    static void stopPlayer(AudioPageView view) {
        view.releasePlayer();
    }

    static BookCanvas getHost(AudioPageView view) {
        return view.host;
    }

    /**
     * Creates the player for the given audio file and applies the current volume level
     */
    static void openClip(AudioPageView view, String fileName) {
        try {
            InputStream in;
            if ((in = Sprite.openResource("/audio/" + fileName)) == null) {
                new StringBuffer().append("audio/").append(fileName).toString();
                in = null;
            }
            if (in != null) {
                view.player = Manager.createPlayer(in, "audio/mpeg");
                view.player.realize();
                view.player.prefetch();
                view.volumeControl = (VolumeControl) view.player.getControl("javax.microedition.media.control.VolumeControl");
                if (view.volumeControl != null)
                    view.volumeControl.setLevel(view.volumeLevels[view.volumeLevel]);
                in.close();
                view.notStarted = true;
                // Registers this view so playerUpdate can release the player when playback ends.
                view.player.addPlayerListener(view);
            }
        } catch (Exception e) {
            view.releasePlayer();
        }
    }

    static void resumePlayer(AudioPageView view) {
        view.startPlayback();
    }

    static short getCursorX(AudioPageView view) {
        return view.cursorX;
    }

    static short getMarkerX(AudioPageView view) {
        return view.markerX;
    }

    static Image getCursorImage(AudioPageView view) {
        return view.cursorImage;
    }

    static short setCursorX(AudioPageView view, short cursorX) {
        view.cursorX = cursorX;
        return cursorX;
    }

    static short decreaseCursorX(AudioPageView view, int amount) {
        return view.cursorX -= amount;
    }

    static short setLineY(AudioPageView view, short lineY) {
        view.lineY = lineY;
        return lineY;
    }

    static short getTop(AudioPageView view) {
        return view.top;
    }

    static short getScrollOffset(AudioPageView view) {
        return view.scrollOffset;
    }

    static short increaseCursorX(AudioPageView view, int amount) {
        return view.cursorX += amount;
    }
}
