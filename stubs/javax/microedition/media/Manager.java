/*
 * Stand-in for MicroEmulator's Manager (it comes first on the class path): the emulator gives no
 * player for video. Audio types go to the emulator's own players as before; video types get
 * host.VideoPlayer, a plain stand-in player that neither decodes nor renders.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        Player player;
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer sampled = new SampledAudioPlayer();
            sampled.open(stream, type);
            player = sampled;
        } else if (type.startsWith("video/")) {
            player = new host.VideoPlayer(stream, type);
        } else {
            return null;
        }
        MIDletBridge.addMediaPlayer(player);
        return player;
    }
}
