package tv.obvatec.bambimediaplayer.players;

import android.widget.TextView;

/**
 * Base of the player adapters: the event listener and the position helpers shared by MyExoPlayer
 * and MyMediaPlayer (MyVLCPlayer keeps its own).
 */
public abstract class AbstractMediaPlayer implements IMediaPlayer {
    protected IMediaPlayer.BaseEventListener listener;
    private float pendingPosition = -1;

    @Override
    public void setBaseEventListener(IMediaPlayer.BaseEventListener listener) {
        this.listener = listener;
    }

    /**
     * Before the duration is known, the position is kept and applied by applyPendingPosition.
     */
    @Override
    public boolean setPosition(float pos) {
        long duration = getDuration();
        if (duration > 0) {
            seekTo((long) (pos * duration));
        } else {
            pendingPosition = pos;
        }
        return true;
    }

    protected void applyPendingPosition() {
        if (pendingPosition >= 0) {
            float pos = pendingPosition;
            pendingPosition = -1;
            setPosition(pos);
        }
    }

    @Override
    public float getPosition() {
        long duration = getDuration();
        return duration > 0 ? (float) getCurrentTime() / duration : 0;
    }

    /** No subtitle view is drawn into: VideoActivity shows the captions itself. */
    @Override
    public void setSubtitleView(TextView subtitleView) {
    }

    @Override
    public void reset() {
    }

    /** Nothing in the app reads the buffered share or the playback state. */
    @Override
    public int getBufferedPercentage() {
        return 0;
    }

    @Override
    public int getPlaybackState() {
        return 0;
    }
}
