/*
 * Stand-in nearby phone for Bluetooth: a second device on BlueCove's emulated stack
 * (bluecove-emu) with an OBEX Object Push server. Each object it receives is saved, under the
 * name the sender gives, into the folder of system property mbook.bluetooth.
 */
package host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.bluetooth.UUID;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

public final class NearbyPhone extends ServerRequestHandler implements Runnable {

    /** Starts the emulated stack for this JVM's threads and the phone on a stack of its own. */
    public static void start() throws Exception {
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", "0");
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        EmulatorTestsHelper.runNewEmulatorStack(new NearbyPhone());
    }

    public void run() {
        try {
            SessionNotifier notifier = (SessionNotifier) MicroeditionConnector
                    .open("btgoep://localhost:" + new UUID(0x1105) + ";name=OBEX Object Push");
            while (true) {
                notifier.acceptAndOpen(this);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int onPut(Operation op) {
        try {
            HeaderSet headers = op.getReceivedHeaders();
            String name = (String) headers.getHeader(HeaderSet.NAME);
            InputStream in = op.openInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;) {
                data.write(buffer, 0, n);
            }
            in.close();
            File folder = new File(System.getProperty("mbook.bluetooth", "target/host/bluetooth"));
            folder.mkdirs();
            FileOutputStream out = new FileOutputStream(new File(folder, name == null ? "object" : new File(name).getName()));
            try {
                data.writeTo(out);
            } finally {
                out.close();
            }
            op.close();
            return ResponseCodes.OBEX_HTTP_OK;
        } catch (IOException e) {
            return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
        }
    }
}
