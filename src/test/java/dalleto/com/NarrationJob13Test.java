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

        final MediaPanel bar = openBar();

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

        for (int i = 0; i < 3 && BookCanvas.screenMode != 2; i++) {
            Emulator.key(-6); // back to the contents (a first press may only slide the soft keys in)
        }
        Emulator.key(-1);
        Emulator.key(-5); // the folder
        Emulator.key(-5); // its chapter /0/3.dat: narration /2/3.mp3
        final BookPage second = Emulator.canvas.bookPage;
        Emulator.until("the second narration", new Emulator.Check() {
            public boolean ok() {
                return second != page && second.player != null && Emulator.canvas.audioTask == null;
            }
        });
        assertSame(bar, openBar());
        assertSame(second.player, Emulator.get(bar, "player"));
        assertFalse(paused());
        // The clip ends: the emulator's player reports it to its listeners as its line stops.
        ((javax.sound.sampled.LineListener) second.player).update(new javax.sound.sampled.LineEvent(
                (javax.sound.sampled.Line) Emulator.get(second.player, "clip"), javax.sound.sampled.LineEvent.Type.STOP, 0));
        assertTrue(paused());
    }

    /** From a page: the in-book menu, entry 17; the bar slides in with no other key. */
    static MediaPanel openBar() throws Exception {
        Emulator.key(-7); // the soft keys slide in, then the in-book menu opens
        Emulator.key(-7);
        assertEquals(12, BookCanvas.screenMode);
        java.lang.reflect.Field focus = MenuScreen.class.getDeclaredField("focusIndex");
        focus.setAccessible(true);
        for (int i = 0; i < 17 && (focus.getInt(Emulator.canvas.menuScreen) + 2) % 17 != 16; i++) {
            Emulator.key(-1); // up to entry 17 (three rows up in a new menu)
        }
        Emulator.key(-7);
        assertEquals(31, BookCanvas.screenMode);
        final MediaPanel bar = Emulator.canvas.mediaPanel;
        Emulator.until("the bar to slide in", new Emulator.Check() {
            public boolean ok() {
                return bar.barY == bar.y && BookCanvas.started;
            }
        });
        Emulator.paint();
        return bar;
    }
}
