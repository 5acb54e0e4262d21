/*
 * Posts selected text through the in-book mail panel and checks the stored mail and the banner for
 * success and failure. Name order matters: the failing post in the second test must leave only the
 * first test's mail in the mbook.mailbox directory.
 */
package dalleto.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 26: in-book menu 12, the mail panel posts the selected text through MailSender. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailJob26Test {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(false);
        Emulator.unlock();
        Emulator.openChapter();
    }

    /** Menu 12, select text, -7 opens the mail panel (mode 19), -7 posts; returns the banner. */
    static short[] post() throws Exception {
        Emulator.menu(12);
        Emulator.selectText();
        Emulator.press(-7, Emulator.mode(19));
        // Marker texts replace keysC and keysD so the banner tells which one was shown: 201 after
        // a stored post, 202 after a failed one.
        Emulator.set(Emulator.canvas.bookView, "keysC", new short[] {201});
        Emulator.set(Emulator.canvas.bookView, "keysD", new short[] {202});
        Emulator.press(-7, new Emulator.Check() {
            public boolean ok() {
                return BookCanvas.screenMode == 3 && Emulator.canvas.pendingSender == null;
            }
        });
        return Emulator.banner();
    }

    @Test
    public void a_selectedTextIsStoredInTheMailbox() throws Exception {
        assertArrayEquals(new short[] {201}, post());
        String mail = Emulator.read(Emulator.waitForFile(new File(System.getProperty("mbook.mailbox"), "mail-0001.txt")));
        assertTrue(mail.contains("/Mail/mail.php"));
        // (?s) lets .* cross line breaks; the mail must end with a non-empty text= line.
        assertTrue(mail.matches("(?s).*\ntext=[^\n]+"));
    }

    @Test
    public void b_failedPostShowsTheFailureText() throws Exception {
        String port = System.getProperty("http.proxyPort");
        // A port taken and then released leaves nothing listening, so the proxy connection fails.
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        closed.close();
        try {
            assertArrayEquals(new short[] {202}, post());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        assertEquals(1, new File(System.getProperty("mbook.mailbox")).list().length);
    }
}
