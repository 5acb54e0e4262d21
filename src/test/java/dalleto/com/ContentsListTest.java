package dalleto.com;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4: the contents list with its folders. */
public class ContentsListTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
        Emulator.unlock();
    }

    @Test
    public void folderOpensAndClosesThenChapterOpens() throws Exception {
        System.out.println("cur " + org.microemu.MIDletBridge.getCurrentMIDlet() + " mine " + Emulator.midlet + " ctx " + org.microemu.MIDletBridge.getMIDletContext());
        Emulator.key(-5);
        System.out.println("mode " + BookCanvas.screenMode + " view " + Emulator.canvas.bookPageView);
        Emulator.paint();
        Emulator.key(-5);
        System.out.println("mode " + BookCanvas.screenMode);
        Emulator.paint();
        Emulator.key(-6);
        System.out.println("mode " + BookCanvas.screenMode);
        Emulator.key(-2);
        Emulator.key(-5);
        System.out.println("mode " + BookCanvas.screenMode + " page " + Emulator.canvas.bookPage);
        Emulator.paint();
    }
}
