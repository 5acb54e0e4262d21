/*
 * Lists poem titles and opens the chosen poem in the shared reader, switching states with
 * showingPage. While the list shows, keys -1 and -2 move selectedIndex and slide a window of
 * visibleCount rows starting at firstVisible, keeping canvas.scrollBar in step, and -5 or -7 loads
 * the poem into the reader. While a poem shows, every key but -6 goes to the reader, and -6
 * returns to the list and restores the scroll bar. onEvent turns pointer events into the same key
 * paths.
 */
package dalleto.com;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * The poems screen (main-menu byte 5): lists the titles of /poems/c.bin and shows the chosen
 * /poems/<k>.dat in the reader, the same formats as the /1/ collection of MarqueeText.
 */
public final class ReadingScreen {
    private BookCanvas canvas;
    private boolean visible;
    private short left, top, width, height;
    private Vector titles;       // one short[] of glyph codes per entry
    private int selectedIndex;
    /**
     * Top row on screen; it moves only when the selection leaves the window, so it stays within 0
     * to titles.size() - visibleCount.
     */
    private int firstVisible;
    /**
     * Rows that fit, capped by the title count, so 0 for an empty list.
     */
    private int visibleCount;
    private short lineHeight;
    /**
     * x where each title starts; its glyphs go leftwards from here.
     */
    private short rightEdge;
    /**
     * One-row tile strip painted behind the selected title between the two cap images.
     */
    private TiledLayer cursorLayer;
    /**
     * True while a poem is in the reader; paint and onKeyPressed branch on it.
     */
    private boolean showingPage;

    public ReadingScreen(BookCanvas canvas, int left, int top, int width, int height) {
        this.canvas = canvas;
        this.left = (short) left;
        this.top = (short) top;
        this.width = (short) width;
        this.height = (short) height;
        if (BookCanvas.touchEnabled) {
            canvas.virtualKeypad.setState(1);
            BookCanvas.inputMode = 1;
        }
        canvas.hideAllScreens();
        visible = true;
        canvas.gameBoard.setInverted(true);
        BookCanvas.screenMode = 11;
        // Must run before the sizes below, which depend on the title count.
        loadTitles();
        rightEdge = (short) (this.left + this.width - canvas.rightCapImage.getWidth());
        // Rows are at least 45 pixels, taller if the font needs it; e.g. a 300-pixel area holds
        // 300 / 45 = 6 rows.
        lineHeight = (short) Math.max(45, BitmapFont.altHeight);
        visibleCount = Math.min(titles.size(), this.height / lineHeight);
        // The bar pages over the hidden rows: 10 titles with 6 visible give 4 steps of lineHeight,
        // and it is shown only when some rows are hidden.
        canvas.scrollBar.setPaging(titles.size() - visibleCount, lineHeight);
        canvas.scrollBar.setActive(titles.size() > visibleCount);
        cursorLayer = new TiledLayer(this.width - canvas.leftCapImage.getWidth() - canvas.rightCapImage.getWidth(), 1,
                canvas.tileSet, canvas.tileSet.getWidth(), canvas.tileSet.getHeight());
        // Every cell of the strip uses tile 1.
        cursorLayer.fillCells(0, 0, this.width - canvas.leftCapImage.getWidth() - canvas.rightCapImage.getWidth(), 1, 1);
    }

    public final boolean getVisible() {
        return visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void paint(Graphics g) {
        // With a poem open only the first footer label is set, and no titles are drawn.
        if (showingPage) {
            if (BookCanvas.touchEnabled)
                canvas.virtualKeypad.setIcons(canvas.labelFive, null, null);
            else
                canvas.gameBoard.drawFooter(g, canvas.labelFive, null, null, false);
            return;
        }
        if (BookCanvas.touchEnabled)
            canvas.virtualKeypad.setIcons(canvas.labelFive, null, canvas.labelFour);
        else
            canvas.gameBoard.drawFooter(g, canvas.labelFive, null, canvas.labelFour, false);
        int y = top;
        // Only the window from firstVisible is drawn, one lineHeight apart.
        for (int i = firstVisible; i < firstVisible + visibleCount; i++) {
            if (i == selectedIndex) {
                g.drawImage(canvas.rightCapImage, left + width - 1, y + lineHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
                g.drawImage(canvas.leftCapImage, left, y + lineHeight / 2, Graphics.VCENTER | Graphics.LEFT);
                cursorLayer.setPosition(left + canvas.leftCapImage.getWidth(), y + lineHeight / 2 - canvas.tileSet.getHeight() / 2);
                cursorLayer.paint(g);
            }
            // Clips each title to the box minus the right cap, then restores the full-screen clip.
            g.setClip(left, top, width - canvas.rightCapImage.getWidth(), height);
            short[] codes = (short[]) titles.elementAt(i);
            int x = rightEdge;
            // A diacritic does not move x, so it shares its position with the next glyph; drawing
            // stops once x passes the left edge.
            for (int k = 0; k < codes.length && x >= left; k++) {
                MBook.fonts.drawAlt(g, x, y + 1, codes[k]);
                if (!BookCanvas.isDiacritic(codes[k]))
                    x -= BitmapFont.altWidth(codes[k]);
            }
            g.setClip(0, 0, BookCanvas.screenWidth, BookCanvas.screenHeight);
            y += lineHeight;
        }
    }

    public final void onKeyPressed(int keyCode) {
        if (showingPage) {
            // Any key but -6 goes to the reader while a poem is open.
            if (keyCode != -6) {
                canvas.reader.handleKey(keyCode);
                canvas.repaint();
                return;
            }
            // Back from the poem to the list.
            canvas.reader.handleKey(-6);
            // The reader gets -6 too; the scroll bar is then rebuilt from the list state kept
            // while the poem showed.
            showingPage = false;
            canvas.reader.setBusy(false);
            canvas.scrollBar.setBounds(MBook.BORDER_LEFT, MBook.BORDER_UP + 3, BookCanvas.screenHeight - MBook.BORDER_DOWN - 3);
            canvas.scrollBar.setPaging(titles.size() - visibleCount, lineHeight);
            canvas.scrollBar.scrollBy(firstVisible);
            canvas.scrollBar.setActive(titles.size() > visibleCount);
            canvas.repaint();
            return;
        }
        switch (keyCode) {
            case -1:
                // Stops at the first title; the window scrolls only when the selection goes above
                // it, e.g. selected 3 and first 3 both become 2 and the bar moves one step.
                if (selectedIndex > 0) {
                    selectedIndex--;
                    if (selectedIndex < firstVisible) {
                        firstVisible--;
                        canvas.scrollBar.scrollBy(-1);
                    }
                }
                canvas.repaint();
                break;
            case -2:
                // Stops at the last title; scrolls only when the selection passes the bottom row.
                if (selectedIndex < titles.size() - 1) {
                    selectedIndex++;
                    if (selectedIndex >= firstVisible + visibleCount) {
                        firstVisible++;
                        canvas.scrollBar.scrollBy(1);
                    }
                }
                canvas.repaint();
                break;
            case -5:
            case -7:
                // An empty list has nothing to open.
                if (titles.size() > 0)
                    openPage();
                break;
            case -6:
                // Back to the main menu, as the other collection screens leave.
                canvas.scrollBar.reset();
                // Leaving: the scroll bar is cleared, the menu slides in from the screen width and
                // MSHOW picks the transition flags.
                canvas.scrollBar.setActive(false);
                canvas.slideOffset = BookCanvas.screenWidth;
                canvas.drawerPanel.resume();
                if (MBook.MSHOW == 0)
                    new TransitionAnimator(canvas, 2, new boolean[]{false, false});
                else
                    new TransitionAnimator(canvas, 2, new boolean[]{true, false});
                // The canvas drops its reference to this screen.
                canvas.readingScreen = null;
                break;
        }
    }

    /**
     * Action 3 moves down, 4 moves up and 1 (a tap) opens the tapped row.
     */
    public final void onEvent(int action, int dY, int dX, int x, int y, long t) {
        if (action == 3) {
            onKeyPressed(-2);
        } else if (action == 4) {
            onKeyPressed(-1);
        } else if (action == 1) {
            // Row under the tap, e.g. top 40, lineHeight 45, y 140, firstVisible 2 gives 2 + 100 /
            // 45 = 4; taps above the list, below the last row or while a poem shows are ignored.
            int row = firstVisible + (y - top) / lineHeight;
            if (!showingPage && y >= top && row < firstVisible + visibleCount) {
                selectedIndex = row;
                onKeyPressed(-7);
            }
        }
    }

    private void openPage() {
        // Files are numbered from 1, so selection 0 opens /poems/1.dat; a missing resource leaves
        // the list shown.
        InputStream is = Sprite.openResource("/poems/" + (selectedIndex + 1) + ".dat");
        if (is == null)
            return;
        byte[] data = null;
        try {
            data = new byte[is.available()];
            is.read(data);
            is.close();
        } catch (IOException e) {
            return;
        }
        // The poem state is set only after the read, so a failed read keeps the list.
        showingPage = true;
        canvas.scrollBar.setActive(false);
        // FULLSCR 0 keeps the reader inside the borders; any other value uses the full width and
        // the screen height minus 45.
        if (MBook.FULLSCR == 0)
            canvas.reader.setBounds(MBook.BORDER_LEFT + 10, MBook.BORDER_UP,
                    BookCanvas.screenWidth - MBook.BORDER_LEFT - MBook.BORDER_RIGHT - 12, height);
        else
            canvas.reader.setBounds(10, 0, BookCanvas.screenWidth - 12, BookCanvas.screenHeight - 45);
        canvas.reader.setSmallFont(false);
        canvas.reader.loadContent(data, 0);
        // Marks the reader in use until -6 clears it.
        canvas.reader.setBusy(true);
        canvas.repaint();
    }

    /**
     * Reads /poems/c.bin: '#' or '$' starts an entry, then three-digit groups, each a glyph code
     * plus 100 wrapped into 0..255.
     */
    private void loadTitles() {
        // Set before any early return, so a missing or unreadable file gives an empty list, not
        // null, which the constructor relies on.
        titles = new Vector();
        InputStream is = Sprite.openResource("/poems/c.bin");
        if (is == null)
            return;
        byte[] data;
        try {
            data = new byte[is.available()];
            is.read(data);
        } catch (IOException e) {
            return;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        Vector codes = null;
        StringBuffer digits = new StringBuffer();
        // Runs one past the end so the last entry is closed like the others; bytes before the
        // first '#' or '$' are skipped.
        for (int i = 0; i <= data.length; i++) {
            if (i == data.length || data[i] == '#' || data[i] == '$') {
                if (codes != null) {
                    short[] entry = new short[codes.size()];
                    for (int k = 0; k < entry.length; k++)
                        entry[k] = Short.parseShort(codes.elementAt(k) + "");
                    titles.addElement(entry);
                }
                codes = new Vector();
                continue;
            }
            if (codes == null)
                continue;
            // Digits are taken three at a time: "150" gives 50, "050" gives -50 + 256 = 206.
            digits.append((char) data[i]);
            if (digits.length() == 3) {
                short value = (short) (Short.parseShort(digits.toString()) - 100);
                if (value < 0)
                    value += 256;
                codes.addElement(value + "");
                digits.delete(0, 3);
            }
        }
    }
}
