package tv.obvatec.bambimediaplayer.Activity.LocalShare;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.umeng.analytics.MobclickAgent;

import tv.obvatec.bambimediaplayer.Activity.DownloadService.DownloadActivity;
import tv.obvatec.bambimediaplayer.ObvatecApplication;
import tv.obvatec.bambimediaplayer.R;
import tv.obvatec.bambimediaplayer.adapters.ServerInfoAdapter;
import tv.obvatec.bambimediaplayer.utils.MyUtils;

/**
 * The server list: discovered servers, then the ones added by hand. Buttons add a server by IP and
 * port, clear all data and open the downloads; a hand-added server is removed from its context
 * menu, which ServerInfoAdapter builds.
 */
public class LocalShareActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private ServerInfoAdapter serverInfoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The rows hold Fresco views, so Fresco comes before setContentView.
        Fresco.initialize(ObvatecApplication.getInstance());
        setContentView(R.layout.activity_local_share);
        ((TextView) findViewById(R.id.textViewTitle)).setText(getIntent().getStringExtra("title"));

        serverInfoAdapter = ObvatecApplication.getInstance().serverInfoAdapter;
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        MyUtils.initRecyclerView(recyclerView, serverInfoAdapter);
        recyclerView.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // The adapter lives in the Application; detach it so it does not hold this screen.
        recyclerView.setAdapter(null);
        super.onDestroy();
    }

    public void onClickEvent(View view) {
        switch (view.getId()) {
            case R.id.local_share_add:
                showAddServerDialog();
                break;
            case R.id.local_share_clear:
                serverInfoAdapter.clearAllData();
                break;
            case R.id.local_share_downloads:
                startActivity(new Intent(this, DownloadActivity.class));
                break;
        }
    }

    private void showAddServerDialog() {
        final View v = getLayoutInflater().inflate(R.layout.dialog_add_server, null);
        new AlertDialog.Builder(this)
                .setTitle(R.string.local_share_add_server)
                .setView(v)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String ip = ((EditText) v.findViewById(R.id.server_ip)).getText().toString().trim();
                        String port = ((EditText) v.findViewById(R.id.server_port)).getText().toString().trim();
                        try {
                            if (!ip.isEmpty()) {
                                serverInfoAdapter.addDeviceManually(ip, Integer.parseInt(port));
                                return;
                            }
                        } catch (NumberFormatException e) {
                            // not a port number: reported below
                        }
                        Toast.makeText(LocalShareActivity.this, R.string.local_share_invalid_server, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The adapter's context menu has one entry, delete, offered for hand-added servers only.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        serverInfoAdapter.removeCurrentSelectedItem();
        return true;
    }
}
