package tv.obvatec.bambimediaplayer.players.mediaPlayer;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.ArrayList;

import tv.obvatec.bambimediaplayer.ObvatecApplication;
import tv.obvatec.bambimediaplayer.players.AbstractMediaPlayer;
import tv.obvatec.bambimediaplayer.utils.MyUtils;
import tv.danmaku.ijk.media.player.Track;

/**
 * Adapts android.media.MediaPlayer to IMediaPlayer. Type codes 0, 1 and 2 are its video, audio and
 * timed-text tracks; track ids are indexes into its track list. Events: onChangeSize when prepared;
 * onPreparing once, when playback first starts (so a position chosen before, as in the resume
 * dialog, can be applied from it); onStartPlaying at each start; onEnd at completion; onError on an
 * error, including a source that cannot be set.
 */
public class MyMediaPlayer extends AbstractMediaPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final int[] TRACK_TYPES = {MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO,
            MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT};
    private final MediaPlayer player = new MediaPlayer();
    private final Uri uri;
    private boolean prepared;
    private boolean playWhenReady;
    private boolean preparingReported;

    public MyMediaPlayer(Uri uri) {
        this.uri = uri;
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public void prepare() {
        try {
            player.setDataSource(ObvatecApplication.getInstance(), uri);
            player.prepareAsync();
        } catch (Exception e) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            });
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        applyPendingPosition();
        if (listener != null) listener.onChangeSize(mp.getVideoWidth(), mp.getVideoHeight(), 1f);
        setPlayWhenReady(playWhenReady);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (!prepared) return;
        if (!playWhenReady) {
            if (player.isPlaying()) player.pause();
            return;
        }
        if (!preparingReported && listener != null) {
            preparingReported = true;
            listener.onPreparing();
            // onPreparing may have released this player (VideoActivity switches players there).
            if (!prepared) return;
        }
        player.start();
        if (listener != null) listener.onStartPlaying();
    }

    @Override
    public void play() {
        setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        setPlayWhenReady(false);
    }

    /**
     * Pauses but stays prepared (MediaPlayer's own stop would need a new prepare), so the play()
     * that follows VideoActivity's onStop resumes where it stopped.
     */
    @Override
    public void stop() {
        setPlayWhenReady(false);
    }

    @Override
    public void release() {
        prepared = false;
        player.release();
    }

    @Override
    public void setSurface(SurfaceHolder holder) {
        player.setDisplay(holder);
    }

    @Override
    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    @Override
    public void seekTo(long time) {
        if (prepared) player.seekTo((int) time);
    }

    @Override
    public long getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    @Override
    public long getCurrentTime() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    /** Adds an SRT file as a timed-text track; this needs the prepared state. */
    @Override
    public boolean setSubtitleFile(String path) {
        if (MyUtils.isEmpty(path) || !prepared) {
            return false;
        }
        try {
            player.addTimedTextSource(path, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public int getTrackCount(int type) {
        return getTracks(type).size();
    }

    @Override
    public ArrayList<Track> getTracks(int type) {
        ArrayList<Track> list = new ArrayList<>();
        MediaPlayer.TrackInfo[] info = prepared ? player.getTrackInfo() : new MediaPlayer.TrackInfo[0];
        for (int i = 0; i < info.length; i++) {
            if (info[i].getTrackType() == TRACK_TYPES[type]) {
                list.add(new Track(i, info[i].getLanguage()));
            }
        }
        return list;
    }

    @Override
    public int getSelectedTrack(int type) {
        return prepared ? player.getSelectedTrack(TRACK_TYPES[type]) : -1;
    }

    /**
     * 1002 turns the subtitles off. Any other index that names no track of that type is ignored.
     */
    @Override
    public void setSelectedTrack(int type, int index) {
        if (!prepared) return;
        if (type == 2 && index == 1002) {
            int selected = player.getSelectedTrack(TRACK_TYPES[type]);
            if (selected >= 0) player.deselectTrack(selected);
            return;
        }
        for (Track t : getTracks(type)) {
            if (t.getId() == index) player.selectTrack(index);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (listener != null) listener.onEnd();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (listener != null) listener.onError();
        return true;
    }
}
