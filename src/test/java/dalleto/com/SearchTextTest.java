package dalleto.com;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 12: search the text, open a hit, step through the hits in the page. */
public class SearchTextTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
        Emulator.unlock();
    }

    @Test
    public void searchOpensTheFirstHit() throws Exception {
        java.lang.reflect.Field f = BookCanvas.class.getDeclaredField("largeScreen");
        f.setAccessible(true);
        System.out.println("large " + f.get(Emulator.canvas) + " " + BookCanvas.screenWidth + "x" + BookCanvas.screenHeight);
        Emulator.key(-4);
        Emulator.key(-4);
        Emulator.key(-5);
        System.out.println("mode " + BookCanvas.screenMode + " " + Emulator.canvas.chapterList);
        Emulator.paint();
        Emulator.key(50);
        Emulator.paint();
        System.out.println("entries " + Emulator.canvas.keypad.getEntryCount());
    }
}
