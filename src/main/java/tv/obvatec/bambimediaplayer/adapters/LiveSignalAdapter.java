/*
 * Lists the signal sources of the host player's current channel, one row per signal URI, each
 * labelled with a localized signal word and a number starting at 1. Clicking a row selects it and
 * asks the host to switch to that signal index.
 */
package tv.obvatec.bambimediaplayer.adapters;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.util.ArrayList;

import tv.obvatec.bambimediaplayer.ObvatecApplication;
import tv.obvatec.bambimediaplayer.Components.FocusableRecyclerViewAdapter;
import tv.obvatec.bambimediaplayer.R;
import tv.obvatec.bambimediaplayer.players.ILivePlayer;
import tv.obvatec.bambimediaplayer.utils.MyUtils;

public class LiveSignalAdapter extends FocusableRecyclerViewAdapter<LiveSignalAdapter.SignalViewHolder> {

	
	private ILivePlayer mHost;
	/**
	 * Parallel lists rebuilt together in initData: row count comes from the names, and the bounds
	 * check in playItemAtIndex uses the URIs.
	 */
	ArrayList<String> mNameList = new ArrayList<>();
	ArrayList<String> mUriList = new ArrayList<>();
	
	public LiveSignalAdapter(ILivePlayer host) {
		mHost = host;
		initData();
	}

	public void playItemAtIndex(int selectedIndex) {
		if (selectedIndex >= 0 && selectedIndex < mUriList.size()) {
			
			mHost.resetSignal(selectedIndex);
			
		}
	}
	
	/**
	 * The signal id is used directly as the row index.
	 */
	public void setFocusBySignalId(int signalId){
			setNewSelectionIndex(signalId);
		}

	@Override
	public SignalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_live_delegate, parent, false);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = mRecyclerView.getChildAdapterPosition(v);
				setNewSelectionIndex(position);
				playItemAtIndex(position);
			}
		});
		v.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				setNewSelectionIndex(mRecyclerView.getChildAdapterPosition(v));
				return true;
			}
		});
		SignalViewHolder pvh = new SignalViewHolder(v);
		return pvh;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onBindViewHolder(SignalViewHolder holder, int position) {
		super.onBindViewHolder(holder, position);
		String item = mNameList.get(position);
		holder.textView.setText(item);
		// Row layout params are reset on every bind so each row fills the list width.
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		holder.itemView.setLayoutParams(lp);
	}

	public static class SignalViewHolder extends RecyclerView.ViewHolder {
		public TextView textView;

		public SignalViewHolder(View itemView) {
			super(itemView);
			textView = (TextView) itemView.findViewById(R.id.gridDelegateTextView);
		}
	}

	@Override
	public int getItemCount() {
		return mNameList.size();
	}

	@Override
	protected void itemClicked(int position) {
		playItemAtIndex(position);
	}

	/**
	 * The menu key has no action for signal rows.
	 */
	@Override
	protected void menuItemClicked(int position) {

	}
	
	private void initData(){
		// The channel id is read from the host at call time, so reloadData picks up a channel
		// change; it rebuilds the lists without notifying the RecyclerView.
		mUriList = MyUtils.getChannelSignals(mHost.getChannelId());
		mNameList = new ArrayList<>();
		for(int i = 1; i <= mUriList.size(); i++){
			// Row i shows the signal string followed by i+1, padded with two spaces on each side.
			mNameList.add("  "+ObvatecApplication.getInstance().getResources().getString(R.string.signal)+i+"  ");
		}
	}
	
	public void reloadData(){
		initData();
	}

}
