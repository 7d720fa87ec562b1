package tv.obvatec.bambimediaplayer.players;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.TextView;

import java.util.ArrayList;

import tv.danmaku.ijk.media.player.Track;

/**
 * The player the player screens drive (MyExoPlayer, MyVLCPlayer, MyMediaPlayer). Track type codes:
 * 0 video, 1 audio, 2 subtitles. Subtitle track ids: 1001 the local subtitle file, 1002 none.
 * Times are in milliseconds; a position is a 0..1 fraction of the duration.
 */
public interface IMediaPlayer {

    /**
     * Player events, delivered on the main looper.
     */
    interface BaseEventListener {
        /** The source cannot be played. */
        void onError();

        void onChangeSize(int width, int height, float pixelWidthHeightRatio);

        /** The source is open: tracks, duration and positions can be used from here. */
        void onPreparing();

        void onStartPlaying();

        void onEnd();
    }

    void setBaseEventListener(BaseEventListener listener);

    void setSurface(SurfaceHolder holder);

    void setSurface(Surface surface);

    void setSubtitleView(TextView subtitleView);

    void prepare();

    void setPlayWhenReady(boolean playWhenReady);

    void play();

    void pause();

    void stop();

    void reset();

    void release();

    void seekTo(long time);

    /** Seeks to a 0..1 fraction of the duration; true when the seek is done or will be done. */
    boolean setPosition(float pos);

    float getPosition();

    long getCurrentTime();

    long getDuration();

    int getBufferedPercentage();

    int getPlaybackState();

    /** Adds a subtitle file; false when there is none or it cannot be added. */
    boolean setSubtitleFile(String path);

    int getTrackCount(int type);

    ArrayList<Track> getTracks(int type);

    int getSelectedTrack(int type);

    void setSelectedTrack(int type, int index);
}
