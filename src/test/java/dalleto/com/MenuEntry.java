package dalleto.com;

import java.lang.reflect.Field;

/** Opens main-menu entries with keys (MSHOW 0: -3/-4 step through the grid) and reads state. */
final class MenuEntry {
    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void ready() throws Exception {
        // A -6 that only slid the soft keys in leaves the screen open: the user presses it again.
        for (int i = 0; i < 3 && BookCanvas.screenMode != 1; i++) {
            Thread.sleep(1500);
            Emulator.settle();
            if (BookCanvas.screenMode != 1) {
                Emulator.key(-6);
            }
        }
        Emulator.waitFor("the main menu", new Emulator.Check() {
            public boolean ok() throws Exception {
                return BookCanvas.screenMode == 1 && BookCanvas.started
                        && ((Boolean) get(Emulator.canvas.drawerPanel, "enabled")).booleanValue();
            }
        });
    }

    /** From the main menu, selects entry k and presses -5. */
    static void open(int k) throws Exception {
        ready();
        while (((Integer) get(Emulator.canvas.drawerPanel, "selected")).intValue() > 0) {
            Emulator.key(-3);
        }
        for (int i = 0; i < k; i++) {
            Emulator.key(-4);
        }
        ready();
        Emulator.key(-5);
    }

    static void until(String what, Emulator.Check check) throws Exception {
        Emulator.waitFor(what, check);
        Emulator.settle();
    }
}
