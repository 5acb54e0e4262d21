package dalleto.com;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 24: the sent-SMS archive behind main-menu byte 8 (smsRS). */
public class SmsArchiveJob24Test {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
        Emulator.unlock();
    }

    /** Stores sent messages as SmsSender does: digit count, digits reversed, text bytes. */
    static void archive(String... records) throws Exception {
        try {
            RecordStore.deleteRecordStore("smsRS");
        } catch (Exception absent) {
        }
        RecordStore rs = RecordStore.openRecordStore("smsRS", true);
        for (String r : records) {
            rs.addRecord(r.getBytes(), 0, r.length());
        }
        rs.closeRecordStore();
    }

    static void leave() throws Exception {
        for (int i = 0; i < 6 && BookCanvas.screenMode != 1; i++) {
            Emulator.soft(-6);
        }
        assertEquals(1, BookCanvas.screenMode);
    }

    @Test
    public void openOneAsAPageThenDeleteOne() throws Exception {
        archive("3:209:208:207:20:51:84:7:-13:106", "2:211:210:30:31:-13:32");
        Emulator.mainEntry(8);
        assertEquals(8, BookCanvas.screenMode);
        ContactsJob22Test.command(0);   // load: the list of numbers
        assertTrue(Emulator.canvas.scrollMenu.isActive());
        Emulator.key(-2);
        Emulator.soft(-7);              // the second row opens as a page
        String page = Emulator.canvas.reader.tokens.toString();
        assertTrue(page, Arrays.asList("[20, 51, 84, 7, 243, 106, -1]", "[30, 31, 243, 32, -1]").contains(page));
        Emulator.paint();
        Emulator.soft(-6);              // back to the list, then to the commands
        assertTrue(Emulator.canvas.scrollMenu.isActive());
        assertNull("no message drawn under the list", Emulator.canvas.bookPage);
        Emulator.soft(-6);
        ContactsJob22Test.command(1);   // delete the first row
        Emulator.soft(-7);
        assertEquals(1, Emulator.records("smsRS").size());
        assertNotNull(Emulator.canvas.scrollMenu);   // rebuilt over the one left
        leave();
    }

    @Test
    public void deletingTheLastMessageEmptiesTheArchive() throws Exception {
        archive("2:211:210:30:31:-13:32");
        Emulator.mainEntry(8);
        ContactsJob22Test.command(1);
        Emulator.soft(-7);
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("smsRS"));
        assertNull(Emulator.canvas.scrollMenu);
        Emulator.canvas.banner = null;
        ContactsJob22Test.command(0);   // an empty archive: the banner, no list
        assertNotNull(Emulator.canvas.banner);
        assertNull(Emulator.canvas.scrollMenu);
        leave();
    }
}
