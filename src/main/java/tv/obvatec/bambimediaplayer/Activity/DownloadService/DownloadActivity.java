/*
 * Shows the download list in a RecyclerView and keeps a label with the free space of the device's
 * data partition up to date. onCreate builds the views, then posts a runnable on
 * refreshCapacityHandler that reposts itself. onDestroy stops that runnable and clears the
 * download manager's reload-view delegate. Swipe-to-refresh only calls the download manager and
 * hides the spinner after a fixed delay. Context-menu choices are passed to the adapter by
 * matching their titles.
 */
package tv.obvatec.bambimediaplayer.Activity.DownloadService;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.umeng.analytics.MobclickAgent;

import go.downloader.Downloader;

import java.io.File;
import java.text.DecimalFormat;

import tv.obvatec.bambimediaplayer.ObvatecApplication;
import tv.obvatec.bambimediaplayer.R;
import tv.obvatec.bambimediaplayer.adapters.DownloadAdapter;
import tv.obvatec.bambimediaplayer.utils.MyUtils;

public class DownloadActivity extends AppCompatActivity {
    final private String Tag = "DownloadActivity";

    private DownloadAdapter downloadAdapter;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private TextView capacityView;

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared download manager's delegate when the screen goes away. Removing the
        // callbacks stops the capacity runnable from reposting itself once the activity is
        // destroyed.
        Downloader.GetDownloadManager().SetReloadViewDelegate(null);
        refreshCapacityHandler.removeCallbacks(refreshCapacityProcessor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fresco.initialize(ObvatecApplication.getInstance());
        setContentView(R.layout.activity_download_layout);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        refreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull only calls GetDownloadManager and discards the result. The spinner is
                // stopped by a fixed 2000 ms delay, not by any completion signal.
                Downloader.GetDownloadManager();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                }, 2000);
            }
        });

        downloadAdapter = new DownloadAdapter();

        /* init Recyclerview*/
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        final int numColumns = getResources().getInteger(R.integer.num_columns);
        // The margin dimension is truncated to whole pixels and applied on all four sides of every
        // cell, so neighbouring cells end up 2 × cellMargin apart.
        final int cellMargin = (int) getResources().getDimension(R.dimen.cell_margin);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(cellMargin, cellMargin, cellMargin, cellMargin);
            }
        });
        // Portrait gets a single-column list. Any other orientation gets a grid whose column count
        // comes from the num_columns resource.
        if (MyUtils.isPortrait()) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(this, numColumns, GridLayoutManager.VERTICAL, false));
        }
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(downloadAdapter);
        recyclerView.requestFocus();

        startRefreshCapacityTask();
    }

    private void startRefreshCapacityTask() {
        // capacityView must be looked up before the first post, because the runnable writes to it
        // on its very first run.
        capacityView = (TextView) findViewById(R.id.text_capacity);
        refreshCapacityHandler.post(refreshCapacityProcessor);
    }

    Handler refreshCapacityHandler = new Handler();
    private Runnable refreshCapacityProcessor = new Runnable() {

        @Override
        public void run() {
            File root = Environment.getDataDirectory();
            StatFs sf = new StatFs(root.getPath());
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();
            // The multiplication and both divisions are done in long arithmetic, so bytes are
            // truncated to whole MB before the float conversion. Example: 4096-byte blocks ×
            // 500000 free blocks = 2,048,000,000 bytes → 1953 MB → 1.907 GB, shown as "1.91GB".
            float capacityInMB = (blockSize * availCount) / 1024 / 1024;
            float capacityInGB = capacityInMB / 1024;
            // At 1 GB or more the label is in GB. Below that it shows the whole-MB count, so 512
            // becomes "512.00MB". With the "#.00" pattern a value under 1 gets no leading digit,
            // so 0 MB shows as ".00MB".
            if (capacityInGB >= 1) {
                DecimalFormat df = new DecimalFormat("#.00");
                capacityView.setText(df.format(capacityInGB) + "GB");
            } else {
                DecimalFormat df = new DecimalFormat("#.00");
                capacityView.setText(df.format(capacityInMB) + "MB");
            }
            // The runnable reposts itself, so after the first post the label is recomputed every
            // 2000 ms on the main thread until onDestroy removes it.
            refreshCapacityHandler.postDelayed(this, 2000);
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items are recognised by comparing their titles with string resources, so the menu must
        // be built with exactly those strings. Cancel returns false at once. Remove, restart and
        // pause act on the adapter's selected task, with restart passing false and pause passing
        // true, and then fall through to super.
        if (getResources().getString(R.string.cancel).contentEquals(item.getTitle())) {
            return false;
        } else if (getResources().getString(R.string.remove).contentEquals(item.getTitle())) {
            downloadAdapter.removeSelectedDownloadTask();
        } else if (getResources().getString(R.string.restart).contentEquals(item.getTitle())) {
            downloadAdapter.setSelectedDownloadingTask(false);
        } else if (getResources().getString(R.string.pause).contentEquals(item.getTitle())) {
            downloadAdapter.setSelectedDownloadingTask(true);
        }
        return super.onContextItemSelected(item);
    }
}
