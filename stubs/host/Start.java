/*
 * Starts MBook in MicroEmulator with the stand-in host services: the carrier network for SMS and
 * MMS (Carrier), the mail endpoint (MailEndpoint, reached through http.proxyHost/http.proxyPort),
 * the nearby Bluetooth phone (NearbyPhone), files through MicroEmulator's FileSystem with
 * fileconn.dir.memorycard set, and the MIDlet attributes of stubs/MBook.jad. Run it from the
 * project's root.
 * Usage: host.Start [--headless] [--touch] [more MicroEmulator options]
 * Folders (system properties): mbook.outbox, mbook.mailbox, mbook.bluetooth, under target/host by
 * default; files written through FileConnection land in ${user.home}/.microemulator/filesystem/c/.
 */
package host;

import java.util.ArrayList;
import java.util.List;

public final class Start {

    public static void main(String[] args) throws Exception {
        boolean headless = false;
        boolean touch = false;
        List<String> emulator = new ArrayList<String>();
        for (String arg : args) {
            if (arg.equals("--headless")) {
                headless = true;
            } else if (arg.equals("--touch")) {
                touch = true;
            } else {
                emulator.add(arg);
            }
        }
        services();
        String[] options = {"--appclassloader", "system", "--device",
                touch ? "device/touch/device.xml" : "device/keys/device.xml",
                "--impl", "org.microemu.cldc.file.FileSystem", "--impl", "host.Carrier"};
        for (int i = 0; i < options.length; i++) {
            emulator.add(i, options[i]);
        }
        emulator.add("dalleto.com.MBook");
        emulator.add("--propertiesjad");
        emulator.add("stubs/MBook.jad");
        String[] all = emulator.toArray(new String[0]);
        if (headless) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(all);
        } else {
            org.microemu.app.Main.main(all);
        }
    }

    /** Sets the folders and starts the mail endpoint and the nearby phone. */
    public static void services() throws Exception {
        String base = System.getProperty("mbook.host", "target/host");
        setDefault("mbook.outbox", base + "/outbox");
        setDefault("mbook.mailbox", base + "/mail");
        setDefault("mbook.bluetooth", base + "/bluetooth");
        setDefault("fileconn.dir.memorycard", "file:///c/");
        int port = MailEndpoint.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        NearbyPhone.start();
    }

    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }
}
