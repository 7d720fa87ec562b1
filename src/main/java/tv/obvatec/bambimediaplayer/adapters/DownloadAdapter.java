/*
 * Shows download tasks from the shared download manager as a list or card grid, with running tasks
 * first and finished ones after them. Every bind, refresh, menu and remove path maps a row
 * position onto the two task lists through getDownloadTask. On attach it registers a reload
 * delegate with the manager and computes a fixed cell size from the screen width. The delegate's
 * RefreshCells callback redraws the rows on screen on the UI thread. A click selects a row,
 * records it in history and plays it from the manager's playlist; a long press selects it and
 * opens a context menu whose items depend on the task's state.
 */
package tv.obvatec.bambimediaplayer.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import go.obvatec.Obvatec;
import go.downloader.Downloader;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

import tv.obvatec.bambimediaplayer.Activity.LocalShare.VideoActivity;
import tv.obvatec.bambimediaplayer.Components.FocusableRecyclerViewAdapter;
import tv.obvatec.bambimediaplayer.Components.RoundProgressBar;
import tv.obvatec.bambimediaplayer.R;
import tv.obvatec.bambimediaplayer.utils.MyUtils;

public class DownloadAdapter extends FocusableRecyclerViewAdapter<DownloadAdapter.DownloadViewHolder>
implements View.OnCreateContextMenuListener
{
    /**
     * Created and registered with the download manager in onAttachedToRecyclerView.
     */
    private DownloadDelegate downloadDelegate;
    /**
     * 0 inflates the list row layout and any other value the card layout; it is read only when
     * view holders are created, so set it before rows are built.
     */
    private int mCellType = 0;
    /**
     * Fixed cell size in pixels, computed on attach, used for every row except list rows in
     * portrait.
     */
    public int mCellWidth, mCellHeight;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo){
        // Reads the current selection rather than the menu info, so the click and long-press
        // handlers set the selection before the menu opens.
        int pos = selectedItemIndex;
        Downloader.DownloadTask downloadTask = getDownloadTask(pos);
        if (downloadTask == null) return;
        // States are tested in this order, so a complete task gets the finished-task menu whatever
        // its other flags say. Item ids are positional: id 1 is remove for a complete task, pause
        // while downloading and restart while paused.
        if (downloadTask.IsComplete()) {
            menu.add(0, 1, 0, R.string.remove);
            menu.add(0, 2, 0, R.string.cancel);
        } else if (downloadTask.getIsDownloading()){
            menu.add(0, 1, 0, R.string.pause);
            menu.add(0, 2, 0, R.string.remove);
            menu.add(0, 3, 0, R.string.cancel);
        } else if (downloadTask.getPaused()) {
            menu.add(0, 1, 0, R.string.restart);
            menu.add(0, 2, 0, R.string.remove);
            menu.add(0, 3, 0, R.string.cancel);
        } else {
            menu.add(0, 1, 0, R.string.remove);
            menu.add(0, 2, 0, R.string.cancel);
        }
    }

    public void setCellType(int type){
        mCellType = type;
    }

    /**
     * Looks the row views up once; the list and card layouts are both bound through the same ids.
     */
    public static class DownloadViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;
        private TextView progressTextView;
        private TextView speedTextView;
        private RoundProgressBar roundProgressBar;
        private SimpleDraweeView gridDelegateImageView;
        public DownloadViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.gridDelegateTextView);
            progressTextView = (TextView) itemView.findViewById(R.id.gridDelegateSubTextView);
            speedTextView = (TextView) itemView.findViewById(R.id.gridDelegateSubTextView2);
            roundProgressBar = (RoundProgressBar) itemView.findViewById(R.id.roundProgressBar);
            gridDelegateImageView = (SimpleDraweeView) itemView.findViewById(R.id.gridDelegateImageView);

        }
    }

    /**
     * Posts the redraw to the UI thread whatever thread RefreshCells arrives on, and walks every
     * position; rows off screen have no holder and updateCellInfo skips them.
     */
    private void refreshCellInfos() {
        Activity activity = (Activity) mRecyclerView.getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < getItemCount(); i++) {
                    updateCellInfo(i);
                }
            }
        });
    }

    /**
     * Uses the live holder without rebinding; findViewHolderForAdapterPosition gives null for rows
     * not on screen. Passing false keeps progress ticks from reloading the thumbnail.
     */
    private void updateCellInfo(int pos) {
        updateCellInfo(
                (DownloadViewHolder) mRecyclerView.findViewHolderForAdapterPosition(pos),
                pos,
                false
        );
    }

    /**
     * initThumbnail is true only from onBindViewHolder. Returns quietly when the holder or the
     * task is missing, such as for a position past the end of both lists.
     */
    private static void updateCellInfo(DownloadViewHolder holder, int pos, boolean initThumbnail) {
        Downloader.DownloadTask downloadTask = getDownloadTask(pos);
        if (downloadTask == null || holder == null) return;

        if (initThumbnail) {
            holder.gridDelegateImageView.setImageURI(Uri.parse("file://" + downloadTask.GetThumbnailUrl()));
            Log.d("vvv", "=======" + Uri.parse("file://" + downloadTask.GetThumbnailUrl()).toString());
        }

        if  (downloadTask.IsComplete() == true) {
            holder.textView.setText(MyUtils.getItemTitle(downloadTask.getFileName()));
            // Sizes are whole megabytes by integer division: 5,767,168 bytes shows as 5M.
            long fullSize = downloadTask.getFullSize()/(1024*1024); // MB
            holder.progressTextView.setText(fullSize + "M");
            holder.speedTextView.setText("");
            // hide roundProgressBar;
            holder.roundProgressBar.setVisibility(View.GONE);
            // A finished task always resets the image to its saved thumbnail path, even when
            // initThumbnail is false.
            holder.gridDelegateImageView.setImageURI(Uri.parse("file://"+downloadTask.getThumbnailSavePath()));
        } else {
            holder.textView.setText(MyUtils.getItemTitle(downloadTask.getFileName()));
            long transferred = downloadTask.getBytesTransferred()/(1024*1024); // MB
            long fullSize = downloadTask.getFullSize()/(1024*1024); // MB
            // Speed stays fractional; zero prints as "0" and any other value with two decimals, so
            // 1.234 becomes "1.23".
            double speed = downloadTask.BytesTransferdPerSecond()/(1024.0*1024.0); // MB
            String speedText = (speed == 0) ? "0" : new DecimalFormat("#.00").format(speed);
            holder.progressTextView.setText(transferred + "/" + fullSize + "M");
            holder.speedTextView.setText(speedText + "Mb/s");
            // update roundProgressBar; a recycled holder may come from a done row that hid it.
            holder.roundProgressBar.setVisibility(View.VISIBLE);
            holder.roundProgressBar.setTag(pos);
            // Both values are truncated megabytes, so the +1 keeps the maximum at least 1 for
            // files under 1 MB: a 700 KB file gives a maximum of 1 and a progress of 0.
            holder.roundProgressBar.setMax((int)fullSize + 1);
            holder.roundProgressBar.setProgress((int)transferred);
        }

    }

    /**
     * Looks the row up in the download manager's playlist at the same position, drops positions
     * out of its range and opens the player with the item's URL, title, subtitle and id.
     */
    protected void itemClicked(int position){
        Downloader.DownloadManager downloadManager = Downloader.GetDownloadManager();
        Obvatec.PlaylistManager playlistManager = downloadManager.GetPlaylist();
        if (position < 0 || playlistManager.Count() <= position) return;

        Obvatec.PlaylistItem playlistItem = playlistManager.Get(position);
        String playbackUrl = playlistItem.GetPlaybackUrl();
        Log.d("vvv", "=========url========" + playbackUrl);
        // write to history
        Obvatec.HistoryManager historyManager = Obvatec.GetHistoryManager();
        // Adds the item to history only when its id is not found, so replaying it adds no
        // duplicate.
        long historyIndex = historyManager.FindIndexByItemID(playlistItem.getItemID());
        if (historyIndex == -1){
            historyManager.AddItem(playlistItem);
        }

        VideoActivity.intentTo(
                mRecyclerView.getContext(),
                playbackUrl,
                MyUtils.getItemTitle(playlistItem.getItemName()),
                playlistItem.GetSubtitle(),
                playlistItem.getItemID()
        );
    }

    /**
     * Ignores position and opens the menu for the current selection, but only when that selection
     * is a valid row.
     */
    protected void menuItemClicked(int position){
        if (selectedItemIndex >= 0 && selectedItemIndex < getItemCount()){
            mRecyclerView.showContextMenu();
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // This adapter builds the context menu from the selected row in onCreateContextMenu.
        mRecyclerView.setOnCreateContextMenuListener(this);

        // With the delegate registered, the manager's RefreshCells calls reach refreshCellInfos.
        downloadDelegate = new DownloadDelegate(this);
        Downloader.DownloadManager downloadManager = Downloader.GetDownloadManager();
        downloadManager.SetReloadViewDelegate(downloadDelegate);

        int numColumns = mRecyclerView.getResources().getInteger(R.integer.num_columns);
        int cellMargin = (int)mRecyclerView.getResources().getDimension(R.dimen.cell_margin);
        int recyclerViewPadding = (int)mRecyclerView.getResources().getDimension(R.dimen.recycle_view_padding);
        WindowManager wm = (WindowManager)mRecyclerView.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        float w = point.x;
        float density = mRecyclerView.getResources().getDisplayMetrics().density;
        // Screen width minus both margins of every column and the padding on both sides, split
        // evenly: 1920 px, 4 columns, a 10 px margin and 20 px padding give (1920 - 80 - 40) / 4 =
        // 450.
        mCellWidth = (int)(w - 2*numColumns*cellMargin - recyclerViewPadding *2)/numColumns;
        // 16:9 image area plus a fixed 90 dp. The integer division runs first, so a width of 450
        // gives 28 * 9 = 252, plus 180 px at density 2, for 432 px.
        mCellHeight = mCellWidth/16*9 + (int)(90 * density);
    }

    @Override
    public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        if (mCellType == 0) {
            view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.download_list_delegate, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.card_delegate, parent, false);
        }

        // Portrait list rows fill the width at content height; every other case uses the fixed
        // cell size.
        AbsListView.LayoutParams layout;
        if (MyUtils.isPortrait() && (mCellType == 0))
            layout = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        else
            layout = new AbsListView.LayoutParams(mCellWidth, mCellHeight);
        view.setLayoutParams(layout);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read from the view at click time, so it follows rows that have
                // moved since they were bound.
                int i = mRecyclerView.getChildAdapterPosition(v);
                setNewSelectionIndex(i);
                itemClicked(i);
            }
        });

        // Selects the row before showing the menu, because onCreateContextMenu reads
        // selectedItemIndex.
        view.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v){
                int i = mRecyclerView.getChildAdapterPosition(v);
                setNewSelectionIndex(i);
                mRecyclerView.showContextMenu();
                return true;
            }
        });

        return new DownloadViewHolder(view);

    }

    @Override
    public void onBindViewHolder(DownloadViewHolder holder, int position) {
        // for selection
        super.onBindViewHolder(holder, position);

        // The first bind also loads the thumbnail; later progress refreshes go through
        // updateCellInfo(int) and skip it.
        updateCellInfo(holder, position, true);
    }

    /**
     * Downloading tasks take positions 0 to count-1 and finished tasks follow them. With 2
     * downloading and 3 done, positions 0-1 map to downloading, 2-4 map to done indices 0-2, and 5
     * or a negative position gives null. Both counts are read on every call.
     */
    private static Downloader.DownloadTask getDownloadTask(int pos){
        Downloader.DownloadManager downloadManager = Downloader.GetDownloadManager();
        Downloader.DownloadTaskList doneList = downloadManager.getDoneList();
        Downloader.DownloadTaskList downloadingList = downloadManager.getDownloadingList();
        if (pos >= 0 && pos < downloadingList.Count()) {
            return downloadingList.Get(pos);
        } else if ((pos - downloadingList.Count()) >= 0 && (pos - downloadingList.Count()) < doneList.Count()) {
            return doneList.Get(pos - downloadingList.Count());
        } else {
            return null;
        }
    }

    /**
     * Removes the task by its id and then reloads every row, since later positions shift. Does
     * nothing when the selection maps to no task.
     */
    public void removeSelectedDownloadTask(){
        int pos = selectedItemIndex;
        Downloader.DownloadManager downloadManager = Downloader.GetDownloadManager();
        Downloader.DownloadTask downloadTask = getDownloadTask(pos);
        if (downloadTask != null){
            downloadManager.RemoveDownloadTask(downloadTask.getID());
            notifyDataSetChanged();
        }
    }

    /**
     * Acts only when the selection falls in the downloading part, which holds the first positions.
     * True pauses that task and false resumes it.
     */
    public void setSelectedDownloadingTask(boolean isPause){
        int pos = selectedItemIndex;
        Downloader.DownloadManager downloadManager = Downloader.GetDownloadManager();
        Downloader.DownloadTaskList downloadingList = downloadManager.getDownloadingList();
        if (pos >= 0 && pos < downloadingList.Count()){
            if (isPause)
                downloadManager.PauseDownloadTask(downloadingList.Get(pos).getID());
            else
                downloadManager.ResumeDownloadTask(downloadingList.Get(pos).getID());
        }
    }

    @Override
    public int getItemCount() {
        Downloader.DownloadManager downloadManager = Downloader.GetDownloadManager();
        // The sum of both lists matches the position ranges of getDownloadTask; the long is
        // narrowed to int.
        long count = downloadManager.getDoneList().Count() + downloadManager.getDownloadingList().Count();
        return (int)count;
    }

    /**
     * Receives the download manager's callbacks; only RefreshCells updates the view, and the row
     * insert and remove callbacks only log.
     */
    private class DownloadDelegate implements Downloader.ReloadViewDelegate {
        private WeakReference<DownloadAdapter> adapter;

        public DownloadDelegate(DownloadAdapter downloadAdapter) {
            adapter = new WeakReference<DownloadAdapter>(downloadAdapter);
        }

        @Override
        public void InsertRow(long queue, long rowNum) {
            Log.d("vvv", "=========InsertRow=========");
        }

        @Override
        public void RefreshCells() {
            Log.d("vvv", "=========RefreshCells=========");
            refreshCellInfos();
        }

        @Override
        public void RemoveRow(long queue, long rowNum) {
            Log.d("vvv", "=========RemoveRow=========");
        }
    }
}
