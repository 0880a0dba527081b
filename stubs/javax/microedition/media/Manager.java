/*
 * Stand-in for the phone's media engine (MMAPI's Manager and its Player), which MicroEmulator
 * lacks: its own createPlayer returns null for every locator. This Manager opens the file through
 * Connector, as the rest of JetPlayer does, takes the duration from the file's MP3 frames (JLayer)
 * and keeps the media time by the clock. It makes no sound: there is no audio device here.
 * Only the member that JetPlayer calls is present; it has to come ahead of MicroEmulator on the
 * class path.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.control.VolumeControl;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Header;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        FileConnection file = (FileConnection) Connector.open(locator, Connector.READ);
        InputStream in = file.openInputStream();
        float ms = 0;
        try {
            Bitstream bitstream = new Bitstream(in);
            for (Header header; (header = bitstream.readFrame()) != null; bitstream.closeFrame()) {
                ms += header.ms_per_frame();
            }
        } catch (BitstreamException e) {
            // the frames end here
        } finally {
            in.close();
            file.close();
        }
        if (ms == 0) {
            throw new MediaException("no MP3 frame in " + locator);
        }
        return new FilePlayer((long) (ms * 1000));
    }

    /** A player of one MP3 file whose media time runs by the clock. */
    static final class FilePlayer implements Player, VolumeControl {

        private final long duration;
        private final Vector listeners = new Vector();
        private int state = UNREALIZED;
        private long time;          // media time when last started or set, microseconds
        private long startedAt;     // clock time of the last start, milliseconds
        private int starts;         // which start the end watcher belongs to
        private int level = 100;
        private boolean muted;

        FilePlayer(long duration) {
            this.duration = duration;
        }

        public synchronized void realize() {
            if (state == CLOSED) {
                throw new IllegalStateException("closed");
            }
            if (state == UNREALIZED) {
                state = REALIZED;
            }
        }

        public synchronized void prefetch() {
            realize();
            if (state == REALIZED) {
                state = PREFETCHED;
            }
        }

        public synchronized void start() {
            prefetch();
            if (state != STARTED) {
                startedAt = System.currentTimeMillis();
                state = STARTED;
                final int start = ++starts;
                new Thread() {
                    public void run() {
                        watch(start);
                    }
                }.start();
            }
        }

        /** Waits while this start lasts; at the end of the media stops there and tells the listeners. */
        private void watch(int start) {
            while (true) {
                synchronized (this) {
                    if (state != STARTED || starts != start) {
                        return;
                    }
                    if (getMediaTime() >= duration) {
                        time = duration;
                        state = PREFETCHED;
                        break;
                    }
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
            Object[] all;
            synchronized (this) {
                all = new Object[listeners.size()];
                listeners.copyInto(all);
            }
            for (int i = 0; i < all.length; i++) {
                ((PlayerListener) all[i]).playerUpdate(this, PlayerListener.END_OF_MEDIA, new Long(duration));
            }
        }

        public synchronized void stop() {
            if (state == STARTED) {
                time = getMediaTime();
                state = PREFETCHED;
            }
        }

        public synchronized void deallocate() {
            stop();
            if (state == PREFETCHED) {
                state = REALIZED;
            }
        }

        public synchronized void close() {
            stop();
            state = CLOSED;
            listeners.removeAllElements();
        }

        public synchronized long setMediaTime(long now) {
            if (state == UNREALIZED || state == CLOSED) {
                throw new IllegalStateException();
            }
            time = Math.max(0, Math.min(now, duration));
            startedAt = System.currentTimeMillis();
            return time;
        }

        public synchronized long getMediaTime() {
            if (state != STARTED) {
                return time;
            }
            return Math.min(duration, time + (System.currentTimeMillis() - startedAt) * 1000);
        }

        public synchronized int getState() {
            return state;
        }

        public long getDuration() {
            return duration;
        }

        public String getContentType() {
            return "audio/mpeg";
        }

        public void setLoopCount(int count) {
        }

        public synchronized void addPlayerListener(PlayerListener listener) {
            listeners.addElement(listener);
        }

        public synchronized void removePlayerListener(PlayerListener listener) {
            listeners.removeElement(listener);
        }

        public Control[] getControls() {
            return new Control[] {this};
        }

        public Control getControl(String type) {
            return type.endsWith("VolumeControl") ? this : null;
        }

        public synchronized int setLevel(int level) {
            this.level = Math.max(0, Math.min(level, 100));
            return this.level;
        }

        public synchronized int getLevel() {
            return level;
        }

        public synchronized void setMute(boolean mute) {
            muted = mute;
        }

        public synchronized boolean isMuted() {
            return muted;
        }
    }
}
