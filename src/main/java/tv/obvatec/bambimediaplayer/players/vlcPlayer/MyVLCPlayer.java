/*
 * Wraps a libvlc MediaPlayer behind the app's AbstractMediaPlayer interface. Each instance lazily
 * builds its own LibVLC through getPlayerLib and creates the MediaPlayer from it in the
 * constructor. prepare then attaches the video output, registers this object for vout and player
 * events, and loads the Uri as a Media. Playback events and layout changes go to the
 * BaseEventListener given by setBaseEventListener. Track methods take a type code of 0 for video,
 * 1 for audio and 2 for subtitles. release hands the whole teardown of player, media and library
 * to a background task.
 */
package tv.obvatec.bambimediaplayer.players.vlcPlayer;

import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.HWDecoderUtil;
import org.videolan.libvlc.util.VLCUtil;

import tv.obvatec.bambimediaplayer.ObvatecApplication;
import tv.obvatec.bambimediaplayer.R;
import tv.obvatec.bambimediaplayer.players.AbstractMediaPlayer;
import tv.obvatec.bambimediaplayer.players.IMediaPlayer;
import tv.obvatec.bambimediaplayer.utils.MyUtils;
import tv.obvatec.bambimediaplayer.utils.Preferences;
import tv.obvatec.bambimediaplayer.utils.VLCOptions;
import tv.danmaku.ijk.media.player.Track;

public class MyVLCPlayer extends AbstractMediaPlayer implements IVLCVout.Callback,MediaPlayer.EventListener, LibVLC.HardwareAccelerationError {
    final String TAG = "MyVLCPlayer";
    /**
     * Built from this instance's LibVLC in the constructor, so getPlayerLib has already run, and
     * may have thrown, before any other method can be reached.
     */
    private final MediaPlayer mPlayer;
    private Uri uri;

    private IMediaPlayer.BaseEventListener baseEventListener;

    /**
     * Created on the first getPlayerLib call and set back to null by releaseLib; both methods are
     * synchronized on this object, so only one thread at a time touches it.
     */
    private LibVLC mLibVLC = null;
    /**
     * Throws IllegalStateException from getPlayerLib when the CPU cannot run libvlc; the Uri is
     * only stored here and is loaded in prepare.
     */
    public MyVLCPlayer(Uri uri) {
        Log.i(TAG, "new player.....");
        this.uri=uri;
        mPlayer = new MediaPlayer(getPlayerLib());
    }

    @Override
    public void play() {
        mPlayer.play();

    }

    @Override
    public void pause() {
        mPlayer.pause();
    }

    /**
     * Pauses but keeps the media open (libvlc's stop would drop it and the position with it), so
     * the play() that follows VideoActivity's onStop resumes where it stopped; release() stops.
     */
    @Override
    public void stop() {
        mPlayer.pause();
    }

    @Override
    public void release() {
        if(mPlayer!=null) {


            // Teardown runs through ObvatecApplication.runBackground, so the Runnable captures the
            // player in a final local.
            final MediaPlayer player = mPlayer;
            Runnable doRelease = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "doReleasePlayer.............");
                    player.getVLCVout().detachViews();
                    // Read before setMedia(null) so the Media can still be released after the
                    // player has let go of it.
                    Media media = player.getMedia();
                    // Callbacks and the event listener are removed before stopping, so no layout
                    // or playback event reaches this object while the player is torn down.
                    player.getVLCVout().removeCallback(MyVLCPlayer.this);
                    player.setEventListener(null);
                    player.stop();
                    player.setMedia(null);
                    player.release();
                    Log.i(TAG, "set mMediaPlayer=null");
                    Log.i(TAG, "detachViews");
                    if (media != null) {
                        media.release();
                    }
                    // The library goes last because the player and the media were both created
                    // from it.
                    releaseLib();
                    Log.d(TAG, "=====================finish=====================");
                }
            };
            // Returns at once and the teardown runs later on the background thread, so this player
            // must not be used after the call.
            ObvatecApplication.runBackground(doRelease);
        }
    }

    @Override
    public void setSurface(SurfaceHolder holder) {
        mPlayer.getVLCVout().setVideoSurface(holder.getSurface(), holder);
    }
    @Override
    public boolean setSubtitleFile(String path)
    {
        // An empty path, as MyUtils.isEmpty judges it, returns false without calling libvlc;
        // otherwise libvlc's own result is returned.
        if(MyUtils.isEmpty(path)){
            return false;
        }
        return mPlayer.setSubtitleFile(path);
    }
    @Override
    public int getTrackCount(int type) {
        int count=0;
        // An unknown type code leaves the count at 0.
        if(1==type){
            count=mPlayer.getAudioTracksCount();
        }else if(0==type){
            count=mPlayer.getVideoTracksCount();
        }else if(2==type){
            count=mPlayer.getSpuTracksCount();
        }
        return count;
    }

    @Override
    public int getSelectedTrack(int type) {
        int trackId=0;
        if(1==type){
            trackId=mPlayer.getAudioTrack();
        }else if(0==type){
            trackId=mPlayer.getVideoTrack();
        }else if(2==type){
            trackId=mPlayer.getSpuTrack();
        }
        return trackId;
    }

    @Override
    public void setSelectedTrack(int type, int index) {
        // 1002 stands for "subtitles off", which libvlc expects as -1
        if(index==1002)index=-1;
        // The 1002 mapping runs before the type check, so it also applies to audio and video
        // indexes; an unknown type does nothing.
        if(1==type){
             mPlayer.setAudioTrack(index);
        }else if(0==type){
             mPlayer.setVideoTrack(index);
        }else if(2==type){
             mPlayer.setSpuTrack(index);
        }
    }

    @Override
    public void prepare() {
        // The vout callback, views and event listener are all registered before setMedia, so this
        // object is in place before any event for the new media can fire.
        mPlayer.getVLCVout().addCallback(this);
        mPlayer.getVLCVout().attachViews();
        mPlayer.setEventListener(this);
        // getPlayerLib returns the LibVLC made in the constructor unless releaseLib has run since,
        // in which case it builds a new one.
        final Media m = new Media(getPlayerLib(), this.uri);
        // Hardware decoding follows Preferences.pref_isHw and is off by default.
        final boolean doHw= Preferences.getPreferences(ObvatecApplication.getInstance()).getBoolean(Preferences.pref_isHw, false);
        m.setHWDecoderEnabled(doHw, true);
        mPlayer.setMedia(m);

    }

    @Override
    public void seekTo(long time) {
        // Converts a time to libvlc's 0..1 position: seeking to 30000 in a media of length 120000
        // sets 0.25. With a length of 0 or less the call does nothing, which avoids a division by
        // zero.
        if(mPlayer.getLength()>0) {
            mPlayer.setPosition((float) time / mPlayer.getLength());
        }
    }

    @Override
    public boolean setPosition(float pos) {
        // pos is passed straight through as a fraction of the length, and the result is always
        // true.
        mPlayer.setPosition(pos);
        return true;
    }

    @Override
    public int getPlaybackState() {
        return 0;
    }

    @Override
    public long getDuration() {
        return mPlayer.getLength();
    }

    @Override
    public long getCurrentTime() {
        return mPlayer.getTime();
    }

    @Override
    public float getPosition() {
        return mPlayer.getPosition();
    }

    @Override
    public ArrayList<Track> getTracks(int type) {
        ArrayList<Track>list=new ArrayList<>();
        // Starts as an empty array so an unknown type code yields an empty list.
        MediaPlayer.TrackDescription[] trackDescriptions = new MediaPlayer.TrackDescription[0];
        if(1==type){
            trackDescriptions= mPlayer.getAudioTracks();
        }else if(0==type){
            trackDescriptions= mPlayer.getVideoTracks();
        }else if(2==type){
            trackDescriptions= mPlayer.getSpuTracks();
        }
        // A null result from libvlc gives an empty list.
        if(trackDescriptions==null)return list;
        for(MediaPlayer.TrackDescription t: trackDescriptions){
            // shorten the cache path of added subtitle files
            String trackName=t.name;
            // The regex drops the cache directory together with the 32 characters after it, so a
            // subtitle stored as /data/x/cache/tmp/subtitle/ plus a 32-character name is listed as
            // /data/x|Addition.
            trackName=trackName.replaceAll("/cache/tmp/subtitle/"+".{32}","|Addition");
            boolean isOverLength=false;
            // Names over 48 characters become the first 16, an ellipsis and the last 30, so a
            // 60-character name shrinks to 49 characters.
            if(trackName.length()>48){
                isOverLength=true;
            }
            // The -1 entry is listed as 1002, which setSelectedTrack turns back into -1.
            int id = t.id==-1?1002 :t.id;
            if(isOverLength){
                trackName= trackName.substring(0,16) + "..." + trackName.substring(trackName.length()-30,trackName.length());
            }
            list.add(new Track(id, trackName));
        }
        return list;
    }

    public void setSubtitlesView(SurfaceView view) {
        // Where libvlc can draw subtitles on their own surface, the view is only made a
        // translucent overlay above the video; otherwise it is handed to the vout as its subtitles
        // view.
        if(HWDecoderUtil.HAS_SUBTITLES_SURFACE) {
            view.setZOrderMediaOverlay(true);
            view.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        } else {
            mPlayer.getVLCVout().setSubtitlesView(view);
        }
    }

    @Override
    public int getBufferedPercentage() {
        return 0;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if(playWhenReady){
            mPlayer.play();
        }else {
            mPlayer.pause();
        }
    }

    public boolean isSeekAble() {
        return mPlayer.isSeekable();
    }

    @Override
    public void setSubtitleView(TextView subtitleView) {

    }

    @Override
    public void reset() {

    }

    @Override
    public void setBaseEventListener(IMediaPlayer.BaseEventListener listener) {
        baseEventListener=listener;
    }

    @Override
    public void setSurface(Surface surface) {

    }

    /**
     * Creates the library on first call: it checks the CPU and throws IllegalStateException with
     * libvlc's error message if the CPU is unsupported, then builds LibVLC from VLCOptions and
     * registers this object for hardware acceleration errors.
     */
    synchronized public LibVLC getPlayerLib() throws IllegalStateException {
        if (mLibVLC == null) {
            final Context context = ObvatecApplication.getInstance();
            if (!VLCUtil.hasCompatibleCPU(context)) {
                throw new IllegalStateException("LibVLC initialisation failed: " + VLCUtil.getErrorMsg());
            }
            mLibVLC = new LibVLC(VLCOptions.getLibOptions());

            // The native crash listener is set statically on LibVLC, so each new library replaces
            // it; on a crash it shows a toast and kills the whole app process.
            LibVLC.setOnNativeCrashListener(new LibVLC.OnNativeCrashListener() {
                @Override
                public void onNativeCrash() {
                    Toast.makeText(context, R.string.error_not_compatible, Toast.LENGTH_SHORT).show();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
            mLibVLC.setOnHardwareAccelerationError(this);
        }
        return mLibVLC;
    }

    @Override
    public void onNewLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        Log.d("vvv","onNewLayout");
        // The ratio uses float division, so sarNum 4 and sarDen 3 give 1.333, and a zero sarDen
        // yields Infinity or NaN instead of throwing.
        if(baseEventListener !=null) baseEventListener.onChangeSize(width,height,(float)sarNum/sarDen);
    }

    @Override
    public void onSurfacesCreated(IVLCVout vout) {
        Log.d("vvv","onSurfacesCreated");
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {
        Log.d("vvv","onSurfacesDestroyed");
    }

    @Override
    public void eventHardwareAccelerationError() {

    }
    synchronized public void releaseLib() {
        if (mLibVLC != null) {

            // The hardware error callback is cleared before release so no error can be reported to
            // this player during or after release.
            mLibVLC.setOnHardwareAccelerationError(null);

            mLibVLC.release();
            mLibVLC = null;
        }
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        // Only Playing, EndReached and SeekableChanged reach the listener, SeekableChanged being
        // the event that triggers onPreparing; none of these calls checks for null, so
        // setBaseEventListener must be called before playback starts.
        switch (event.type) {
            case MediaPlayer.Event.Playing:
                Log.d("vvv", "Playing");
                baseEventListener.onStartPlaying();
                break;
            case MediaPlayer.Event.Paused:
                break;
            case MediaPlayer.Event.Stopped:
                break;
            case MediaPlayer.Event.EndReached:
                baseEventListener.onEnd();
                break;
            case MediaPlayer.Event.EncounteredError:
                break;
            case MediaPlayer.Event.TimeChanged:
                break;
            case MediaPlayer.Event.PositionChanged:
                break;
            case MediaPlayer.Event.Opening:
                Log.d("vvv", "Opening");
                break;
            case MediaPlayer.Event.Buffering:
                break;
            case MediaPlayer.Event.SeekableChanged:
                Log.d("vvv", "SeekableChanged");
                baseEventListener.onPreparing();
                break;
            case MediaPlayer.Event.PausableChanged:
                break;
        }
    }
}
