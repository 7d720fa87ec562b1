// Stands in for ExoPlayer r1.x's ExoPlayer (with its ExoPlayerImpl folded in). The renderer
// pipeline (sample source, video/audio renderers, the surface message) is folded into
// prepare(Uri) and setSurface(Surface), the calls MyExoPlayer makes. Nothing is decoded or drawn:
// it opens the source and plays on a clock (standin.ClockPlayback). Renderer 0 holds one video
// track, renderer 1 one audio track. Listeners are called on the main looper.
package com.google.android.exoplayer;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.concurrent.CopyOnWriteArrayList;

import standin.ClockPlayback;

public final class ExoPlayer {
    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;
    public static final int TRACK_DISABLED = -1;
    public static final long UNKNOWN_TIME = -1;

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);
    }

    public static final class Factory {
        private Factory() {}

        public static ExoPlayer newInstance(int rendererCount) {
            return new ExoPlayer(rendererCount);
        }
    }

    private static final MediaFormat[] FORMATS = {
            new MediaFormat("video/avc", 1280, 720, 1f), new MediaFormat("audio/mp4a-latm", -1, -1, 1f)};

    private final Handler main = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final int[] selectedTracks;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private final ClockPlayback clock = new ClockPlayback(new ClockPlayback.Listener() {
        @Override
        public void onOpened() {
            setState(STATE_READY);
        }

        @Override
        public void onOpenFailed() {
            state = STATE_IDLE;
            for (Listener l : listeners) l.onPlayerError(new ExoPlaybackException("cannot open the source"));
        }

        @Override
        public void onEnd() {
            setState(STATE_ENDED);
        }
    });

    private ExoPlayer(int rendererCount) {
        selectedTracks = new int[rendererCount];
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void prepare(Uri uri) {
        setState(STATE_PREPARING);
        clock.open(String.valueOf(uri));
        clock.setPlaying(playWhenReady);
    }

    public void setSurface(Surface surface) {
        // nothing is drawn
    }

    public void setPlayWhenReady(boolean play) {
        if (play == playWhenReady) return;
        playWhenReady = play;
        clock.setPlaying(play && state != STATE_ENDED);
        notifyState();
    }

    /** Seeking goes through BUFFERING back to READY, as a real seek does. */
    public void seekTo(long positionMs) {
        clock.seek(positionMs);
        if (state == STATE_READY || state == STATE_ENDED) {
            clock.setPlaying(playWhenReady);
            setState(STATE_BUFFERING);
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (state == STATE_BUFFERING) setState(STATE_READY);
                }
            });
        }
    }

    public void release() {
        clock.close();
        listeners.clear();
        state = STATE_IDLE;
    }

    public long getDuration() {
        return clock.isOpened() ? clock.duration() : UNKNOWN_TIME;
    }

    public long getCurrentPosition() {
        return clock.time();
    }

    /**
     * Returns a fixed 1 for renderers 0 and 1 once the clock has opened a source. The real
     * ExoPlayer instead reports as many tracks as the renderer's source exposes.
     */
    public int getTrackCount(int renderer) {
        return clock.isOpened() && renderer < FORMATS.length ? 1 : 0;
    }

    /**
     * Ignores the track index and returns the fixed format of renderer 0 or 1: 1280x720 AVC video,
     * or AAC audio. The real ExoPlayer returns the format of the track asked for.
     */
    public MediaFormat getTrackFormat(int renderer, int track) {
        return FORMATS[renderer];
    }

    public int getSelectedTrack(int renderer) {
        return selectedTracks[renderer];
    }

    public void setSelectedTrack(int renderer, int track) {
        selectedTracks[renderer] = track;
    }

    private void setState(int newState) {
        state = newState;
        notifyState();
    }

    private void notifyState() {
        final boolean pwr = playWhenReady;
        final int s = state;
        main.post(new Runnable() {
            @Override
            public void run() {
                for (Listener l : listeners) l.onPlayerStateChanged(pwr, s);
            }
        });
    }
}
