/*
 * Stand-in video player, reached through Manager.createPlayer for video types: it reads the clip,
 * neither decodes nor renders it, and keeps the player states and events of a real one, with a
 * VideoControl and a VolumeControl. Started, it plays for a fixed second and then sends
 * endOfMedia.
 */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * One object serves as the player and both of its controls. start runs a clock thread that acts
 * only while it is still the current clock; stop and close clear that clock. The thread sleeps the
 * rest of the fixed one-second length (position is in microseconds), then rewinds to zero and
 * reports endOfMedia.
 */
public final class VideoPlayer implements Player, VideoControl, VolumeControl {
    private static final long LENGTH = 1000000L;
    private final String type;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private long position;
    private long startedAt;
    private int level = 100;
    private boolean muted;
    private Thread clock;

    public VideoPlayer(InputStream stream, String type) throws IOException {
        this.type = type;
        byte[] buffer = new byte[4096];
        while (stream.read(buffer) > 0) {
        }
    }

    private void send(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
        }
    }

    public synchronized void realize() throws MediaException {
        if (state == CLOSED) {
            throw new IllegalStateException();
        }
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        state = STARTED;
        startedAt = System.currentTimeMillis();
        final Thread mine = new Thread() {
            public void run() {
                try {
                    Thread.sleep((LENGTH - position) / 1000L);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (VideoPlayer.this) {
                    if (clock != this) {
                        return;
                    }
                    clock = null;
                    position = 0;
                    state = PREFETCHED;
                }
                send(PlayerListener.END_OF_MEDIA, new Long(LENGTH));
            }
        };
        clock = mine;
        mine.start();
        send(PlayerListener.STARTED, new Long(position));
    }

    public synchronized void stop() throws MediaException {
        if (state != STARTED) {
            return;
        }
        position = getMediaTime();
        state = PREFETCHED;
        clock = null;
        send(PlayerListener.STOPPED, new Long(position));
    }

    public synchronized void deallocate() {
        if (state == STARTED) {
            try {
                stop();
            } catch (MediaException e) {
            }
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        clock = null;
        state = CLOSED;
        send(PlayerListener.CLOSED, null);
    }

    /**
     * Unlike JSR-135, which throws IllegalStateException while the player is unrealized or closed,
     * this stub sets the time in any state.
     */
    public synchronized long setMediaTime(long now) throws MediaException {
        position = Math.max(0, Math.min(now, LENGTH));
        startedAt = System.currentTimeMillis();
        return position;
    }

    public synchronized long getMediaTime() {
        if (state != STARTED) {
            return position;
        }
        return Math.min(LENGTH, position + (System.currentTimeMillis() - startedAt) * 1000L);
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return LENGTH;
    }

    public String getContentType() {
        return type;
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String name) {
        if (name.endsWith("VideoControl") || name.endsWith("VolumeControl")) {
            return this;
        }
        return null;
    }

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public int getSourceWidth() {
        return 176;
    }

    public int getSourceHeight() {
        return 144;
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setDisplaySize(int width, int height) {
    }

    public void setVisible(boolean visible) {
    }

    public int setLevel(int level) {
        this.level = Math.max(0, Math.min(100, level));
        send(PlayerListener.VOLUME_CHANGED, this);
        return this.level;
    }

    public int getLevel() {
        return level;
    }

    public void setMute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }
}
