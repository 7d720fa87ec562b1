// Stands in for ijkplayer's IMediaPlayer (the app's build of it, which adds setSubtitle and
// setLocaleTrack): the listeners and the members IjkVideoView and SubtitleProcessor call.
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {
    int MEDIA_ERROR_UNKNOWN = 1;
    int MEDIA_ERROR_IO = -1004;

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setDataSource(String path);

    void prepareAsync();

    void start();

    void stop();

    void release();

    long getCurrentPosition();

    /** Selects the subtitle track with this id (1001: the local file, 1002: none). */
    void setSubtitle(int trackId);

    /** Adds a local subtitle file (track id 1001) to the player's tracks. */
    void setLocaleTrack(Track track);
}
