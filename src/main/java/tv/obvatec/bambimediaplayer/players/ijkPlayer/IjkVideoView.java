package tv.obvatec.bambimediaplayer.players.ijkPlayer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The live screen's video view over IjkMediaPlayer. setVideoURI opens a new player on the URI,
 * start() plays it once it is prepared, and the loader view is hidden when playback starts.
 * Completion and errors go to the listeners set here (on the main looper). The view has no render
 * surface: the player stand-in draws nothing.
 */
public class IjkVideoView extends FrameLayout {
    private IjkMediaPlayer mMediaPlayer;
    private View mLoaderView;
    private boolean mPrepared;
    private boolean mTargetPlaying;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoaderView(View loaderView) {
        mLoaderView = loaderView;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    /** Drops the current player (keeping the wish to play) and prepares a new one on uri. */
    public void setVideoURI(Uri uri) {
        release(false);
        mMediaPlayer = new IjkMediaPlayer();
        mMediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                mPrepared = true;
                if (mTargetPlaying) startPlaying();
            }
        });
        mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
        mMediaPlayer.setOnErrorListener(mOnErrorListener);
        mMediaPlayer.setDataSource(uri.toString());
        mMediaPlayer.prepareAsync();
    }

    public void start() {
        mTargetPlaying = true;
        if (mPrepared) startPlaying();
    }

    private void startPlaying() {
        mMediaPlayer.start();
        if (mLoaderView != null) mLoaderView.setVisibility(View.INVISIBLE);
    }

    public void stopPlayback() {
        if (mMediaPlayer != null) mMediaPlayer.stop();
        release(true);
    }

    /** Releases the player; with clearTargetState the wish to play is dropped too. */
    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            mPrepared = false;
        }
        if (clearTargetState) mTargetPlaying = false;
    }

    /** Nothing plays in the background in this app, so there is nothing to stop. */
    public void stopBackgroundPlay() {
    }
}
