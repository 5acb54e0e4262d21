package dalleto.com;

import static dalleto.com.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 11: in-book menu 8 fullscreen (saved in mainRS), 9 rotated layout, 11 auto-scroll. */
public class ReaderLayoutJob11Test {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
        Emulator.unlock();
    }

    @Test
    public void fullscreenRotationAndAutoScroll() throws Exception {
        openChapter();
        int before = MBook.FULLSCR;
        menu(8);
        assertEquals(1 - before, MBook.FULLSCR);
        assertEquals(String.valueOf(1 - before), records("mainRS").elementAt(0).split(":")[7]);
        assertEquals(3, BookCanvas.screenMode);
        menu(9);
        assertTrue(BookCanvas.paused);
        menu(9);
        assertFalse(BookCanvas.paused);
        menu(11);
        assertTrue(Emulator.canvas.bookPage.frozen);
        int top = Emulator.canvas.reader.pageIndex;
        Emulator.waitFor("an auto-scroll step", new Emulator.Check() {
            public boolean ok() {
                return Emulator.canvas.reader.pageIndex > 0;
            }
        });
        assertEquals(0, top);
        int chunk = Emulator.canvas.bookPage.pageIndex;
        menu(10); // the page's next chunk, with the menu closed
        assertEquals(chunk + 1, Emulator.canvas.bookPage.pageIndex);
        assertEquals(3, BookCanvas.screenMode);
        key(-1); // keys reach the page again: -1 goes back to the chunk before
        assertEquals(chunk, Emulator.canvas.bookPage.pageIndex);
    }
}
