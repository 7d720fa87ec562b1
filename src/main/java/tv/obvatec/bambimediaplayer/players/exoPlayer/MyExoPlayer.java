package tv.obvatec.bambimediaplayer.players.exoPlayer;

import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaFormat;

import java.io.File;
import java.util.ArrayList;

import tv.obvatec.bambimediaplayer.ObvatecApplication;
import tv.obvatec.bambimediaplayer.R;
import tv.obvatec.bambimediaplayer.players.AbstractMediaPlayer;
import tv.obvatec.bambimediaplayer.utils.MyUtils;
import tv.danmaku.ijk.media.player.Track;

/**
 * Adapts ExoPlayer to IMediaPlayer. Renderer 0 plays video and renderer 1 audio; a subtitle file is
 * only kept here as track 1001, since VideoActivity parses and shows it itself.
 * Events: onChangeSize at the first READY state; onPreparing once, at the first READY state while
 * play-when-ready is set, so a position chosen before playback starts (the resume dialog) can be
 * applied from it; onStartPlaying at each READY state while playing; onEnd at ENDED; onError when
 * the source cannot be played.
 */
public class MyExoPlayer extends AbstractMediaPlayer implements ExoPlayer.Listener {
    private static final int RENDERER_COUNT = 2;
    private final ExoPlayer player = ExoPlayer.Factory.newInstance(RENDERER_COUNT);
    private final Uri uri;
    private boolean sizeReported;
    private boolean preparingReported;
    private boolean backgrounded;
    private int videoTrackToRestore;
    private String subtitleFile;
    private int subtitleTrack = 1002;

    /**
     * contentType is a Util.TYPE_* value. The ExoPlayer stand-in opens every type the same way, so
     * it selects nothing here.
     */
    public MyExoPlayer(Uri uri, int contentType) {
        this.uri = uri;
        player.addListener(this);
    }

    @Override
    public void prepare() {
        player.prepare(uri);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    @Override
    public void play() {
        player.setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        player.setPlayWhenReady(false);
    }

    /**
     * Pauses but keeps the source prepared (ExoPlayer's own stop would drop it), so the play() that
     * follows VideoActivity's onStop resumes where it stopped.
     */
    @Override
    public void stop() {
        player.setPlayWhenReady(false);
    }

    @Override
    public void release() {
        player.release();
    }

    @Override
    public void setSurface(SurfaceHolder holder) {
        setSurface(holder.getSurface());
    }

    @Override
    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    /**
     * While backgrounded the video track is disabled (audio goes on); it is restored afterwards.
     */
    public void setBackgrounded(boolean backgrounded) {
        if (this.backgrounded == backgrounded) return;
        this.backgrounded = backgrounded;
        if (backgrounded) {
            videoTrackToRestore = player.getSelectedTrack(0);
            player.setSelectedTrack(0, ExoPlayer.TRACK_DISABLED);
        } else {
            player.setSelectedTrack(0, videoTrackToRestore);
        }
    }

    @Override
    public void seekTo(long time) {
        player.seekTo(time);
    }

    @Override
    public long getDuration() {
        return Math.max(0, player.getDuration());
    }

    @Override
    public long getCurrentTime() {
        return player.getCurrentPosition();
    }

    @Override
    public boolean setSubtitleFile(String path) {
        if (MyUtils.isEmpty(path)) {
            return false;
        }
        subtitleFile = path;
        subtitleTrack = 1001;
        return true;
    }

    @Override
    public int getTrackCount(int type) {
        if (type == 2) {
            return subtitleFile == null ? 0 : 1;
        }
        return type == 0 || type == 1 ? player.getTrackCount(type) : 0;
    }

    /**
     * Subtitles: the "off" track 1002 and the local file 1001, or nothing without a file.
     */
    @Override
    public ArrayList<Track> getTracks(int type) {
        ArrayList<Track> list = new ArrayList<>();
        if (type == 2) {
            if (subtitleFile != null) {
                list.add(new Track(1002, ObvatecApplication.getInstance().getString(R.string.track_disable)));
                list.add(new Track(1001, new File(subtitleFile).getName(), subtitleFile, null));
            }
        } else {
            for (int i = 0; i < getTrackCount(type); i++) {
                list.add(new Track(i, player.getTrackFormat(type, i).mimeType));
            }
        }
        return list;
    }

    @Override
    public int getSelectedTrack(int type) {
        if (type == 2) {
            return subtitleTrack;
        }
        return type == 0 || type == 1 ? player.getSelectedTrack(type) : -1;
    }

    /**
     * An index that names no track of that type is ignored (VideoActivity passes 1002 for audio
     * when no audio track was selected).
     */
    @Override
    public void setSelectedTrack(int type, int index) {
        if (type == 2) {
            subtitleTrack = index;
        } else if (index >= 0 && index < getTrackCount(type)) {
            player.setSelectedTrack(type, index);
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (listener == null) return;
        if (playbackState == ExoPlayer.STATE_READY) {
            if (!sizeReported) {
                sizeReported = true;
                applyPendingPosition();
                MediaFormat format = player.getTrackFormat(0, 0);
                listener.onChangeSize(format.width, format.height, format.pixelWidthHeightRatio);
            }
            if (playWhenReady) {
                if (!preparingReported) {
                    preparingReported = true;
                    listener.onPreparing();
                }
                // onPreparing may have replaced this player (VideoActivity switches players there).
                if (listener != null) listener.onStartPlaying();
            }
        } else if (playbackState == ExoPlayer.STATE_ENDED) {
            listener.onEnd();
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        if (listener != null) listener.onError();
    }
}
