/*
 * Opens chapter pages from the contents list and checks scrolling, chunk turns, part-file turns,
 * the clock, inline images and the cursor mode. The open helper reaches contents row 2, or the
 * split row inside the folder. After each test, -6 is pressed to get back to the main menu, so
 * every test starts from the same screen. The shows helper paints the canvas and looks for one
 * colour in a band of rows.
 */
package dalleto.com;

import static dalleto.com.ContentsListTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 5: a chapter page: rows, chunks, part files, the page counter, inline images, the clock. */
public class ChapterPageTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
        // The clock is switched on before unlock, so the first page is drawn with it.
        MBook.SHOWTIME = 1;
        Emulator.unlock();
    }

    /** Opens contents row 2, or row 4 (in the folder, split into 4-1.dat and 4-2.dat). */
    static BookPage open(boolean split) throws Exception {
        press(-5);
        if (split) {
            press(-5);
        }
        press(-2);
        press(-5);
        assertEquals(3, BookCanvas.screenMode);
        return Emulator.canvas.bookPage;
    }

    @After
    public void backToTheMainMenu() throws Exception {
        // At most six presses, so a screen that never reaches mode 1 cannot hang the run.
        for (int i = 0; i < 6 && BookCanvas.screenMode != 1; i++) {
            press(-6);
        }
    }

    static boolean shows(int rgb, int top, int height) throws Exception {
        Image image = Emulator.paint();
        int[] pixels = new int[image.getWidth() * height];
        // getRGB returns ARGB, so alpha is masked off before comparing.
        image.getRGB(pixels, 0, image.getWidth(), 0, top, image.getWidth(), height);
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) == rgb) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void rowsScrollChunksTurnAndTheClockShows() throws Exception {
        BookPage page = open(false);
        BookReader reader = Emulator.canvas.reader;
        assertTrue("a new page starts frozen", page.frozen);
        assertEquals(2, page.pageCount);
        press(-2);
        press(-2);
        // Two rows down and one up leaves the reader at row 1.
        press(-1);
        assertEquals(1, reader.pageIndex);
        press(57);
        // Key 57 ('9') moves one whole screen, so from row 1 the reader lands on 1 + visibleRows.
        assertEquals("a whole screen down", 1 + reader.visibleRows, reader.pageIndex);
        press(-4);
        // Turning to the next chunk starts the reader again at row 0.
        assertEquals("next chunk", 1, page.pageIndex);
        assertEquals(0, reader.pageIndex);
        press(-3);
        assertEquals(0, page.pageIndex);
        assertTrue("the clock", shows(0xff0000, 0, 40));
        // SHOWTIME is read at paint time, so the red clock pixels vanish without reopening the
        // page. It is set back for the later tests.
        MBook.SHOWTIME = 0;
        assertFalse(shows(0xff0000, 0, 40));
        MBook.SHOWTIME = 1;
    }

    @Test
    public void inlineImageIsDrawnInItsRow() throws Exception {
        open(false);
        int presses = 0;
        // The post-increment lets the loop run out at presses = 21, so the assertion below fails
        // only when no painted screen held the image colour.
        while (!shows(0x78a0c8, 0, BookCanvas.screenHeight) && presses++ < 20) {
            press(57);
        }
        assertTrue("/2/1.png drawn", presses <= 20);
    }

    @Test
    public void lastChunkTurnsIntoTheNextPartFile() throws Exception {
        BookPage page = open(true);
        assertEquals("pages from part.dat", 11, page.pageCount);
        // Nine turns reach chunk index 9, the tenth and last chunk of the first part.
        for (int i = 0; i < 9; i++) {
            press(-4);
        }
        assertEquals("/0/4-1.dat", Emulator.canvas.bookPage.bookPath);
        assertEquals("page 10 of 11: ten chunks to a full part", 9, Emulator.canvas.bookPage.pageIndex);
        // One more turn past the last chunk opens the next part file at its first chunk.
        press(-4);
        assertEquals("/0/4-2.dat", Emulator.canvas.bookPage.bookPath);
        assertEquals(0, Emulator.canvas.bookPage.pageIndex);
        press(-3);
        assertEquals("/0/4-1.dat", Emulator.canvas.bookPage.bookPath);
        assertEquals("its last chunk", 9, Emulator.canvas.bookPage.pageIndex);
        // The page is painted after the backward turn so that drawing it is exercised too.
        Emulator.paint();
    }

    @Test
    public void cursorRunsOffTheChunkIntoTheNext() throws Exception {
        BookPage page = open(false);
        BookReader reader = Emulator.canvas.reader;
        // Key 57 is pressed until the row index stops changing, which puts the view at the bottom
        // of the chunk.
        for (int last = -1; last != reader.pageIndex;) {
            last = reader.pageIndex;
            press(57);
        }
        // -7 switches the page from frozen to cursor mode.
        press(-7);
        assertFalse("the cursor mode", page.frozen);
        // Bounded at three screens of rows. The loop stops as soon as the cursor has moved into
        // chunk 1.
        for (int i = 0; i < 3 * reader.visibleRows && page.pageIndex == 0; i++) {
            press(-2);
        }
        assertEquals(1, page.pageIndex);
    }
}
