/*
 * Shows the contents of a playlist from a local-share server as a list or grid, and lets the user
 * queue an item for download. onCreate reads the server id, address, port, playlist path and title
 * from the launching intent, builds the adapter from them, sets up the RecyclerView and then
 * starts a background refresh. The loading indicator stays visible from refreshFileInfoList until
 * the task's onPostExecute. A context-menu choice turns the adapter's current item into a download
 * task tagged with the stored server id.
 */
package tv.obvatec.bambimediaplayer.Activity.LocalShare;

import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.umeng.analytics.MobclickAgent;
import com.wang.avi.AVLoadingIndicatorView;

import go.obvatec.Obvatec;
import go.downloader.Downloader;

import tv.obvatec.bambimediaplayer.ObvatecApplication;
import tv.obvatec.bambimediaplayer.R;
import tv.obvatec.bambimediaplayer.adapters.PlaylistAdapter;
import tv.obvatec.bambimediaplayer.utils.MyUtils;

public class PlaylistActivity extends AppCompatActivity {
    public RecyclerView recyclerView;
    public PlaylistAdapter playlistAdapter;

    public static final String TitleTag = "TitleTag";
    public static final String PlaylistPathTag = "PlaylistPathTag";
    public static final String ServerAddressTag = "ServerAddressTag";
    public static final String ServerPortTag = "ServerPortTag";
    public static final String ServerIdTag = "ServerIdTag";

    public String mTitle;
    public TextView mTitleTextView;

    /**
     * Kept beyond onCreate because onContextItemSelected passes it to every download task it
     * creates.
     */
    private String serverId;

    public AVLoadingIndicatorView mLoadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fresco has to be initialised before any of its image views are inflated, so this call
        // comes before setContentView.
        Fresco.initialize(ObvatecApplication.getInstance());
        setContentView(R.layout.recyclerview_layout);

        mLoadingView = (AVLoadingIndicatorView) this.findViewById(R.id.avloadingIndicatorView);
        mTitleTextView = (TextView) this.findViewById(R.id.textViewTitle);

        serverId = getIntent().getStringExtra(ServerIdTag);
        String serverAddress = getIntent().getStringExtra(ServerAddressTag);
        String playlistPath = getIntent().getStringExtra(PlaylistPathTag);
        // The port arrives as a long extra and is narrowed to int; 25379 is used when the extra is
        // absent.
        int port = (int) getIntent().getLongExtra(ServerPortTag, 25379L);
        // The adapter is created before initRecyclerView, which attaches it, and before
        // refreshFileInfoList, which refreshes it.
        playlistAdapter = new PlaylistAdapter(serverId, serverAddress, port, playlistPath);

        mTitle = getIntent().getStringExtra(TitleTag);
        mTitleTextView.setText(mTitle);

        initRecyclerView();
        refreshFileInfoList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Analytics session reporting: each onResume report is paired with this onPause report.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * The spinner is shown on the UI thread, and RefreshAsyncTask hides it again when the refresh
     * finishes.
     */
    protected void refreshFileInfoList(){
        mLoadingView.setVisibility(View.VISIBLE);
        new RefreshAsyncTask().execute();
    }

    /**
     * Runs the adapter's playlist refresh off the main thread; onPostExecute runs back on the UI
     * thread, where the spinner can be changed.
     */
    private class RefreshAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            playlistAdapter.refreshPlaylist();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            mLoadingView.setVisibility(View.GONE);
            super.onPostExecute(aVoid);
        }
    }

    protected void initRecyclerView(){
        final int numColumns = getResources().getInteger(R.integer.num_columns);
        final int cellMargin = (int) getResources().getDimension(R.dimen.cell_margin);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        // Gives every cell the same margin on all four sides, so neighbouring cells end up twice
        // cellMargin apart.
        RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(cellMargin, cellMargin, cellMargin, cellMargin);
            }
        };
        recyclerView.addItemDecoration(itemDecoration);

        RecyclerView.LayoutManager layoutManager;
        // Portrait orientation gets a single-column list; any other orientation gets a grid with
        // num_columns columns.
        if (MyUtils.isPortrait()) {
            layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        } else {
            layoutManager = new GridLayoutManager(this, numColumns, LinearLayoutManager.VERTICAL, false);
        }
        // The layout manager is set before setAdapter, so an adapter that reads it when attached
        // sees this one.
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setAdapter(playlistAdapter);
        recyclerView.requestFocus();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu entries are matched by their visible title; choosing the cancel entry does nothing
        // and returns false.
        if(getResources().getString(R.string.cancel).equals(String.valueOf(item.getTitle()))){
            return false;
        }

        // The item comes from the adapter's current position, not from the menu item that was
        // chosen.
        Obvatec.FileInfoStruct fileInfoItem = playlistAdapter.getItemByPosition(playlistAdapter.getCurrentPosition());

        Downloader.DownloadManager downloadManager = Downloader.GetDownloadManager();
        boolean retSucceed = downloadManager.CreateDownloadTask(
                fileInfoItem.getID(),
                fileInfoItem.getFileName(),
                playlistAdapter.fileManager.GetDownloadUrlForItem(fileInfoItem),
                playlistAdapter.fileManager.GetItemThumbnailUrl(fileInfoItem),
                serverId);

        // A failure only shows a toast; the event is still reported as handled.
        if(!retSucceed){
            Toast.makeText(this, R.string.info_error_download, Toast.LENGTH_SHORT).show();
        }

        return true;
    }
}
