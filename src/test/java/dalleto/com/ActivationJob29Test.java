/*
 * Drives the licence check through the Emulator on one shared canvas, so the tests run in name
 * order. They check that each of 14 menu entries opens screen 21, that a request sends the typed
 * serial and 16 digits by SMS, that wrong serials and codes only bring back the error banner
 * without sending or changing SECURITY, and that SECURITY 2 opens screen 20.
 */
package dalleto.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 29, the licence check as shipped (SECURITY 3, no unlock): refusals and the request. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivationJob29Test {

    @BeforeClass
    public static void start() throws Exception {
        // A fixed device id: for some ids the check's picks run past its 16 digits and it throws.
        System.setProperty("IMEI", "123456");
        Emulator.start(false);
    }

    /** Runs the activation check and returns the banner it shows. */
    static short[] check() throws Exception {
        // Cleared first so the wait ends only on the banner this check shows.
        Emulator.canvas.banner = null;
        Emulator.press(-7, new Emulator.Check() {
            public boolean ok() {
                return Emulator.canvas.banner != null;
            }
        });
        return Emulator.banner();
    }

    /** browsing: the request row is open; editing: the serial and code rows are. */
    static Emulator.Check row(final String name, final boolean open) {
        return new Emulator.Check() {
            public boolean ok() throws Exception {
                // Waits until the named flag of pageCache equals open.
                return (Boolean) Emulator.get(Emulator.canvas.pageCache, name) == open;
            }
        };
    }

    @Test
    public void a_everyEntryOpensTheActivationScreen() throws Exception {
        Set<Object> entries = new HashSet<Object>();
        // Key -4 steps the menu; 14 distinct selected values show each step reached a new entry
        // and each opened screen 21.
        for (int i = 0; i < 14; i++) {
            entries.add(Emulator.get(Emulator.canvas.drawerPanel, "selected"));
            Emulator.key(-5);
            assertEquals(21, BookCanvas.screenMode);
            assertNotNull(Emulator.canvas.pageCache);
            Emulator.press(-6, Emulator.mode(1));
            Emulator.menuReady();
            Emulator.key(-4);
            Emulator.menuReady();
        }
        assertEquals(14, entries.size());
    }

    @Test
    public void b_requestSendsTheSerialWithTheDeviceDigest() throws Exception {
        Emulator.key(-5);
        assertTrue(Emulator.canvas.reader.isBusy()); // the instruction page
        Emulator.key(-5);
        assertFalse("the page gives way to the open row", Emulator.canvas.reader.isBusy());
        // Key codes 55, 51, 49, 50 are the digits 7, 3, 1, 2, so the message body must be 7312,
        // '$' and 16 digits.
        Emulator.type(55, 51, 49, 50);
        assertEquals(4, Emulator.canvas.keypad.getEntryCount());
        // The first message is expected as 0001-sms.txt in the folder named by mbook.outbox.
        final File sent = new File(System.getProperty("mbook.outbox"), "0001-sms.txt");
        Emulator.press(-7, new Emulator.Check() {
            public boolean ok() {
                return sent.exists();
            }
        });
        String sms = Emulator.read(Emulator.waitForFile(sent));
        assertTrue(sms, sms.matches("(?s)to: sms://\\d+\n\n7312\\$\\d{16}"));
        // Sending the request leaves the level unchanged.
        assertEquals(3, MBook.SECURITY);
        Emulator.press(-6, row("browsing", false));
    }

    @Test
    public void c_wrongSerialOrCodeIsRefused() throws Exception {
        short[] error = (short[]) Emulator.get(Emulator.canvas.pageCache, "errorCodesA");
        Emulator.key(-5);
        // 57 is the digit 9, so three 9s are typed.
        Emulator.type(57, 57, 57);
        assertArrayEquals(error, check());
        Emulator.press(-6, row("browsing", false));
        Emulator.press(-7, row("editing", true));
        Emulator.type(57, 57, 57);
        assertArrayEquals(error, check());
        // 35 is '#'; after key -2, six 5s draw the same refusal banner.
        Emulator.type(35, 35, 35, 55, 51, 49);
        Emulator.key(-2);
        Emulator.type(53, 53, 53, 53, 53, 53);
        assertArrayEquals(error, check());
        assertEquals(3, MBook.SECURITY);
        assertEquals(21, BookCanvas.screenMode);
        // Only the message from test b exists, so refusals send nothing.
        assertEquals(1, new File(System.getProperty("mbook.outbox")).list().length);
        Emulator.press(-6, row("editing", false));
        Emulator.press(-6, Emulator.mode(1));
        Emulator.menuReady();
    }

    @Test
    public void d_securityTwoOpensTheCandidateBar() throws Exception {
        // With the level set directly to 2, the same entry opens screen 20 and the level stays 2.
        MBook.SECURITY = 2;
        Emulator.key(-5);
        assertEquals(20, BookCanvas.screenMode);
        Emulator.press(-6, Emulator.mode(1));
        Emulator.menuReady();
        assertEquals(2, MBook.SECURITY);
    }
}
