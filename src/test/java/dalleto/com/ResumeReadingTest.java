/*
 * Checks that leaving a book page with -6 stores its path, chunk and row in lastRS, and that the
 * main menu's resume entry reopens that exact spot. It also checks that the resume entry shows a
 * banner when lastRS is absent. Both tests drive one emulator, started and unlocked once.
 */
package dalleto.com;

import static dalleto.com.ContentsListTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.junit.Test;

/** Job 6: -6 leaves the book and stores the position in lastRS; main-menu byte 1 reopens it. */
public class ResumeReadingTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
        Emulator.unlock();
    }

    @Test
    public void leavingStoresThePageAndByteOneReopensIt() throws Exception {
        ChapterPageTest.open(false);
        // These keys move away from where the chapter opens, so the stored chunk and row cannot be
        // mere defaults.
        press(-4);
        press(-2);
        press(-2);
        press(-6);
        assertEquals("back in the contents", 2, BookCanvas.screenMode);
        RecordStore rs = RecordStore.openRecordStore("lastRS", false);
        // The record is path:chunk:row, here chunk 1 and row 2, the same values checked on the
        // reopened page below.
        assertEquals("/0/2.dat:1:2", new String(rs.getRecord(1)));
        rs.closeRecordStore();
        press(-6);
        press(-4);
        press(-5);
        assertEquals(3, BookCanvas.screenMode);
        BookPage page = Emulator.canvas.bookPage;
        assertEquals("/0/2.dat", page.bookPath);
        assertEquals(1, page.pageIndex);
        assertEquals(2, Emulator.canvas.reader.pageIndex);
        Emulator.paint();
        // Waiting for the narration to load lets the leave below prove that it stops the player.
        Emulator.until("the narration", () -> page.player != null && Emulator.canvas.audioTask == null);
        press(-6);
        assertEquals("no contents list behind it: the main menu", 1, BookCanvas.screenMode);
        assertNull("leaving the book stops its narration", page.player);
        press(-3);
    }

    @Test
    public void withNothingStoredByteOneShowsTheBanner() throws Exception {
        try {
            // An absent store throws, which is ignored; all that matters is that none exists.
            RecordStore.deleteRecordStore("lastRS");
        } catch (Exception absent) {
        }
        press(-4);
        Emulator.menuReady();
        // The key goes straight to the display, and the test then polls for the banner rather than
        // asserting at once.
        MIDletBridge.getMIDletAccess(Emulator.midlet).getDisplayAccess().keyPressed(-5);
        Emulator.waitFor("the banner", new Emulator.Check() {
            public boolean ok() {
                return Emulator.canvas.banner != null && Emulator.canvas.banner.isRunning();
            }
        });
        assertEquals(1, BookCanvas.screenMode);
        Emulator.paint();
        press(-3);
    }
}
