/*
 * Loads the selected track's subtitle file on a background AsyncTask, parses it as SRT into srt,
 * and then shows the caption that matches the player's position in a TextView, checking again
 * every 500 ms on the Handler's thread. The constructor starts the first parse, and refresh starts
 * each later one. attachMediaPlayer must run before refresh, which calls the player directly, and
 * before the poll loop can show anything. mShowSubTitle is shared by hide, show and onPostExecute
 * and decides whether a finished parse restarts the loop.
 */
package tv.obvatec.bambimediaplayer.utils.extendSubtitle;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;

import tv.obvatec.bambimediaplayer.utils.MyUtils;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.Track;

public class SubtitleProcessor {

    private  TextView mSubTextView;
    private Track mTrack;
    private Track mLocaleTrack;
    private IMediaPlayer mediaPlayer;
    /**
     * Written by the background task and read by the runnable on the Handler's thread.
     */
    public TimedTextObject srt;
    SubtitleProcessingTask subsFetchTask = null;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so this object must
     * be built on a Looper thread such as the main one.
     */
    Handler subtitleDisplayHandler = new Handler();
    // Captions are wanted from the start; the first parse's end starts the poll loop.
    private boolean mShowSubTitle=true;

    public SubtitleProcessor(TextView subTextView, Track track){
        this.mSubTextView = subTextView;
        this.mTrack = track;
        // track id 1001 marks a local subtitle track
        if(track.getId() == 1001){
            this.mLocaleTrack = track;
        }
        subsFetchTask = new SubtitleProcessingTask();
        subsFetchTask.execute();

        // Field initializers run before this body, so subtitleProcessor is already set even though
        // it is declared further down.
        Log.d("vvv","===startMySubtitleTask==="+subtitleDisplayHandler.toString() + "==="+subtitleProcessor.toString());
    }

    public void attachMediaPlayer(IMediaPlayer mediaPlayer){
        this.mediaPlayer = mediaPlayer;
        this.mediaPlayer.setSubtitle(mTrack.getId());
        if(mLocaleTrack != null){
            this.mediaPlayer.setLocaleTrack(mLocaleTrack);
        }
    }

    public void refresh(Track track){
        //1st: refresh subtitle
        mTrack=track;
        // Stops the old loop so it does not keep reading the previous srt while the new file is
        // parsed; onPostExecute restarts it if captions are still wanted.
        subtitleDisplayHandler.removeCallbacks(subtitleProcessor);
        subsFetchTask = new SubtitleProcessingTask();
        subsFetchTask.execute();
        Log.d("vvv","===refreshMySubtitleTask==="+subtitleDisplayHandler.toString() + "==="+subtitleProcessor.toString());

        //2nd: refresh mediaplayer subtitle track
        mediaPlayer.setSubtitle(mTrack.getId());
        // track id 1002 means no subtitle selected
        this.mShowSubTitle = mTrack.getId() == 1002 ? this.hide() : this.show();
    }

    public boolean hide(){
        Log.d("vvv","==hide==");
        mSubTextView.setText("");
        subtitleDisplayHandler.removeCallbacks(subtitleProcessor);
        this.mShowSubTitle = false;
        return this.mShowSubTitle;
    }

    public boolean show(){
        Log.d("vvv","==show==");
        // When already showing, no second runnable is posted, which would start a second loop;
        // otherwise the flag takes post()'s result, true once queued.
        this.mShowSubTitle = this.mShowSubTitle ? this.mShowSubTitle : subtitleDisplayHandler.post(subtitleProcessor);
        return this.mShowSubTitle;
    }

    // Fetches and parses the subtitle file in the background
    private class SubtitleProcessingTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The file is parsed only when the helper reports true; otherwise no captions are
                // kept.
                if (MyUtils.convertToUTF8(mTrack.getUrl())){
                    File file = new File(mTrack.getUrl());
                    Log.d("vvv","===parse==="+mTrack.getUrl());
                    InputStream is = new FileInputStream(file);
                    FormatSRT formatSRT = new FormatSRT();
                    srt = formatSRT.parseFile("test.srt", is);
                }else{
                    srt=null;
                }

            } catch (Exception e) {
                // On failure no captions are shown, not those of the previous track.
                srt = null;
                e.printStackTrace();
                Log.e("vvv","parse subtitle error");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Starts the one poll loop, unless hide() was called meanwhile.
            if (mShowSubTitle) {
                // Removing before posting keeps at most one loop queued.
                subtitleDisplayHandler.removeCallbacks(subtitleProcessor);
                subtitleDisplayHandler.post(subtitleProcessor);
            }
            super.onPostExecute(result);
        }
    }

    // Shows the caption matching the current playback position, rescheduling itself
    private Runnable subtitleProcessor = new Runnable() {
        @Override
        public void run() {
            if(mediaPlayer == null || srt == null){
                // Returning here does not reschedule, so the loop ends until show() or another
                // finished parse posts it again.
                return;
            }
            long currentPosition = mediaPlayer.getCurrentPosition();
            Collection<Caption> subs = srt.captions.values();

            // Captions are scanned in srt.captions' iteration order: with [1000-2000] and
            // [3000-4000] at 2500 ms the first hides the view and nothing matches; at 3500 ms the
            // first hides and the second is shown.
            for (Caption caption : subs) {
                if (currentPosition >= caption.start.mseconds && currentPosition <= caption.end.mseconds) {
                    onTimedText(caption);
                    break;
                }
                if (currentPosition > caption.end.mseconds) {
                    onTimedText(null);
                }
            }
            // Rescheduled whether or not a caption matched.
            subtitleDisplayHandler.postDelayed(this, 500);
        }
    };

    private void onTimedText(final Caption text) {

        if (text == null) {
            // The old text stays; INVISIBLE only hides it while keeping its layout space.
            mSubTextView.setVisibility(View.INVISIBLE);
            return;
        }

        mSubTextView.setText(Html.fromHtml(text.content));
        mSubTextView.setVisibility(View.VISIBLE);
    }
}
