package dalleto.com;

import static dalleto.com.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 10: in-book menu 6 and 7 go to a typed row or page (DialogScreen). */
public class GoToJob10Test {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
        Emulator.unlock();
    }

    @Test
    public void typedRowAndPageAreShown() throws Exception {
        openChapter();
        BookPage page = Emulator.canvas.bookPage;
        assertTrue(page.pageCount > 1);
        menu(7);
        assertNotNull(Emulator.canvas.inputBarView);
        key(50);
        key(-7);
        assertEquals(3, BookCanvas.screenMode);
        assertNull(Emulator.canvas.inputBarView);
        assertEquals(1, Emulator.canvas.bookPage.pageIndex);
        menu(6);
        key(53);
        key(-7);
        assertEquals(4, Emulator.canvas.reader.pageIndex);
        // An empty page number (0 after decoding) is no page: nothing moves.
        menu(7);
        key(-7);
        assertEquals(1, Emulator.canvas.bookPage.pageIndex);
        assertEquals(3, BookCanvas.screenMode);
    }
}
