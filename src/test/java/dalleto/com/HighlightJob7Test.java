package dalleto.com;

import static dalleto.com.Emulator.*;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 7: in-book menu 1 marks and saves a highlight in highlightRS, reloaded with the page; menu 2 deletes it. */
public class HighlightJob7Test {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
        Emulator.unlock();
    }

    @Test
    public void highlightIsSavedReloadedAndDeleted() throws Exception {
        openChapter();
        menu(1);
        key(-5);
        // An open selection is not saved.
        soft(-7);
        assertEquals(0, records("highlightRS").size());
        key(-3);
        key(-3);
        key(-5);
        soft(-7);
        assertEquals("[/0/2.dat:0:2]", records("highlightRS").toString());
        menu(1); // a second highlight, further on
        key(-3);
        key(-3);
        key(-3);
        key(-5);
        key(-3);
        key(-5);
        soft(-7);
        assertEquals("[/0/2.dat:0:2, /0/2.dat:5:6]", records("highlightRS").toString());
        for (int i = 0; i < 4 && BookCanvas.screenMode != 2; i++) {
            soft(-6); // back to the contents; again when a press only slid the soft keys in
            Thread.sleep(1000);
        }
        key(-5);
        assertEquals(0, Emulator.canvas.reader.findGroup(1));
        menu(2);
        soft(-7);
        assertEquals("[/0/2.dat:5:6]", records("highlightRS").toString());
        assertEquals("the other highlight stays", 0, Emulator.canvas.reader.findGroup(5));
        for (int i = 0; i < 9 && Emulator.canvas.reader.cursorIndex < 5; i++) {
            key(-3);
        }
        menu(2);
        soft(-7);
        assertEquals(0, records("highlightRS").size());
        assertEquals(-1, Emulator.canvas.reader.findGroup(5));
    }
}
