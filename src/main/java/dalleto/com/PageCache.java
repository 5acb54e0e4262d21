package dalleto.com;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Screen that shows a generated text page and two glyph entry rows (top and bottom) fed from the
 * canvas keypad. Outside editing and browsing, navigation keys go to the BookPage built in init().
 */
public final class PageCache {
    private Image rightIcon;
    private Image leftIcon;
    private Image tileImage;
    private TiledLayer tiles;
    private boolean browsing;
    private boolean editing;
    private int width;
    private int height;
    private BookCanvas canvas;
    private int x;
    private int y;
    private boolean ready;
    private int cursorX;
    private Vector bottomCandidates;
    private Vector topCandidates;
    /**
     * Each row keeps its own first-visible keypad index, swapped in and out of startIndex when the
     * active row changes.
     */
    private int bottomStartSaved;
    private int topStartSaved;
    private int rowY;

    // glyph codes of the two row captions and of the error banner
    private short[] topRowCodes = {97, 121, 8, 29, 69, 95, 30, 129, 8, 59, 233};
    private short[] bottomRowCodes = {115, 26, 111, 108, 8, 119, 96, 8, 31, 73, 233};
    private short[] errorCodesA = {115, 26, 67, 7, 29, 25, 97, 26, 69};
    private short[] errorCodesB = {7, 97, 84, 80, 8, 69, 7, 95, 14};
    /**
     * Index of the first keypad entry drawn in the active row. drawCandidates() recomputes it on
     * every paint while entries exist.
     */
    private int startIndex;
    private int keyX;
    /**
     * 0 means the top row is active and 1 means the bottom row is active.
     */
    private int activeRow = 0;
    /**
     * Vertical offset applied to everything painted while editing. It goes negative only when the
     * bottom row does not fit.
     */
    private int scrollY = 0;

    public PageCache(BookCanvas canvas, int x, int y, int width, int height) {
        this.editing = false;
        this.browsing = false;
        this.bottomStartSaved = 0;
        this.topStartSaved = 0;
        this.canvas = canvas;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;

        try {
            this.leftIcon = Image.createImage("/gfx/73.png");
            this.tileImage = Image.createImage("/gfx/75.png");
            this.rightIcon = Image.createImage("/gfx/74.png");
        } catch (Exception e) {
        }

        // init() reads the sizes of all three images, so it must run after they are loaded.
        this.init();
    }

    public final void paint(Graphics graphics) {
        int i;
        // Editing shows both rows. The active row draws the live keypad entries and the cursor
        // bar, and the other row draws its saved vector.
        if (this.editing) {
            graphics.setClip(this.x, this.y, this.width, this.height);
            // Captions are laid out right to left: x starts at the right edge and moves left by
            // each glyph's width. So the x given to drawAlt is the glyph's right edge.
            this.cursorX = this.x + this.width - 1;

            for (i = 0; i < this.topRowCodes.length; ++i) {
                MBook.fonts.drawAlt(graphics, this.cursorX, this.y + 5 + this.scrollY, this.topRowCodes[i]);
                this.cursorX -= BitmapFont.altWidth(this.topRowCodes[i]);
            }

            // rowY must be set before drawIcons(), which reads it.
            this.rowY = this.y + BitmapFont.altHeight + this.scrollY;
            this.drawIcons(graphics);
            if (this.activeRow != 0) {
                this.cursorX = this.x + this.leftIcon.getWidth() + 3;
                for (i = 0; i < this.topCandidates.size(); ++i) {
                    // x is advanced before drawing, because drawAlt takes the right edge. The loop
                    // stops at the first glyph that would cross into the right icon.
                    this.cursorX += BitmapFont.altWidth(Short.parseShort(this.topCandidates.elementAt(i) + ""));
                    if (this.cursorX > this.x + this.width - this.rightIcon.getWidth()) {
                        break;
                    }
                    MBook.fonts.drawAlt(graphics, this.cursorX, this.rowY + 5,
                            Short.parseShort(this.topCandidates.elementAt(i) + ""));
                }
            } else {
                this.drawCandidates(graphics, this.rowY + 5);
                this.canvas.cursor.setPosition(this.keyX, this.rowY + 3);
            }

            this.cursorX = this.x + this.width - 1;

            for (i = 0; i < this.bottomRowCodes.length; ++i) {
                MBook.fonts.drawAlt(graphics, this.cursorX, this.y + BitmapFont.altHeight + 5 + this.leftIcon.getHeight() + this.scrollY,
                        this.bottomRowCodes[i]);
                this.cursorX -= BitmapFont.altWidth(this.bottomRowCodes[i]);
            }

            // The bottom row sits below the top caption, the top row and the bottom caption: y + 2
            // * altHeight + icon height.
            this.rowY = this.y + (BitmapFont.altHeight << 1) + this.leftIcon.getHeight() + this.scrollY;
            this.drawIcons(graphics);
            if (this.activeRow != 1) {
                this.cursorX = this.x + this.leftIcon.getWidth() + 3;
                for (i = 0; i < this.bottomCandidates.size(); ++i) {
                    this.cursorX += BitmapFont.altWidth(Short.parseShort(this.bottomCandidates.elementAt(i) + ""));
                    if (this.cursorX > this.x + this.width - this.rightIcon.getWidth()) {
                        break;
                    }
                    MBook.fonts.drawAlt(graphics, this.cursorX, this.rowY + 5,
                            Short.parseShort(this.bottomCandidates.elementAt(i) + ""));
                }
            } else {
                this.drawCandidates(graphics, this.rowY + 5);
                this.canvas.cursor.setPosition(this.keyX, this.rowY + 3);
            }

            // The clip is restored to the full screen before the soft keys or screen chrome paint
            // outside this area.
            graphics.setClip(0, 0, BookCanvas.screenWidth, BookCanvas.screenHeight);
            if (BookCanvas.touchEnabled) {
                this.canvas.virtualKeypad.setIcons(this.canvas.labelFive, null, this.canvas.labelFour);
            } else {
                this.canvas.gameBoard.drawFooter(graphics, this.canvas.labelFive, null, this.canvas.labelFour, true);
            }
        } else if (this.browsing) {
            this.cursorX = this.x + this.width - 1;
            for (i = 0; i < this.topRowCodes.length; ++i) {
                MBook.fonts.drawAlt(graphics, this.cursorX, this.y + this.scrollY, this.topRowCodes[i]);
                this.cursorX -= BitmapFont.altWidth(this.topRowCodes[i]);
            }

            this.rowY = this.y + BitmapFont.altHeight + this.scrollY;
            this.drawIcons(graphics);
            this.drawCandidates(graphics, this.rowY + 5);
            this.canvas.cursor.setPosition(this.keyX, this.rowY + 3);
            if (BookCanvas.touchEnabled) {
                this.canvas.virtualKeypad.setIcons(this.canvas.labelFive, null, this.canvas.labelSeven);
            } else {
                this.canvas.gameBoard.drawFooter(graphics, this.canvas.labelFive, null, this.canvas.labelSeven, true);
            }
        } else if (BookCanvas.touchEnabled) {
            this.canvas.virtualKeypad.setIcons(this.canvas.labelFive, this.canvas.labelSeven, this.canvas.labelFour);
        } else {
            this.canvas.gameBoard.drawFooter(graphics, this.canvas.labelFive, this.canvas.labelSeven, this.canvas.labelFour, true);
        }
    }

    /**
     * Action codes 3 to 6 do the same as key codes -2, -1, -3 and -4 in keyPressed().
     */
    public final void handleAction(int action) {
        switch (action) {
            case 3:
                this.showBottomRow();
                break;
            case 4:
                this.showTopRow();
                break;
            case 5:
                this.forwardLeft();
                break;
            case 6:
                this.forwardRight();
        }
    }

    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            // -16, -8 and 35 ('#') all delete the last keypad entry, and only while a row is open.
            case -16:
            case -8:
            case 35:
                if (this.editing || this.browsing) {
                    if (this.canvas.keypad.getEntryCount() > 0) {
                        this.canvas.keypad.removeLast();
                        this.canvas.repaint();
                    }
                }
                break;
            case -7:
                // The active row's vector is refreshed from the keypad first, so both rows are
                // current before they are decoded.
                if (this.editing) {
                    if (this.activeRow == 0) {
                        this.topCandidates.removeAllElements();
                        for (int i = 0; i < this.canvas.keypad.getEntryCount(); ++i) {
                            this.topCandidates.addElement(this.canvas.keypad.getEntry(i) + "");
                        }
                    } else if (this.activeRow == 1) {
                        this.bottomCandidates.removeAllElements();
                        for (int i = 0; i < this.canvas.keypad.getEntryCount(); ++i) {
                            this.bottomCandidates.addElement(this.canvas.keypad.getEntry(i) + "");
                        }
                    }

                    String seed = this.canvas.extraCount + this.canvas.getDeviceId();
                    byte[] digest;
                    Codec codec = new Codec(seed.getBytes());
                    String hash = Codec.text(digest = codec.bytes());
                    StringBuffer hexDigits = new StringBuffer();

                    // Only the first half of the hash characters are converted.
                    for (int i = 0; i < hash.length() / 2; ++i) {
                        hexDigits.append(BookCanvas.toHexDigit(hash.charAt(i)));
                    }

                    // the expected code is made of digits picked out of the device hash
                    StringBuffer code;
                    (code = new StringBuffer()).append(Short.parseShort(String.valueOf(hexDigits.charAt(hexDigits.length() - 1))) % 5);
                    // Each later pick moves pos forward by (digit % 3) + 1, so 1 to 3 places. For
                    // example, length 16 gives pos 8, and a digit 4 there moves pos to 10.
                    // hexDigits must be longer than length / 2 + 9 so the last pick stays in
                    // range.
                    int pos = hexDigits.length() / 2;
                    code.append(Short.parseShort(String.valueOf(hexDigits.charAt(pos))) + "");
                    String step = Short.parseShort(String.valueOf(hexDigits.charAt(pos))) % 3 + 1 + "";
                    pos += Integer.parseInt("" + step);
                    code.append(Short.parseShort(String.valueOf(hexDigits.charAt(pos))) % 7);
                    step = Short.parseShort(String.valueOf(hexDigits.charAt(pos))) % 3 + 1 + "";
                    pos += Integer.parseInt("" + step);
                    code.append(Short.parseShort(String.valueOf(hexDigits.charAt(pos))) % 7);
                    step = Short.parseShort(String.valueOf(hexDigits.charAt(pos))) % 3 + 1 + "";
                    pos += Integer.parseInt("" + step);
                    code.append(Short.parseShort(String.valueOf(hexDigits.charAt(pos))) % 7);
                    code.append(Short.parseShort(String.valueOf(hexDigits.charAt(0))) % 5);
                    // Six characters in total. After reverse() the first-digit pick comes first
                    // and the last-digit pick comes last.
                    hexDigits = code.reverse();

                    // After this mapping the code never contains 0, 5 or 7.
                    for (int i = 0; i < hexDigits.length(); ++i) {
                        if (Short.parseShort(String.valueOf(hexDigits.charAt(i))) == 5) {
                            hexDigits.setCharAt(i, '3');
                        } else if (Short.parseShort(String.valueOf(hexDigits.charAt(i))) == 0) {
                            hexDigits.setCharAt(i, '8');
                        } else if (Short.parseShort(String.valueOf(hexDigits.charAt(i))) == 7) {
                            hexDigits.setCharAt(i, '4');
                        }
                    }

                    String entered = BookCanvas.decodeText(this.bottomCandidates);
                    // The top row must begin with the first three characters of deviceCode.
                    // Otherwise the bottom row is not compared at all and the error banner shows.
                    if (!BookCanvas.decodeText(this.topCandidates).startsWith(String.valueOf(this.canvas.extraCount).substring(0, 3))) {
                        // An existing banner is reused through update(). A new one is created only
                        // when none exists.
                        if (this.canvas.banner != null) {
                            this.canvas.banner.update(this.errorCodesA, this.errorCodesB, 1500L);
                        } else {
                            this.canvas.banner = new DelayedAction(this.canvas, this.errorCodesA, this.errorCodesB, 1500L);
                        }

                        this.canvas.banner.start();
                    } else if (entered.compareTo(hexDigits.toString()) == 0) {
                        this.canvas.keypad.clear();
                        this.canvas.gameBoard.setSimpleMode(false);
                        this.canvas.cursor.stop();
                        this.canvas.cursor.setActive(false);
                        this.canvas.bookPage.started = false;
                        this.canvas.reader.setBusy(false);
                        this.canvas.reader.cancelSelection();
                        this.bottomCandidates.removeAllElements();
                        this.topCandidates.removeAllElements();
                        MBook.SECURITY = 0;
                        this.canvas.saveSettings();
                        this.canvas.drawerPanel.resume();
                        this.canvas.repaint();
                        if (this.canvas.banner != null) {
                            this.canvas.banner = null;
                        }

                        this.canvas.banner = new DelayedAction(this.canvas, this.canvas.successCodesA, this.canvas.successCodesB, 1000L);
                        this.canvas.banner.start();
                        this.canvas.pageCache = null;
                    } else {
                        if (this.canvas.banner != null) {
                            this.canvas.banner.update(this.errorCodesA, this.errorCodesB, 1500L);
                        } else {
                            this.canvas.banner = new DelayedAction(this.canvas, this.errorCodesA, this.errorCodesB, 1500L);
                        }

                        this.canvas.banner.start();
                    }
                } else if (this.browsing) {
                    // Browsing sends only the top row. The fixed code list and mode 3 are passed
                    // to SmsSender unchanged.
                    this.topCandidates.removeAllElements();
                    for (int i = 0; i < this.canvas.keypad.getEntryCount(); ++i) {
                        this.topCandidates.addElement(this.canvas.keypad.getEntry(i) + "");
                    }
                    Vector codes = new Vector();
                    codes.addElement("199");
                    codes.addElement("206");
                    codes.addElement("206");
                    codes.addElement("206");
                    codes.addElement("199");
                    codes.addElement("199");
                    codes.addElement("206");
                    codes.addElement("206");
                    codes.addElement("201");
                    codes.addElement("200");
                    codes.addElement("202");
                    codes.addElement("203");
                    codes.addElement("197");
                    codes.addElement("198");
                    SmsSender sender = new SmsSender(this.canvas, codes, this.topCandidates, 3);
                    sender.start2();
                } else {
                    // Neither row is open, so this enters editing. The keypad is created on first
                    // use and cleared on later uses.
                    if (BookCanvas.touchEnabled) {
                        this.canvas.virtualKeypad.setState(4);
                        BookCanvas.inputMode = 2;
                    }
                    if (this.canvas.keypad == null) {
                        this.canvas.keypad = new PersianKeypad(this.canvas);
                    } else {
                        this.canvas.keypad.clear();
                    }

                    this.canvas.keypad.setMode(3);
                    this.canvas.gameBoard.setSimpleMode(false);
                    this.canvas.cursor.setVisible(true);
                    this.canvas.cursor.start();
                    this.canvas.cursor.setActive(true);
                    this.canvas.bookPage.started = false;
                    this.canvas.reader.setBusy(false);
                    // Both row vectors are emptied so earlier input cannot reach the next check.
                    this.editing = true;
                    this.bottomCandidates.removeAllElements();
                    this.topCandidates.removeAllElements();
                    this.canvas.repaint();
                }
                break;
            case -6:
                // Inside a row, this key closes it and shows the book page and its reader again.
                // Outside a row, it tears down the screen and opens MenuScreen.
                if (this.editing) {
                    if (BookCanvas.touchEnabled) {
                        this.canvas.virtualKeypad.setState(4);
                        BookCanvas.inputMode = 1;
                    }
                    this.canvas.bookPage.started = true;
                    this.canvas.reader.setBusy(true);
                    this.editing = false;
                    this.canvas.cursor.stop();
                    this.canvas.cursor.setActive(false);
                    this.canvas.repaint();
                } else if (this.browsing) {
                    if (BookCanvas.touchEnabled) {
                        this.canvas.virtualKeypad.setState(4);
                        BookCanvas.inputMode = 1;
                    }
                    this.canvas.bookPage.started = true;
                    this.canvas.reader.setBusy(true);
                    this.canvas.cursor.stop();
                    this.canvas.cursor.setActive(false);
                    this.browsing = false;
                    this.canvas.repaint();
                } else {
                    // A running banner is stopped before this screen is left.
                    if (this.canvas.banner != null) {
                        this.canvas.banner.stop();
                        this.canvas.banner = null;
                    }
                    this.canvas.keypad.clear();
                    this.canvas.gameBoard.setSimpleMode(false);
                    this.canvas.cursor.stop();
                    this.canvas.cursor.setActive(false);
                    this.canvas.bookPage.started = false;
                    this.canvas.reader.setBusy(false);
                    this.canvas.reader.cancelSelection();
                    this.bottomCandidates.removeAllElements();
                    this.topCandidates.removeAllElements();
                    this.canvas.gameBoard.stopAnimation();
                    this.canvas.gameBoard.stopTimer();
                    this.canvas.unusedInt1 = BookCanvas.screenWidth;
                    this.canvas.drawerPanel.resume();
                    // The first MenuScreen flag follows MBook.MSHOW: false when it is 0, true
                    // otherwise.
                    if (MBook.MSHOW == 0) {
                        new TransitionAnimator(this.canvas, 2, new boolean[]{false, false});
                    } else {
                        new TransitionAnimator(this.canvas, 2, new boolean[]{true, false});
                    }
                    this.canvas.pageCache = null;
                }
                break;
            case -5:
                if (this.editing) {
                    this.canvas.keypad.onKey(-5);
                } else if (this.browsing) {
                    this.canvas.keypad.onKey(-5);
                } else {
                    if (BookCanvas.touchEnabled) {
                        this.canvas.virtualKeypad.setState(4);
                        BookCanvas.inputMode = 2;
                    }
                    if (this.canvas.keypad == null) {
                        this.canvas.keypad = new PersianKeypad(this.canvas);
                    } else {
                        this.canvas.keypad.clear();
                    }

                    this.canvas.keypad.setMode(3);
                    this.canvas.gameBoard.setSimpleMode(false);
                    this.canvas.cursor.setVisible(true);
                    this.canvas.cursor.start();
                    this.canvas.cursor.setActive(true);
                    this.canvas.bookPage.started = false;
                    this.canvas.reader.setBusy(false);
                    // Same setup as opening the editing rows, but it sets browsing, so paint()
                    // shows only the top row.
                    this.browsing = true;
                    this.bottomCandidates.removeAllElements();
                    this.topCandidates.removeAllElements();
                    this.canvas.repaint();
                }
                break;
            case -4:
                this.forwardRight();
                break;
            case -3:
                this.forwardLeft();
                break;
            case -2:
                this.showBottomRow();
                break;
            case -1:
                this.showTopRow();
                break;
            // These are the ASCII digit codes 48 to 57. The keypad is locked before each digit is
            // forwarded.
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                if (this.editing || this.browsing) {
                    this.canvas.keypad.setLocked(true);
                    this.canvas.keypad.onKey(keyCode);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the row tiles and the BookPage text: a fixed glyph table followed by 16 glyphs taken
     * from the device hash.
     */
    private void init() {
        this.canvas.hideAllScreens();
        this.ready = true;
        BookCanvas.screenMode = 21;
        this.startIndex = 0;
        this.topCandidates = new Vector();
        this.bottomCandidates = new Vector();
        // The layer has one row of (width - both icon widths) cells. Its getWidth() is that count
        // times the tile image width.
        this.tiles = new TiledLayer(this.width - this.leftIcon.getWidth() - this.rightIcon.getWidth(), 1,
                this.tileImage, this.tileImage.getWidth(), this.tileImage.getHeight());
        this.tiles.fillCells(0, 0, this.width - this.leftIcon.getWidth() - this.rightIcon.getWidth(), 1, 1);
        this.rowY = 0;
        this.canvas.bookPage = null;
        Vector pageCodes = new Vector();
        int[] glyphs = new int[]{115, 8, 29, 79, 30, 117, 30, 7, 122, 74, -10, 87, 126, 14, -13, 25, 29, -127, 8, 111, 14, -13, 115,
                26, 111, 108, 8, 119, 96, 8, 31, 73, -15, 97, 121, 8, 29, 69, -13, 95, 30, -127, 8, 59, -13, 29, 67, 73,
                -13, -109, -108, -13, 29, 7, 79, 30, 7, 73, -13, 122, 8, 7, 29, 95, 8, 59, -13, 115, 124, -126, 26, -24,
                82, 36, -13, 7, 31, -13, 25, 29, -127, 8, 111, 14, -13, 82, -126, 8, 122, 56, -13, 115, 26, 122, 94,
                100, 68, 39, -13, 29, 7, -13, 25, 29, -13, 113, 96, 121, 14, -13, 107, 102, 68, -127, 14, -13, 67, 7,
                29, 25, 123, 121, 8, -127, -126, 26, -24, 246, 67, 243, 129, 8, 243, 7, 31, 243, 103, 30, 129, 54, 243,
                67, 9, 243, 95, 8, 129, 14, 243, 122, 8, 243, 7, 113, 26, 7, 61, 243, 79, 70, 243, 111, 108, 8, 119, 96,
                8, 31, 73, 243, 79, 30, 123, 8, 122, 70, 243, 123, 121, 8, 129, 130, 26, 232, 246, 115, 26, 243, 25, 95,
                84, 118, 8, 69, 243, 97, 121, 8, 243, 233, 246};
        for(int i = 0; i < glyphs.length; i++) {
            // Values above 127 are shifted into byte range so Byte.parseByte accepts them. For
            // example, 246 becomes -10.
            if(glyphs[i] > 127) {
                glyphs[i] = glyphs[i] - 256;
            }
            pageCodes.addElement(glyphs[i] + "");
        }
        String text = Codec.text(new Codec((this.canvas.extraCount + this.canvas.getDeviceId()).getBytes()).bytes());
        // the device hash digits are appended as glyphs in groups of four
        int[] group = new int[4];
        int value;
        for(int i = 1; i <= 16; i++) {
            // Digits 1 to 9 become 197 to 205, and 0 becomes 206. After the shift below, that is
            // -59 to -50. The hash text must be at least 16 characters long.
            value = Integer.parseInt(String.valueOf(BookCanvas.toHexDigit(text.charAt(16 - i)))) + 196;
            if(value == 196) {
                value = 206;
            }
            if(value > 127) {
                value = value - 256;
            }
            group[(i - 1) % 4] = value;
            if(i % 4 == 0) {
                // Each group is emitted in reverse. Characters 15 to 12 are read, and 12 to 15 are
                // written. Groups come out as 12-15, 8-11, 4-7, 0-3.
                for(value = 3; value >= 0; value--) {
                    pageCodes.addElement(group[value] + "");
                }
                // The three-code separator goes only between groups, never after the last one.
                if(i != 16) {
                    pageCodes.addElement("-13");
                    pageCodes.addElement("-11");
                    pageCodes.addElement("-13");
                }
            }
        }
        byte[] pageBytes = new byte[pageCodes.size()];
        for(value = 0; value < pageCodes.size(); value++) {
            pageBytes[value] = Byte.parseByte(pageCodes.elementAt(value) + "");
        }
        this.canvas.bookPage = new BookPage(this.canvas, this.x, this.y, this.width, this.height, pageBytes);
        this.canvas.bookPage.needsRedraw = false;
    }

    /**
     * Switches only from the bottom row. The bottom row's entries and start index are saved before
     * the top row's are loaded into the keypad.
     */
    void showTopRow() {
        if (this.editing) {
            if (this.activeRow != 1) {
                return;
            }

            this.bottomCandidates.removeAllElements();
            for (int i = 0; i < this.canvas.keypad.getEntryCount(); ++i) {
                this.bottomCandidates.addElement(this.canvas.keypad.getEntry(i) + "");
            }

            this.bottomStartSaved = this.startIndex;
            this.startIndex = this.topStartSaved;
            this.canvas.keypad.setEntries(this.topCandidates);
            this.activeRow = 0;
            this.scrollY = 0;
            this.canvas.repaint();
        } else if (!this.browsing) {
            this.canvas.bookPage.handleKey(-1);
        }
    }

    void showBottomRow() {
        if (this.editing) {
            if (this.activeRow != 0) {
                return;
            }

            this.topCandidates.removeAllElements();
            for (int i = 0; i < this.canvas.keypad.getEntryCount(); ++i) {
                this.topCandidates.addElement(this.canvas.keypad.getEntry(i) + "");
            }

            this.topStartSaved = this.startIndex;
            this.startIndex = this.bottomStartSaved;
            this.canvas.keypad.setEntries(this.bottomCandidates);
            this.activeRow = 1;
            // + binds tighter than <<, so the test is height < 2 * (icon height + altHeight). For
            // example, icon 20 and altHeight 12 give a threshold of 64 and a scroll of -32.
            if (this.height < this.leftIcon.getHeight() + BitmapFont.altHeight << 1) {
                this.scrollY = -(this.leftIcon.getHeight() + BitmapFont.altHeight);
            }

            this.canvas.repaint();
        } else if (!this.browsing) {
            this.canvas.bookPage.handleKey(-2);
        }
    }

    private void forwardLeft() {
        if (!this.editing && !this.browsing) {
            this.canvas.bookPage.handleKey(-3);
        }
    }

    private void forwardRight() {
        if (!this.editing && !this.browsing) {
            this.canvas.bookPage.handleKey(-4);
        }
    }

    private void drawIcons(Graphics graphics) {
        // Anchor 24 is RIGHT | TOP and 20 is LEFT | TOP, so the icons hang from rowY at each end
        // of the area.
        graphics.drawImage(this.rightIcon, this.x + this.width - 1, this.rowY, 24);
        graphics.drawImage(this.leftIcon, this.x + 1, this.rowY, 20);
        this.tiles.setPosition(this.x + this.rightIcon.getWidth(), this.rowY);
        this.tiles.paint(graphics);
    }

    private void drawCandidates(Graphics graphics, int rowTop) {
        int totalWidth = 0;
        if (this.canvas.keypad.getEntryCount() > 0) {
            // A trailing entry of 246 is removed from the keypad here. It is never drawn or
            // measured.
            if (this.canvas.keypad.getEntry(this.canvas.keypad.getEntryCount() - 1) == 246) {
                this.canvas.keypad.removeLast();
            }
        }

        // find the first entry that still fits when the row is filled from the end
        for (int i = this.canvas.keypad.getEntryCount() - 1; i >= 0; --i) {
            // Example: entry widths 10, 10 and 10 with a tile width of 25 add up to 30 at i = 0,
            // so startIndex becomes 1 and the last two entries are drawn. With no entries the loop
            // does not run, and startIndex keeps its old value.
            totalWidth += BitmapFont.altWidth(this.canvas.keypad.getEntry(i));
            if (totalWidth > this.tiles.getWidth()) {
                this.startIndex = i + 1;
                break;
            }

            this.startIndex = 0;
        }

        // keyX ends at the right edge of the last entry drawn, which is where paint() places the
        // cursor bar.
        this.keyX = this.x + this.leftIcon.getWidth() + 3;

        for (int i = this.startIndex; i < this.canvas.keypad.getEntryCount(); ++i) {
            this.keyX += BitmapFont.altWidth(this.canvas.keypad.getEntry(i));
            MBook.fonts.drawAlt(graphics, this.keyX, rowTop, this.canvas.keypad.getEntry(i));
        }

    }

    public final boolean isReady() {
        return this.ready;
    }

    public final void setReady(boolean value) {
        this.ready = false;
    }
}
