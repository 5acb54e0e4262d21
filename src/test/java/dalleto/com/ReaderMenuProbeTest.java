package dalleto.com;

import org.junit.BeforeClass;
import org.junit.Test;

public class ReaderMenuProbeTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
        Emulator.unlock();
    }

    static void k(int c) throws Exception {
        Emulator.key(c);
        System.out.println("key " + c + " -> mode " + BookCanvas.screenMode + " page=" + Emulator.canvas.bookPage
            + (Emulator.canvas.bookPage != null ? " frozen=" + Emulator.canvas.bookPage.frozen : ""));
    }

    @Test
    public void probe() throws Exception {
        k(-5);
        k(-2);
        k(-5);
        Emulator.paint();
        k(-7);
        Emulator.paint();
        k(-7);
        Emulator.paint();
        System.out.println("menu " + Emulator.canvas.menuScreen + " needsRedraw " + Emulator.canvas.keypad.needsRedraw);
    }
}
