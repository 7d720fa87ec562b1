// Stands in for libvlc-android 2.x's MediaPlayer. Nothing is decoded or drawn: play() opens the
// media (standin.ClockPlayback: a readable file or an http URL that answers) and plays on a clock.
// Events, posted on the main looper: Opening; then EncounteredError if the media cannot be opened;
// otherwise the vout's onNewLayout (1280x720), Playing (if still playing) and SeekableChanged;
// later Paused, Stopped (events still queued are dropped on stop) and EndReached. Tracks: one
// video, one audio, and one subtitle once a subtitle file is set; each list starts with libvlc's
// "Disable" entry (id -1).
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ClockPlayback;

/**
 * One started flag is shared by play, stop and the clock's callbacks: a failed open or the end
 * clears it, so the next play() opens the media again from time 0, and setMedia stops first. Track
 * choices are only stored, and the getters report back whatever index was set.
 */
public class MediaPlayer {
    public static class Event {
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int PositionChanged = 0x10c;
        public static final int SeekableChanged = 0x10d;
        public static final int PausableChanged = 0x10e;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<IVLCVout.Callback> voutCallbacks = new CopyOnWriteArrayList<>();
    private volatile EventListener listener;
    private volatile boolean viewsAttached;
    private Media media;
    private boolean started;
    private String subtitleFile;
    private int videoTrack = 0, audioTrack = 1, spuTrack = -1;

    private final IVLCVout vout = new IVLCVout() {
        // No surface is kept, unlike libvlc, which renders the video into the given surface.
        @Override
        public void setVideoSurface(Surface videoSurface, SurfaceHolder surfaceHolder) {
        }

        @Override
        public void setSubtitlesView(SurfaceView subtitlesSurfaceView) {
        }

        @Override
        public void attachViews() {
            viewsAttached = true;
        }

        @Override
        public void detachViews() {
            viewsAttached = false;
        }

        @Override
        public void addCallback(Callback callback) {
            voutCallbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            voutCallbacks.remove(callback);
        }
    };

    private final ClockPlayback clock = new ClockPlayback(new ClockPlayback.Listener() {
        @Override
        public void onOpened() {
            if (viewsAttached) {
                // The layout is always 1280x720 with a 1:1 sample aspect, whatever the media,
                // whereas libvlc reports the decoded video's own size.
                for (IVLCVout.Callback c : voutCallbacks) c.onNewLayout(vout, 1280, 720, 1280, 720, 1, 1);
            }
            if (clock.isPlaying()) event(Event.Playing);
            event(Event.SeekableChanged);
        }

        @Override
        public void onOpenFailed() {
            started = false;
            event(Event.EncounteredError);
        }

        @Override
        public void onEnd() {
            started = false;
            event(Event.EndReached);
        }
    });

    public MediaPlayer(LibVLC libVLC) {
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        stop();
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }

    /** Opens the media the first time (and again after stop or the end), else resumes. */
    public void play() {
        if (media == null) return;
        if (!started) {
            started = true;
            event(Event.Opening);
            clock.open(String.valueOf(media.getUri()));
        }
        if (!clock.isPlaying()) {
            clock.setPlaying(true);
            if (clock.isOpened()) event(Event.Playing);
        }
    }

    public void pause() {
        if (clock.isPlaying()) {
            clock.setPlaying(false);
            if (clock.isOpened()) event(Event.Paused);
        }
    }

    /** Events still queued are dropped; Stopped follows. */
    public void stop() {
        if (started) {
            started = false;
            clock.close();
            main.removeCallbacksAndMessages(null);
            event(Event.Stopped);
        }
    }

    public void release() {
        stop();
        listener = null;
    }

    public boolean isSeekable() {
        return clock.isOpened();
    }

    public long getLength() {
        return clock.duration();
    }

    public long getTime() {
        return clock.time();
    }

    public float getPosition() {
        return clock.isOpened() ? (float) clock.time() / clock.duration() : 0f;
    }

    /** Ignored until the media is open, as libvlc ignores it. */
    public void setPosition(float pos) {
        if (clock.isOpened()) clock.seek((long) (pos * clock.duration()));
    }

    /** Adds a local subtitle file as a track (id 2) and selects it. */
    public boolean setSubtitleFile(String path) {
        if (!new File(path).isFile()) return false;
        subtitleFile = path;
        spuTrack = 2;
        return true;
    }

    public TrackDescription[] getVideoTracks() {
        return tracks(0, "Track 1");
    }

    public TrackDescription[] getAudioTracks() {
        return tracks(1, "Track 1");
    }

    public TrackDescription[] getSpuTracks() {
        return subtitleFile == null ? null : tracks(2, subtitleFile);
    }

    public int getVideoTracksCount() {
        return count(getVideoTracks());
    }

    public int getAudioTracksCount() {
        return count(getAudioTracks());
    }

    public int getSpuTracksCount() {
        return count(getSpuTracks());
    }

    public int getVideoTrack() {
        return videoTrack;
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    /**
     * Any index is accepted and true is returned, unlike libvlc, which reports whether the native
     * track selection succeeded.
     */
    public boolean setVideoTrack(int index) {
        videoTrack = index;
        return true;
    }

    public boolean setAudioTrack(int index) {
        audioTrack = index;
        return true;
    }

    public boolean setSpuTrack(int index) {
        spuTrack = index;
        return true;
    }

    private TrackDescription[] tracks(int id, String name) {
        return clock.isOpened() ? new TrackDescription[]{new TrackDescription(-1, "Disable"), new TrackDescription(id, name)} : null;
    }

    private static int count(TrackDescription[] tracks) {
        return tracks == null ? 0 : tracks.length;
    }

    private void event(final int type) {
        main.post(new Runnable() {
            @Override
            public void run() {
                EventListener l = listener;
                if (l != null) l.onEvent(new Event(type));
            }
        });
    }
}
