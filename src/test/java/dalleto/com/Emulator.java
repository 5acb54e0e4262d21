package dalleto.com;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

/**
 * Starts MBook headless in MicroEmulator with the stand-in host services, as host.Start does, and
 * drives it with keys. Every test begins behind the activation: unlock() writes a mainRS record
 * whose SECURITY field is 0 and lets the program read it back.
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

    /** A key press and release, delivered on the emulator's event thread. */
    static void key(int code) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
        Thread.sleep(150);
        settle();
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
