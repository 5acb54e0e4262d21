/*
 * Draws an on-screen keypad for touch input and turns taps on it into key events on the owning
 * BookCanvas. In state 0 only a start icon is shown near the bottom. Tapping it switches to
 * BookCanvas.inputMode and starts a shared ProgressTicker. States 2 to 4 draw a 4 by 4 grid of
 * keys in the lower half of the screen, each state with its own label layout, and states 1 to 4
 * draw up to three soft-key icons. Painting records each key's corner plus the key and strip
 * sizes, and onPointer hit-tests against those recorded values, so a paint must come before taps
 * for them to land where the user sees keys.
 */
package dalleto.com;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class VirtualKeypad {
    private BookCanvas canvas;
    private boolean enabled;
    private Image leftIcon;
    private Image centerIcon;
    private Image rightIcon;
    private Image startIcon;
    private Image keyAImage;
    private Image keyBImage;
    private Image keyCImage;
    private Image keyIImage;
    private Image keyKImage;
    private Image keySImage;
    /**
     * Display mode: 0 shows only the start icon, 1 only the soft-key icons, 2 to 4 the key grid
     * plus icons with the layout picked in drawKeyboard; any other value draws nothing and ignores
     * taps.
     */
    private byte state;
    /**
     * Icons are drawn with their bottom edge at slideY + 2; it is reset to the screen height by
     * the start tap, startAnimation, stopAnimation and setEnabled(false), and lowered through
     * decreaseSlideY.
     */
    private int slideY;
    private int savedValue;
    /**
     * Static, so one ticker reference is shared by every VirtualKeypad; startAnimation replaces it
     * and stopAnimation and clearAnimator null it.
     */
    private static ProgressTicker animator;
    private long startTime;
    private long lastTime;
    private boolean done;
    /**
     * Layout that the next tap on the bottom-left key selects (2, 3 or 4), advanced in onPointer.
     */
    private int phase = 3;
    /**
     * keyWidth and keyHeight are recomputed on every paint and read back by the hit tests.
     */
    private int keyWidth;
    private int keyHeight;
    /**
     * Y of the soft-key icon strip just under the fourth key row, set by drawIcons; 0 until the
     * first paint.
     */
    private int keyboardTop;
    /**
     * keyBounds[row][col] holds {x, y} of each key's top-left corner, rewritten by drawKeyboard on
     * each paint; all zeros until the grid is first painted.
     */
    private int[][][] keyBounds = new int[4][4][2];

    // Negative codes are drawn as key images, the others as glyphs of the alternate font
    private final int[][][] layoutMain = {
        {{ -1}, {-11}, {-11}, {-2}},
        {{ -3}, { -4}, { 9, 11, 13, 15}, { 0,  7,  5}},
        {{ -5}, {35, 37, 39, 41}, {25, 27, 29, 31, 33}, {17, 19, 21, 23}},
        {{ -6}, {63, 67, 69, 73}, {51, 53, 55, 57, 59, 61}, {43, 45, 47, 49}}
    };

    /**
     * Used in state 2 instead of layoutMain when MBook.KEYBOARD is 0 and the screen is at most 240
     * px wide.
     */
    private int[][][] layoutSmall = {
        {{ -1}, {-11}, {-11}, {-2}},
        {{ -3}, { -4}, {79, 82, 83, 85}, { 0,  7,  5}},
        {{ -5}, {95, 97, 99, 101}, {25, 27, 29, 31, 33}, {87, 89, 91, 93}},
        {{ -6}, {123, 67, 125, 129}, {111, 113, 115, 117, 119, 122}, {43, 45, 107, 109}}
    };

    /**
     * Used in state 2 when MBook.KEYBOARD is not 0 on screens wider than 240 px; layoutAltSmall
     * covers narrower screens.
     */
    private int[][][] layoutAlt = {
        {{ -1}, {-11}, {-11}, {-2}},
        {{ -3}, { -4}, {17, 19, 21, 23}, { 7,  5,  9, 11, 13, 15}},
        {{ -5}, {43, 45, 47, 49}, {35, 37, 39, 41, 43}, {25, 27, 29, 31, 33}},
        {{ -6}, {67, 73}, {61, 63, 69}, {51, 53, 55, 57, 59}}
    };

    private int[][][] layoutAltSmall = {
        {{ -1}, {-11}, {-11}, {-2}},
        {{ -3}, { -4}, {87, 89, 91, 93}, { 7,  5, 79, 82, 83, 85}},
        {{ -5}, {43, 45, 107, 109}, {95, 97, 99, 101}, {25, 27, 29, 31, 33}},
        {{ -6}, {67, 129}, {122, 123, 125}, {111, 113, 115, 117, 119}}
    };

    /**
     * Labels for state 3, one glyph code per character.
     */
    private int[][][] layoutShift = {
        {{ -1}, {-11}, {-11}, {-2}},
        {{ -3}, { -4}, {173, 172, 171}, {176, 175, 174}},
        {{ -5}, {179, 178, 177}, {182, 181, 180}, {185, 184, 183}},
        {{ -6}, {189, 188, 187, 186}, {192, 191, 190}, {196, 195, 194, 193}}
    };

    /**
     * Labels for state 4, where most keys carry a single glyph.
     */
    private int[][][] layoutSymbols = {
        {{ -1}, { -4}, {206}, {-2}},
        {{ -3}, {197}, {198}, {199}},
        {{ -5}, {200}, {201}, {202}},
        {{ -6}, {203}, {204}, {205}}
    };

    /**
     * Images load in order; an exception stops loading at the failing image, leaving that field
     * and the later ones null, and is only printed. The three soft-key icons stay null until
     * setIcons.
     */
    public VirtualKeypad(BookCanvas bookCanvas) {
        canvas = bookCanvas;
        try {
            startIcon = Image.createImage("/gfx/102.png");
            keyAImage = Image.createImage("/gfx/keys/a.png");
            keyBImage = Image.createImage("/gfx/keys/b.png");
            keyCImage = Image.createImage("/gfx/keys/c.png");
            Image.createImage("/gfx/keys/d.png");
            Image.createImage("/gfx/keys/e.png");
            keyIImage = Image.createImage("/gfx/keys/i.png");
            keyKImage = Image.createImage("/gfx/keys/k.png");
            Image.createImage("/gfx/keys/l.png");
            Image.createImage("/gfx/keys/r.png");
            keySImage = Image.createImage("/gfx/keys/s.png");
            Image.createImage("/gfx/keys/u.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        enabled = false;
        done = false;
        state = 0;
    }

    public final void paint(Graphics g) {
        switch (state) {
            case 0:
                // Anchor 17 is TOP|HCENTER, so the start icon's top edge sits 32 px above the
                // screen bottom, centred horizontally; onPointer tests the same box.
                g.drawImage(startIcon, BookCanvas.screenWidth / 2, BookCanvas.screenHeight - 32, 17);
                return;
            case 1:
                drawIcons(g);
                return;
            case 2:
            case 3:
            case 4:
                drawKeyboard(g);
                drawIcons(g);
                return;
            default:
                return;
        }
    }

    public final void onPointer(int x, int y) {
        switch (state) {
            case 0:
                if (x <= BookCanvas.screenWidth / 2 - startIcon.getWidth() / 2 + startIcon.getWidth()
                    && x >= BookCanvas.screenWidth / 2 - startIcon.getWidth() / 2
                    && y <= BookCanvas.screenHeight - 32 + startIcon.getHeight()
                    && y >= BookCanvas.screenHeight - 32) {
                    canvas.pointerHeld = false;
                    // The opened state is taken from BookCanvas.inputMode, and slideY starts at
                    // the screen bottom before the ticker runs.
                    state = BookCanvas.inputMode;
                    slideY = BookCanvas.screenHeight;
                    done = true;
                    startAnimation();
                    return;
                }
                break;
            case 1:
                handleIconTap(x, y);
                return;
            case 2:
            case 3:
            case 4:
                // Each tap in the grid states unlocks the keypad first; the digit keys lock it
                // again just before sending their code.
                canvas.keypad.setLocked(false);
                // row and col live outside the loops so they keep the hit key after break outer;
                // with no hit, the outer loop ends with row equal to keyBounds.length. Key edges
                // count as inside.
                int row, col = 0;
                outer:
                for (row = 0; row < keyBounds.length; row++) {
                    for (col = 0; col < keyBounds[row].length; col++) {
                        if (keyBounds[row][col][0] <= x && keyBounds[row][col][1] <= y
                            && keyBounds[row][col][0] + keyWidth >= x
                            && keyBounds[row][col][1] + keyHeight >= y) {
                            canvas.pointerHeld = false;
                            break outer;
                        }
                    }
                }
                // No key was hit: try the soft-key icons below the keyboard
                if (row == keyBounds.length) {
                    handleIconTap(x, y);
                    return;
                }
                // The top-left key asks pageCache, when present, to show its top row.
                if (row == 0 && col == 0) {
                    if (canvas.pageCache != null) { canvas.pageCache.showTopRow(); }
                    return;
                }
                // The next two keys act only in state 4; in other states the tap falls through to
                // the final return and does nothing.
                if (row == 0 && col == 1) {
                    if (state == 4) {
                        canvas.keypad.setLocked(false);
                        canvas.keyPressed(35);
                        return;
                    }
                } else if (row == 0 && col == 2) {
                    if (state == 4) {
                        // 0x30 = '0' digit
                        canvas.keypad.setLocked(true);
                        canvas.keypad.onKey(48);
                        return;
                    }
                } else if (row == 0 && col == 3) {
                    // The top-right key collapses the keypad back to the start icon.
                    if (state != 0) {
                        state = 0;
                        canvas.repaint();
                        return;
                    }
                } else if (row == 1 && col == 0) {
                    // Row 1 column 0 passes -5 straight to the keypad rather than through
                    // keyPressed.
                    canvas.keypad.setLocked(false);
                    canvas.keypad.onKey(-5);
                    return;
                } else if (row == 1 && col == 1) {
                    // Outside state 4 this key sends 35 through keyPressed, as the state-4 row 0
                    // column 1 key does; in state 4 it sends the digit 1.
                    if (state != 4) {
                        canvas.keypad.setLocked(false);
                        canvas.keyPressed(35);
                        return;
                    }
                    if (state == 4) {
                        canvas.keypad.setLocked(true);
                        // 0x31 = '1' digit
                        canvas.keypad.onKey(49);
                        return;
                    }
                } else if (row == 1 && col == 2) {
                    // 0x32 = '2' digit
                    canvas.keypad.setLocked(true);
                    canvas.keypad.onKey(50);
                    return;
                } else if (row == 1 && col == 3) {
                    // 0x33 = '3' digit
                    canvas.keypad.setLocked(true);
                    canvas.keypad.onKey(51);
                    return;
                } else if (row == 2 && col == 0) {
                    // 0x31 = '1' digit
                    canvas.keypad.setLocked(true);
                    canvas.keypad.onKey(49);
                    return;
                } else if (row == 2 && col == 1) {
                    // 0x34 = '4' digit
                    canvas.keypad.setLocked(true);
                    canvas.keypad.onKey(52);
                    return;
                } else if (row == 2 && col == 2) {
                    // 0x35 = '5' digit
                    canvas.keypad.setLocked(true);
                    canvas.keypad.onKey(53);
                    return;
                } else if (row == 2 && col == 3) {
                    // 0x36 = '6' digit
                    canvas.keypad.setLocked(true);
                    canvas.keypad.onKey(54);
                    return;
                } else if (row == 3 && col == 0) {
                    // Cycles the layout. With phase starting at 3 and the keypad opened in state
                    // 2, taps give state 3 (phase 4, mode 2), then state 4 (phase 2, mode 3), then
                    // state 2 (phase 3, mode 0) again. In state 1 none of the branches fire, and a
                    // tap while state already equals the phase's target does nothing.
                    if (state != 2 && state != 1 && phase == 2) {
                        canvas.keypad.setMode(0);
                        state = 2;
                        canvas.repaint();
                        phase = 3;
                        return;
                    }
                    if (state != 3 && state != 1 && phase == 3) {
                        state = 3;
                        canvas.keypad.setMode(2);
                        canvas.repaint();
                        phase = 4;
                        return;
                    }
                    if (state != 4 && state != 1 && phase == 4) {
                        state = 4;
                        canvas.keypad.setMode(3);
                        canvas.repaint();
                        phase = 2;
                        return;
                    }
                } else if (row == 3 && col == 1) {
                    // 0x37 = '7' digit
                    canvas.keypad.setLocked(true);
                    canvas.keypad.onKey(55);
                    return;
                } else if (row == 3 && col == 2) {
                    // 0x38 = '8' digit
                    canvas.keypad.setLocked(true);
                    canvas.keypad.onKey(56);
                    return;
                } else if (row == 3 && col == 3) {
                    // 0x39 = '9' digit
                    canvas.keypad.setLocked(true);
                    canvas.keypad.onKey(57);
                    return;
                }
                return;
        }
    }

    private void drawKeyboard(Graphics g) {
        // Splits the width, less three 4 px gaps, into four keys, and the lower half, less 16 px,
        // into five row heights: four for keys and the fifth for the icon strip. Example: a 240 by
        // 320 screen gives keyWidth 57 with no spare width and keyHeight 144 / 5 = 28 with 4 px
        // spare, so rows start at y 164, 196, 228 and 260.
        int keyWidth = (BookCanvas.screenWidth - 12) / 4;
        int widthRemainder = (BookCanvas.screenWidth - 12) % 4;
        this.keyWidth = keyWidth;
        int keyHeight = (BookCanvas.screenHeight / 2 - 16) / 5;
        int heightRemainder = (BookCanvas.screenHeight / 2 - 16) % 5;
        this.keyHeight = keyHeight;
        // The spare pixels of each division push the grid right and down.
        int startY = BookCanvas.screenHeight / 2 + heightRemainder;
        g.setColor(13421772);
        // The grey backdrop spans from the first row to keyHeight above the screen bottom.
        g.fillRect(widthRemainder, startY, BookCanvas.screenWidth, BookCanvas.screenHeight / 2 - keyHeight);
        int startX = widthRemainder;
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                // The corner is stored before drawing so onPointer tests exactly the boxes painted
                // this frame.
                keyBounds[row][col][0] = startX;
                keyBounds[row][col][1] = startY;
                CandidateBar.drawGradient(g, 16777215, 12566463, startX, startY, keyWidth, keyHeight, 0);
                switch (state) {
                    case 2:
                        if (MBook.KEYBOARD == 0) {
                            if (BookCanvas.screenWidth <= 240) {
                                // The key's right edge is passed because drawKeyLabel lays glyphs
                                // out from right to left.
                                drawKeyLabel(g, layoutSmall[row][col], startX + keyWidth, startY, keyWidth, keyHeight);
                            } else {
                                drawKeyLabel(g, layoutMain[row][col], startX + keyWidth, startY, keyWidth, keyHeight);
                            }
                        } else if (BookCanvas.screenWidth <= 240) {
                            drawKeyLabel(g, layoutAltSmall[row][col], startX + keyWidth, startY, keyWidth, keyHeight);
                        } else {
                            drawKeyLabel(g, layoutAlt[row][col], startX + keyWidth, startY, keyWidth, keyHeight);
                        }
                        break;
                    case 3:
                        drawKeyLabel(g, layoutShift[row][col], startX + keyWidth, startY, keyWidth, keyHeight);
                        break;
                    case 4:
                        drawKeyLabel(g, layoutSymbols[row][col], startX + keyWidth, startY, keyWidth, keyHeight);
                        break;
                }
                g.setColor(13421772);
                // The outline is drawn after the label so the border sits on top of it.
                g.drawRect(startX - 2, startY, keyWidth + 1, keyHeight + 1);
                g.drawRoundRect(startX - 1, startY, keyWidth, keyHeight, 5, 5);
                g.drawRoundRect(startX, startY, keyWidth, keyHeight, 5, 5);
                startX += keyWidth + 4;
            }
            startY += keyHeight + 4;
            startX = widthRemainder;
        }
    }

    /**
     * All three hit zones lie in the strip from keyboardTop down keyHeight pixels and are keyWidth
     * wide rather than the icon's own size. They are tried left, right, then centre, so the first
     * match wins. Each one cancels a pending fling timer, clears the held pointer and unlocks the
     * keypad before passing -6, -7 or -5 to keyPressed and repainting.
     */
    private void handleIconTap(int x, int y) {
        if (leftIcon != null && x >= 0 && keyboardTop <= y
            && keyWidth >= x && keyboardTop + keyHeight >= y) {
            if (canvas.flingTimer != null) {
                canvas.flingTimer.cancel();
                canvas.flingTimer = null;
            }
            canvas.pointerHeld = false;
            canvas.keypad.setLocked(false);
            canvas.keyPressed(-6);
            canvas.repaint();
        } else if (rightIcon != null && BookCanvas.screenWidth - keyWidth <= x && keyboardTop <= y
            && BookCanvas.screenWidth >= x && keyboardTop + keyHeight >= y) {
            if (canvas.flingTimer != null) {
                canvas.flingTimer.cancel();
                canvas.flingTimer = null;
            }
            canvas.pointerHeld = false;
            canvas.keypad.setLocked(false);
            // Only the right icon marks the keypad redrawn and shows the activation bottom row before
            // the key event.
            canvas.keypad.needsRedraw = true;
            if (canvas.pageCache != null) { canvas.pageCache.showBottomRow(); }
            canvas.keyPressed(-7);
            canvas.repaint();
        } else if (centerIcon != null && (BookCanvas.screenWidth - keyWidth) / 2 <= x && keyboardTop <= y
            && (BookCanvas.screenWidth - keyWidth) / 2 + keyWidth >= x && keyboardTop + keyHeight >= y) {
            if (canvas.flingTimer != null) {
                canvas.flingTimer.cancel();
                canvas.flingTimer = null;
            }
            canvas.pointerHeld = false;
            canvas.keypad.setLocked(false);
            canvas.keyPressed(-5);
            canvas.repaint();
        }
    }

    private void drawKeyLabel(Graphics g, int[] codes, int startX, int startY, int totalWidth, int totalHeight) {
        // The first pass sums the widths of the glyph codes and adds 2 px between glyphs, giving
        // the label width used to centre it; image codes add nothing.
        int layoutWidth = 0;
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] != -11 && codes[i] != -1 && codes[i] != -2
                && codes[i] != -3 && codes[i] != -4 && codes[i] != -5 && codes[i] != -6) {
                layoutWidth += BitmapFont.altWidth(codes[i]);
            }
        }
        if (layoutWidth != 0) {
            layoutWidth += (codes.length - 1) * 2;
        }
        int cursorX = startX;
        for (int i = 0; i < codes.length; i++) {
            // An image code ends the method at once, drawing its image centred on the key (anchor
            // 3 is HCENTER|VCENTER); -11 has no image and leaves the key blank.
            if (codes[i] == -11 || codes[i] == -1 || codes[i] == -2
                || codes[i] == -3 || codes[i] == -4 || codes[i] == -5 || codes[i] == -6) {
                switch (codes[i]) {
                    case -6:
                        g.drawImage(keyKImage, startX - totalWidth / 2, startY + totalHeight / 2, 3);
                        break;
                    case -5:
                        g.drawImage(keyAImage, startX - totalWidth / 2, startY + totalHeight / 2, 3);
                        break;
                    case -4:
                        g.drawImage(keyBImage, startX - totalWidth / 2, startY + totalHeight / 2, 3);
                        break;
                    case -3:
                        g.drawImage(keyIImage, startX - totalWidth / 2, startY + totalHeight / 2, 3);
                        break;
                    case -2:
                        g.drawImage(keyCImage, startX - totalWidth / 2, startY + totalHeight / 2, 3);
                        break;
                    case -1:
                        g.drawImage(keySImage, startX - totalWidth / 2, startY + totalHeight / 2, 3);
                        break;
                    case 0:
                        break;
                }
                return;
            } else {
                // labelX is the right edge of the current glyph: the running cursor pulled left by
                // half the spare width. Example: keyWidth 57 with four 8 px glyphs gives
                // layoutWidth 32 + 6 = 38, so the first glyph ends (57 - 38) / 2 = 9 px left of
                // the key's right edge.
                int labelX = cursorX - (totalWidth - layoutWidth) / 2;
                int yOffset = startY + (totalHeight - BitmapFont.altHeight) / 2;
                int code = codes[i];
                // Codes of 246 and above, and 243, draw nothing but still move the cursor.
                if (code < 246 && code != 243) {
                    // The clip is saved here and restored after the draw, so narrowing it for one
                    // glyph leaves the rest of the painting unclipped.
                    int savedX = g.getClipX();
                    int savedY = g.getClipY();
                    int savedW = g.getClipWidth();
                    int savedH = g.getClipHeight();
                    // The clip covers the sheet columns altWidths[code][0] to altWidths[code][1]
                    // placed to end at labelX. Drawing the whole sheet at labelX -
                    // altWidths[code][1] with anchor 20 (TOP|LEFT) lines that slice up with the
                    // clip.
                    g.clipRect(
                        labelX - (BitmapFont.getAltWidths()[code][1] - BitmapFont.getAltWidths()[code][0]),
                        yOffset,
                        BitmapFont.getAltWidths()[code][1] - BitmapFont.getAltWidths()[code][0],
                        BitmapFont.altHeight
                    );
                    g.drawImage(MBook.fonts.altSheet, labelX - BitmapFont.getAltWidths()[code][1], yOffset, 20);
                    g.setClip(savedX, savedY, savedW, savedH);
                }
            }
            // Steps left by this glyph's width plus the 2 px gap counted in layoutWidth.
            cursorX -= BitmapFont.altWidth(codes[i]) + 2;
        }
    }

    private void drawIcons(Graphics g) {
        // Repeats drawKeyboard's sizing so state 1, which paints no grid, still has keyWidth,
        // keyHeight and keyboardTop for handleIconTap. The loop lands below the fourth row, e.g.
        // 164 + 4 * 32 = 292 on a 320 px screen.
        keyWidth = (BookCanvas.screenWidth - 12) / 4;
        int keyHeight = (BookCanvas.screenHeight / 2 - 16) / 5;
        int gapToAdd = (BookCanvas.screenHeight / 2 - 16) % 5;
        this.keyHeight = keyHeight;
        int startY = BookCanvas.screenHeight / 2 + gapToAdd;
        for (int row = 0; row < 4; row++) {
            startY += keyHeight + 4;
        }
        keyboardTop = startY;
        if (leftIcon != null) {
            // Anchor 40 is BOTTOM|RIGHT, so placing x at the icon's own width puts its left edge
            // at 0. Anchor 36 is BOTTOM|LEFT, putting the right icon flush with the right edge.
            // All three bottoms sit at slideY + 2.
            g.drawImage(leftIcon, leftIcon.getWidth(), slideY + 2, 40);
        }
        if (rightIcon != null) {
            g.drawImage(rightIcon, BookCanvas.screenWidth - rightIcon.getWidth(), slideY + 2, 36);
        }
        if (centerIcon != null) {
            g.drawImage(centerIcon, (BookCanvas.screenWidth - centerIcon.getWidth()) / 2, slideY + 2, 36);
        }
    }

    public final void startAnimation() {
        // The icons go back below the screen and a fresh ticker replaces the shared reference
        // before starting.
        slideY = BookCanvas.screenHeight;
        animator = new ProgressTicker(this);
        animator.start();
        done = false;
    }

    public final void stopAnimation() {
        // The shared ticker is told to stop through ProgressTicker.setRunning and then dropped.
        slideY = BookCanvas.screenHeight;
        if (animator != null) {
            ProgressTicker.setRunning(animator, false);
            animator = null;
        }
    }

    /**
     * A null icon is not drawn and its hit zone in handleIconTap is skipped.
     */
    public final void setIcons(Image left, Image center, Image right) {
        leftIcon = left;
        centerIcon = center;
        rightIcon = right;
    }

    public final boolean getEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean val) {
        enabled = val;
        // Disabling puts the icons back at the screen bottom.
        if (!val) {
            slideY = BookCanvas.screenHeight;
        }
    }

    public final void setState(int val) {
        // The value is narrowed to a byte; paint and onPointer react only to 0 to 4.
        state = (byte) val;
    }

    public final boolean getDone() {
        return done;
    }

    public final void setDone(boolean val) {
        done = true;
    }

    /**
     * The static helpers below take the keypad as an argument; the setters and decreaseSlideY
     * return the value they store, so a caller can use them inside expressions.
     */
    static long setStartTime(VirtualKeypad keypad, long value) {
        keypad.startTime = value;
        return value;
    }

    static long setLastTime(VirtualKeypad keypad, long value) {
        keypad.lastTime = value;
        return value;
    }

    static long getStartTime(VirtualKeypad keypad) {
        return keypad.startTime;
    }

    static int setSavedValue(VirtualKeypad keypad, int value) {
        keypad.savedValue = value;
        return value;
    }

    static long getLastTime(VirtualKeypad keypad) {
        return keypad.lastTime;
    }

    static byte getState(VirtualKeypad keypad) {
        return keypad.state;
    }

    /**
     * Moves the icons up by amount pixels and returns the new slideY.
     */
    static int decreaseSlideY(VirtualKeypad keypad, int amount) {
        return keypad.slideY -= amount;
    }

    static int getSavedValue(VirtualKeypad keypad) {
        return keypad.savedValue;
    }

    static int getKeyHeight(VirtualKeypad keypad) {
        return keypad.keyHeight;
    }

    static int getSlideY(VirtualKeypad keypad) {
        return keypad.slideY;
    }

    static int setSlideY(VirtualKeypad keypad, int value) {
        keypad.slideY = value;
        return value;
    }

    /**
     * The argument is not read; the shared ticker reference is set to null and null is returned.
     */
    static ProgressTicker clearAnimator(ProgressTicker ticker) {
        animator = null;
        return null;
    }

    static BookCanvas getCanvas(VirtualKeypad keypad) {
        return keypad.canvas;
    }
}
