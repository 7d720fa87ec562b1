/*
 * Shows the playback history kept by the shared history manager as a grid or card list and plays
 * an entry when it is clicked. The constructor registers a reload delegate with the manager, and
 * its callback reloads all rows on the UI thread. Server entries are checked before they play: the
 * manager returns a state for the entry, and for one state a background request probes the server
 * and plays only if the probe succeeds. The cell size is computed from the screen width on attach
 * and applied to each row as it is bound.
 */
package tv.obvatec.bambimediaplayer.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;

import go.obvatec.Obvatec;

import java.io.File;
import java.lang.ref.WeakReference;

import tv.obvatec.bambimediaplayer.Activity.LocalShare.VideoActivity;
import tv.obvatec.bambimediaplayer.ObvatecApplication;
import tv.obvatec.bambimediaplayer.Components.FocusableRecyclerViewAdapter;
import tv.obvatec.bambimediaplayer.R;
import tv.obvatec.bambimediaplayer.utils.MyUtils;
import tv.obvatec.bambimediaplayer.utils.SafeRequest;

public class HistoryAdapter extends FocusableRecyclerViewAdapter<HistoryAdapter.HistoryViewHolder> {

    /**
     * 0 inflates grid_delegate and any other value card_delegate; it is read when holders are
     * created.
     */
    private int mCellType = 0;
    private int mOrientationType = 0;
    private MyHistoryManagerDelegate historyManagerDelegate;
    /**
     * Shared history manager; every position in this adapter is an index into it.
     */
    protected Obvatec.HistoryManager historyManager;
    public int mCellWidth, mCellHeight;

    /**
     * Registers the reload delegate as soon as the adapter exists, before it is attached to any
     * view.
     */
    public HistoryAdapter() {
        historyManagerDelegate = new MyHistoryManagerDelegate(this);
        historyManager = Obvatec.GetHistoryManager();
        historyManager.SetReloadViewDelegate(historyManagerDelegate);
    }

    /**
     * Decides whether to play at once or check the server first. index is final because the
     * success callback captures it.
     */
    public void playItemAtIndex(final int index){

        // item class
        Obvatec.PlaylistItem item = this.historyManager.Get(index);
        if (item.getUrlType() == Obvatec.HTTPURLTYPE){ // this is server
            // get server id
            String sId = item.getServerID();

            // check offline
            long state = historyManager.CheckHistoryItemAtIndexPlayable(index);
            // -1 shows the lost-connection toast; -2 looks the server up and checks it live; any
            // other state plays at once.
            if (state == -1){
                Toast.makeText(ObvatecApplication.getInstance(), R.string.lost_connect, Toast.LENGTH_SHORT).show();
            } else if (state == -2){
                // A server id that is not in the server list (-1) also gets the lost-connection
                // toast.
                long sIdx = Obvatec.GetServerManager().getServerArray().FindIndexByServerID(sId);
                if (sIdx != -1) { // lookup item real state
                    Obvatec.ServerItemStruct serverItemStruct = Obvatec.GetServerManager().getServerArray().Get(sIdx);
                    // check the server's real status before playing
                    Activity activity = (Activity)mRecyclerView.getContext();
                    // The request gets the server's current IP and port and runs through
                    // runBackground; doSuccess plays the entry and doError shows an error toast.
                    SafeRequest safeRequest = new SafeRequest(activity,
                            item.getServerID(),
                            serverItemStruct.getServerIP(),
                            serverItemStruct.getServerPort(),
                            new SafeRequest.CheckSuccess() {
                                @Override
                                public void doSuccess() {
                                    doPlayItemAtIndex(index);
                                }

                                @Override
                                public void doError() {
                                    // Called on a worker thread: a toast needs the UI thread.
                                    mRecyclerView.post(new Runnable() {
                                        public void run() {
                                            Toast.makeText(ObvatecApplication.getInstance(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                    );

                    ObvatecApplication.runBackground(safeRequest);
                } else {
                    Toast.makeText(ObvatecApplication.getInstance(), R.string.lost_connect, Toast.LENGTH_SHORT).show();
                }
            } else {
                doPlayItemAtIndex(index);
            }
        } else { // this is local/share/download play it!
            doPlayItemAtIndex(index);
        }
    }

    /**
     * Plays with no checks, opening the player with the entry's playback URL, title, subtitle and
     * id; called directly or after a successful server check.
     */
    public void doPlayItemAtIndex(int index){
        Obvatec.PlaylistItem item = this.historyManager.Get(index);
        String playbackUrl = item.GetPlaybackUrl();
        Log.d("vvv","====hp===" + item.GetPlaybackUrl());
        Log.d("vvv", "====ht===" + item.GetThumbnailUrl());

        Context context = mRecyclerView.getContext();
        VideoActivity.intentTo(
                context,
                playbackUrl,
                MyUtils.getItemTitle(item.getItemName()),
                item.GetSubtitle(),
                item.getItemID()
        );
    }

    public void setCellType(int type){
        mCellType = type;
    }
    public void setOrientationType(int type){
        mOrientationType = type;
    }

    public void refreshPlaylist(){
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Unlike in the download list, layout params are set at bind time, not here.
        View view = null;
        if (mCellType == 0) {
            view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.grid_delegate, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.card_delegate, parent, false);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = mRecyclerView.getChildAdapterPosition(v);
                // A row has no position (-1) while the list reloads; such a click is dropped.
                if (i == RecyclerView.NO_POSITION) return;
                setNewSelectionIndex(i);
                itemClicked(i);
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v){
                // The long press selects the row first so the context menu acts on it.
                int i = mRecyclerView.getChildAdapterPosition(v);
                setNewSelectionIndex(i);
                mRecyclerView.showContextMenu();
                return true;
            }
        });

        return new HistoryViewHolder(view);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Same sizing as the download list: a width of 1920 px, 4 columns, a 10 px margin and 20
        // px padding give cells 450 px wide, and at density 2 a height of 252 + 180 = 432 px.
        int numColumns = mRecyclerView.getResources().getInteger(R.integer.num_columns);
        int cellMargin = (int)mRecyclerView.getResources().getDimension(R.dimen.cell_margin);
        int recyclerViewPadding = (int)mRecyclerView.getResources().getDimension(R.dimen.recycle_view_padding);
        WindowManager wm = (WindowManager)mRecyclerView.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        float w = point.x;
        float density = mRecyclerView.getResources().getDisplayMetrics().density;
        mCellWidth = (int)(w - 2*numColumns*cellMargin - recyclerViewPadding *2)/numColumns;
        mCellHeight = mCellWidth/16*9 + (int)(90 * density);
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        // for selection
        super.onBindViewHolder(holder, position);
        Obvatec.PlaylistItem item = this.historyManager.Get(position);

        AbsListView.LayoutParams layout;
        // Orientation is checked on every bind, so a recycled row takes the size for the current
        // orientation.
        if (MyUtils.isPortrait() && (mCellType == 0))
            layout = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        else
            layout = new AbsListView.LayoutParams(mCellWidth, mCellHeight);
        holder.itemView.setLayoutParams(layout);

        holder.textView.setText(MyUtils.getItemTitle(item.getItemName()));
        holder.subTextView.setText(MyUtils.timeFormate((int)item.getDuration()));

        // Elapsed time is the duration times getLastPosition, truncated to int: 600 and 0.25 would
        // give 150.
        holder.subTextView2.setText(MyUtils.timeFormate((int)(item.getDuration()* item.getLastPosition())));

        // load thumbnail
        if (item.getUrlType() == Obvatec.HTTPURLTYPE) { // server
            // Server entries load their thumbnail straight from the item's thumbnail URL.
            holder.simpleDraweeView.setImageURI(
                    Uri.parse(item.GetThumbnailUrl())
            );
        } else { //local
            // Local entries use a file named after the item id in the media file's folder:
            // "/sdcard/Movies/a.mp4" with id "42" gives "/sdcard/Movies/42". A URL with no
            // separator leaves the id alone.
            String url = item.getItemUrl();
            String thumbnailPath = url.substring(0, url.lastIndexOf(File.separator) + 1) + item.getItemID();
            holder.simpleDraweeView.setImageURI(
                    Uri.parse("file://" + thumbnailPath)
            );
        }
    }

    @Override
    public int getItemCount() {
        // The manager's long count is narrowed to int.
        return (int) this.historyManager.Count();
    }

    @Override
    protected void itemClicked(int position) {
        // Clicks go through the server check in playItemAtIndex.
        playItemAtIndex(position);
    }

    @Override
    protected void menuItemClicked(int position) {
        // Ignores position and shows the menu for whichever row is selected.
        mRecyclerView.showContextMenu();
    }

    public int getCurrentMediaIndex(){
        // The selected row position, which is also the history index.
        return selectedItemIndex;
    }

    public static class HistoryViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public TextView subTextView;
        public TextView subTextView2;
        public SimpleDraweeView simpleDraweeView;
        public HistoryViewHolder(View itemView) {
            super(itemView);
            textView = (TextView)itemView.findViewById(R.id.gridDelegateTextView);
            subTextView = (TextView)itemView.findViewById(R.id.gridDelegateSubTextView);
            subTextView2 = (TextView)itemView.findViewById(R.id.gridDelegateSubTextView2);
            simpleDraweeView = (SimpleDraweeView)itemView.findViewById(R.id.gridDelegateImageView);
        }
    }

    /**
     * Turns the manager's reload signal into a full notifyDataSetChanged. The call is posted to
     * the RecyclerView so it runs on the UI thread whatever thread the signal came on.
     */
    private class MyHistoryManagerDelegate implements Obvatec.ReloadViewDelegate {

        private WeakReference<HistoryAdapter> historyAdapter;

        public MyHistoryManagerDelegate(HistoryAdapter adapter){
            historyAdapter = new WeakReference<HistoryAdapter>(adapter);
        }

        @Override
        public void ObvatecReloadView() {
            historyAdapter.get().mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    historyAdapter.get().notifyDataSetChanged();
                }
            });
        }
    }
}
