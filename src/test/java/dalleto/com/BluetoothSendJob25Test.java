/*
 * Sends selected chapter text over the emulated Bluetooth stack, then repeats the search with no
 * reachable device. Both tests share the chapter opened once in start. Method order is fixed by
 * name, so a_ runs before b_. This matters because b_ makes the other emulated devices
 * undiscoverable, and that state is not undone. Each test sets a one-element message array, so the
 * banner it expects can be told apart.
 */
package dalleto.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.intel.bluetooth.emu.MonitorDevice;
import com.intel.bluetooth.emu.MonitoringServiceImpl;

/** Job 25: in-book menu 13 sends the selected text to a nearby phone over Bluetooth (OBEX push). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothSendJob25Test {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
        Emulator.unlock();
        Emulator.openChapter();
    }

    /** Menu 13, select text, -7 opens the panel, -7 searches, -7 sends to the listed phone. */
    static TextListPanel searchFromSelection() throws Exception {
        Emulator.menu(13);
        Emulator.selectText();
        Emulator.press(-7, Emulator.mode(22));
        final TextListPanel panel = Emulator.canvas.textListPanel;
        Emulator.soft(-7); // the search can be over before a banner is seen
        Emulator.waitFor("the device search", new Emulator.Check() {
            public boolean ok() {
                return panel.showItems || panel.pageState == null;
            }
        });
        return panel;
    }

    @Test
    public void a_selectedTextArrivesOnTheNearbyPhone() throws Exception {
        // A marker message id, so the banner after sending can be matched exactly.
        Emulator.canvas.msgSent = new short[] {201};
        TextListPanel panel = searchFromSelection();
        assertEquals(1, panel.items.length);
        assertTrue(panel.items[0].startsWith("EmuDevice"));
        Emulator.press(-7, new Emulator.Check() {
            public boolean ok() {
                return Emulator.canvas.textListPanel == null;
            }
        });
        // The pushed object is expected as vendor + ".txt" in the directory named by the
        // mbook.bluetooth system property.
        File object = Emulator.waitForFile(new File(System.getProperty("mbook.bluetooth"), MBook.vendor + ".txt"));
        assertTrue(Emulator.read(object).trim().length() > 0);
        assertEquals(3, BookCanvas.screenMode);
        assertArrayEquals(new short[] {201}, Emulator.banner());
    }

    @Test
    public void b_noDeviceInReachShowsTheMessageAndKeepsThePanel() throws Exception {
        MonitoringServiceImpl monitor = new MonitoringServiceImpl();
        // The local address is a hex string. It is parsed to a long to compare with the descriptor
        // addresses.
        long own = Long.parseLong(LocalDevice.getLocalDevice().getBluetoothAddress(), 16);
        // The private updateFields is invoked on each device before its descriptor address is
        // read.
        Method update = MonitorDevice.class.getDeclaredMethod("updateFields");
        update.setAccessible(true);
        for (MonitorDevice device : monitor.getDevices()) {
            update.invoke(device);
            // The phone's own device is skipped, so only the other devices become undiscoverable.
            if (device.getDeviceDescriptor().getAddress() != own) {
                monitor.setDeviceDiscoverable(device.getDeviceDescriptor().getAddress(), DiscoveryAgent.NOT_DISCOVERABLE);
            }
        }
        Emulator.canvas.msgNoDevices = new short[] {202};
        TextListPanel panel = searchFromSelection();
        // With nothing found, the list stays closed, the panel stays in mode 22 and the no-device
        // banner shows.
        assertFalse(panel.listOpen);
        assertNull(panel.pageState);
        assertEquals(22, BookCanvas.screenMode);
        assertArrayEquals(new short[] {202}, Emulator.banner());
    }
}
