/*
 * Stand-in for the phone's media player, not the real one. MicroEmulator's own MIDI player never
 * tells its listeners STARTED and cannot open without an audio device, and the game's song clock
 * starts on STARTED. This player plays no sound: it keeps its state and tells its listeners
 * STARTED, STOPPED and CLOSED. It comes first on the start and test class paths and is never part
 * of the MIDlet jar.
 */
package javax.microedition.media;

import java.io.InputStream;
import java.util.Vector;

public final class Manager {

    public static Player createPlayer(InputStream stream, String type) throws MediaException {
        if (stream == null) {
            throw new MediaException("no media");
        }
        return new StandInPlayer(type);
    }
}

final class StandInPlayer implements Player {
    private final String type;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;

    StandInPlayer(String type) {
        this.type = type;
    }

    private void tell(String event) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, null);
        }
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
    }

    public void realize() {
        checkOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() {
        prefetch();
        if (state != STARTED) {
            state = STARTED;
            tell(PlayerListener.STARTED);
        }
    }

    public void stop() {
        checkOpen();
        if (state == STARTED) {
            state = PREFETCHED;
            tell(PlayerListener.STOPPED);
        }
    }

    public void deallocate() {
        checkOpen();
        if (state == STARTED) {
            stop();
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        if (state != CLOSED) {
            state = CLOSED;
            tell(PlayerListener.CLOSED);
        }
    }

    public int getState() {
        return state;
    }

    public String getContentType() {
        return type;
    }

    public void setLoopCount(int count) {
        checkOpen();
    }

    public void addPlayerListener(PlayerListener listener) {
        checkOpen();
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return 0;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public Control getControl(String type) {
        return null;
    }
}
