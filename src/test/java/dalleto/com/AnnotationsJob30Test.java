/*
 * Writes, shows and deletes one annotation through the in-book menu, all on the same open chapter.
 * Each step checks the screen mode and the annotateRS record store. The record from menu 14 is the
 * reference for what menu 15 must show. Menu 16 must then leave the store empty.
 */
package dalleto.com;

import static dalleto.com.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 30: in-book menu 14 writes an annotation (CommandHandler, annotateRS), 15 shows it (ReaderState), 16 deletes it. */
public class AnnotationsJob30Test {

    @BeforeClass
    public static void start() throws Exception {
        // The emulator has to be started before unlock is called.
        Emulator.start(false);
        Emulator.unlock();
    }

    @Test
    public void annotationIsWrittenShownAndDeleted() throws Exception {
        openChapter();
        menu(14);
        assertEquals(23, BookCanvas.screenMode);
        // Key codes 50 and 51 are the characters '2' and '3', so the annotation text is not empty.
        type(50, 51);
        soft(-7);
        assertEquals(3, BookCanvas.screenMode);
        assertEquals("/0/2.dat", Emulator.canvas.bookPage.bookPath);
        // The record starts with the book path, then two colon-separated numbers, then the note.
        String record = records("annotateRS").elementAt(0);
        assertTrue(record, record.startsWith("/0/2.dat:0:2:"));
        menu(15);
        assertEquals(24, BookCanvas.screenMode);
        assertNotNull(Emulator.canvas.readerState);
        // With split(":"), field 3 is the note text, which must be the first token the reader
        // shows.
        assertEquals(record.split(":")[3], Emulator.canvas.reader.tokens.elementAt(0));
        soft(-6);
        assertEquals(3, BookCanvas.screenMode);
        assertEquals("/0/2.dat", Emulator.canvas.bookPage.bookPath);
        menu(16);
        assertEquals(0, records("annotateRS").size());
        // No annotation under the cursor any more: menu 15 shows nothing.
        menu(15);
        assertEquals(3, BookCanvas.screenMode);
        assertNull(Emulator.canvas.readerState);
    }
}
