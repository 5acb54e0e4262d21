package dalleto.com;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

/** Key helpers for the jobs inside an open chapter (in-book menu, MenuScreen). */
final class InBookKeys {

    /** A key, then the paint that applies pending choices (BookPage.paint takes the menu choice). */
    static void key(int code) throws Exception {
        Emulator.key(code);
        Emulator.paint();
    }

    /**
     * A soft key as the user presses it once the footer has slid away (stopAnimation, as its own
     * timer ends): the first press only slides the footer up again (BookCanvas.keyPressed), the
     * second acts. Screens that disable keys (menu, dialogs) take it at once.
     */
    static void soft(int code) throws Exception {
        if (BookCanvas.keysEnabled) {
            Emulator.canvas.gameBoard.stopAnimation();
            Thread.sleep(250); // a stopped footer thread may still finish its current step
            key(code);
        }
        key(code);
    }

    /** Main-menu byte 0, then the chapter row (/0/2.dat); the page opens frozen. */
    static void openChapter() throws Exception {
        mainEntry(0);
        key(-2);
        key(-5);
    }

    /** Main-menu entry k (content byte k), opened with -5 once the grid has settled. */
    static void mainEntry(int k) throws Exception {
        // A -6 that only slid the footer up leaves the screen open: the user presses it again.
        for (int i = 0; i < 3 && BookCanvas.screenMode != 1; i++) {
            Thread.sleep(1500);
            if (BookCanvas.screenMode != 1) {
                soft(-6);
            }
        }
        for (int i = 0; i < k; i++) {
            key(-4);
        }
        final java.lang.reflect.Field f = DrawerPanel.class.getDeclaredField("enabled");
        f.setAccessible(true);
        Emulator.waitFor("the main menu grid", new Emulator.Check() {
            public boolean ok() throws Exception {
                return f.getBoolean(Emulator.canvas.drawerPanel);
            }
        });
        key(-5);
    }

    /** Types digit keys into the keypad, each committed by its one-second timer. */
    static void type(int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            key(keys[i]);
            Thread.sleep(1300);
        }
    }

    /** From a page (frozen or not) in mode 0: unfreeze, open the in-book menu and pick entry k. */
    static void menu(int k) throws Exception {
        if (Emulator.canvas.bookPage.frozen) {
            soft(-7);
        }
        for (int i = 0; i < 3 && BookCanvas.screenMode != 12; i++) {
            soft(-7);
        }
        java.lang.reflect.Field f = MenuScreen.class.getDeclaredField("focusIndex");
        f.setAccessible(true);
        for (int i = 0; ((f.getInt(Emulator.canvas.menuScreen) + 3 - 1) % 17) + 1 != k; i++) {
            org.junit.Assert.assertTrue("the in-book menu reaches entry " + k, i < 17 && BookCanvas.screenMode == 12);
            key(-2);
        }
        key(-5);
    }

    /** The records of a store, in id order ({} when it is missing). */
    static Vector records(String name) throws Exception {
        Vector v = new Vector();
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                RecordStore rs = RecordStore.openRecordStore(name, false);
                for (int id = 1; id < rs.getNextRecordID(); id++) {
                    try {
                        v.addElement(new String(rs.getRecord(id)));
                    } catch (Exception deleted) {
                    }
                }
                rs.closeRecordStore();
            }
        }
        return v;
    }
}
