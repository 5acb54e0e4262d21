/*
 * Starts a headless emulator on the small device and checks that a key pressed during the splash
 * destroys the MIDlet. The test polls until the canvas stage passes zero, sends -4 through the
 * display, then waits for the MIDlet context to vanish.
 */
package dalleto.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 1, its rule for small screens: below 128x160 the splash decides that any key exits. */
public class StartupSmallScreenTest {

    @Test
    public void anyKeyExitsOnASmallScreen() throws Exception {
        // Runs before the emulator starts, as the host.Carrier implementation is loaded by it.
        host.Start.services();
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--device", "device/small/device.xml", "--impl", "org.microemu.cldc.file.FileSystem",
                "--impl", "host.Carrier", "dalleto.com.MBook", "--propertiesjad", "stubs/MBook.jad"});
        Emulator.waitFor("the splash", new Emulator.Check() {
            public boolean ok() {
                return MBook.midlet != null && ((MBook) MBook.midlet).mainCanvas.stage > 0;
            }
        });
        final MBook midlet = (MBook) MBook.midlet;
        // 120 pixels is below the 128 width threshold, which selects the exit-on-key rule.
        assertEquals(120, midlet.mainCanvas.getWidth());
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(-4);
        Emulator.waitFor("the MIDlet to be destroyed", new Emulator.Check() {
            public boolean ok() {
                return MIDletBridge.getMIDletContext(midlet) == null;
            }
        });
    }
}
