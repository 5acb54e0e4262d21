package dalleto.com;

import static dalleto.com.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 9: in-book menu 5 saves a note on the selected text in noteRS; main-menu byte 3 lists, views and deletes notes. */
public class NotesJob9Test {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
        Emulator.unlock();
    }

    @Test
    public void noteIsSavedViewedAndDeleted() throws Exception {
        openChapter();
        menu(5);
        // No text selected yet: -7 opens no dialog.
        soft(-7);
        assertNull(Emulator.canvas.conversationView);
        key(-5);
        key(-3);
        key(-3);
        key(-5);
        soft(-7);
        assertEquals(13, BookCanvas.screenMode);
        type(50);
        key(-7);
        assertEquals(1, records("noteRS").size());
        String note = records("noteRS").elementAt(0);
        assertTrue(note, note.startsWith("1:"));
        soft(-6);
        soft(-6);
        soft(-6);
        mainEntry(3);
        assertEquals(7, BookCanvas.screenMode);
        key(-5);
        key(-5);
        assertNotNull(Emulator.canvas.bookPage);
        // -6 from the note goes back to the list, -6 again to the view/delete chooser.
        soft(-6);
        assertEquals(7, BookCanvas.screenMode);
        assertNull(Emulator.canvas.bookPage);
        soft(-6);
        key(-2);
        key(-5);
        key(-5);
        assertEquals(0, records("noteRS").size());
        assertEquals(7, BookCanvas.screenMode);
    }
}
