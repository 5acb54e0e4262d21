/*
 * Opens the screens behind main-menu entries 7, 6, 5 and 12 and checks what each shows, how it
 * pages and how it closes. Each test enters through mainEntry and leaves through back(), which
 * waits for a ready main menu, so every test starts from that menu on one shared emulator. Screen
 * state is read through Emulator.get.
 */
package dalleto.com;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 16-19: main-menu bytes 7 (pictures), 6 (second collection), 5 (ReadingScreen), 12 (bookmarks). */
public class MenuScreensJob16to19Test {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
        Emulator.unlock();
    }

    static int baseOffset() throws Exception {
        return ((Integer) Emulator.get(Emulator.canvas.reader, "baseOffset")).intValue();
    }

    /**
     * Soft -6 leaves the screen; menuReady waits until the main menu takes -5 again, which the
     * next mainEntry needs.
     */
    static void back() throws Exception {
        Emulator.soft(-6);
        Emulator.menuReady();
    }

    @Test
    public void job16PicturesWithCaptions() throws Exception {
        Emulator.mainEntry(7);
        assertEquals(14, BookCanvas.screenMode);
        ReadingScreen2 gallery = Emulator.canvas.readingScreen2;
        // The gallery loads two pictures, and the caption vector is pinned whole, -1 entries
        // included.
        assertEquals(2, Emulator.canvas.totalItems);
        Vector captions = (Vector) Emulator.get(gallery, "PageNo");
        assertEquals("[-1, 50, 51, 52, -1, 51, 52, 53, -1]", captions.toString());
        // The current flip sprite; moving to the next picture must replace it with a new object.
        Object first = Emulator.get(gallery, "flip");
        assertNotNull(first);
        shows(gallery);
        Emulator.key(-4); // next
        assertEquals(1, Emulator.get(gallery, "pNumber"));
        assertNotSame(first, Emulator.get(gallery, "flip"));
        shows(gallery);
        Emulator.key(-4); // stays on the last picture
        assertEquals(1, Emulator.get(gallery, "pNumber"));
        Emulator.paint();
        Emulator.key(-3); // previous
        Emulator.key(-3);
        assertEquals(0, Emulator.get(gallery, "pNumber"));
        shows(gallery);
        back();
        assertNull(Emulator.canvas.readingScreen2);
    }

    /** Paints end the page flip after its time; then the picture stands at the screen's centre. */
    static void shows(ReadingScreen2 gallery) throws Exception {
        // Paints drive the flip, so each check paints first; the loop ends once the sprite stands
        // unflipped and visible.
        final ImageSprite flip = (ImageSprite) Emulator.get(gallery, "flip");
        Emulator.until("the page flip to end", new Emulator.Check() {
            public boolean ok() throws Exception {
                Emulator.paint();
                return !flip.flipped && flip.visible;
            }
        });
        // px[0] is the sprite image's centre pixel and px[1] the freshly painted screen pixel at
        // the gallery's centre; equal colours show the picture drawn there.
        int[] px = new int[2];
        flip.image.getRGB(px, 0, 1, flip.width / 2, flip.height / 2, 1, 1);
        Emulator.paint().getRGB(px, 1, 1, (Integer) Emulator.get(gallery, "x") + (Integer) Emulator.get(gallery, "width") / 2,
                (Integer) Emulator.get(gallery, "y") + (Integer) Emulator.get(gallery, "height") / 2, 1, 1);
        assertEquals(px[0], px[1]);
    }

    @Test
    public void job17SecondCollectionPagesThroughItsText() throws Exception {
        Emulator.mainEntry(6);
        assertEquals(10, BookCanvas.screenMode);
        MarqueeText list = Emulator.canvas.pageReader;
        assertEquals(2, Emulator.get(list, "pageCount"));
        Emulator.paint();
        Emulator.key(-5); // /1/1.dat, two parts
        assertEquals(Boolean.TRUE, Emulator.get(list, "showingPage"));
        assertTrue(Emulator.canvas.reader.rowCount > 0);
        assertEquals(0, baseOffset());
        Emulator.paint();
        Emulator.key(-4); // next part
        assertEquals(1, Emulator.get(list, "subPageIndex"));
        // The reader's base offset passes 5110 on the second part and returns to 0 on the first.
        assertTrue(baseOffset() > 5110);
        Emulator.key(-4); // no third part
        assertEquals(1, Emulator.get(list, "subPageIndex"));
        Emulator.key(-3);
        assertEquals(0, baseOffset());
        Emulator.key(-6); // back to the list
        assertEquals(Boolean.FALSE, Emulator.get(list, "showingPage"));
        back();
        assertNull(Emulator.canvas.pageReader);
    }

    @Test
    public void job18ReadingScreenListsAndOpens() throws Exception {
        Emulator.mainEntry(5);
        assertEquals(11, BookCanvas.screenMode);
        ReadingScreen poems = Emulator.canvas.readingScreen;
        assertEquals(2, ((Vector) Emulator.get(poems, "titles")).size());
        Emulator.paint();
        Emulator.key(-2);
        Emulator.key(-5); // /poems/2.dat
        assertEquals(Boolean.TRUE, Emulator.get(poems, "showingPage"));
        assertTrue(Emulator.canvas.reader.rowCount > 0);
        Emulator.paint();
        Emulator.key(-7); // text selection
        assertTrue(Emulator.canvas.reader.selecting);
        Emulator.key(-6);
        assertEquals(Boolean.FALSE, Emulator.get(poems, "showingPage"));
        // -6 closed the poem but kept the list; moving up with -1 and opening the other poem shows
        // the selection does not carry over.
        Emulator.key(-1);
        Emulator.key(-5); // the other poem starts with no selection
        assertFalse(Emulator.canvas.reader.selecting);
        Emulator.key(-6);
        back();
        assertNull(Emulator.canvas.readingScreen);
    }

    @Test
    public void job19BookmarkListOpensAndLeaves() throws Exception {
        Emulator.mainEntry(12);
        assertEquals(6, BookCanvas.screenMode);
        assertNotNull(Emulator.canvas.signListScreen);
        Emulator.paint();
        Emulator.key(-7); // no bookmark yet: a banner, the list stays
        assertNotNull(Emulator.canvas.banner);
        assertEquals(6, BookCanvas.screenMode);
        back();
        assertNull(Emulator.canvas.signListScreen);
    }
}
