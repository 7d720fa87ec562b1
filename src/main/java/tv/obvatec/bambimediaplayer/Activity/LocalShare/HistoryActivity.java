package tv.obvatec.bambimediaplayer.Activity.LocalShare;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.umeng.analytics.MobclickAgent;

import go.obvatec.Obvatec;

import tv.obvatec.bambimediaplayer.ObvatecApplication;
import tv.obvatec.bambimediaplayer.R;
import tv.obvatec.bambimediaplayer.adapters.HistoryAdapter;
import tv.obvatec.bambimediaplayer.utils.MyUtils;

/**
 * The play history as a list in portrait or a grid in landscape; the context menu removes the
 * selected item.
 */
public class HistoryActivity extends AppCompatActivity {
    private static final int MENU_REMOVE = 1;
    private static final int MENU_CANCEL = 2;
    private HistoryAdapter historyAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cells hold Fresco views, so Fresco comes before setContentView.
        Fresco.initialize(ObvatecApplication.getInstance());
        setContentView(R.layout.recyclerview_layout);
        ((TextView) findViewById(R.id.textViewTitle)).setText(getIntent().getStringExtra("title"));

        historyAdapter = new HistoryAdapter();
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        MyUtils.initRecyclerView(recyclerView, historyAdapter);
        // The adapter opens the menu with showContextMenu on a long press or the MENU key.
        registerForContextMenu(recyclerView);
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
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, MENU_REMOVE, 0, R.string.remove);
        menu.add(0, MENU_CANCEL, 0, R.string.cancel);
    }

    /**
     * Remove drops the adapter's selected item from history (the manager ignores an index out of
     * range); the history manager's delegate then reloads the list.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() != MENU_REMOVE)
            return false;
        Obvatec.GetHistoryManager().Remove(historyAdapter.getCurrentMediaIndex());
        return true;
    }
}
