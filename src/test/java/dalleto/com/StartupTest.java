package dalleto.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 1: the splash stages and loading end on the main menu. */
public class StartupTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
    }

    @Test
    public void startUpEndsOnTheMainMenu() throws Exception {
        assertEquals(1, BookCanvas.screenMode);
        assertNotNull(MBook.fonts);
        assertEquals(14, Emulator.canvas.contentBytes.length);
        assertEquals(3, MBook.SECURITY);
        assertEquals(-1, Emulator.canvas.stage);
        assertEquals("dalleto.com.MBook", MBook.appID);
        Emulator.paint();
    }
}
