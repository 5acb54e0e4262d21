/*
 * Drives sending a marked selection as SMS or MMS through an emulator that writes each outgoing
 * message as files in the directory named by the mbook.outbox property. Before each test the
 * contactRS and smsRS stores are deleted and the outbox is emptied, so a test sees only its own
 * message. compose reaches the composer, each test picks a recipient command, and sent reads the
 * message back by file suffix.
 */
package dalleto.com;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 23: in-book menu 3 sends the selected text by SMS (SEND 1) or MMS (SEND 0). */
public class SendSelectionJob23Test {
    /**
     * Set once in start; if the property is unset, new File throws NullPointerException and every
     * test fails in setup.
     */
    static File OUTBOX;

    @BeforeClass
    public static void start() throws Exception {
        // No unlock here: compose unlocks before each message.
        Emulator.start(false);
        OUTBOX = new File(System.getProperty("mbook.outbox"));
    }

    @Before
    public void clean() throws Exception {
        for (String store : new String[] {"contactRS", "smsRS"}) {
            try {
                // A store that does not exist throws, which is ignored.
                RecordStore.deleteRecordStore(store);
            } catch (Exception absent) {
            }
        }
        // listFiles returns null when the directory is missing, which the loop guard allows for.
        File[] old = OUTBOX.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
    }

    /** Opens chapter /0/2.dat, marks its first two rows (text and the inline image) with in-book
     *  menu 3 and hands them to the composer. */
    static void compose(int send) throws Exception {
        // Must be set before the composer opens: 1 sends SMS, 0 sends MMS.
        MBook.SEND = send;
        Emulator.unlock();
        // At most four -6 presses climb back to the main menu from wherever the previous test
        // stopped.
        for (int i = 0; i < 4 && BookCanvas.screenMode != 1; i++) {
            Emulator.soft(-6);
        }
        Emulator.openChapter();
        assertEquals("/0/2.dat", Emulator.canvas.bookPage.bookPath);
        Emulator.menu(3);
        Emulator.key(-5);               // mark from the first word two rows down
        Emulator.key(-2);
        Emulator.key(-2);
        Emulator.key(-5);
        Emulator.soft(-7);
        assertEquals(4, BookCanvas.screenMode);
        Emulator.soft(-7);
    }

    static void addContact(String record) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("contactRS", true);
        // The length in chars equals the byte count only because these records are ASCII digits
        // and colons.
        rs.addRecord(record.getBytes(), 0, record.length());
        rs.closeRecordStore();
    }

    static File sent(final String suffix) throws Exception {
        // Any file means sending has started; the 300 ms pause lets every file of the message
        // appear before filtering. If no name matches the suffix, indexing [0] throws.
        Emulator.waitFor("a message in the outbox", () -> OUTBOX.list() != null && OUTBOX.list().length > 0);
        Thread.sleep(300);
        return OUTBOX.listFiles((dir, name) -> name.endsWith(suffix))[0];
    }

    @Test
    public void smsToATypedNumberIsSentAndStored() throws Exception {
        compose(1);
        ContactsJob22Test.command(1);
        assertEquals(13, BookCanvas.screenMode);
        // Key codes 48 to 57 are the digits 0 to 9, so this types 09121234567, the number the
        // header must show.
        Emulator.type(48, 57, 49, 50, 49, 50, 51, 52, 53, 54, 55);
        Emulator.key(-5);
        String sms = new String(Files.readAllBytes(sent("sms.txt").toPath()), "UTF-8");
        assertTrue(sms, sms.startsWith("to: sms://09121234567\n\n"));
        assertTrue(sms, sms.length() > 40);
        Emulator.waitFor("the smsRS record", () -> Emulator.records("smsRS").size() == 1);
        String stored = Emulator.records("smsRS").get(0);  // number reversed, then the text
        // 11 is the digit count; then come the eleven digits in reverse, from 7 as 213 down to the
        // leading 0 as 216, followed by the text.
        assertTrue(stored, stored.startsWith("11:213:212:211:210:209:208:207:208:207:215:216:20:51:84:7:-13:"));
        assertFalse(stored, stored.contains(":-9:"));               // an SMS drops the image span
        assertNotNull(Emulator.canvas.banner);
        assertEquals(3, BookCanvas.screenMode);
    }

    @Test
    public void mmsWithItsImageGoesToAContact() throws Exception {
        addContact("1:9:1:35:11:207:208:209:210:211:212:213:214:215:207:216:");
        compose(0);
        ContactsJob22Test.command(0);
        // With one stored contact, -5 picks it, and its number appears in the header below.
        assertTrue(Emulator.canvas.contactList.isActive());
        Emulator.key(-5);
        File file = sent("mms.txt");
        String mms = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // The part files share the message file's name without .txt, suffixed with part number and
        // id.
        String stem = file.getName().replace(".txt", "");
        assertTrue(mms, mms.startsWith("to: mms://01987654321:dalleto.com.MBook\nsubject: .: MMS Message :.\n"
                + "part: " + stem + "-part1-id0 text/plain\npart: " + stem + "-part2-id1 image/png\n"));
        byte[] png = Files.readAllBytes(new File("src/main/resources/2/1.png").toPath());
        // The image part must equal the bundled PNG byte for byte.
        assertArrayEquals(png, Files.readAllBytes(new File(OUTBOX, stem + "-part2-id1").toPath()));
        // An MMS is not archived in smsRS.
        assertEquals(0, Emulator.records("smsRS").size());
    }

    @Test
    public void anEmptyContactListAndAShortNumberEachShowTheirMessage() throws Exception {
        compose(1);
        // Cleared so that the assertion below proves a fresh banner appeared.
        Emulator.canvas.banner = null;
        ContactsJob22Test.command(0);   // no contacts: the banner, no list
        assertNotNull(Emulator.canvas.banner);
        assertNull(Emulator.canvas.contactList);
        assertEquals(4, BookCanvas.screenMode);
        Emulator.soft(-7);
        ContactsJob22Test.command(1);
        Emulator.type(48, 57, 49, 50, 49);
        Emulator.key(-5);               // 5 of 11 digits: the number is not taken
        assertEquals(13, BookCanvas.screenMode);
        Emulator.key(-6);
        addContact("1:9:1:35:2:209:208:");
        Emulator.soft(-7);
        ContactsJob22Test.command(0);
        // Cleared again so that the wait below sees the error banner, not a leftover.
        Emulator.canvas.banner = null;
        Emulator.key(-5);               // a two-digit number: the carrier refuses it
        Emulator.waitFor("the error banner", () -> Emulator.canvas.banner != null);
        // The pause gives any late store or file write time to happen before checking that none
        // did.
        Thread.sleep(500);
        assertEquals(0, Emulator.records("smsRS").size());
        assertEquals(0, OUTBOX.list() == null ? 0 : OUTBOX.list().length);
    }
}
