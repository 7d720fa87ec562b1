/*
 * Shows the shared download manager's tasks in a RecyclerView as one flat list: tasks still
 * downloading come first, then finished ones, and getDownloadTask maps each position onto the
 * right list. When the adapter is attached it sizes its cells from the screen width and registers
 * a delegate with the manager, so the manager's RefreshCells callbacks redraw the visible cells in
 * place without rebinding. Binding also loads the thumbnail, and a refresh only updates text and
 * the progress ring. A click plays the entry at the same position in the manager's playlist. A
 * long press or the menu key opens a context menu whose entries depend on the selected task's
 * state.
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

public class LiveDownloadAdapter extends FocusableRecyclerViewAdapter<LiveDownloadAdapter.DownloadViewHolder>
		implements View.OnCreateContextMenuListener {

	/**
	 * Set in onAttachedToRecyclerView; grid cells, and list cells outside portrait, get this fixed
	 * width and mCellHeight.
	 */
	public int mCellWidth;
	public int mCellHeight;
	private DownloadDelegate downloadDelegate;
	/**
	 * 0 selects the list row layout and any other value selects the card layout; only
	 * onCreateViewHolder reads it, so it must be set before views are created.
	 */
	private int mCellType = 0;

	/**
	 * Callback target for the download manager; of its three callbacks only RefreshCells does
	 * anything, and the insert and remove callbacks just log.
	 */
	private class DownloadDelegate implements Downloader.ReloadViewDelegate {
		private WeakReference<LiveDownloadAdapter> adapter;

		public DownloadDelegate(LiveDownloadAdapter downloadAdapter) {
			adapter = new WeakReference<LiveDownloadAdapter>(downloadAdapter);

		}

		@Override
		public void InsertRow(long queue, long rowNum) {
			Log.d("vvv", "=========InsertRow=========");
		}

		@Override
		public void RefreshCells() {
			Log.d("vvv", "=========RefreshCells=========");
			// refreshCellInfos posts its work to the UI thread, so this callback may be called
			// from any thread.
			refreshCellInfos();
		}

		@Override
		public void RemoveRow(long queue, long rowNum) {
			Log.d("vvv", "=========RemoveRow=========");
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The task comes from the adapter's current selection rather than from menuInfo, so a
		// click, a long press or focus must set the selection before the menu opens.
		int position = selectedItemIndex;
		Downloader.DownloadTask downloadTask = getDownloadTask(position);
		if (downloadTask == null) return;
		// Item ids are assigned by position, so their meaning depends on state: id 1 is remove for
		// a finished task, pause while downloading and restart when paused. Whatever handles the
		// chosen item must repeat these same state checks.
		if (downloadTask.IsComplete()) {
			menu.add(0, 1, 0, R.string.remove);
			menu.add(0, 2, 0, R.string.cancel);
		} else {
			if (downloadTask.getIsDownloading()) {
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
	}

	public void setCellType(int cellType) {
		mCellType = cellType;
	}

	private void refreshCellInfos() {
		// Requires the RecyclerView's context to be an Activity, or the cast throws.
		Activity activity = (Activity) mRecyclerView.getContext();
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Walks every position, but rows that are not laid out have no holder and are
				// skipped in updateCellInfo.
				for (int i = 0; i < getItemCount(); i++) {
					updateCellInfo(i);
				}
			}
		});
	}

	private void updateCellInfo(int position) {
		// findViewHolderForAdapterPosition returns null for positions without a laid-out view; the
		// overload below returns early in that case.
		updateCellInfo((DownloadViewHolder) mRecyclerView.findViewHolderForAdapterPosition(position), position, false);
	}

	/**
	 * Only binding passes initThumbnail = true, so the thumbnail URI is reloaded then and never on
	 * periodic refreshes.
	 */
	private static void updateCellInfo(DownloadViewHolder holder, int position, boolean initThumbnail) {
		Downloader.DownloadTask downloadTask = getDownloadTask(position);
		if (downloadTask == null || holder == null)
			return;

		if (initThumbnail) {
			holder.gridDelegateImageView.setImageURI(Uri.parse("file://" + downloadTask.GetThumbnailUrl()));
			Log.d("vvv", "=======" + Uri.parse("file://" + downloadTask.GetThumbnailUrl()).toString());

		}
		if (downloadTask.IsComplete()) {
			holder.textView.setText(MyUtils.getItemTitle(downloadTask.getFileName()));
			// Integer division gives whole megabytes; for example, 5,767,168 bytes shows as "5M".
			// The image is then switched to the saved thumbnail path.
			long fullSize = downloadTask.getFullSize() / 1024L / 1024L;
			holder.progressTextView.setText(fullSize + "M");
			holder.speedTextView.setText("");
			holder.roundProgressBar.setVisibility(View.GONE);
			holder.gridDelegateImageView.setImageURI(Uri.parse("file://" + downloadTask.getThumbnailSavePath()));
		} else {
			holder.textView.setText(MyUtils.getItemTitle(downloadTask.getFileName()));
			long transferredSize = downloadTask.getBytesTransferred() / 1024L / 1024L;
			long fullSize = downloadTask.getFullSize() / 1024L / 1024L;
			// For example, 1,572,864 bytes per second gives 1.5 and formats as "1.50". The zero
			// case prints "0" because "#.00" would give ".00".
			double speed = downloadTask.BytesTransferdPerSecond() / 1024.0 / 1024.0;
			String speedStr = speed == 0 ? "0" : new DecimalFormat("#.00").format(speed);
			holder.progressTextView.setText(transferredSize + "/" + fullSize + "M");
			holder.speedTextView.setText(speedStr + "Mb/s");

			// A recycled holder may come from a done row that hid the ring.
			holder.roundProgressBar.setVisibility(View.VISIBLE);
			holder.roundProgressBar.setTag(position);
			// Adding one keeps the maximum at least 1 when the file is under one megabyte; for
			// example, 0.6 MB gives max 1 and progress 0.
			holder.roundProgressBar.setMax((int) fullSize + 1);
			holder.roundProgressBar.setProgress((int) transferredSize);
		}
	}

	@Override
	protected void itemClicked(int position) {
		Downloader.DownloadManager downloadManager = Downloader.GetDownloadManager();

		// The click position indexes the download manager's playlist directly, not the task lists
		// used by getDownloadTask.
		Obvatec.PlaylistManager playlistManager = downloadManager.GetPlaylist();
		// The position is used directly as a playlist index; positions past the playlist count, or
		// -1 when the row has no position, do nothing.
		if (position >= 0 && playlistManager.Count() > position) {
			Obvatec.PlaylistItem playlistItem = playlistManager.Get(position);
			String urlString = playlistItem.GetPlaybackUrl();
			Log.d("vvv", "=========url========" + urlString);
			Obvatec.HistoryManager historyManager = Obvatec.GetHistoryManager();
			// The item is added to history only when its ID is not already there, so replays add
			// no duplicates.
			if (historyManager.FindIndexByItemID(playlistItem.getItemID()) == -1) {
				historyManager.AddItem(playlistItem);
			}
			
			VideoActivity.intentTo(mRecyclerView.getContext(), urlString,
					MyUtils.getItemTitle(playlistItem.getItemName()), playlistItem.GetSubtitle(),
					playlistItem.getItemID());
		}
	}

	@Override
	protected void menuItemClicked(int position) {

		// Ignores the position argument and checks the current selection, which
		// onCreateContextMenu also reads.
		if (selectedItemIndex >= 0 && selectedItemIndex < getItemCount()) {
			mRecyclerView.showContextMenu();
		}
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		// The whole RecyclerView uses this adapter as its context-menu listener, so every
		// showContextMenu call is built by onCreateContextMenu.
		mRecyclerView.setOnCreateContextMenuListener(this);
		downloadDelegate = new DownloadDelegate(this);
		// Each attach creates a new delegate and hands it to the shared manager.
		Downloader.GetDownloadManager().SetReloadViewDelegate(downloadDelegate);

		// cell size
		int numberOfColumns = mRecyclerView.getResources().getInteger(R.integer.num_columns);
		int cellMargin = (int) mRecyclerView.getResources().getDimension(R.dimen.cell_margin);
		int recycleViewPadding = (int) mRecyclerView.getResources().getDimension(R.dimen.recycle_view_padding);
		WindowManager wm = (WindowManager) mRecyclerView.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		float density = mRecyclerView.getResources().getDisplayMetrics().density;
		// Screen width minus both margins of every column and both paddings, split evenly. For
		// example, 1920 px with 4 columns, margin 10 and padding 20 gives (1920-80-40)/4 = 450.
		// The height is then 450/16*9 = 252 (integer division) plus 90 dp, which is 387 at density
		// 1.5.
		mCellWidth = (size.x - (2 * numberOfColumns * cellMargin) - recycleViewPadding * 2) / numberOfColumns;
		mCellHeight = mCellWidth / 16 * 9 + (int) (90 * density);
	}

	@Override
	public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v;
		if (mCellType == 0) {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.download_list_delegate, parent, false);

		} else {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_delegate, parent, false);
		}
		AbsListView.LayoutParams lp;
		// Portrait list rows stretch to the parent width with wrapped height instead of the
		// computed cell size.
		if (MyUtils.isPortrait() && mCellType == 0) {
			lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		} else {
			lp = new AbsListView.LayoutParams(mCellWidth, mCellHeight);
		}
		v.setLayoutParams(lp);

		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// getChildAdapterPosition can return -1 for a view being removed; itemClicked
				// ignores negative positions.
				int position = mRecyclerView.getChildAdapterPosition(v);
				setNewSelectionIndex(position);
				itemClicked(position);
			}
		});
		v.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				int position = mRecyclerView.getChildAdapterPosition(v);
				setNewSelectionIndex(position);
				// The selection is set first so the menu is built for the pressed row.
				mRecyclerView.showContextMenu();
				return true;
			}
		});
		return new DownloadViewHolder(v);
	}

	@Override
	public void onBindViewHolder(DownloadViewHolder holder, int position) {
		super.onBindViewHolder(holder, position);
		// true makes a fresh bind reload the thumbnail.
		updateCellInfo(holder, position, true);

	}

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
	 * Downloading tasks take positions 0 to n-1 and done tasks follow. For example, with 3
	 * downloading and 2 done, position 4 maps to done index 1 and position 5 returns null.
	 */
	private static Downloader.DownloadTask getDownloadTask(int pos) {
		Downloader.DownloadManager downloadManager = Downloader.GetDownloadManager();

		Downloader.DownloadTaskList doneList = downloadManager.getDoneList();

		Downloader.DownloadTaskList downloadingList = downloadManager.getDownloadingList();
		if (pos >= 0 && pos < downloadingList.Count())
			return downloadingList.Get(pos);
		else if (pos - downloadingList.Count() >= 0 && pos - downloadingList.Count() < doneList.Count()) {
			return doneList.Get(pos - downloadingList.Count());
		}
		return null;
	}

	public void removeSelectedDownloadTask() {
		int pos = selectedItemIndex;

		Downloader.DownloadManager downloadManager = Downloader.GetDownloadManager();
		Downloader.DownloadTask downloadTask = getDownloadTask(pos);
		if (downloadTask != null) {
			downloadManager.RemoveDownloadTask(downloadTask.getID());
			// Removing a task shifts later positions, so the whole data set is redrawn.
			notifyDataSetChanged();
		}
	}

	/**
	 * true pauses and false resumes. Only a selection inside the downloading section acts; done
	 * rows are ignored.
	 */
	public void setSelectedDownloadingTask(boolean stop) {
		int pos = selectedItemIndex;

		Downloader.DownloadManager downloadManager = Downloader.GetDownloadManager();

		Downloader.DownloadTaskList downloadingList = downloadManager.getDownloadingList();
		if (pos >= 0 && pos < downloadingList.Count()) {
			if (stop)
				downloadManager.PauseDownloadTask(downloadingList.Get(pos).getID());
			else
				downloadManager.ResumeDownloadTask(downloadingList.Get(pos).getID());
		}
	}

	@Override
	public int getItemCount() {
		Downloader.DownloadManager downloadManager = Downloader.GetDownloadManager();

		Downloader.DownloadTaskList doneList = downloadManager.getDoneList();

		Downloader.DownloadTaskList downloadingList = downloadManager.getDownloadingList();

		// Both lists are read fresh on every call, so the count follows the manager without any
		// notification; the summed count is narrowed to int.
		return (int) (doneList.Count() + downloadingList.Count());

	}
}
