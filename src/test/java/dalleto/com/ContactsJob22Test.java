/*
 * Drives the address book behind main-menu entry 4: contacts are added, listed, edited and deleted
 * while the contactRS store and the sorted list are checked side by side, and an incomplete
 * contact is refused. Both emulator tests start from an empty store and return to the main menu;
 * the comparator test needs no screen.
 */
package dalleto.com;

import static dalleto.com.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 22: the address book behind main-menu byte 4 (contactRS). */
public class ContactsJob22Test {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
        Emulator.unlock();
    }

    static void command(int index) throws Exception {
        // Steps the commands list down one row per -2 until it sits on index, then runs it with
        // soft -7; the loop has no bound, so index must be a row that -2 reaches.
        while (Emulator.canvas.itemListMenu.getSelectedIndex() != index) {
            Emulator.key(-2);
        }
        soft(-7);
    }

    static void openContacts() throws Exception {
        // A missing store throws; the catch lets the test go on, and deleting gives each caller an
        // empty book.
        try {
            RecordStore.deleteRecordStore("contactRS");
        } catch (Exception absent) {
        }
        Emulator.mainEntry(4);
        assertEquals(17, BookCanvas.screenMode);
    }

    @Test
    public void addBrowseEditDeleteThenLeave() throws Exception {
        openContacts();
        command(0);
        type(51);                       // field 0
        Emulator.key(-2);
        // One text row across 240 pixels, read one font height below the panel top; alpha is
        // masked off before the colour test.
        int[] px = new int[240 * BitmapFont.altHeight];  // field 0, left for field 1, shows its glyph
        Emulator.paint().getRGB(px, 0, 240, 0, (Integer) Emulator.get(Emulator.canvas.contactPanel, "top") + BitmapFont.altHeight, 240, BitmapFont.altHeight);
        assertTrue(java.util.Arrays.stream(px).anyMatch(c -> (c & 0xffffff) == 0x3c3c3c));
        type(52);                       // field 1, the sort key
        Emulator.key(-2);
        type(48, 57, 49, 50);           // field 2, digits
        Emulator.key(-5);
        command(0);
        type(52);
        Emulator.key(-2);
        type(50);
        Emulator.key(-2);
        type(53);
        Emulator.key(-5);
        assertEquals(2, records("contactRS").size());
        // Record 0 is the first saved contact, by id; the regex strips its leading four numbers so
        // only the field codes are compared.
        assertEquals("4:208:207:215:216:", records("contactRS").get(0).replaceFirst("^1:\\d+:1:\\d+:", ""));
        ContactList list = Emulator.canvas.contactList;
        // The list is sorted, not in id order: the second contact saved sits at index 0.
        assertEquals("[211]", ((ContactItem) list.records.get(0)).values.toString());  // typed 2 sorts first

        command(2);                     // edit: pick the second row, change field 0
        Emulator.key(-2);
        Emulator.key(-5);
        type(55);
        Emulator.key(-5);
        assertEquals(2, records("contactRS").size());
        assertEquals(2, ((ContactItem) list.records.get(1)).suffixParts.size());

        command(3);                     // delete the first row
        Emulator.key(-5);
        assertEquals(1, records("contactRS").size());
        assertEquals(1, list.recordCount);
        soft(-6);                       // back to the commands, then out
        soft(-6);
        Emulator.menuReady();
        assertEquals(1, BookCanvas.screenMode);
        assertNull(Emulator.canvas.contactPanel);
    }

    @Test
    public void aContactNeedsAllThreeFieldsAndAListNeedsAContact() throws Exception {
        openContacts();
        assertNull(Emulator.canvas.banner);
        command(1);                     // browse an empty list: the banner, no list
        assertNotNull(Emulator.canvas.banner);
        assertFalse(Emulator.canvas.contactList.isActive());
        command(0);
        type(51);
        Emulator.key(-2);
        type(52);
        Emulator.key(-5);               // field 2 still empty: nothing saved, the editor stays
        assertEquals(0, records("contactRS").size());
        soft(-6);
        soft(-6);
        Emulator.menuReady();
        assertEquals(1, BookCanvas.screenMode);
    }

    @Test
    public void theListSortsOnEveryCodeOfTheSortField() {
        // In these pairs, 5 against 7 gives -1, 10 against 9 gives 1, and 9 against 9 with the
        // shorter record ending there gives 0.
        RecordKeyComparator c = new RecordKeyComparator(null);
        assertEquals(-1, c.compare("2:9:5:1:3:".getBytes(), "2:9:7:1:3:".getBytes()));
        assertEquals(1, c.compare("1:10:0:".getBytes(), "2:9:7:0:".getBytes()));
        assertEquals(0, c.compare("1:9:0:".getBytes(), "2:9:7:0:".getBytes()));
    }
}
