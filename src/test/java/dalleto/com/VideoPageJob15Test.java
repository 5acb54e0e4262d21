package dalleto.com;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 15: main-menu byte 9 lists the videos; the chosen one plays through the video stand-in. */
public class VideoPageJob15Test {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
        Emulator.unlock();
    }

    static Object get(String name) throws Exception {
        return Emulator.get(Emulator.canvas.videoPage, name);
    }

    static void state(final String event) throws Exception {
        Emulator.until(event, new Emulator.Check() {
            public boolean ok() throws Exception {
                return event.equals(get("playerState"));
            }
        });
    }

    @Test
    public void videoPlaysPausesResumesAndLeaves() throws Exception {
        Emulator.mainEntry(9);
        assertEquals(16, BookCanvas.screenMode);
        Emulator.paint();
        Emulator.key(-5); // /video/1.3gp
        state("started");
        assertEquals(Boolean.FALSE, get("menuMode"));
        Emulator.key(-5); // Play does nothing while it plays
        Emulator.key(-4);
        Emulator.key(-5); // Pause
        state("stopped");
        Emulator.key(-3);
        Emulator.key(-5); // Play again
        state("started");
        Emulator.key(-4);
        Emulator.key(-4);
        Emulator.key(-5); // Volume+
        assertEquals(3, get("volumeIndex"));
        state("endOfMedia");

        Emulator.key(-6); // back to the list, the player closed
        assertEquals(Boolean.TRUE, get("menuMode"));
        assertNull(get("player"));
        Emulator.soft(-6); // back to the main menu
        Emulator.menuReady();
        assertNull(Emulator.canvas.videoPage);
    }
}
