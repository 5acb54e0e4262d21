package dalleto.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 27: export to the card (BookPage mode 17, reached in fullscreen through menu row 7). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExportJob27Test {
    static final File CARD = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
        Emulator.unlock();
        WKeys.openChapter();
        new File(CARD, MBook.vendor + ".data1.txt").delete();
        new File(CARD, MBook.vendor + ".data2.txt").delete();
    }

    /** Fullscreen menu row 7, select text, -7 opens the panel (mode 25), -7 saves. */
    static void export() throws Exception {
        WKeys.menu(7);
        assertEquals(17, WKeys.get(Emulator.canvas.bookPage, "mode"));
        WKeys.selectText();
        WKeys.press(-7, WKeys.mode(25));
        WKeys.press(-7, WKeys.mode(3));
    }

    @Test
    public void a_exportsWriteNumberedFilesOnTheCard() throws Exception {
        WKeys.menu(8);
        assertEquals(1, MBook.FULLSCR);
        export();
        String first = WKeys.read(WKeys.waitForFile(new File(CARD, MBook.vendor + ".data1.txt")));
        assertTrue(first.trim().length() > 0);
        export();
        WKeys.waitForFile(new File(CARD, MBook.vendor + ".data2.txt"));
    }

    @Test
    public void b_withoutTheFileApiOrACardTheMessagesShow() throws Exception {
        String api = System.clearProperty("microedition.io.file.FileConnection.version");
        Emulator.canvas.confirmText = new short[] {201};
        try {
            export();
        } finally {
            System.setProperty("microedition.io.file.FileConnection.version", api);
        }
        assertArrayEquals(new short[] {201}, WKeys.banner());
        String card = System.setProperty("fileconn.dir.memorycard", "file:///nocard/");
        Emulator.canvas.failureText = new short[] {202};
        try {
            export();
            Emulator.waitFor("the failure text", new Emulator.Check() {
                public boolean ok() throws Exception {
                    return Emulator.canvas.banner != null && WKeys.banner()[0] == 202;
                }
            });
        } finally {
            System.setProperty("fileconn.dir.memorycard", card);
        }
        assertFalse(new File(CARD, MBook.vendor + ".data3.txt").exists());
    }

    @Test
    public void c_rowSevenOutsideFullscreenAndIndex17KeepTheirScreens() throws Exception {
        WKeys.menu(8);
        assertEquals(0, MBook.FULLSCR);
        WKeys.menu(7);
        assertNotNull(Emulator.canvas.inputBarView);
        Emulator.key(-6);
        WKeys.menu(17);
        assertEquals(31, BookCanvas.screenMode);
        assertTrue(Emulator.canvas.mediaPanel.visible);
    }
}
