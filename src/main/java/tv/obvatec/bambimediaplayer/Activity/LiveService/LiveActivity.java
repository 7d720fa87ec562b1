/*
 * Plays a live TV channel in an IjkVideoView and lets the user switch channels through a playlist
 * overlay, D-pad keys, number dialing or touch. The current channel id lives in mChannelId and is
 * persisted to default SharedPreferences. reloadPlayUri turns that id plus a signal index into
 * contentUri, and preparePlayer hands contentUri to the player. Every channel or signal change
 * follows the same order: update the id or index, release the player, reload the URI, then restart
 * through onShown. The playlist is shown and hidden through mUIHandler messages, and each show
 * reschedules an automatic hide after sDefaultTimeout.
 */
package tv.obvatec.bambimediaplayer.Activity.LiveService;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import tv.obvatec.bambimediaplayer.ObvatecApplication;
import tv.obvatec.bambimediaplayer.BuildConfig;
import tv.obvatec.bambimediaplayer.R;
import tv.obvatec.bambimediaplayer.adapters.LiveTVAdapter;
import tv.obvatec.bambimediaplayer.players.ILivePlayer;
import tv.obvatec.bambimediaplayer.players.exoPlayer.Channel;
import tv.obvatec.bambimediaplayer.players.ijkPlayer.IjkVideoView;
import tv.obvatec.bambimediaplayer.utils.MyUtils;
import tv.obvatec.bambimediaplayer.utils.Preferences;
import tv.obvatec.bambimediaplayer.utils.ScreenUtils;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class LiveActivity extends Activity implements ILivePlayer {
    private static final String TAG = "LiveActivity";

    private IjkVideoView mVideoView;
    private AVLoadingIndicatorView mLoadingView;

    private Uri contentUri;
    private static final int HIDE_PLAYLIST = 101;
    private static final int SHOW_PLAYLIST = 102;
    /**
     * 10000 ms before an open playlist hides itself. dialChannel waits a fifth of this, 2000 ms,
     * after the last digit.
     */
    private static final int sDefaultTimeout = 10000;

    private ViewGroup playlistRoot;
    private RecyclerView playlistRecyclerView;
    private LiveTVAdapter playlistAdapter;
    private String mChannelId;
    /**
     * Position in the current channel's signal list that contentUri came from, where -1 means
     * none. reloadPlayUri() loads selectedSignalIndex + 1.
     */
    private int selectedSignalIndex = -1;

    private boolean isDialAble = true;
    private TextView channelIndexView;
    /**
     * Digits typed so far, reset to 0 when the dial timer fires. dialTimer holds the single
     * pending timer so that a new digit can cancel it.
     */
    private int dialChannelNum = 0;
    private Timer dialTimer;

    /**
     * Registered in onResume and unregistered in onPause, so it can only finish the activity while
     * it is in the foreground.
     */
    private final BroadcastReceiver mCloseSystemDialogsReceiver = new CloseSystemDialogsIntentReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyUtils.confirmWifi(this);
        setContentView(R.layout.activity_live_player);

        channelIndexView = (TextView) findViewById(R.id.channelIndex);

        // Starts from the channel last saved by setChannelId, or from "cctv1" when nothing has
        // been saved.
        mChannelId = PreferenceManager.getDefaultSharedPreferences(ObvatecApplication.getInstance()).getString(Preferences.pref_channelId, "cctv1");

        // reloadPlayUri must run before initPlayer, which starts playback from contentUri.
        // initRecyclerView needs mChannelId to focus the current channel.
        reloadPlayUri(0);
        initRecyclerView();
        initPlayer();
    }

    private void initPlayer() {
        // The native libraries are loaded before the video view is used. The profiling begun here
        // is ended in releasePlayer.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        mLoadingView = (AVLoadingIndicatorView) findViewById(R.id.avloadingIndicatorView);
        mLoadingView.setVisibility(View.VISIBLE);
        mVideoView = (IjkVideoView) findViewById(R.id.video_view);
        mVideoView.setLoaderView(mLoadingView);

        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                // When a stream ends, retrySignal reloads the channel's first signal and restarts
                // playback.
                retrySignal();
            }
        });

        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                Toast.makeText(getInstance(), R.string.channel_invalid, Toast.LENGTH_SHORT).show();
                return true;
            }
        });


        if (contentUri != null) {
            mVideoView.setVideoURI(contentUri);
            mVideoView.start();
        } else {
            Log.e(TAG, "Null Data Source\n");
            finish();
        }
    }

    protected void initRecyclerView() {
        playlistRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        playlistRoot = (ViewGroup) findViewById(R.id.recycler_view_root);

        playlistRecyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        playlistRecyclerView.setLayoutManager(linearLayoutManager);

        // Keeps up to 100 off-screen channel rows cached so they can be reused without rebinding.
        playlistRecyclerView.setItemViewCacheSize(100);

        playlistAdapter = new LiveTVAdapter(this);
        playlistRecyclerView.setAdapter(playlistAdapter);
        playlistAdapter.setFocusByChannelId(mChannelId);
        // Devices with a navigation bar start in full-screen mode. mUIHandler switches it off and
        // on as the playlist shows and hides.
        if (ScreenUtils.hasNavBar(this)) {
            ScreenUtils.showFullScreen(this, true);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        // Back hides an open playlist only in the tvFlavor build, and otherwise
                        // asks for exit confirmation. Returning false without calling super keeps
                        // the default Back handling from finishing the activity.
                        if (playlistRoot.getVisibility() == View.VISIBLE && "tvFlavor".equals(BuildConfig.FLAVOR_type) ) {
                            mUIHandler.sendEmptyMessage(HIDE_PLAYLIST);
                        } else {
                            MyUtils.confirmExitDialog(this);
                        }
                        return false;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        // With the playlist hidden, up and down zap channels and the key is
                        // consumed. With it visible, the key goes on to super so the list can move
                        // focus, and SHOW_PLAYLIST only pushes the auto-hide back.
                        if (playlistRoot.getVisibility() == View.GONE) {
                            channelIdUp();
                            return true;
                        } else if (playlistRoot.getVisibility() == View.VISIBLE) {
                            mUIHandler.sendEmptyMessage(SHOW_PLAYLIST);
                        }
                        break;
                    case KeyEvent.KEYCODE_MENU:
                        mUIHandler.sendEmptyMessage(SHOW_PLAYLIST);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (playlistRoot.getVisibility() == View.GONE) {
                            channelIdDown();
                            return true;
                        } else if (playlistRoot.getVisibility() == View.VISIBLE) {
                            mUIHandler.sendEmptyMessage(SHOW_PLAYLIST);
                        }
                        break;
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        if (playlistRoot.getVisibility() == View.GONE) {
                            mUIHandler.sendEmptyMessage(SHOW_PLAYLIST);
                            return true;
                        }
                        break;
                    case KeyEvent.KEYCODE_0:
                    case KeyEvent.KEYCODE_1:
                    case KeyEvent.KEYCODE_2:
                    case KeyEvent.KEYCODE_3:
                    case KeyEvent.KEYCODE_4:
                    case KeyEvent.KEYCODE_5:
                    case KeyEvent.KEYCODE_6:
                    case KeyEvent.KEYCODE_7:
                    case KeyEvent.KEYCODE_8:
                    case KeyEvent.KEYCODE_9:
                        // Key codes 0–9 are consecutive, so subtracting KEYCODE_0 gives the digit:
                        // KEYCODE_7 yields 7. The key still reaches super afterwards.
                        dialChannel(event.getKeyCode() - KeyEvent.KEYCODE_0);
                        break;
                }
                break;
            case KeyEvent.ACTION_UP:
                switch (keyCode) {
                }
                break;
            default:
                return super.dispatchKeyEvent(event);
        }
        return (super.dispatchKeyEvent(event));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Touches that no child view consumes toggle the playlist. A tap while it is hidden
            // shows it and schedules the auto-hide, and a tap while it is visible hides it at
            // once.
            if (playlistRoot.getVisibility() == View.GONE) {
                mUIHandler.sendEmptyMessage(SHOW_PLAYLIST);
            } else if (playlistRoot.getVisibility() == View.VISIBLE) {
                mUIHandler.sendEmptyMessage(HIDE_PLAYLIST);
            }
        }
        return super.onTouchEvent(event);
    }

    private Activity getInstance() {
        return this;
    }

    /**
     * Created on the main thread, so visibility changes requested from keys, touches and channel
     * code are applied there, in message order. HIDE re-enters full screen and SHOW leaves it, but
     * only where a navigation bar exists.
     */
    Handler mUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HIDE_PLAYLIST:
                    playlistRoot.setVisibility(View.GONE);
                    if (ScreenUtils.hasNavBar(getBaseContext())) {
                        ScreenUtils.showFullScreen(getInstance(), true);
                    }
                    break;
                case SHOW_PLAYLIST:
                    showPlaylist();
                    if (ScreenUtils.hasNavBar(getInstance())) {
                        ScreenUtils.showFullScreen(getInstance(), false);
                    }
                    break;
            }
        }
    };

    /*
     * release the player when a new intent is delivered
     */
    @Override
    public void onNewIntent(Intent intent) {
        releasePlayer();
        // setIntent only stores the new intent. contentUri and mChannelId stay as they were, so
        // the restart in onResume plays the same signal again.
        setIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both onStart and onResume call onShown, so preparePlayer sets the URI and restarts
        // playback each time the activity becomes visible or returns to the foreground.
        onShown();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Paired with the unregisterReceiver in onPause, so each registration has exactly one
        // matching removal.
        registerReceiver(mCloseSystemDialogsReceiver, filter);
        onShown();
    }

    public void onShown() {
        preparePlayer();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // The player is released on pause, stop and destroy, so leaving the screen stops the
        // stream, and onResume starts it again.
        releasePlayer();
        unregisterReceiver(mCloseSystemDialogsReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        releasePlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array counts as a denial. Only a granted first result starts playback;
        // anything else shows a toast and finishes the activity.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            preparePlayer();
        } else {
            Toast.makeText(getApplicationContext(), R.string.storage_permission_denied, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void preparePlayer() {
        // Returns without effect until a URI has been loaded and initPlayer has set up the video
        // view.
        if (contentUri == null || mVideoView == null) {
            return;
        }

        mVideoView.setVideoURI(contentUri);
        mLoadingView.setVisibility(View.VISIBLE);
        mVideoView.start();
    }

    // Finish the activity when system dialogs are closed by the home key
    private class CloseSystemDialogsIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra("reason");
            if ("homekey".equals(reason)) {
                Log.v(TAG, " ------------ homekey.equals(reason)  ------------------- ");
                finish();
            }
        }
    }

    /**
     * Runs before each channel or signal change as well as from onPause, onStop and onDestroy, so
     * it can run several times during one teardown. It requires mVideoView to have been set by
     * initPlayer.
     */
    public void releasePlayer() {
        mVideoView.stopPlayback();
        mVideoView.release(true);
        mVideoView.stopBackgroundPlay();

        IjkMediaPlayer.native_profileEnd();
    }

    @Override
    public void dialChannel(int number) {
        if (isDialAble) {
            // Each digit gets a fresh Timer. The task hops to the UI thread because it touches
            // views and adapter state, then cancels its own timer so that timer's thread ends.
            final Timer timer = new Timer();
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isDialAble = false;
                            // Dialed numbers are 1-based: dialing 12 plays the item at index 11.
                            // isDialAble is false only while this block runs.
                            playlistAdapter.playItemAtIndex(dialChannelNum - 1);
                            channelIndexView.setVisibility(View.INVISIBLE);
                            dialChannelNum = 0;
                            isDialAble = true;
                        }
                    });
                    timer.cancel();
                }
            };
            // Each press replaces the previous press's one-shot timer, set to sDefaultTimeout/5 =
            // 2000 ms, so the number plays 2000 ms after its last digit and is then reset to 0.
            if (dialTimer != null) dialTimer.cancel();
            dialTimer = timer;
            timer.schedule(tt, sDefaultTimeout/5);

            // Digits are appended as text: pressing 1 then 2 yields "12", which parses to 12. A
            // digit that would take the number past the int range is dropped.
            try {
                dialChannelNum = Integer.parseInt("" + dialChannelNum + number);
            } catch (NumberFormatException e) {
                // the number dialed so far stays
            }
            // Pressing 0 first leaves the number at 0 ("00" parses to 0), so nothing is shown
            // until a non-zero digit arrives.
            if (dialChannelNum != 0) {
                channelIndexView.setText("" + dialChannelNum);
                channelIndexView.setVisibility(View.VISIBLE);
            }
        } else {
            channelIndexView.setText("" + dialChannelNum);
            channelIndexView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setChannelId(String channelId) {
        // Writes to the same preference key that onCreate reads, so the next launch starts on this
        // channel.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ObvatecApplication.getInstance());
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(Preferences.pref_channelId, channelId);
        Preferences.commitPreferences(edit);
        mChannelId = channelId;
    }

    @Override
    public void resetChannel(String channelId) {
        // The id is saved first so that reloadPlayUri(0) reads the new channel's signals. The old
        // player is released before onShown starts the new URI, and the playlist is hidden last.
        setChannelId(channelId);
        releasePlayer();
        reloadPlayUri(0);
        onShown();
        mUIHandler.sendEmptyMessage(HIDE_PLAYLIST);
    }

    @Override
    public void retrySignal() {
        selectedSignalIndex = -1;
        if (reloadPlayUri()) {
            Toast.makeText(this, R.string.channel_retry, Toast.LENGTH_SHORT).show();
            Log.d(TAG, "====change playUri====" + contentUri);
            releasePlayer();
        }
        onShown();
    }

    @Override
    public void channelIdUp() {
        Channel c = playlistAdapter.getPreChannel();
        changeChannel(c);
    }

    @Override
    public void channelIdDown() {
        Channel c = playlistAdapter.getNextChannel();
        changeChannel(c);
    }

    @Override
    public void changeChannel(Channel channel) {
        // Only "stream" entries switch playback and toast the channel name. Channels of any other
        // type are ignored, for both up/down zapping and direct calls.
        if ("stream".equals(channel.getType())) {
            resetChannel(channel.getChannelId());
            Toast.makeText(this, channel.getDisplayName(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean reloadPlayUri(int index) {
        ArrayList<String> list = MyUtils.getChannelSignals(mChannelId);
        boolean isChange = false;
        if (list.size() > 0 && index >= 0 && index < list.size()) {
            contentUri = Uri.parse(list.get(index));
            selectedSignalIndex = index;
            isChange = true;
        } else {
            contentUri = Uri.parse("http://");
            isChange = false;
        }
        return isChange;
    }

    @Override
    public boolean reloadPlayUri() {
        // Moves on to the next signal: after index 1 this tries index 2, and after the last one it
        // returns false.
        return reloadPlayUri(selectedSignalIndex + 1);
    }

    @Override
    public String getChannelId() {
        return mChannelId;
    }

    @Override
    public void resetSignal(int index) {
        // The player is released only when the index is valid, but onShown runs either way and
        // re-prepares whatever contentUri now holds.
        if (reloadPlayUri(index)) {
            Log.d(TAG, "====change playUri====" + contentUri);
            releasePlayer();
        }
        onShown();
    }

    @Override
    public void showPlaylist() {
        // Focus moves to the current channel only when the list is opening, so a list that is
        // already visible keeps the user's position.
        if (playlistRoot.getVisibility() == View.GONE) {
            playlistRoot.setVisibility(View.VISIBLE);
            playlistRecyclerView.requestFocus();
            playlistAdapter.setFocusByChannelId(mChannelId);
        }
        Message msg = mUIHandler.obtainMessage(HIDE_PLAYLIST);
        // Removing pending HIDE messages before sending the new one leaves a single hide in the
        // queue, so every call pushes the hide to 10000 ms from now.
        mUIHandler.removeMessages(HIDE_PLAYLIST);
        mUIHandler.sendMessageDelayed(msg, sDefaultTimeout);
    }

}
