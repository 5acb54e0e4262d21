package dalleto.com;

import static dalleto.com.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 8: in-book menu 4 saves a titled bookmark in signRS; the list (main-menu byte 12) opens and deletes it. */
public class BookmarksJob8Test {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
        Emulator.unlock();
    }

    @Test
    public void bookmarkIsSavedListedOpenedAndDeleted() throws Exception {
        openChapter();
        menu(4);
        soft(-7);
        assertEquals(13, BookCanvas.screenMode);
        // An empty title is refused: the dialog stays open.
        key(-7);
        assertEquals(13, BookCanvas.screenMode);
        type(50, 51);
        key(-7);
        assertEquals(1, records("signRS").size());
        String sign = records("signRS").elementAt(0);
        assertTrue(sign.startsWith("/0/2.dat:0:0:"));
        soft(-6);
        soft(-6);
        soft(-6);
        mainEntry(12);
        assertEquals(6, BookCanvas.screenMode);
        soft(-7);
        soft(-7);
        assertEquals(3, BookCanvas.screenMode);
        assertEquals("/0/2.dat", Emulator.canvas.bookPage.bookPath);
        // -6 from a page opened by the list goes back to the list (browsing); -6 again offers the
        // actions, and delete is the second.
        soft(-6);
        assertEquals(6, BookCanvas.screenMode);
        soft(-6);
        key(-2);
        soft(-7);
        soft(-7);
        assertEquals(0, records("signRS").size());
        // Three more, deleted one by one: each delete takes the highlighted row.
        RecordStore rs = RecordStore.openRecordStore("signRS", true);
        for (int i = 1; i <= 3; i++) {
            byte[] b = sign.replace(":0:0:", ":0:" + i + ":").getBytes();
            rs.addRecord(b, 0, b.length);
        }
        rs.closeRecordStore();
        soft(-6); // out of the empty list to the main menu
        mainEntry(12);
        key(-2);
        soft(-7); // delete
        key(-2);
        soft(-7); // the middle row
        soft(-7); // then the highlighted first row, the newest (the list runs newest first)
        assertEquals("[" + sign.replace(":0:0:", ":0:1:") + "]", records("signRS").toString());
        soft(-7);
        assertEquals(0, records("signRS").size());
    }
}
