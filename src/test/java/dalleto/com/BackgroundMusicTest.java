/*
 * Checks that the background music keeps playing past the end of its short clip, stops while a
 * main-menu entry is open, and starts again after returning to the menu. It reaches into the
 * player by reflection to watch the sound line itself.
 */
package dalleto.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.sound.sampled.Clip;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 3: /2/back.mp3 plays from startApp, loops (/2/lpbg.bin), pauses on an entry, resumes on the menu. */
public class BackgroundMusicTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
        Emulator.unlock();
    }

    @Test
    public void musicLoopsPausesWhenAnEntryOpensAndResumesOnTheMenu() throws Exception {
        final BookCanvas c = Emulator.canvas;
        // getDeclaredField searches only the player's runtime class, so that class must declare
        // "clip" itself.
        Field f = c.player.getClass().getDeclaredField("clip"); // the emulator's sound line
        f.setAccessible(true);
        Clip clip = (Clip) f.get(c.player);
        // The clip lasts under one second. Sleeping 1.5 s and finding it still running shows it
        // looped rather than ended.
        assertTrue(clip.getMicrosecondLength() < 1000000L);
        Thread.sleep(1500);
        assertTrue("still playing after the end of back.mp3", clip.isRunning());
        assertFalse(c.musicPaused);
        assertEquals(2, MainMenuTest.open());
        assertTrue(c.musicPaused);
        assertFalse(clip.isRunning());
        Emulator.soft(-6);
        assertEquals(1, BookCanvas.screenMode);
        // Polls rather than asserting at once, because the music may resume only after the soft
        // key has been handled.
        Emulator.waitFor("the music to resume", () -> !c.musicPaused);
    }
}
