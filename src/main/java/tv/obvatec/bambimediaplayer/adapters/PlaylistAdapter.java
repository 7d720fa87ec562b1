/*
 * Shows one folder of a remote server's shares as a list in portrait and a grid in landscape, with
 * folders ahead of files. Adapter positions come from `fileManager`'s folder array followed by its
 * file array. Clicking a folder opens a new `PlaylistActivity` for that folder's path. Clicking a
 * file builds a playback URL from the user's preferences, records the item in history and starts
 * `VideoActivity`. When the file manager reports a reload through its delegate, the adapter
 * redraws on the UI thread. The landscape cell size is computed when the adapter is attached and
 * is read later when rows are inflated.
 */
package tv.obvatec.bambimediaplayer.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.preference.PreferenceManager;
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

import java.lang.ref.WeakReference;

import tv.obvatec.bambimediaplayer.Activity.LocalShare.PlaylistActivity;
import tv.obvatec.bambimediaplayer.Activity.LocalShare.VideoActivity;
import tv.obvatec.bambimediaplayer.ObvatecApplication;
import tv.obvatec.bambimediaplayer.Components.FocusableRecyclerViewAdapter;
import tv.obvatec.bambimediaplayer.R;
import tv.obvatec.bambimediaplayer.utils.Preferences;
import tv.obvatec.bambimediaplayer.utils.MyUtils;

public class PlaylistAdapter extends FocusableRecyclerViewAdapter<PlaylistAdapter.PlaylistViewHolder> implements View.OnCreateContextMenuListener {

    /**
     * Built with this adapter at field initialisation. The constructor then registers it with
     * `fileManager`.
     */
    private PlaylistAdapter.MyFileManagerDelegate fileManagerDelegate = new PlaylistAdapter.MyFileManagerDelegate(this);
    /**
     * Holds the folder and file arrays behind every position, and the server address, ID and port
     * passed on to child folders.
     */
    public  Obvatec.FileManagerStruct fileManager;
    /**
     * Pixel size of a landscape cell. It stays 0 until `onAttachedToRecyclerView` computes it, and
     * portrait rows ignore it.
     */
    public int mCellWidth;
    public int mCellHeight;

    public static class PlaylistViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public SimpleDraweeView simpleDraweeView;
        public PlaylistViewHolder(View itemView) {
            super(itemView);
            textView = (TextView)itemView.findViewById(R.id.gridDelegateTextView);
            simpleDraweeView = (SimpleDraweeView)itemView.findViewById(R.id.gridDelegateImageView);
        }
    }

    /**
     * `index` counts files only, with folders excluded, and is looked up in the playlist manager.
     * The live-transcoding preference defaults to false and the quality preference to 0. Quality
     * is read as an int and widened to long for the transcoding call.
     */
    public void playItemAtIndex(int index)
    {
        Obvatec.PlaylistManager playlistManager = fileManager.GetPlaylistManager();
        Obvatec.PlaylistItem item = playlistManager.Get(index);

        String url;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ObvatecApplication.getInstance());
        boolean liveTrans = pref.getBoolean(Preferences.pref_live_trans, false);
        long videoQuality = pref.getInt(Preferences.pref_video_quality, 0);
        if(liveTrans)
        {
            url = item.GetLiveTranscodingUrl(videoQuality,
                    8,
                    Obvatec.AutoVideoConvert,
                    0);
        }
        else
        {
            url = item.GetPlaybackUrl();
        }
        Log.d("vvv", "=========url========" + url);

        // The item goes into history before the player screen is launched.
        savePlayItem(index);
        VideoActivity.intentTo(mRecyclerView.getContext(), url,
                MyUtils.getItemTitle(item.getItemName()),
                item.GetSubtitle(), item.getItemID());
    }

    /**
     * Adds the item to history only when `FindIndexByItemID` returns -1, so playing the same item
     * twice leaves a single history entry.
     */
    private void savePlayItem(int index) {
        Obvatec.PlaylistManager playlistManager = fileManager.GetPlaylistManager();
        Obvatec.PlaylistItem item = playlistManager.Get(index);
        Obvatec.HistoryManager historyManager = Obvatec.GetHistoryManager();
        if (historyManager.FindIndexByItemID(item.getItemID()) == -1) {
            historyManager.AddItem(item);
        }
    }

    /**
     * `remoteFolderPath` is passed as both of the first two `NewFileManager` arguments. No listing
     * is loaded here; `refreshPlaylist` starts that, and results arrive through the registered
     * delegate.
     */
    public PlaylistAdapter(String serverId,
                           String serverAddress,
                           int port,
                           String remoteFolderPath) {
        fileManager = Obvatec.NewFileManager(remoteFolderPath, remoteFolderPath, serverAddress, port);
        fileManager.setServerID(serverId);

        fileManager.SetReloadViewDelegate(fileManagerDelegate);
    }

    //context menu delegate
    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Item IDs 1 and 2 tell the download and cancel entries apart when a selection is
        // reported.
        menu.add(0, 1, 0, R.string.info_download);//groupId, itemId, order, title
        menu.add(0, 2, 0, R.string.cancel);
    }

    /**
     * The context menu is offered only for files in portrait. Folders, and any item in landscape,
     * ignore the menu key.
     */
    @Override
    protected void menuItemClicked(int position) {
        Obvatec.FileInfoStruct item = getItemByPosition(position);
        if(!item.getIsDir() && MyUtils.isPortrait())
        {
            mRecyclerView.showContextMenu();
        }
    }

    /**
     * Returns before the data changes. The new listing shows up when the file manager calls
     * `ObvatecReloadView`.
     */
    public void refreshPlaylist()
    {
        fileManager.RefreshPlaylist();
    }

    @Override
    public PlaylistAdapter.PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_delegate, parent, false);

        // Portrait rows fill the width and wrap their height. Landscape cells take the fixed size
        // computed in `onAttachedToRecyclerView`.
        AbsListView.LayoutParams lp;
        if (MyUtils.isPortrait()) {
            lp = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT
            );
        } else {
            lp = new AbsListView.LayoutParams(
                    mCellWidth,
                    mCellHeight
            );
        }
        v.setLayoutParams(lp);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is looked up at click time, not at bind time, because recycled
                // views change position.
                int position = mRecyclerView.getChildAdapterPosition(v);
                // A row has no position (-1) while the list reloads; such a click is dropped.
                if (position == RecyclerView.NO_POSITION) return;
                // The selection must be set before `itemClicked`, because the file branch plays
                // `getCurrentMediaIndex()`, which reads `selectedItemIndex`.
                setNewSelectionIndex(position);
                itemClicked(position);
            }
        });
        // Uses the same files-in-portrait rule as `menuItemClicked`. It returns true in every
        // case, so the long press is always consumed.
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int pos = mRecyclerView.getChildAdapterPosition(v);
                if (pos == RecyclerView.NO_POSITION) return true;
                setNewSelectionIndex(mRecyclerView.getChildAdapterPosition(v));
                Obvatec.FileInfoStruct item = getItemByPosition(pos);
                if(!item.getIsDir() && MyUtils.isPortrait())
                {
                    mRecyclerView.showContextMenu();
                }
                return true;
            }
        });
        PlaylistViewHolder vh = new PlaylistViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(PlaylistAdapter.PlaylistViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        Obvatec.FileInfoStruct item = getItemByPosition(position);
        holder.textView.setText(MyUtils.getItemTitle(item.getFileName()));
        // Folders get a bundled icon. Files load a thumbnail URL from the file manager into the
        // Fresco view.
        if (item.getIsDir()) {
            holder.simpleDraweeView.setImageResource(R.mipmap.folder);
        } else {
            Uri uri = Uri.parse(fileManager.GetItemThumbnailUrl(item));
            holder.simpleDraweeView.setImageURI(uri);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Makes `showContextMenu()` on the list build the download/cancel menu below.
        recyclerView.setOnCreateContextMenuListener(this);

        int numColumns =  mRecyclerView.getResources().getInteger(R.integer.num_columns);
        int cellMargin = (int)mRecyclerView.getResources().getDimension(R.dimen.cell_margin);
        int recyclerViewPadding = (int)mRecyclerView.getResources().getDimension(R.dimen.recycle_view_padding);
        WindowManager wm = (WindowManager) mRecyclerView.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        float scale = mRecyclerView.getResources().getDisplayMetrics().density;
        // Each column loses a margin on both sides, and the list loses padding on both edges.
        // Example: width 1920, 4 columns, margin 8, padding 16 gives (1920 - 64 - 32) / 4 = 456.
        mCellWidth = (size.x - numColumns * 2 * cellMargin - 2 * recyclerViewPadding) / numColumns;
        // The width is divided by 16 before multiplying by 9, so the result truncates. With
        // density 2: 456 / 16 = 28, 28 * 9 = 252, plus 90 * 2 = 180, for a height of 432.
        mCellHeight = (mCellWidth / 16) * 9 + (int)(90 * scale);//add text layout height in dip
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // The two counts are longs and the sum is narrowed to int.
        return (int)(fileManager.getFileArray().Count() + fileManager.getFolderArray().Count());
    }

    /**
     * Positions below the folder count index folders; the rest are shifted into the file array.
     * With 3 folders, position 5 returns file 2.
     */
    public Obvatec.FileInfoStruct getItemByPosition(int position)
    {
        if (position < fileManager.getFolderArray().Count()) {
            return fileManager.getFolderArray().Get(position);
        } else {
            return fileManager.getFileArray().Get(position - (int)fileManager.getFolderArray().Count());
        }
    }

    /**
     * Turns the selected position into a file index. With 3 folders and selection 5 this gives 2,
     * and it is negative while a folder is selected.
     */
    public int getCurrentMediaIndex()
    {
        return selectedItemIndex - (int)fileManager.getFolderArray().Count();
    }

    /**
     * The raw adapter position, with folders included.
     */
    public int getCurrentPosition()
    {
        return selectedItemIndex;
    }

    //provider delegate
    @Override
    protected void itemClicked(int position) {
        Obvatec.FileInfoStruct item = getItemByPosition(position);
        if(item.getIsDir())
        {
            PlaylistActivity context = (PlaylistActivity) mRecyclerView.getContext();
            Intent intent = new Intent(context, PlaylistActivity.class);
            intent.putExtra("ServerAddressTag", fileManager.getIPAddress());
            intent.putExtra("ServerIdTag", fileManager.getServerID());
            intent.putExtra("ServerPortTag", fileManager.getPort());
            intent.putExtra("PlaylistPathTag", item.getFilePath());
            intent.putExtra("TitleTag", item.getFileName());
            context.startActivity(intent);
        }
        else
        {
            // Plays the current selection rather than `position`, so callers must update the
            // selection first.
            playItemAtIndex(getCurrentMediaIndex());
        }
    }

    /**
     * The adapter is held weakly, so the file manager's reference to this delegate does not keep
     * the adapter alive. Reloads are posted so notifyDataSetChanged runs on the UI thread,
     * whatever thread calls ObvatecReloadView.
     */
    private class MyFileManagerDelegate implements Obvatec.ReloadViewDelegate {

        private WeakReference<PlaylistAdapter> playlistAdapter;

        public MyFileManagerDelegate(PlaylistAdapter adapter) {
            playlistAdapter = new WeakReference<PlaylistAdapter>(adapter);
        }

        @Override
        public void ObvatecReloadView() {
            playlistAdapter.get().mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    // The adapter is resolved again from the weak reference when the posted
                    // runnable runs, not when it was posted.
                    playlistAdapter.get().notifyDataSetChanged();
                }
            });
        }
    }
}
