package dalleto.com;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 13: a page plays its /2/<name>.mp3 narration; in-book menu 17 opens the media bar. */
public class NarrationJob13Test {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
        Emulator.unlock();
    }

    static boolean paused() throws Exception {
        return ((Boolean) Emulator.get(Emulator.canvas.mediaPanel, "paused")).booleanValue();
    }

    @Test
    public void pageNarratesAndTheMediaBarDrivesIt() throws Exception {
        Emulator.openChapter(); // the leaf /0/2.dat: narration /2/2.mp3
        final BookPage page = Emulator.canvas.bookPage;
        Emulator.until("the narration", new Emulator.Check() {
            public boolean ok() {
                return page.player != null && Emulator.canvas.audioTask == null;
            }
        });
        assertEquals("audio/mpeg", page.player.getContentType());
        assertNull(page.volume); // the emulator's sound player has no VolumeControl

        Emulator.key(-7); // the soft keys slide in, then the in-book menu opens
        Emulator.key(-7);
        assertEquals(12, BookCanvas.screenMode);
        for (int i = 0; i < 3; i++) { // entry 17 is three rows up
            Emulator.key(-1);
        }
        Emulator.key(-7);
        assertEquals(31, BookCanvas.screenMode);
        final MediaPanel bar = Emulator.canvas.mediaPanel;
        Emulator.paint(); // the first paint starts the slide
        Emulator.until("the bar to slide in", new Emulator.Check() {
            public boolean ok() {
                return bar.barY == bar.y && BookCanvas.started;
            }
        });
        Emulator.paint();

        Emulator.key(-5); // slot 0: pause
        assertTrue(paused());
        Emulator.key(-5); // slot 0: play again
        assertFalse(paused());
        Emulator.key(-4);
        Emulator.key(-5); // slot 1: stop
        assertTrue(paused());
        Emulator.key(-4);
        Emulator.key(-5); // slot 2: volume up, inert without a VolumeControl
        Emulator.key(-4);
        Emulator.key(-5); // slot 3: volume down, inert too
        assertEquals(2, Emulator.get(bar, "volumeIndex"));
        assertEquals(31, BookCanvas.screenMode);
        Emulator.key(-4);
        Emulator.key(-5); // slot 4: close
        assertEquals(3, BookCanvas.screenMode);
        assertFalse(bar.active);
    }
}
