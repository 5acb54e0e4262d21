package dalleto.com;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 14: main-menu byte 10 lists the clips of /audio/0.bin and c.bin and plays them. */
public class AudioPageJob14Test {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
        Emulator.unlock();
    }

    static Object get(String name) throws Exception {
        return Emulator.get(Emulator.canvas.audioPageView, name);
    }

    static final Emulator.Check IDLE = new Emulator.Check() {
        public boolean ok() throws Exception {
            return get("player") == null && ((Boolean) get("paused")).booleanValue();
        }
    };

    @Test
    public void clipsPlayPauseStopAndEndIdle() throws Exception {
        Emulator.mainEntry(10);
        assertEquals(15, BookCanvas.screenMode);
        assertEquals(2, get("pageCount"));
        Emulator.paint();
        Emulator.key(-2);
        assertEquals(1, get("selectedLine"));
        // The footer is held up: the skin stays behind it, and the selected title shows through its bar.
        Emulator.waitFor("the footer held up", () -> !Emulator.canvas.gameBoard.isInverted());
        int[] px = new int[240 * 25];
        Emulator.paint().getRGB(px, 0, 240, 0, (Short) get("textY"), 240, 25);
        assertNotEquals(0xffffff, px[0] & 0xffffff);
        assertTrue(java.util.Arrays.stream(px).anyMatch(c -> (c & 0xffffff) == 0x3c3c3c));

        Emulator.key(-5); // play /audio/2.mp3 to its end
        assertNotNull(get("player"));
        assertFalse(((Boolean) get("paused")).booleanValue());
        Emulator.until("the clip to end", IDLE);

        Emulator.key(-5); // play, pause (the emulator's player may then end the clip too)
        Object player = get("player");
        Emulator.key(-5);
        assertTrue(((Boolean) get("paused")).booleanValue());
        Emulator.key(-4);
        Emulator.key(-5); // stop
        assertTrue(IDLE.ok());
        assertFalse("the player let go no longer reports to the page",
                ((java.util.Vector) Emulator.get(player, "vListeners")).contains(Emulator.canvas.audioPageView));

        Emulator.key(-4);
        Emulator.key(-5); // volume up, inert: the emulator's player has no VolumeControl
        Emulator.key(-4);
        Emulator.key(-5); // volume down
        assertNull(get("volumeControl"));
        assertEquals(2, get("volumeLevel"));
        assertEquals(3, get("focusIndex"));

        Emulator.soft(-6);
        Emulator.menuReady();
        assertNull(Emulator.canvas.audioPageView);
    }
}
