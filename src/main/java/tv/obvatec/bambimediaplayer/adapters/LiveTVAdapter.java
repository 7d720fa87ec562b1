/*
 * Lists the playlist's channel entries, which mix "stream" entries with other types such as
 * category rows. Choosing a row that is not a category selects it and asks the host player to
 * switch to that channel's ID. Next and previous walk the selection over the list, skipping
 * entries that are not streams. Each selection change rebinds the old and new rows and scrolls so
 * the new row stays near the middle of the visible range.
 */
package tv.obvatec.bambimediaplayer.adapters;

import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import tv.obvatec.bambimediaplayer.Components.FocusableRecyclerViewAdapter;
import tv.obvatec.bambimediaplayer.R;
import tv.obvatec.bambimediaplayer.players.ILivePlayer;
import tv.obvatec.bambimediaplayer.players.exoPlayer.Channel;
import tv.obvatec.bambimediaplayer.utils.MyUtils;

public class LiveTVAdapter extends FocusableRecyclerViewAdapter<LiveTVAdapter.ChannelViewHolder> {
	
	private ILivePlayer mHost;

	private ArrayList<Channel> mChannelList = new ArrayList<>();
	

	public LiveTVAdapter(ILivePlayer host) {
		mHost = host;
		mChannelList = MyUtils.getPlaylist();
	}
	
	public void playItemAtIndex(int selectedIndex) {
		if (selectedIndex >= 0 && selectedIndex < mChannelList.size()) {
			Channel channel = mChannelList.get(selectedIndex);
			String cid = channel.getChannelId();
			// Entries whose type is the literal "catetory" are not played and leave the selection
			// unchanged. Stepping instead accepts only "stream" entries.
			if(!"catetory".equals(channel.getType())){
				setNewSelectionIndex(selectedIndex);

				mHost.resetChannel(cid);
			}
		}
	}
	
	
	public Channel getNextChannel(){
		return getChannelByStep(1);
	}
	
	// Skips entries that are not streams, one item further each time
	private Channel getChannelByStep(int step){
		Channel channel = null;
		// Example: with the selection at 2 and step 1, if entry 3 is a category the recursion
		// tries step 2, which checks entry 4. Running off either end returns the currently
		// selected channel unchanged, or an empty Channel when nothing valid is selected. The
		// selection moves only when a stream is found.
		if(selectedItemIndex+step >= 0 && selectedItemIndex+step < mChannelList.size()){
		  if("stream".equals(mChannelList.get(selectedItemIndex+step).getType())){ 
			  setNewSelectionIndex(selectedItemIndex+step); 
			  channel = mChannelList.get(selectedItemIndex); 
		  }else{ 
			  channel = getChannelByStep(step > 0 ? step + 1 : step - 1); 
		  } 
		 }else{
			 if(selectedItemIndex>=0&&selectedItemIndex<mChannelList.size()){
		    channel = mChannelList.get(selectedItemIndex); 
			 }else{
				 channel = new Channel("","","","");
			 }
		 }
		return channel;
	}
	
	public Channel getPreChannel(){
		return getChannelByStep(-1);
	}
	
   public void setFocusByChannelId(String channelId){
	   // The first entry with an equal ID is selected; with no match the selection stays as it
	   // was.
	   for(int i = 0; i < mChannelList.size(); i++){
		   if(channelId.equals(mChannelList.get(i).getChannelId())){
			   setNewSelectionIndex(i);
			   break;
		   }
	   }
   }

	@Override
	public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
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
		ChannelViewHolder pvh = new ChannelViewHolder(v);
		return pvh;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
	}

	@Override
	protected void moveSelectionView(int oldSel, int newSel) {
		if (oldSel >= 0 && oldSel < getItemCount()) {
			notifyItemChanged(oldSel);
		}
		if (newSel >= 0 && newSel < getItemCount()) {
			notifyItemChanged(newSel);

			// scroll to new position
			int scrollTarget = newSel;
			// The cast requires the list to use a LinearLayoutManager.
			int first = ((LinearLayoutManager) mLayoutManager).findFirstVisibleItemPosition();
			int last = ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
			// Example: with rows 10 to 20 visible the midpoint is 15. Selecting 18 scrolls to
			// min(5+18, count) = 23, so rows below it stay in view, and selecting 12 scrolls to
			// max(12-5, 0) = 7. Selecting 15 scrolls to 15 itself.
			if (newSel > (first + last) / 2) {
				scrollTarget = Math.min((last - first) / 2 + newSel, getItemCount());
			} else if (newSel < (first + last) / 2) {
				scrollTarget = Math.max(newSel - (last - first) / 2, 0);
			}
			mLayoutManager.smoothScrollToPosition(mRecyclerView, null, scrollTarget);
		}
	}

	public static class ChannelViewHolder extends RecyclerView.ViewHolder {
		public TextView textView;

		public ChannelViewHolder(View itemView) {
			super(itemView);
			textView = (TextView) itemView.findViewById(R.id.gridDelegateTextView);
		}
	}

	@Override
	public void onBindViewHolder(ChannelViewHolder holder, int position) {
		super.onBindViewHolder(holder, position);
		Channel item = mChannelList.get(position);
		
		String label;
		// A single-character index gets a leading zero so the first two characters are always the
		// number; "7" becomes "07 Name". The spans below color exactly those two characters.
		if(item.getChannelIndex().length() == 1){
			label = "0" + item.getChannelIndex() + " " + item.getDisplayName();
		}else{
			label = item.getChannelIndex() + " " + item.getDisplayName();
		}
		SpannableStringBuilder style= new SpannableStringBuilder(label); 
		BackgroundColorSpan wSpan = new BackgroundColorSpan(Color.WHITE);//背景颜色
		ForegroundColorSpan bSpan = new ForegroundColorSpan(Color.BLACK);//字体颜色
		style.setSpan(wSpan,0,2,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		style.setSpan(bSpan,0,2,Spannable.SPAN_INCLUSIVE_INCLUSIVE); 
		holder.textView.setText(style);
	}

	@Override
	public int getItemCount() {
		return mChannelList.size();
	}

	@Override
	protected void itemClicked(int position) {
		// Selection has already been set by the caller; playItemAtIndex sets it again only for
		// rows that are not categories.
		playItemAtIndex(position);
	}

	@Override
	protected void menuItemClicked(int position) {

	}	


}
