package dalleto.com;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4: the contents list (main-menu byte 0) with its folders. */
public class ContentsListTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
        Emulator.unlock();
    }

    /** A key, then waits until the event thread has handled it and the screen has settled. */
    static void press(int code) throws Exception {
        menuReady();
        Emulator.key(code);
        final boolean[] done = {false};
        Display.getDisplay(Emulator.midlet).callSerially(new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        Emulator.waitFor("the key to be handled", new Emulator.Check() {
            public boolean ok() {
                return done[0];
            }
        });
        Emulator.settle();
    }

    /** Waits until the screen has settled and, on the main menu, its highlight transition has ended. */
    static void menuReady() throws Exception {
        Emulator.settle();
        // The main menu takes keys again once its highlight transition has ended.
        final java.lang.reflect.Field enabled = DrawerPanel.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        Emulator.waitFor("the main menu", new Emulator.Check() {
            public boolean ok() throws Exception {
                return BookCanvas.screenMode != 1 || enabled.getBoolean(Emulator.canvas.drawerPanel);
            }
        });
    }

    /** Selected row id of the contents list. */
    static int row() {
        return Emulator.canvas.bookPageView.getPageId();
    }

    @Test
    public void folderOpensComesBackUpAndChapterOpens() throws Exception {
        press(-5);
        assertEquals(2, BookCanvas.screenMode);
        assertEquals(1, row());
        press(-5);
        assertEquals("inside the folder", 3, row());
        Emulator.paint();
        press(-2);
        assertEquals(4, row());
        press(-6);
        assertEquals("back on the folder row", 1, row());
        press(-2);
        assertEquals(2, row());
        press(-5);
        assertEquals(3, BookCanvas.screenMode);
        assertEquals("/0/2.dat", Emulator.canvas.bookPage.bookPath);
        Emulator.paint();
        press(-6);
        assertEquals(2, BookCanvas.screenMode);
        assertEquals("the chapter row stays selected", 2, row());
        press(-6);
        assertEquals("back out of the top list", 1, BookCanvas.screenMode);
    }

    @Test
    public void chapterListedInPartDatOpensItsFirstPart() throws Exception {
        press(-5);
        press(-5);
        press(-2);
        press(-5);
        assertEquals("/0/4-1.dat", Emulator.canvas.bookPage.bookPath);
        press(-6);
        press(-6);
        press(-6);
        assertEquals(1, BookCanvas.screenMode);
    }
}
