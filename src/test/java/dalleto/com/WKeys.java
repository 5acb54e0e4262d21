package dalleto.com;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

/** Key paths shared by the send, mail, export and activation tests (jobs 25, 26, 27, 29). */
final class WKeys {

    /** Presses a key until the screen reacts (a soft key may first only show the footer). */
    static void press(int code, Emulator.Check done) throws Exception {
        for (int i = 0; i < 3 && !done.ok(); i++) {
            Emulator.key(code);
            Emulator.paint();
            for (int t = 0; t < 30 && !done.ok(); t++) {
                Thread.sleep(100);
            }
        }
        assertTrue("no reaction to key " + code + " in mode " + BookCanvas.screenMode, done.ok());
    }

    static Emulator.Check mode(final int screenMode) {
        return new Emulator.Check() {
            public boolean ok() {
                return BookCanvas.screenMode == screenMode;
            }
        };
    }

    /** Main-menu entry 0 (the contents), then the chapter on its second row. */
    static void openChapter() throws Exception {
        Emulator.key(-5);
        Emulator.key(-2);
        Emulator.key(-5);
        assertTrue(BookCanvas.screenMode == 3);
    }

    /** Opens the in-book menu and chooses the entry whose index is given. */
    static void menu(int index) throws Exception {
        press(-7, mode(12));
        while (((Integer) get(Emulator.canvas.menuScreen, "focusIndex") + 2) % 17 + 1 != index) {
            Emulator.key(-2);
        }
        Emulator.key(-5);
        Emulator.paint();
    }

    /** Marks a few words of the page as the selected text. */
    static void selectText() throws Exception {
        Emulator.key(-5);
        Emulator.key(-3);
        Emulator.key(-3);
        Emulator.key(-5);
        assertTrue(Emulator.canvas.searchList.size() > 1);
    }

    static short[] banner() throws Exception {
        return (short[]) get(Emulator.canvas.banner, "primaryText");
    }

    static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    static File waitForFile(File file) throws Exception {
        for (int t = 0; t < 100 && !file.exists(); t++) {
            Thread.sleep(100);
        }
        assertTrue("missing " + file, file.exists());
        Thread.sleep(200);
        return file;
    }

    static String read(File file) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
