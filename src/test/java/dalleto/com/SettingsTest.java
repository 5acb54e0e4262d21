package dalleto.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 28: every settings row changes, -7 saves the 18 fields of mainRS, the next start reads them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
        Emulator.unlock();
    }

    static String record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("mainRS", false);
        String s = new String(rs.enumerateRecords(null, null, false).nextRecord());
        rs.closeRecordStore();
        return s;
    }

    /** Opens entry 11 of the main menu (the MSHOW 0 grid of three columns), from entry 0 or 11. */
    static void openSettings() throws Exception {
        assertEquals(9, MainMenuTest.open(-1, -1, -1, -3, -3, -2, -2, -2, -2, -3));
    }

    @Test
    public void a_everyRowChangesAndTheRightSoftKeySavesThemForTheNextStart() throws Exception {
        openSettings();
        // Rows 0-13: calendar, skin, font, font size, speed, load, keyboard, show keys, send,
        // mshow and extra (no-ops), show time and effect (fire toggles), city.
        int[] change = {-3, -4, -4, -4, -3, -4, -3, -3, -3, -4, -4, -5, -5, -3};
        for (int key : change) {
            Emulator.key(key);
            Emulator.key(-2);
        }
        Emulator.soft(-7);
        assertEquals("1:10230:2:2:2:0:1:0:1:1:0:0:0:0:0:-1:0:25:", record());
        MBook.loadSettings(Emulator.midlet); // what the next start does at tick 8
        int[] read = {MBook.KEYBOARD, MBook.LOAD, MBook.FONT, MBook.FSIZE, MBook.SKIN, MBook.KSHOW,
                MBook.EFFECT, MBook.SHOWTIME, MBook.SSPEED, MBook.SEND, MBook.CALCAL, MBook.CITY};
        assertEquals("[1, 10230, 2, 2, 2, 0, 1, 1, 1, 0, -1, 25]", java.util.Arrays.toString(read));
        Emulator.soft(-6);
        assertEquals(1, BookCanvas.screenMode);
    }

    /** -6 leaves without saving; -7 with nothing changed writes nothing. */
    @Test
    public void b_leavingOrSavingWithoutAChangeKeepsTheRecord() throws Exception {
        String before = record();
        openSettings();
        Emulator.soft(-7);
        assertEquals(before, record());
        Emulator.key(-4);
        Emulator.soft(-6);
        assertEquals(1, BookCanvas.screenMode);
        assertEquals(before, record());
    }

    /** Turning show time off asks first: -6 keeps it on, -7 turns it off and clears the read time. */
    @Test
    public void c_showTimeOffNeedsConfirmation() throws Exception {
        MBook.SHOWTIME = 1;
        MBook.HREAD = 3;
        Emulator.unlock();
        openSettings();
        Emulator.key(-1);
        Emulator.key(-1);
        Emulator.key(-1);
        Emulator.key(-5);
        assertTrue(Emulator.canvas.optionsScreen.dialogOpen);
        Emulator.soft(-6);
        Emulator.soft(-7);
        assertTrue(record().matches("(-?\\d+:){8}1:\\d:3:.*"));
        Emulator.key(-5);
        Emulator.soft(-7);
        Emulator.soft(-7);
        assertTrue(record(), record().matches("(-?\\d+:){8}0:\\d:0:.*"));
        Emulator.soft(-6);
    }
}
