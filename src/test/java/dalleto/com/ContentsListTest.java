/*
 * Walks the contents list from main-menu entry 0: a folder row opens into its rows and -6 returns
 * to the folder row, chapter rows open their .dat page, and -6 backs out one level at a time to
 * the main menu.
 */
package dalleto.com;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4: the contents list (main-menu byte 0) with its folders. */
public class ContentsListTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
        Emulator.unlock();
    }

    /** A key; on the main menu, once its highlight transition has ended. */
    static void press(int code) throws Exception {
        // On the main menu a key is sent only after its highlight transition ends.
        if (BookCanvas.screenMode == 1) {
            Emulator.menuReady();
        }
        Emulator.key(code);
    }

    /** Selected row id of the contents list. */
    static int row() {
        return Emulator.canvas.bookPageView.getPageId();
    }

    @Test
    public void folderOpensComesBackUpAndChapterOpens() throws Exception {
        press(-5);
        assertEquals(2, BookCanvas.screenMode);
        assertEquals(1, row());
        press(-5);
        assertEquals("inside the folder", 3, row());
        Emulator.paint();
        press(-2);
        assertEquals(4, row());
        press(-6);
        assertEquals("back on the folder row", 1, row());
        press(-2);
        assertEquals(2, row());
        press(-5);
        assertEquals(3, BookCanvas.screenMode);
        assertEquals("/0/2.dat", Emulator.canvas.bookPage.bookPath);
        Emulator.paint();
        press(-6);
        assertEquals(2, BookCanvas.screenMode);
        assertEquals("the chapter row stays selected", 2, row());
        press(-6);
        assertEquals("back out of the top list", 1, BookCanvas.screenMode);
    }

    @Test
    public void chapterListedInPartDatOpensItsFirstPart() throws Exception {
        press(-5);
        press(-5);
        press(-2);
        press(-5);
        // This chapter row opens its first part file, not a single .dat.
        assertEquals("/0/4-1.dat", Emulator.canvas.bookPage.bookPath);
        // Three backs: page, folder, top list.
        press(-6);
        press(-6);
        press(-6);
        assertEquals(1, BookCanvas.screenMode);
    }
}
