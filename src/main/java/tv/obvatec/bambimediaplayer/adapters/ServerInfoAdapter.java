/*
 * Lists the servers held by the global server manager: discovered servers first, then ones the
 * user added manually. Clicking a row shows its spinner and runs a `SafeRequest` check in the
 * background. On success the spinner is hidden and a `PlaylistActivity` opens for that server; on
 * error only the spinner is hidden. Only manually added rows offer a delete context menu, and
 * deletion acts on `selectedItemIndex`. On attach, a delegate is registered so that the server
 * manager's reloads redraw the list.
 */
package tv.obvatec.bambimediaplayer.adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.wang.avi.AVLoadingIndicatorView;

import go.obvatec.Obvatec;

import java.lang.ref.WeakReference;

import tv.obvatec.bambimediaplayer.Activity.LocalShare.PlaylistActivity;
import tv.obvatec.bambimediaplayer.ObvatecApplication;
import tv.obvatec.bambimediaplayer.Components.FocusableRecyclerViewAdapter;
import tv.obvatec.bambimediaplayer.R;
import tv.obvatec.bambimediaplayer.utils.SafeRequest;

public class ServerInfoAdapter extends FocusableRecyclerViewAdapter<ServerInfoAdapter.ServerInfoViewHolder> implements View.OnCreateContextMenuListener {

    /**
     * Created and registered in `onAttachedToRecyclerView`. It stays null before then.
     */
    private ServerDelegate serverDelegate;

    public static class ServerInfoViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;
        private TextView subtitleView;
        private SimpleDraweeView simpleDraweeView;
        /**
         * Spinner shown while the server check for this row is running.
         */
        private AVLoadingIndicatorView avLoadingIndicatorView;
        public ServerInfoViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.list_title);
            subtitleView = (TextView) itemView.findViewById(R.id.list_subTitle);
            simpleDraweeView = (SimpleDraweeView) itemView.findViewById(R.id.list_imageView);

            avLoadingIndicatorView = (AVLoadingIndicatorView) itemView.findViewById(R.id.avloadingIndicatorView);
        }
    }

    //context menu delegate
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The listener is registered on the RecyclerView, so the single delete item takes the ID
        // of the view the menu was created for.
        menu.setHeaderTitle(v.getContext().getResources().getString(R.string.local_share_remove_server));
        menu.add(0, v.getId(), 0, v.getContext().getResources().getString(R.string.local_share_delete));//groupId, itemId, order, title
    }

    /**
     * Returns null for an out-of-range position, and also when `findViewHolderForAdapterPosition`
     * has no laid-out holder for it.
     */
    public ServerInfoAdapter.ServerInfoViewHolder getServerInfoViewHolder(int position) {
        if (position >= 0 && position < getItemCount()) {
            return (ServerInfoAdapter.ServerInfoViewHolder) mRecyclerView.findViewHolderForAdapterPosition(position);
        }
        return null;
    }

    @Override
    protected void itemClicked(int position) {
        // Stored so that the menu key and `removeCurrentSelectedItem` act on this row.
        setNewSelectionIndex(position);
        final Obvatec.ServerItemStruct serverInfo = getItemByPosition(position);
        // A row scrolled off screen, or not laid out since the list reloaded, has no holder.
        ServerInfoAdapter.ServerInfoViewHolder holder = getServerInfoViewHolder(position);
        final AVLoadingIndicatorView avl = holder == null ? null : holder.avLoadingIndicatorView;
        final Activity context = (Activity)mRecyclerView.getContext();
        Log.d("vvv","====click====");
        // Each callback hides the spinner through `runOnUiThread`. A null spinner, from a row
        // without a holder, is skipped.
        SafeRequest safeRequest = new SafeRequest(context,serverInfo.getServerID(),serverInfo.getServerIP(),serverInfo.getServerPort(), new SafeRequest.CheckSuccess() {
            @Override
            public void doSuccess() {
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        if (avl != null) {
                            avl.setVisibility(View.INVISIBLE);
                        }
                    }
                });
                // The server is looked up by position again when the check succeeds. The intent
                // therefore carries whatever item holds that position at that moment.
                Obvatec.ServerItemStruct serverInfo = getItemByPosition(position);

                Intent intent = new Intent(context, PlaylistActivity.class);
                intent.putExtra("ServerIdTag", serverInfo.getServerID());
                intent.putExtra("ServerAddressTag", serverInfo.getServerIP());
                intent.putExtra("ServerPortTag", serverInfo.getServerPort());
                intent.putExtra("PlaylistPathTag", "");
                intent.putExtra("TitleTag", serverInfo.getDisplayName());
                context.startActivity(intent);
            }

            @Override
            public void doError() {
                // A failed check leaves the user on this list; only the spinner is cleared.
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        if (avl != null) {
                            avl.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        });
        // The server check runs through ObvatecApplication.runBackground rather than on the click
        // thread.
        ObvatecApplication.runBackground(safeRequest);
        Log.d("vvv","====end====");
    }

    @Override
    protected void menuItemClicked(int position) {
        // The menu key opens the delete menu only for an in-range selection on a manually added
        // row.
        if (selectedItemIndex >= 0 && selectedItemIndex < getItemCount()) {
            //show context menu only support manually added server
            if (isPositionForManuallyAddedServer(selectedItemIndex)) {
                mRecyclerView.showContextMenu();
            }
        }
    }

    /**
     * Discovered servers fill the first positions and manual ones follow. With 2 discovered
     * servers, position 3 returns manual entry 1.
     */
    private Obvatec.ServerItemStruct getItemByPosition(int position) {
        if (position < Obvatec.GetServerManager().getServerArray().Count()) {
            return Obvatec.GetServerManager().getServerArray().Get(position);
        } else {
            return Obvatec.GetServerManager().getManuallyAddedServerArray().Get(position - (int) Obvatec.GetServerManager().getServerArray().Count());
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        mRecyclerView.setOnCreateContextMenuListener(this);

        // Only a weak reference to this adapter is kept by the delegate.
        serverDelegate = new ServerDelegate(this);
        Obvatec.GetServerManager().SetReloadViewDelegate(serverDelegate);
    }

    public void removeCurrentSelectedItem() {
        // Converts the selection to a manual-array index. With 2 discovered servers and selection
        // 3, manual entry 1 is removed. The selection must be on a manual row, which is the only
        // kind that opens the delete menu.
        Obvatec.GetServerManager().RemoveManuallyAddedServerItemAtIndex(selectedItemIndex - (int) Obvatec.GetServerManager().getServerArray().Count());
    }

    public void clearAllData() {
        Obvatec.GetServerManager().ClearAllData();
    }

    public void addDeviceManually(String ipAddress, int port) {
        // Only the IP and port are set here. `onBindViewHolder` shows the IP whenever the display
        // name is empty.
        Obvatec.ServerItemStruct serverItem = Obvatec.GetServerManager().NewServerItemStruct();
        serverItem.setServerIP(ipAddress);
        serverItem.setServerPort(port);
        Obvatec.GetServerManager().AppendManuallyAddedServerItem(serverItem);
    }

    public ServerInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_delegate, parent, false);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = mRecyclerView.getChildAdapterPosition(v);
                // A row has no position (-1) while the list reloads; such a click is dropped.
                if (position == RecyclerView.NO_POSITION) return;
                // `itemClicked` starts the background check before this row's spinner is made
                // visible.
                itemClicked(position);
                final AVLoadingIndicatorView avl = (AVLoadingIndicatorView) v.findViewById(R.id.avloadingIndicatorView);
                if (avl != null) {
                    avl.setVisibility(View.VISIBLE);
                }
            }
        });
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = mRecyclerView.getChildAdapterPosition(v);
                // `NO_POSITION` (-1) is below any count, so it never opens the menu. The selection
                // is written directly, and the long press is always consumed.
                if (isPositionForManuallyAddedServer(position)) {
                    selectedItemIndex = position;
                    mRecyclerView.showContextMenu();
                }

                return true;
            }
        });
        ServerInfoAdapter.ServerInfoViewHolder vh = new ServerInfoAdapter.ServerInfoViewHolder(v);
        return vh;
    }

    private Boolean isPositionForManuallyAddedServer(int position) {
        // A position counts as manual when it is at or past the number of discovered servers.
        return position >= Obvatec.GetServerManager().getServerArray().Count();
    }

    public void onBindViewHolder(ServerInfoViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        Obvatec.ServerItemStruct serverInfo = getItemByPosition(position);
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        holder.textView.setText(serverInfo.getDisplayName().isEmpty() ? serverInfo.getServerIP() : serverInfo.getDisplayName());
        if (isPositionForManuallyAddedServer(position)) {
            holder.subtitleView.setText(R.string.server_type_manual);
        } else {
            holder.subtitleView.setText(R.string.server_type_auto);
        }
        // Maps the reported system type to an icon. Any unmatched string gets the unknown-device
        // image.
        switch (serverInfo.getSystemType()) {
            case "windows":
                holder.simpleDraweeView.setImageResource(R.mipmap.windows);
                break;
            case "osx":
                holder.simpleDraweeView.setImageResource(R.mipmap.osx);
                break;
            case "linux":
                holder.simpleDraweeView.setImageResource(R.mipmap.linux);
                break;
            default:
                holder.simpleDraweeView.setImageResource(R.mipmap.unknown_device);
                break;
        }
    }

    public int getItemCount() {
        // The sum of two long counts, narrowed to int.
        return (int) (Obvatec.GetServerManager().getServerArray().Count() +
                Obvatec.GetServerManager().getManuallyAddedServerArray().Count());
    }

    private class ServerDelegate implements Obvatec.ReloadViewDelegate {

        private WeakReference<ServerInfoAdapter> adapter;

        public ServerDelegate(ServerInfoAdapter serverInfoAdapter) {
            adapter = new WeakReference<ServerInfoAdapter>(serverInfoAdapter);
        }

        @Override
        public void ObvatecReloadView() {
            // A reload that arrives before the list view is set is dropped, not posted.
            if (adapter.get().mRecyclerView != null) {
                adapter.get().mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.get().notifyDataSetChanged();
                    }
                });
            }
        }
    }
}
