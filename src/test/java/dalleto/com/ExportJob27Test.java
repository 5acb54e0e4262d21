/*
 * Exports selected text to the emulated memory card and checks the numbered files written and the
 * banners when the file API or the card is missing. The tests run in name order: the first turns
 * on fullscreen and writes data1 and data2, and the second expects no data3 after its two failing
 * exports. Setup opens the chapter and deletes old exports so numbering starts from 1.
 */
package dalleto.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 27: export to the card (BookPage mode 17, reached in fullscreen through menu row 7). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExportJob27Test {
    /**
     * The emulator's file-system root c under the user's home, where exported files appear.
     */
    static final File CARD = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
        Emulator.unlock();
        Emulator.openChapter();
        new File(CARD, MBook.vendor + ".data1.txt").delete();
        new File(CARD, MBook.vendor + ".data2.txt").delete();
    }

    /** Fullscreen menu row 7, select text, -7 opens the panel (mode 25), -7 saves. */
    static void export() throws Exception {
        Emulator.menu(7);
        assertEquals(17, Emulator.get(Emulator.canvas.bookPage, "mode"));
        Emulator.selectText();
        // press retries the soft key until the mode changes, since a first press may only slide
        // the footer back.
        Emulator.press(-7, Emulator.mode(25));
        Emulator.press(-7, Emulator.mode(3));
    }

    @Test
    public void a_exportsWriteNumberedFilesOnTheCard() throws Exception {
        Emulator.menu(8);
        assertEquals(1, MBook.FULLSCR);
        export();
        String first = Emulator.read(Emulator.waitForFile(new File(CARD, MBook.vendor + ".data1.txt")));
        assertTrue(first.trim().length() > 0);
        export();
        Emulator.waitForFile(new File(CARD, MBook.vendor + ".data2.txt"));
    }

    @Test
    public void b_withoutTheFileApiOrACardTheMessagesShow() throws Exception {
        String api = System.clearProperty("microedition.io.file.FileConnection.version");
        // Distinct one-code texts let the banner show which message ran.
        Emulator.canvas.confirmText = new short[] {201};
        try {
            export();
        } finally {
            System.setProperty("microedition.io.file.FileConnection.version", api);
        }
        assertArrayEquals(new short[] {201}, Emulator.banner());
        // The card property is swapped and restored in finally, as the file API property is above,
        // so later exports see the real card.
        String card = System.setProperty("fileconn.dir.memorycard", "file:///nocard/");
        Emulator.canvas.failureText = new short[] {202};
        try {
            export();
            Emulator.waitFor("the failure text", new Emulator.Check() {
                public boolean ok() throws Exception {
                    return Emulator.canvas.banner != null && Emulator.banner()[0] == 202;
                }
            });
        } finally {
            System.setProperty("fileconn.dir.memorycard", card);
        }
        assertFalse(new File(CARD, MBook.vendor + ".data3.txt").exists());
    }
}
