/*
 * Shows subtitle tracks as radio buttons, lets the user search online subtitles by keywords, and
 * downloads a searched subtitle when its button is picked. The caller sets tracks, selection and
 * keys through the chained setters before the view is made. SubtitleTracks then holds the off
 * track (id 1002), the local track (id 1001) and the search results. A search runs in
 * SearchSubtitleTask: the UI is reset on the main thread, then doSearchSubtitle fills
 * SubtitleTracks on a background thread. Each added track is queued and posted to a Handler that
 * makes its button on the thread that built SubtitleTracks, and DownSubtitleTask fetches the
 * chosen file in the background.
 */
package tv.obvatec.bambimediaplayer.setting;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.wang.avi.AVLoadingIndicatorView;

import go.subtitle.Subtitle;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import tv.obvatec.bambimediaplayer.ObvatecApplication;
import tv.obvatec.bambimediaplayer.R;
import tv.obvatec.bambimediaplayer.utils.MyUtils;
import tv.danmaku.ijk.media.player.Track;

public class TrackListFragment extends Fragment{

    RadioGroup group;
    private int mSelected;
    private SubtitleTracks mTracks;
    Subtitle.SubtitleManager subtitleManager;
    private final String TAG = TrackListFragment.class.getSimpleName();
    ImageView searchButton;
    private View mView = null;
    private String searchKeys =null;
    TextView resultCountView;

    /**
     * Must be called before onCreateView, which walks mTracks; the list is split by id into the
     * off track, the local track and the rest.
     */
    public TrackListFragment setTracks(ArrayList<Track> tracks){
        mTracks = new SubtitleTracks(tracks);
        return this;
    }

    public TrackListFragment setSelected(int selected){
        mSelected = selected;
        return this;
    }

    /**
     * Null or blank keys leave searchKeys null, which hides the search bar and wires no search
     * listeners in onCreateView.
     */
    public TrackListFragment setSearchKeys(String keys){
        if(keys != null && !keys.trim().isEmpty())
            searchKeys = keys;
        return this;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // A second call returns the view built the first time, keeping its buttons and search
        // results instead of inflating and adding them again.
        if(mView != null){
            return mView;
        }
        else {
            ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_track_select, container, false);
            mView = root;
            group = (RadioGroup) mView.findViewById(R.id.track_list_view);

            // Buttons are added in get() order: off track, local track, then any search results
            // already held. Each button id is the track id, so the group's checked id is the
            // chosen track.
            for (int i = 0; i < mTracks.size(); i++) {
                Track t = mTracks.get(i);
                RadioButton radio = new RadioButton(getActivity());
                radio.setId(t.getId());
                radio.setText(t.getName());
                radio.setButtonDrawable(R.drawable.track_selector);
                // An mSelected that matches no id, such as -1, leaves every button unchecked.
                if (mSelected == t.getId()) {
                    radio.setChecked(true);
                }
                radio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // only searched subtitles (id >= 2000) need to be downloaded
                        if (((RadioButton) v).isChecked() && v.getId() >= 2000) {
                            DownSubtitleTask downSubtitleTask = new DownSubtitleTask();
                            downSubtitleTask.execute(v.getId());
                        }
                    }
                });
                group.addView(radio);
            }
            ViewGroup searchBar = (ViewGroup) root.findViewById(R.id.search_subtitle_bar);
            searchBar.setVisibility(searchKeys != null ? View.VISIBLE : View.GONE);
            EditText et = (EditText) root.findViewById(R.id.subtitle_keys);
            searchButton = (ImageView) root.findViewById(R.id.search_button);
            resultCountView = (TextView) root.findViewById(R.id.search_text);
            if (searchKeys != null) {
                et.setText(searchKeys);
                et.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Only a MENU key press starts a search; returning false lets every key,
                        // MENU included, go on to the EditText's normal handling.
                        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_MENU) {
                            SearchSubtitleTask task = new SearchSubtitleTask();
                            task.execute();
                        }
                        return false;
                    }
                });
                searchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SearchSubtitleTask task = new SearchSubtitleTask();
                        task.execute();
                    }
                });
            }
        }
        return mView;
	}

    public ArrayList<Track> getTracks() {
        return mTracks.getTracks();
    }

    public String getSearchKeys() {
        return searchKeys;
    }

    /**
     * Runs on the background thread of SearchSubtitleTask, so it touches no view itself; each srt
     * item goes through mTracks.add, which hands its button to the UI thread.
     */
    private void doSearchSubtitle(){
        Log.d("vvv", "==============doSearchSubtitle=============");
        subtitleManager = Subtitle.GetSubtitleManager();
        subtitleManager.SearchSubtitle(searchKeys);
        /**
         * SubtitleManager.Get() 直接返回的是字幕包
         * SubtitlePackage.Get() 返回的是字幕文件
         */
        for (int j = 0; j < subtitleManager.Count(); j++) {

            Subtitle.SubtitlePackage subtitlePackage = subtitleManager.Get(j);
            subtitlePackage.RefreshItemList();
            for (int i = 0; i < subtitlePackage.Count(); i++) {
                Subtitle.SubtitleItem subtitleItem = subtitlePackage.Get(i);
                String url = subtitleItem.getUrl();
                // The extension is the text after the last dot; a URL with no dot yields the whole
                // URL, and the match is case-sensitive, so such items and "SRT" ones are skipped.
                String extension = url.substring(url.lastIndexOf(".") + 1, url.length());
                if ("srt".equals(extension)) {
                    // Id is 2000 plus 100 per package plus the item index: package j=1, item i=3
                    // gives id 2103, name "[2-4]" plus the title, and local path s-2103. Ids of
                    // 2000 and up mark searched tracks for the click handler.
                    Track t = new Track(j*100+2000+i, "[" + (j+1) + "-" + (i+1) + "]" + subtitleItem.getTitle(), ObvatecApplication.getTempDir()+"/subtitle/s-"+(j*100+2000+i), subtitleItem.getUrl());
                    mTracks.add(t);
                }
            }
        }
    }

    /**
     * 字幕轨道列表：1002 为关闭字幕，1001 为本地字幕，其余为搜索结果
     */
    private class SubtitleTracks {
        /**
         * Message code meaning one queued track is ready for its button.
         */
        protected static final int ADD_TRACK = 101;
        int searchResultNum = 0;
        /**
         * Tracks waiting for their button; every add here is paired with one ADD_TRACK message, so
         * each message polls one track.
         */
        private ConcurrentLinkedQueue<Track> trackQueue = new ConcurrentLinkedQueue<>();
        ArrayList<Track> mSearchTracks = new ArrayList<>();
        Track mLocalTrack = null;
        Track mDisableTrack = null;
        /**
         * Number of special tracks present; get() and size() use it as the index of the first
         * search result.
         */
        int specialTrackCount = 0;
        // adds queued tracks as radio buttons on the UI thread
        protected Handler addSubtitleHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case ADD_TRACK: {
                        Track t = trackQueue.poll();
                        addRadio(t);
                        break;
                    }
                    default:
                        break;
                }
            }
        };

        /**
         * Ids 1002 and 1001 become the special tracks; any other id, including an earlier search
         * result, becomes a search track.
         */
        SubtitleTracks(ArrayList<Track> tracks) {
            for (Track track : tracks) {
                if (track.getId() == 1002) {
                    mDisableTrack = track;
                    specialTrackCount++;
                    continue;
                }
                if (track.getId() == 1001) {
                    mLocalTrack = track;
                    specialTrackCount++;
                    continue;
                }
                mSearchTracks.add(track);
            }
        }

        /**
         * Gives the number of buttons onCreateView makes: search results plus special tracks.
         */
        protected synchronized int size() {
            return mSearchTracks.size() + specialTrackCount;
        }

        protected void showResult() {
            resultCountView.setText("" + searchResultNum);
        }

        /**
         * Re-queues the special tracks after the group was emptied, off track first, so they come
         * back above the new results.
         */
        public void addSpecialTracks() {
            if (mDisableTrack != null) {
                trackQueue.add(mDisableTrack);
                addSubtitleHandler.sendEmptyMessage(ADD_TRACK);
            }
            if (mLocalTrack != null) {
                trackQueue.add(mLocalTrack);
                addSubtitleHandler.sendEmptyMessage(ADD_TRACK);
            }
        }

        /**
         * Runs on the Handler's thread; a null track, from polling an empty queue, is ignored. The
         * count text is refreshed with each button, so it grows while results arrive.
         */
        public void addRadio(Track track) {
            if (track != null) {
                Context context = getActivity();
                RadioButton radio = new RadioButton(context);
                radio.setId(track.getId());
                radio.setText(track.getName());
                radio.setButtonDrawable(R.drawable.track_selector);
                if (mSelected == track.getId()) {
                    radio.setChecked(true);
                }
                radio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (((RadioButton) v).isChecked()) {
                            DownSubtitleTask downSubtitleTask = new DownSubtitleTask();
                            downSubtitleTask.execute(v.getId());
                        }
                    }
                });
                group.addView(radio);
                resultCountView.setText("" + searchResultNum);
            }
        }

        /**
         * Indices below specialTrackCount give the special tracks, the off track first when there
         * is one, then the local track. Indices from specialTrackCount up to size()-1 give search
         * results. Anything else gives null.
         */
        protected synchronized Track get(int index) {
            return index == 0 && mDisableTrack != null ? mDisableTrack
                    : index >= 0 && index < specialTrackCount ? mLocalTrack
                    : index >= specialTrackCount && index < size() ? mSearchTracks.get(index - specialTrackCount) : null;
        }

        /**
         * Builds a new list in display order, so callers can iterate it while a search keeps
         * adding.
         */
        protected synchronized ArrayList<Track> getTracks() {
            ArrayList<Track> list = new ArrayList<>();
            if (mDisableTrack != null) {
                list.add(mDisableTrack);
            }
            if (mLocalTrack != null) {
                list.add(mLocalTrack);
            }
            list.addAll(mSearchTracks);
            return list;
        }

        protected int getOffset() {
            return specialTrackCount;
        }

        /**
         * Special tracks and specialTrackCount are kept. Only search results and their count are
         * reset.
         */
        protected synchronized void clearSearchSubtitle() {
            searchResultNum = 0;
            mSearchTracks.clear();
        }

        /**
         * The first result adds an off track if none exists, so a searched subtitle can still be
         * switched off. specialTrackCount grows to match.
         */
        protected synchronized void add(Track t) {
            if (mDisableTrack == null) {
                mDisableTrack = new Track(1002, getResources().getString(R.string.track_disable));
                specialTrackCount++;
                trackQueue.add(mDisableTrack);
                addSubtitleHandler.sendEmptyMessage(ADD_TRACK);
            }
            mSearchTracks.add(t);
            searchResultNum++;
            trackQueue.add(t);
            addSubtitleHandler.sendEmptyMessage(ADD_TRACK);
        }
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker, so the
     * view reset happens before any result is queued.
     */
    private class SearchSubtitleTask extends AsyncTask<Void, Void, Void> {
        RadioGroup group;

        protected SearchSubtitleTask(){
            group = (RadioGroup) mView.findViewById(R.id.track_list_view);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AVLoadingIndicatorView loader = (AVLoadingIndicatorView)mView.findViewById(R.id.subtitle_search_loader);
            loader.setVisibility(View.VISIBLE);
            EditText et = (EditText) mView.findViewById(R.id.subtitle_keys);
            // The edited text replaces searchKeys, so getSearchKeys reports the keys of the last
            // search.
            searchKeys = et.getText().toString();
            // All buttons are removed and results cleared before the special tracks are re-queued,
            // so nothing from the previous search is shown twice.
            group.removeAllViews();
            mTracks.clearSearchSubtitle();
            mTracks.addSpecialTracks();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Any exception from the search is only printed; onPostExecute still hides the loader
            // and shows the count found so far.
            try {
                doSearchSubtitle();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            AVLoadingIndicatorView loader = (AVLoadingIndicatorView)mView.findViewById(R.id.subtitle_search_loader);
            loader.setVisibility(View.GONE);
            mTracks.showResult();
        }
    }

    /**
     * 下载字幕
     */
    public class DownSubtitleTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
            // Takes the clicked track id and skips the special ids. The id is looked up in a fresh
            // snapshot of all tracks, and its remote URL is saved to the same s-<id> path under
            // the temp dir that doSearchSubtitle gave the track. An id with no matching track does
            // nothing.
            int trackId = params[0];
            if (trackId != 1002 && trackId != 1001) {
                for(Track t:mTracks.getTracks()){
                    if(t.getId() == trackId){
                        MyUtils.downloadFile(t.getRemoteUrl(), ObvatecApplication.getTempDir() + "/subtitle/s-" + trackId);
                        Log.d("vvv", "====" + ObvatecApplication.getTempDir() + "/subtitle/s-" + trackId);
                        return null;
                    }
                }
            }
            return null;
        }
    }
}
