package dalleto.com;

import static dalleto.com.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 12: search the text from main-menu byte 2, open a hit, step through the hits in the page. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SearchTextTest {
    static EventListener search;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
        Emulator.unlock();
        Emulator.mainEntry(2);
        search = Emulator.canvas.chapterList;
    }

    static void runSearch() throws Exception {
        soft(-7);
        Emulator.waitFor("the search to end", new Emulator.Check() {
            public boolean ok() {
                return EventListener.getAnimTimer(search) == null;
            }
        });
    }

    @Test
    public void a_tooFewGlyphsStartNoSearch() throws Exception {
        assertEquals(5, BookCanvas.screenMode);
        type(50, 52);
        soft(-7);
        assertNull(Emulator.canvas.signProgressBar);
        assertNull(Emulator.canvas.banner);
        assertEquals(2, Emulator.canvas.keypad.getEntryCount());
        Emulator.key(35); // '#' deletes the last glyph
        Emulator.key(35);
        assertEquals(0, Emulator.canvas.keypad.getEntryCount());
    }

    @Test
    public void b_searchWithNoHitShowsItsNotice() throws Exception {
        type(57, 55, 57);
        runSearch();
        assertArrayEquals(EventListener.getLabelNoticeTitle(search), Emulator.banner());
        assertNull(Emulator.canvas.scrollMenu);
        assertEquals(0, Emulator.canvas.keypad.getEntryCount());
        Thread.sleep(1700);
    }

    @Test
    public void c_hitsAreListedOpenedMarkedAndStepped() throws Exception {
        type(50, 52, 50);
        runSearch();
        assertEquals(5, BookCanvas.screenMode);
        assertNotNull(Emulator.canvas.scrollMenu);
        // one group per part with its hits; fewest first while the first row-1 option is chosen
        assertEquals(2, EventListener.getItems(search).size());
        ItemGroup second = (ItemGroup) EventListener.getItems(search).elementAt(1);
        assertEquals("3", second.title);
        assertEquals("[50, 500]", second.children.toString());
        Emulator.key(-2);
        soft(-7); // the part's title path
        soft(-7); // the part itself
        BookCanvas c = Emulator.canvas;
        assertEquals(3, BookCanvas.screenMode);
        assertSame(second.children, c.bookmarkList);
        assertEquals(3, c.searchSpan);
        int first = c.reader.pageIndex;
        assertTrue(greenPixels() > 0);
        Emulator.key(35);
        assertEquals(1, c.verseIndex);
        assertTrue(c.reader.pageIndex > first);
        assertTrue(greenPixels() > 0);
        Emulator.key(42);
        assertEquals(0, c.verseIndex);
        assertEquals(first, c.reader.pageIndex);
    }

    @Test
    public void d_searchFromTheContentsKeepsToTheChosenFolder() throws Exception {
        soft(-6); // the page, back to the hit list
        soft(-6); // the field
        soft(-6); // the main menu
        Emulator.mainEntry(0);
        assertEquals(2, BookCanvas.screenMode);
        soft(-7); // on the folder row: search its parts alone
        search = Emulator.canvas.chapterList;
        type(50, 52, 50);
        runSearch();
        assertEquals(1, EventListener.getItems(search).size());
        assertEquals("3", ((ItemGroup) EventListener.getItems(search).elementAt(0)).title);
    }

    /** Pixels in the colour BookReader paints under a search hit. */
    static int greenPixels() throws Exception {
        Image image = Emulator.paint();
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int n = 0;
        for (int p : rgb) {
            if ((p & 0xffffff) == 2289664) {
                n++;
            }
        }
        return n;
    }
}
