package dalleto.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 1: the splash stages and loading end on the main menu. */
public class StartupTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
    }

    @Test
    public void startUpEndsOnTheMainMenu() throws Exception {
        assertEquals(1, BookCanvas.screenMode);
        assertNotNull(MBook.fonts);
        assertEquals(14, Emulator.canvas.contentBytes.length);
        assertEquals(3, MBook.SECURITY);
        assertEquals(1, MBook.SKIN);
        assertEquals(-1, Emulator.canvas.stage);
        assertEquals("dalleto.com.MBook", MBook.appID);
        assertNotNull(Emulator.canvas.leftCapImage);
        assertTrue(Emulator.canvas.drawerPanel.isActive());
        Emulator.waitFor("the start-up ticks to end", () -> Emulator.midlet.loadTimer == null);
        // The first run finds no settings and stores the defaults (before the font replaces 10:10).
        RecordStore rs = RecordStore.openRecordStore("mainRS", false);
        assertEquals("0:5110:10:10:1:1:0:0:0:2:0:0:0:1:0:0:3:26:",
                new String(rs.enumerateRecords(null, null, false).nextRecord()));
        rs.closeRecordStore();
        Emulator.paint();
    }

    /** On a screen of 128x160 or more the splash keeps keys working: a key moves, nothing exits. */
    @Test
    public void aKeyOnALargeScreenDoesNotExit() throws Exception {
        Emulator.key(-4);
        assertEquals(1, BookCanvas.screenMode);
        assertNotNull(MIDletBridge.getMIDletContext(Emulator.midlet));
    }
}
