// Stands in for ijkplayer's IjkMediaPlayer. No native library is loaded (loadLibrariesOnce and the
// profiler calls do nothing) and nothing is decoded or drawn, subtitles included (SubtitleProcessor
// shows them itself, so selecting a subtitle track changes nothing): prepareAsync opens the source
// (standin.ClockPlayback: a readable file or an http URL that answers) and it plays on a clock once
// start() was called. Listeners are called on the main looper: onPrepared, or onError
// (MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO) when the source cannot be opened, and onCompletion at the end.
package tv.danmaku.ijk.media.player;

import standin.ClockPlayback;

public class IjkMediaPlayer implements IMediaPlayer {
    private String dataSource;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;

    private final ClockPlayback clock = new ClockPlayback(new ClockPlayback.Listener() {
        @Override
        public void onOpened() {
            if (onPreparedListener != null) onPreparedListener.onPrepared(IjkMediaPlayer.this);
        }

        @Override
        public void onOpenFailed() {
            if (onErrorListener != null) onErrorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
        }

        @Override
        public void onEnd() {
            if (onCompletionListener != null) onCompletionListener.onCompletion(IjkMediaPlayer.this);
        }
    });

    public static void loadLibrariesOnce(Object libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public void setDataSource(String path) {
        dataSource = path;
    }

    @Override
    public void prepareAsync() {
        clock.open(dataSource);
    }

    @Override
    public void start() {
        clock.setPlaying(true);
    }

    @Override
    public void stop() {
        clock.close();
    }

    @Override
    public void release() {
        clock.close();
        onPreparedListener = null;
        onCompletionListener = null;
        onErrorListener = null;
    }

    @Override
    public long getCurrentPosition() {
        return clock.time();
    }

    @Override
    public void setSubtitle(int trackId) {
    }

    @Override
    public void setLocaleTrack(Track track) {
    }
}
