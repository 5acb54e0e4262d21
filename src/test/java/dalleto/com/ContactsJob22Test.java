package dalleto.com;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ContactsJob22Test {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
        Emulator.unlock();
    }

    static int selected() throws Exception {
        java.lang.reflect.Field f = DrawerPanel.class.getDeclaredField("selected");
        f.setAccessible(true);
        return f.getInt(Emulator.canvas.drawerPanel);
    }

    @Test
    public void explore() throws Exception {
        java.lang.reflect.Field f = BookCanvas.class.getDeclaredField("largeScreen"); f.setAccessible(true);
        System.out.println("large " + f.getBoolean(Emulator.canvas) + " " + BookCanvas.screenWidth + "x" + BookCanvas.screenHeight + " stage " + Emulator.canvas.stage);
        System.out.println("MSHOW " + MBook.MSHOW + " sel " + selected());
        Emulator.key(-4);
        System.out.println("after -4 sel " + selected());
        Emulator.key(-2);
        System.out.println("after -2 sel " + selected());
        Emulator.key(-3);
        System.out.println("after -3 sel " + selected());
    }
}
