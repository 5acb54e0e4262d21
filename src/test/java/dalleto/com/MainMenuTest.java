package dalleto.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Job 2: the main menu in its four layouts, with and without EFFECT; -6 exits through the splash. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
        Emulator.unlock();
    }

    /**
     * Saves MSHOW and EFFECT in mainRS, then has the program read them back and build its menu
     * as a start does (BookCanvas.loadResources).
     */
    static void menu(int mshow, int effect) throws Exception {
        MBook.MSHOW = mshow;
        MBook.EFFECT = effect;
        Emulator.unlock();
        final BookCanvas c = Emulator.canvas;
        final DrawerPanel old = c.drawerPanel;
        Emulator.midlet.display.callSerially(new Runnable() { // on the event thread, between paints
            public void run() {
                c.loadResources();
            }
        });
        Emulator.waitFor("the menu", () -> c.drawerPanel != old);
        Emulator.menuReady();
    }

    /** Presses the keys, lets the last move's animation end, opens the entry and returns its mode. */
    static int open(int... keys) throws Exception {
        for (int k : keys) {
            Emulator.key(k);
        }
        Thread.sleep(1200);
        Emulator.key(-5);
        return BookCanvas.screenMode;
    }

    @Test
    public void a_everyLayoutMovesToTheSettingsEntryAndOpensIt() throws Exception {
        int[][] toEntry11 = {{-2, -2, -2, -2, -3}, {-2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -1},
                {-3, -3, -3}, {-1, -1, -1}};
        for (int mshow = 0; mshow < 4; mshow++) {
            for (int effect = 0; effect < 2; effect++) {
                menu(mshow, effect);
                assertEquals("MSHOW " + mshow + " EFFECT " + effect, 9, open(toEntry11[mshow]));
                assertNotNull(Emulator.canvas.optionsScreen);
                Emulator.soft(-6);
                assertEquals(1, BookCanvas.screenMode);
            }
        }
    }

    /** Moves past the first entry are refused in the grid and the list, so -5 opens entry 0. */
    @Test
    public void b_noMoveBeforeTheFirstEntry() throws Exception {
        for (int mshow = 0; mshow < 2; mshow++) {
            menu(mshow, 0);
            assertEquals(2, open(-1, -3));
            Emulator.soft(-6);
            assertEquals(1, BookCanvas.screenMode);
        }
    }

    @Test
    public void c_leftSoftKeyExitsThroughTheSplashCountdown() throws Exception {
        final MBook midlet = Emulator.midlet;
        Emulator.soft(-6);
        assertEquals(27, BookCanvas.screenMode);
        assertNotNull(Emulator.canvas.splashScreen);
        assertNull(Emulator.canvas.drawerPanel);
        Emulator.waitFor("the MIDlet to be destroyed", new Emulator.Check() {
            public boolean ok() {
                return MIDletBridge.getMIDletContext(midlet) == null;
            }
        });
        assertNull(Emulator.canvas.splashScreen);
    }
}
