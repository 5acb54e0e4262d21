/*
 * Shows a scrollable list of video titles on the book canvas and plays the chosen clip in the same
 * area. The constructor reads two resources: /video/0.bin gives the title glyph codes in
 * lineTokens and lineStarts, and /video/c.bin gives the clip file-name codes in frameTokens and
 * frameStarts. In menu mode, keys move the highlighted row, and paint draws the visible titles
 * right to left; a focused title that overflows starts a ScrollTaskB timer that changes scrollX
 * through the static accessors. Selecting a row builds videoPath and starts a RenderThread, and
 * startPlayer creates the Player. Player events reach the display thread through
 * MediaEventDispatcher, and key -6 either leaves the page or returns from playback to the list.
 */
package dalleto.com;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Implements PlayerListener so the Player built in startPlayer reports its events to playerUpdate.
 */
public final class VideoPage implements PlayerListener {

    /**
     * Volume steps indexed by volumeIndex, which handleKey keeps between 0 and 4; the constructor
     * starts it at 2, which is level 50.
     */
    private final int[] volumeLevels = {0, 25, 50, 75, 100};
    
    private BookCanvas canvas;
    private Image focusIcon;
    private Image prevIcon;
    private Image nextIcon;
    private Image volumeUpIcon;
    private Image modeIcon;
    private short left;
    private short top;
    private short width;
    private short height;
    private Player player;
    private String videoPath;
    /**
     * Last state string stored through setPlayerState; handleKey compares it with "started",
     * "stopped" and "endOfMedia" before acting on a control.
     */
    private String playerState;
    /**
     * Set once startPlayer has built a player. While it is true and player is non-null,
     * startPlayer skips creation and only restarts the existing player.
     */
    private boolean opened;
    private RenderThread playbackThread;
    private VolumeControl volumeControl = null;
    private Image cursorImage;
    /**
     * Title glyph codes held as strings. Each title is preceded by a "-1" or "-2" marker, and the
     * vector ends with an extra "-1" so the last title is terminated.
     */
    private Vector lineTokens;
    /**
     * Token index where each clip name starts, plus a closing entry equal to frameTokens.size(),
     * so entries n and n + 1 bound clip n.
     */
    private Vector frameStarts;
    private Vector frameTokens;
    /**
     * For each title, the index of its marker token in lineTokens, stored as a string.
     */
    private Vector lineStarts;
    private ScrollTaskB scrollTask = null;
    private Timer scrollTimer = null;
    private TiledLayer progressLayer;
    
    private short rightX;
    private short textY;
    private short lineHeight;
    /**
     * Number of '#' or '$' markers found in 0.bin. It stays 0 when the resource cannot be opened,
     * and then paint shows only the footer and the navigation keys do nothing.
     */
    public int lineCount;
    private int visibleLines;
    private int volumeIndex;
    /**
     * Highlighted row. Navigation keeps firstLine <= currentLine < firstLine + visibleLines, so
     * the focused row is always one of the rows painted.
     */
    private int currentLine;
    private int firstLine;
    /**
     * Selected control in playback mode, 0 to 3, wrapping in both directions; paint and handleKey
     * use the same slot order.
     */
    private int focusIndex;
    /**
     * textY of the focused row at its last drawing; paint centres the caps and the progress strip
     * on it.
     */
    private short baseY;
    /**
     * Set by drawLine when the focused title runs past the left edge and no timer is running.
     * paint then starts the timer, so drawing never creates a timer itself.
     */
    private boolean pendingScroll;
    private short scrollX;
    /**
     * Distance from left to the last glyph position reached on the focused row. It is negative
     * while the text still fits, and getScrollOffset exposes it.
     */
    private short scrollOffset;
    private boolean finished;
    private boolean ready;
    /**
     * True while the title list is shown, false during playback; most key handling branches on it.
     */
    private boolean menuMode;
    
    public VideoPage(BookCanvas cnv, int x, int y, int w, int h) {
        canvas = cnv;
        left = (short) x;
        top = (short) y;
        width = (short) w;
        height = (short) h;
        // Any IOException here is swallowed, so images not yet loaded stay null.
        try {
            cursorImage = Image.createImage("/gfx/120.png");
            // Screens narrower than 220 pixels get the smaller icon set.
            if (BookCanvas.screenWidth < 220) {
                prevIcon = Image.createImage("/gfx/27.png");
                nextIcon = Image.createImage("/gfx/24.png");
                volumeUpIcon = Image.createImage("/gfx/23.png");
                modeIcon = Image.createImage("/gfx/25.png");
                focusIcon = Image.createImage("/gfx/28.png");
            } else {
                prevIcon = Image.createImage("/gfx/115.png");
                nextIcon = Image.createImage("/gfx/117.png");
                volumeUpIcon = Image.createImage("/gfx/118.png");
                modeIcon = Image.createImage("/gfx/119.png");
                focusIcon = Image.createImage("/gfx/116.png");
            }
        } catch (IOException ioe) { }
        pendingScroll = false;
        canvas.hideAllScreens();
        canvas.gameBoard.setInverted(true);
        ready = true;
        BookCanvas.screenMode = 16;
        lineCount = 0;
        // Both tables must be filled before lineCount is checked below; loadFrames supplies the
        // clip paths that handleKey reads on selection.
        loadLines();
        loadFrames();
        if (lineCount > 0) {
            // Titles are drawn leftward from rightX, which is the inner side of the right cap
            // image.
            rightX = (short) (left + width - canvas.rightCapImage.getWidth());
            textY = top;
            currentLine = 0;
            firstLine = 0;
            // Rows are at least 25 pixels tall even when the main font is shorter.
            lineHeight = (short) Math.max(25, BitmapFont.mainHeight);
            scrollX = (short) (rightX - cursorImage.getWidth());
            // For example, a height of 200 with 25-pixel rows gives 8 visible rows.
            visibleLines = height / lineHeight;
            // With fewer titles than rows, this paging value is zero or negative, so the block
            // below clamps visibleLines to lineCount and hides the scroll bar.
            canvas.scrollBar.setPaging(lineCount - visibleLines, lineHeight);
            canvas.scrollBar.setActive(true);
            menuMode = true;
            if (lineCount <= visibleLines) {
                visibleLines = lineCount;
                canvas.scrollBar.setActive(false);
            }
            // One-row strip with a column for every pixel between the two cap images; each cell is
            // as large as the whole tileSet image and is filled with tile 1.
            progressLayer = new TiledLayer(width - canvas.leftCapImage.getWidth() - canvas.rightCapImage.getWidth(), 1, canvas.tileSet, canvas.tileSet.getWidth(), canvas.tileSet.getHeight());
            progressLayer.fillCells(0, 0, width - canvas.leftCapImage.getWidth() - canvas.rightCapImage.getWidth(), 1, 1);
        }
        // On touch devices, the virtual keypad is switched to state 1 and input mode 1 while this
        // page is open.
        if (BookCanvas.touchEnabled) {
            canvas.virtualKeypad.setState(1);
            BookCanvas.inputMode = 1;
        }
        volumeIndex = 2;
    }
    
    /**
     * Paints one of two layouts: the playback controls, or the list of titles with its caps,
     * progress strip and page counter.
     */
    public final void paint(Graphics grx) {
        int iconY;
        if (lineCount > 0) {
            // In playback mode only the four control icons along the bottom of the area are drawn,
            // with modeIcon as a marker below the focused one. The early return keeps the list
            // from being painted over the video.
            if (!menuMode) {
                grx.drawImage(focusIcon, (BookCanvas.screenWidth / 2) - 3, top + height, Graphics.RIGHT | Graphics.BOTTOM);
                grx.drawImage(prevIcon, (BookCanvas.screenWidth / 2) - 6 - modeIcon.getWidth(), top + height, Graphics.RIGHT | Graphics.BOTTOM);
                grx.drawImage(nextIcon, (BookCanvas.screenWidth / 2) + 3, top + height, Graphics.LEFT | Graphics.BOTTOM);
                grx.drawImage(volumeUpIcon, (BookCanvas.screenWidth / 2) + 6 + modeIcon.getWidth(), top + height, Graphics.LEFT | Graphics.BOTTOM);
                // Each case puts the marker under the icon in the matching slot: 0 under prevIcon,
                // 1 under focusIcon, 2 under nextIcon and 3 under volumeUpIcon.
                switch (focusIndex) {
                    case 0:
                        grx.drawImage(modeIcon, (BookCanvas.screenWidth / 2) - 2 - modeIcon.getWidth(), top + height + 4, Graphics.RIGHT | Graphics.BOTTOM);
                        break;
                    case 1:
                        grx.drawImage(modeIcon, BookCanvas.screenWidth / 2, top + height + 4, Graphics.RIGHT | Graphics.BOTTOM);
                        break;
                    case 2:
                        grx.drawImage(modeIcon, BookCanvas.screenWidth / 2, top + height + 4, Graphics.LEFT | Graphics.BOTTOM);
                        break;
                    case 3:
                        grx.drawImage(modeIcon, (BookCanvas.screenWidth / 2) + 2 + modeIcon.getWidth(), top + height + 4, Graphics.LEFT | Graphics.BOTTOM);
                }
                return;
            }
            // The row loop below advances textY by lineHeight, so it has to start again at top on
            // every paint.
            textY = top;
            if (BookCanvas.touchEnabled) {
                canvas.virtualKeypad.setIcons(canvas.labelFive, null, canvas.labelFour);
            } else {
                canvas.gameBoard.drawFooter(grx, canvas.labelFive, null, canvas.labelFour, false);
            }
            // Clips to the list area minus the right cap, so glyphs drawn past either edge are cut
            // off.
            grx.setClip(left, top, width - canvas.rightCapImage.getWidth(), height);
            // lineStarts holds strings, so each marker index is parsed back to an int; only the
            // currentLine row is drawn with focus.
            for (int i = firstLine; i < firstLine + visibleLines; i++) {
		if (i == currentLine) {
                    drawLine(grx, Integer.parseInt(lineStarts.elementAt(i) + ""), true);
                } else {
                    drawLine(grx, Integer.parseInt(lineStarts.elementAt(i) + ""), false);
                }
                textY += lineHeight;
            }
            // Starts the marquee that drawLine asked for, with a 2000 ms delay and then a run
            // every 250 ms, beginning from the row's normal start x.
            if (pendingScroll) {
                scrollX = (short) (rightX - cursorImage.getWidth());
                scrollTimer = new Timer();
                scrollTask = new ScrollTaskB(this);
                scrollTimer.scheduleAtFixedRate(scrollTask, 2000, 250);
                pendingScroll = false;
            }
            // Restores the full-screen clip so the caps and the page counter outside the list area
            // are visible.
            grx.setClip(0, 0, BookCanvas.screenWidth, BookCanvas.screenHeight);
            if (lineCount > 0) {
                // Centres the caps on the focused row: with baseY at 50 and 25-pixel rows, iconY
                // is 62.
                iconY = baseY + (lineHeight / 2);
                grx.drawImage(canvas.rightCapImage, left + width - 1, iconY, Graphics.RIGHT | Graphics.VCENTER);
                grx.drawImage(canvas.leftCapImage, left, iconY, Graphics.LEFT | Graphics.VCENTER);
                // Aligns the strip's vertical centre with iconY.
                int tileY = iconY - (canvas.tileSet.getHeight() / 2);
                progressLayer.setPosition(left + canvas.leftCapImage.getWidth(), tileY);
                progressLayer.paint(grx);
                drawPageNumbers(grx);
            }
        } else {
            // No titles were loaded, so only the labelFive footer action is offered.
            if (BookCanvas.touchEnabled) {
                canvas.virtualKeypad.setIcons(canvas.labelFive, null, null);
            } else {
                canvas.gameBoard.drawFooter(grx, canvas.labelFive, null, null, false);
            }
        }
    }
    
    /**
     * Maps actions 3 to 6 to the same moves as keys -2, -1, -3 and -4. Unlike handleKey, it does
     * not check lineCount; each mover only checks menuMode.
     */
    public final void handleAction(int action) {
        if (action == 3) {
            moveNext();
        } else if (action == 4) {
            movePrevious();
        } else if (action == 5) {
            focusPrevious();
        } else if (action == 6) {
            focusNext();
        }
    }

    /**
     * Keys -7 and -5 select or operate a control, -6 goes back, and -1 to -4 move the row or the
     * control focus.
     */
    public final void handleKey(int key) {
        switch (key) {
            case -7:
            case -5:
                if (lineCount > 0) {
                    // Selecting a title leaves menu mode and begins playback of the currentLine
                    // clip.
                    if (menuMode) {
                        canvas.gameBoard.stopAnimation();
                        // keysEnabled stays false until key -6 returns to the list; startPlayer
                        // sets started back to true when it finishes.
                        BookCanvas.keysEnabled = false;
                        BookCanvas.started = false;
                        menuMode = false;
                        canvas.scrollBar.setActive(false);
                        // Stops the marquee so it does not keep changing scrollX while the video
                        // is showing.
                        if (scrollTimer != null) {
                            scrollTimer.cancel();
                            scrollTimer = null;
                            scrollTask = null;
                        }
                        String path;
                        // Clip n spans frameTokens from frameStarts[n] up to frameStarts[n + 1].
                        // This requires c.bin to have at least as many '#' markers as there are
                        // titles.
                        int start = Integer.parseInt(frameStarts.elementAt(currentLine) + "");
                        int end = Integer.parseInt(frameStarts.elementAt(currentLine + 1) + "");
                        Vector temp = new Vector();
                        for (int i = start; i < end; i++) {
                            temp.addElement(frameTokens.elementAt(i));
                        }
                        // decodeText turns the collected codes into the file name, which is
                        // appended under /video/.
                        path = "/video/" + BookCanvas.decodeText(temp);
                        videoPath = path;
                        canvas.gameBoard.stopTimer();
                        // The board timer is stopped first; the new RenderThread gets this page
                        // and is what drives playback from here.
                        playbackThread = new RenderThread(this);
                        playbackThread.start();
                        canvas.repaint();
                    } else {
                        switch (focusIndex) {
                            case 0: // Play
                                // Play only wakes the playback thread when the clip has stopped or
                                // reached its end; in any other state the key does nothing.
                                if (playerState != null && playerState.equals("endOfMedia")) {
                                    playbackThread.wake();
                                } else if (playerState != null && playerState.equals("stopped")) {
                                    playbackThread.wake();
                                }
                                break;
                            case 1: // Pause
                                if (playerState != null && playerState.equals("started")) {
                                    // Pause acts only while the player reports "started".
                                    playbackThread.renderLocked();
                                }
                                break;
                            case 2: // Volume+
                                if (volumeControl != null) {
                                    // Clamped at the top, so pressing at index 4 keeps level 100.
                                    volumeIndex++;
                                    if (volumeIndex > 4) {
                                        volumeIndex = 4;
                                    }
                                    volumeControl.setLevel(volumeLevels[volumeIndex]);
                                }
                                break;
                            case 3: // Volume-
                                if (volumeControl != null) {
                                    // Clamped at the bottom, so pressing at index 0 keeps level 0.
                                    volumeIndex--;
                                    if (volumeIndex < 0) {
                                        volumeIndex = 0;
                                    }
                                    volumeControl.setLevel(volumeLevels[volumeIndex]);
                                }
                                break;
                        }
                    }
                }
                break;
            case -6:
                // Back from the list leaves the page: it cancels the marquee, resets the scroll
                // bar, stops any banner, closes any book page, slides the drawer back in and
                // starts a transition whose first flag follows MBook.MSHOW. Clearing
                // canvas.videoPage drops the canvas's reference to this page.
                if (menuMode) {
                    if (scrollTimer != null) {
                        scrollTimer.cancel();
                        scrollTimer = null;
                        scrollTask = null;
                    }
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
                    canvas.slideOffset = -BookCanvas.screenWidth;
                    canvas.drawerPanel.resume();
                    if (MBook.MSHOW != 0) {
                        new TransitionAnimator(canvas, 2, new boolean[]{true, false});
                    } else {
                        new TransitionAnimator(canvas, 2, new boolean[]{false, false});
                    }
                    canvas.videoPage = null;
                    break;
                }
                // Back during playback stops and closes the player before the references are
                // cleared, because closePlayer still needs playbackThread. It then returns to the
                // list and shows the scroll bar only if the titles overflow.
                stopPlayer();
                closePlayer();
                BookCanvas.keysEnabled = true;
                playbackThread = null;
                player = null;
                volumeControl = null;
                menuMode = true;
                if (lineCount > visibleLines) {
                    canvas.scrollBar.setActive(true);
                }
                canvas.repaint();
                break;
            case -1:
                if (lineCount > 0) {
                    movePrevious();
                }
                break;
            case -2:
                if (lineCount > 0) {
                    moveNext();
                }
                break;
            case -3:
                if (lineCount > 0) {
                    focusPrevious();
                }
                break;
            case -4:
                if (lineCount > 0) {
                    focusNext();
                }
                break;
        }
    }

    /**
     * Moves the highlight up one row; from the first visible row it scrolls the window, and from
     * the very first title it wraps to the end.
     */
    private void movePrevious() {
        if (menuMode) {
            // The marquee belongs to the previously focused title, so it is cancelled before the
            // focus moves.
            if (scrollTimer != null) {
                scrollTimer.cancel();
                scrollTimer = null;
                scrollTask = null;
            }
            if (currentLine == firstLine) {
                if (firstLine == 0) {
                    // Wrap example: with 12 titles and 8 visible rows, currentLine becomes 11 and
                    // firstLine becomes 4.
                    currentLine = lineCount - 1;
                    firstLine = lineCount - visibleLines;
                    canvas.scrollBar.scrollToEnd();
                } else {
                    firstLine--;
                    currentLine--;
                    canvas.scrollBar.scrollBy(-1);
                }
            } else {
                currentLine--;
            }
            // The newly focused title starts again at the right edge.
            scrollX = (short) (rightX - cursorImage.getWidth());
            textY = top;
            canvas.repaint();
        }
    }

    private void moveNext() {
        if (menuMode) {
            if (scrollTimer != null) {
                scrollTimer.cancel();
                scrollTimer = null;
                scrollTask = null;
            }
            textY = top;
            scrollX = (short) (rightX - cursorImage.getWidth());
            // Scrolls the window when more titles lie below and the focus is on the last visible
            // row. Example: firstLine 0, 8 rows, currentLine 7, 12 titles gives firstLine 1 and
            // currentLine 8.
            if ((firstLine + visibleLines < lineCount) && currentLine- firstLine == visibleLines-1) {
                firstLine++;
                currentLine++;
                canvas.scrollBar.scrollBy(1);
            } else if (currentLine == lineCount-1) {
                firstLine = 0;
                currentLine = 0;
                canvas.scrollBar.reset();
            } else {
                currentLine++;
            }
            canvas.repaint();
        }
    }

    /**
     * Control focus moves only in playback mode and wraps from 0 to 3.
     */
    private void focusPrevious() {
        if (!menuMode) {
            focusIndex--;
            if (focusIndex < 0) {
                focusIndex = 3;
            }
            canvas.repaint();
        }
    }
    
    /**
     * Wraps from 3 back to 0.
     */
    private void focusNext() {
        if (!menuMode) {
            focusIndex++;
            if (focusIndex > 3) {
                focusIndex = 0;
            }
            canvas.repaint();
        }
    }
    
    /**
     * Parses /video/0.bin into title tokens. Example: the bytes "#237238$239" give lineTokens -1,
     * 137, 138, -2, 139, -1, and lineStarts 0 and 3, so lineCount is 2.
     */
    private void loadLines() {
        InputStream is = Sprite.openResource("/video/0.bin");
        if (is != null) {
            byte[] bytes = null;
            try {
                // The buffer is sized from available(), so the whole resource is expected to
                // arrive in this single read.
                bytes = new byte[is.available()];
                is.read(bytes);
            } catch (IOException ioe) {
            } finally {
                try {
                    is.close();
                } catch (IOException ioe) {
                }
            }
            StringBuffer temp = new StringBuffer();
            short cd;
            char ch;
            // position is one-based; each step reads bytes[position - 1].
            int position = 1;
            int digitCount = 1;

            lineTokens = new Vector();
            lineStarts = new Vector();
            lineCount = 0;
            // each code is three digits offset by 100; '#' and '$' end a line
            while (position <= bytes.length) {
                cd = bytes[position - 1];
                ch = (char) cd;
                if (ch == '#' || ch == '$') {
                    lineCount++;
                    // A line start is the token index at the marker, so line n's tokens begin
                    // right after lineTokens[lineStarts[n]]. '#' puts a "-1" and '$' a "-2" into
                    // that slot, which also ends the previous line's glyphs.
                    lineStarts.addElement(lineTokens.size() + "");
                    if (ch == '#') {
                        lineTokens.addElement("-1");
                    } else {
                        lineTokens.addElement("-2");
                    }
                } else {
                    temp.append(ch);
                    // digitCount counts only digit characters, so markers never shift the three-digit
                    // grouping. Worked numbers: "237" gives 237 - 100 = 137, and "050" gives 50 -
                    // 100 = -50, then + 256 = 206.
                    if (digitCount % 3 == 0) {
                        cd = Short.parseShort(temp.toString());
                        cd -= 100;
                        if (cd < 0) cd += 256;
                        lineTokens.addElement(cd + "");
                        temp.delete(0, temp.length());
                    }
                    digitCount++;
                }
                position++;
            }
            // Terminates the last title so the drawLine loop stops at its end.
            lineTokens.addElement("-1");
        }
    }

    /**
     * Parses /video/c.bin into clip-name tokens. Here '#' only records where a name starts and
     * adds no token. Example: "#237#238239" gives frameTokens 137, 138, 139 and frameStarts 0, 1,
     * 3, so clip 1 is 138, 139.
     */
    private void loadFrames() {
        InputStream is = Sprite.openResource("/video/c.bin");
        if (is != null) {
            byte[] bytes = null;
            try {
                bytes = new byte[is.available()];
                is.read(bytes);
            } catch (IOException ioe) {
            } finally {
                try {
                    is.close();
                } catch (IOException ioe) {
                }
            }
            StringBuffer temp = new StringBuffer();
            short cd;
            char ch;
            int position = 1;
            int digitCount = 1;

            frameTokens = new Vector();
            frameStarts = new Vector();
            while (position <= bytes.length) {
                cd = bytes[position - 1];
                ch = (char) cd;
                if (ch == '#') {
                    frameStarts.addElement(frameTokens.size() + "");
                } else {
                    temp.append(ch);
                    // Uses the same three-digit, offset-by-100 grouping as loadLines.
                    if (digitCount % 3 == 0) {
                        cd = Short.parseShort(temp.toString());
                        cd -= 100;
                        if (cd < 0) cd += 256;
                        frameTokens.addElement(cd + "");
                        temp.delete(0, temp.length());
                    }
                    digitCount++;
                }
                position++;
            }
            // The closing entry gives the last clip its end bound.
            frameStarts.addElement(frameTokens.size() + "");
        }
    }
    
    /**
     * Draws one title right to left, starting after the marker token at lineStart and stopping at
     * the next -1 or -2 marker or once x passes left.
     */
    private void drawLine(Graphics grx, int lineStart, boolean focus) {
        short code = 0;
        short xPos;
        short diaWidth = 0;
        Short.parseShort(lineTokens.elementAt(lineStart) + "");
        // The focused row starts at scrollX, which the marquee task moves; other rows always start
        // just left of the cursor image.
        if (focus) {
            lineStart++;
            code = Short.parseShort(lineTokens.elementAt(lineStart) + "");
            xPos = scrollX;
            // -1 and -2 mark the end of a line
            while (code != -1 && code != -2) {
                // A base glyph moves x left by its width. A diacritic is drawn at xPos + diaWidth,
                // over the previous base glyph, and does not advance x. Example: a 10-pixel glyph
                // at 100 leaves xPos at 90, and a following diacritic is drawn at 100.
                if (!BookCanvas.isDiacritic(code)) {
                    MBook.fonts.drawMain(grx, xPos, textY, code);
                    diaWidth = (short) BitmapFont.mainWidth(code);
                    xPos -= diaWidth;
                } else {
                    MBook.fonts.drawMain(grx, xPos + diaWidth, textY, code);
                }
                scrollOffset = (short) (left - xPos);
                // Drawing continues only while x is still inside the area. Once it passes left,
                // the focused row asks paint to start a marquee, unless one is already running.
                if (xPos >= left) {
                    lineStart++;
                    code = Short.parseShort(lineTokens.elementAt(lineStart) + "");
                } else {
                    if (scrollTimer == null) {
                        pendingScroll = true;
                    }
                    break;
                }
            }
            // The cursor is drawn after the glyphs so it covers any scrolled text beneath it.
            // baseY records this row for the caps and strip in paint.
            grx.drawImage(cursorImage, rightX, textY + (lineHeight / 2), Graphics.RIGHT | Graphics.VCENTER);
            baseY = textY;
        } else {
            xPos = (short) (rightX - cursorImage.getWidth());
            grx.drawImage(cursorImage, xPos, textY + (lineHeight / 2), Graphics.LEFT | Graphics.VCENTER);
            lineStart++;
            code = Short.parseShort(lineTokens.elementAt(lineStart) + "");
            while (code != -1 && code != -2) {
                if (!BookCanvas.isDiacritic(code)) {
                    MBook.fonts.drawMain(grx, xPos, textY, code);
                    diaWidth = (short) BitmapFont.mainWidth(code);
                    xPos -= diaWidth;
                } else {
                    MBook.fonts.drawMain(grx, xPos + diaWidth, textY, code);
                }
                if (xPos >= left) {
                    lineStart++;
                    code = Short.parseShort(lineTokens.elementAt(lineStart) + "");
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Draws the position counter centred on the screen: alt glyph 228 in the middle, the total to
     * its right and the current number to its left, using the glyph codes returned by
     * numberToWords.
     */
    private void drawPageNumbers(Graphics grx) {
        Vector pageNumber = new Vector();
        Vector divider = new Vector();
        pageNumber = BookCanvas.numberToWords(currentLine + 1);
        divider = BookCanvas.numberToWords(lineCount);
        int ww = BookCanvas.screenWidth / 2;
        int xpos = ww + (BitmapFont.altWidth(228) / 2);
        MBook.fonts.drawAlt(grx, xpos, BookCanvas.screenHeight - 15 - lineHeight, 228);
        xpos = ww + BitmapFont.altWidth(228);
        // On the right side, x is advanced by each glyph's width before the glyph is drawn.
        for (int i = 0; i < divider.size(); i++) {
            xpos += BitmapFont.altWidth(Integer.parseInt(divider.elementAt(i) + ""));
            MBook.fonts.drawAlt(grx, xpos, BookCanvas.screenHeight - 15 - lineHeight, Integer.parseInt(divider.elementAt(i) + ""));
        }
        xpos = ww - BitmapFont.altWidth(228);
        // The current number is walked from its last element, moving x left after each glyph, so
        // it builds outward from the middle glyph.
        for (int i = pageNumber.size() - 1; i >= 0; i--) {
            MBook.fonts.drawAlt(grx, xpos, BookCanvas.screenHeight - 15 - lineHeight, Integer.parseInt(pageNumber.elementAt(i) + ""));
            xpos -= BitmapFont.altWidth(Integer.parseInt(pageNumber.elementAt(i) + ""));
        }
    }

    /**
     * Called on the player's own thread; callSerially passes the event to MediaEventDispatcher so
     * it is handled on the display's event thread.
     */
    public final void playerUpdate(Player p, String evt, Object data) {
        Display d = Display.getDisplay(canvas.midlet);
        d.callSerially(new MediaEventDispatcher(this, evt));
    }

    final void stopPlayer() {
        if (player != null) {
            try {
                player.stop();
            } catch (MediaException me) {
                String msg = "MediaException : " + me.getMessage();
            }
        }
    }

    /**
     * Creates the Player for videoPath on the first call, then brings it to the prefetched state
     * and starts it. When a player is already open, only the start step runs.
     */
    final void startPlayer() {
        try {
            if (!opened || player == null) {
                try {
                    opened = false;
                    if (videoPath == null) {
                        System.out.println("No video file specified");
                        canvas.showError("No video file specified");
                    } else {
                        InputStream is = Sprite.openResource(videoPath);
                        if (is != null) {
                            // The clip is read from the resource stream as 3GPP video, and this
                            // page is registered for its events.
                            player = Manager.createPlayer(is, "video/3gpp");
                            player.addPlayerListener(this);
                            player.prefetch();
                            player.realize();
                            volumeControl = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl");
                            if (volumeControl != null) {
                                // The current volumeIndex is applied, so a level chosen during one
                                // clip carries over to the next clip on this page.
                                volumeControl.setLevel(volumeLevels[volumeIndex]);
                            }
                            final VideoControl videoControl = (VideoControl) player.getControl("VideoControl");
                            if (videoControl == null) {
                                System.out.println("VideoControl not supported");
                            } else {
                                // Video is drawn directly onto the canvas. The area available to
                                // it is the page height minus the control icon row and 2 pixels.
                                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
                                int sourceWidth, sourceHeight, targetWidth, targetHeight;
                                sourceHeight = videoControl.getSourceHeight();
                                sourceWidth = videoControl.getSourceWidth();
                                // A source smaller than the area in both dimensions is shown at
                                // its native size.
                                if (sourceHeight < (height - prevIcon.getHeight() - 2) && sourceWidth < width) {
                                    targetHeight = sourceHeight;
                                    targetWidth = sourceWidth;
                                } else {
                                    targetHeight = height - prevIcon.getHeight() - 2;
                                    targetWidth = width;
                                    // Worked example: a 176 x 186 area and a 320 x 240 source give
                                    // hScale 55 and vScale 77. vScale is larger, so the size
                                    // becomes 176 x (240 * 55 / 100) = 176 x 132. hScale is 0 only
                                    // for a source more than 100 times wider than the area.
                                    int hScale = (width * 100) / sourceWidth;
                                    int vScale = ((height - prevIcon.getHeight() - 2) * 100) / sourceHeight;
                                    if (vScale > hScale && hScale > 0) {
                                        targetHeight = (sourceHeight * hScale) / 100;
                                    } else {
                                        targetWidth = (sourceWidth * vScale) / 100;
                                    }
                                }
                                videoControl.setDisplaySize(targetWidth, targetHeight);
                                // Centres the picture in the area above the controls. With the
                                // example above, x is left + 0 and y is top + (186 - 132) / 2 =
                                // top + 27.
                                videoControl.setDisplayLocation(left + (width - targetWidth) / 2, top + (height - prevIcon.getHeight() - 2 - targetHeight) / 2);
                                videoControl.setVisible(true);
                            }
                            // Set even without a VideoControl, so a clip with no picture still
                            // plays.
                            opened = true;
                        } else {
                            canvas.showError("Video file not found: " + videoPath);
                        }
                    }
                } catch (IOException ioe) {
                    // Every failure closes any partly built player and shows the exception's
                    // message on the canvas.
                    closePlayer();
                    String msg = "IOException: " + ioe.getMessage();
                    canvas.showError(msg);
                } catch (MediaException me) {
                    closePlayer();
                    String msg = "MediaException: " + me.getMessage();
                    canvas.showError(msg);
                } catch (SecurityException se) {
                    closePlayer();
                    String msg = "SecurityException: " + se.getMessage();
                    canvas.showError(msg);
                } catch (Exception e) {
                    closePlayer();
                    String msg = "Exception: " + e.getMessage();
                    canvas.showError(msg);
                }   
            }
            // Moves a closed, unrealized or realized player to the prefetched state before start.
            if (player != null) {
                int state = player.getState();
                if (state == Player.CLOSED) {
                    player.prefetch();
                } else if (state == Player.UNREALIZED) {
                    player.realize();
                } else if (state == Player.REALIZED) {
                    player.prefetch();
                }
                player.start();
            }
        } catch (MediaException me) {
            closePlayer();
            String msg = "MediaException: " + me.getMessage();
            canvas.showError(msg);
        } catch (SecurityException se) {
            closePlayer();
            String msg = "SecurityException: " + se.getMessage();
            canvas.showError(msg);
        } catch (Exception e) {
            closePlayer();
            String msg = "Exception: " + e.getMessage();
            canvas.showError(msg);
        }
        // Runs on success and on failure, clearing the started flag that handleKey reset on
        // selection.
        BookCanvas.started = true;
    }

    private void closePlayer() {
        if (player != null) {
            // The playback thread is stopped before the player is closed, so playbackThread must
            // be non-null whenever player is.
            playbackThread.stop();
            player.close();
            player = null;
        }
    }

    public final boolean isReady() {
        return ready;
    }

    /**
     * Always sets ready to false; the argument is not read.
     */
    public final void clearReady(boolean val) {
        ready = false;
    }

    /**
     * Static accessors give other classes in this package access to private fields; each setter
     * returns the value it stored.
     */
    static String setPlayerState(VideoPage page, String state) {
        page.playerState = state;
        return state;
    }

    static boolean setFinished(VideoPage page, boolean value) {
        page.finished = value;
        return value;
    }

    static boolean isFinished(VideoPage page) {
        return page.finished;
    }

    static short getScrollX(VideoPage page) {
        return page.scrollX;
    }

    static short getRightX(VideoPage page) {
        return page.rightX;
    }

    static Image getCursorImage(VideoPage page) {
        return page.cursorImage;
    }

    static short setScrollX(VideoPage page, short value) {
        page.scrollX = value;
        return value;
    }

    /**
     * Moves the focused title's start x left and returns the new value as a short: a scrollX of
     * 150 and an amount of 2 gives 148.
     */
    static short decreaseScrollX(VideoPage page, int amount) {
        return page.scrollX -= amount;
    }

    static short setTextY(VideoPage page, short value) {
        page.textY = value;
        return value;
    }

    static short getTop(VideoPage page) {
        return page.top;
    }

    static BookCanvas getCanvas(VideoPage page) {
        return page.canvas;
    }

    static short getScrollOffset(VideoPage page) {
        return page.scrollOffset;
    }

    /**
     * Moves the start x right, the opposite of decreaseScrollX, and returns the new value.
     */
    static short increaseScrollX(VideoPage page, int amount) {
        return page.scrollX += amount;
    }
}
