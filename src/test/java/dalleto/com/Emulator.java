package dalleto.com;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

/**
 * Starts MBook headless in MicroEmulator with the stand-in host services, as host.Start does, and
 * drives it with keys; the key paths and readings the tests share are here. Every test begins
 * behind the activation: unlock() writes a mainRS record whose SECURITY field is 0 and lets the
 * program read it back.
 */
final class Emulator {
    static MBook midlet;
    static BookCanvas canvas;

    static void start(boolean touch) throws Exception {
        host.Start.services();
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--device", touch ? "device/touch/device.xml" : "device/keys/device.xml",
                "--impl", "org.microemu.cldc.file.FileSystem", "--impl", "host.Carrier",
                "dalleto.com.MBook", "--propertiesjad", "stubs/MBook.jad"});
        waitFor("the main menu", new Check() {
            public boolean ok() {
                midlet = (MBook) MBook.midlet;
                canvas = midlet == null ? null : midlet.mainCanvas;
                return canvas != null && canvas.isShown() && BookCanvas.screenMode == 1 && BookCanvas.started;
            }
        });
    }

    /** Writes mainRS with the current settings and SECURITY 0, then has the program read it. */
    static void unlock() throws Exception {
        int[] fields = {MBook.KEYBOARD, MBook.LOAD, MBook.FONT, MBook.FSIZE, MBook.SKIN, MBook.KSHOW,
                MBook.EFFECT, MBook.FULLSCR, MBook.SHOWTIME, MBook.SSPEED, MBook.HREAD, MBook.MREAD,
                MBook.SREAD, MBook.SEND, MBook.MSHOW, MBook.CALCAL, 0, MBook.CITY};
        StringBuffer record = new StringBuffer();
        for (int i = 0; i < fields.length; i++) {
            record.append(fields[i]).append(':');
        }
        try {
            RecordStore.deleteRecordStore("mainRS");
        } catch (Exception absent) {
        }
        RecordStore rs = RecordStore.openRecordStore("mainRS", true);
        byte[] data = record.toString().getBytes();
        rs.addRecord(data, 0, data.length);
        rs.closeRecordStore();
        MBook.loadSettings(midlet);
    }

    /**
     * A key press and release, delivered on the emulator's event thread, then the paint that
     * shows it (paints apply pending choices: BookPage.paint takes the menu choice). The screen
     * settles before and after the paint: a transition that ends may show a banner, which holds
     * the keys again for its time (TransitionAnimator, DelayedAction.update).
     */
    static void key(int code) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
        Thread.sleep(150);
        settle();
        paint();
        settle();
    }

    /**
     * A soft key (-6, -7) as the user presses it. The soft-key footer slides away on a timer, and
     * a press while it is away only slides it back (BookCanvas.keyPressed): the key is then
     * pressed again. A footer on its way out is let go first.
     */
    static void soft(int code) throws Exception {
        final GameBoard footer = canvas.gameBoard;
        waitFor("the soft keys to slide away", new Check() {
            public boolean ok() {
                return footer.getAnimator() == null || footer.inverted
                        || footer.footerY <= footer.height - footer.footerBar.getHeight();
            }
        });
        if (BookCanvas.keysEnabled && footer.getAnimator() == null) {
            key(code);
        }
        key(code);
    }

    /** A soft key, pressed again while the screen has not reacted (the first may only show the footer). */
    static void press(int code, Check reacted) throws Exception {
        for (int i = 0; i < 3 && !reacted.ok(); i++) {
            key(code);
            for (int t = 0; t < 30 && !reacted.ok(); t++) {
                Thread.sleep(100);
            }
        }
        assertTrue("no reaction to key " + code + " in mode " + BookCanvas.screenMode, reacted.ok());
    }

    static Check mode(final int screenMode) {
        return new Check() {
            public boolean ok() {
                return BookCanvas.screenMode == screenMode;
            }
        };
    }

    /** Types keys into the keypad and waits until the last glyph is committed (a one-second timer). */
    static void type(int... keys) throws Exception {
        for (int k : keys) {
            key(k);
        }
        waitFor("the glyph to commit", () -> canvas.keypad.needsRedraw);
    }

    /** Waits until the main menu takes -5 again: on it, with its highlight transition over. */
    static void menuReady() throws Exception {
        waitFor("the main menu", () -> BookCanvas.screenMode == 1 && BookCanvas.started
                && ((Boolean) get(canvas.drawerPanel, "enabled")).booleanValue());
    }

    /** Main-menu entry k (content byte k): the cursor goes there with -3/-4 (MSHOW 0), then -5. */
    static void mainEntry(int k) throws Exception {
        menuReady();
        for (int at; (at = ((Integer) get(canvas.drawerPanel, "selected")).intValue()) != k;) {
            key(at < k ? -4 : -3);
        }
        menuReady();
        key(-5);
    }

    /** Main-menu entry 0 (the contents), then the chapter on its second row (/0/2.dat). */
    static void openChapter() throws Exception {
        mainEntry(0);
        key(-2);
        key(-5);
        assertTrue(BookCanvas.screenMode == 3);
    }

    /** From a page (frozen or not): -7 until the in-book menu opens, then its entry k. */
    static void menu(int k) throws Exception {
        for (int i = 0; i < 4 && BookCanvas.screenMode != 12; i++) {
            soft(-7);
        }
        for (int i = 0; (((Integer) get(canvas.menuScreen, "focusIndex")).intValue() + 2) % 17 + 1 != k; i++) {
            assertTrue("the in-book menu reaches entry " + k, i < 17 && BookCanvas.screenMode == 12);
            key(-2);
        }
        key(-5);
    }

    /** Marks a few words of the page as the selected text. */
    static void selectText() throws Exception {
        key(-5);
        key(-3);
        key(-3);
        key(-5);
        assertTrue(canvas.searchList.size() > 1);
    }

    static short[] banner() throws Exception {
        return (short[]) get(canvas.banner, "primaryText");
    }

    /** Waits for a check, then for the screen to settle. */
    static void until(String what, Check check) throws Exception {
        waitFor(what, check);
        settle();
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

    /** The records of a store, in id order (none when it is missing). */
    static Vector<String> records(String name) throws Exception {
        Vector<String> records = new Vector<String>();
        if (!Arrays.asList(RecordStore.listRecordStores()).contains(name)) {
            return records;
        }
        RecordStore rs = RecordStore.openRecordStore(name, false);
        for (int id = 1; id < rs.getNextRecordID(); id++) {
            try {
                records.addElement(new String(rs.getRecord(id)));
            } catch (Exception deleted) {
            }
        }
        rs.closeRecordStore();
        return records;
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

    /** Waits until the screen's transitions are over (BookCanvas.started is set again). */
    static void settle() throws Exception {
        waitFor("the screen to settle", new Check() {
            public boolean ok() {
                return BookCanvas.started;
            }
        });
    }

    /** Paints the whole canvas into an image, as the display does: on its event thread. */
    static Image paint() throws Exception {
        final Image image = Image.createImage(BookCanvas.screenWidth, BookCanvas.screenHeight);
        final boolean[] done = new boolean[1];
        javax.microedition.lcdui.Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    canvas.paint(image.getGraphics());
                } finally {
                    done[0] = true;
                }
            }
        });
        waitFor("the paint", new Check() {
            public boolean ok() {
                return done[0];
            }
        });
        return image;
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
