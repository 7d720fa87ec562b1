/*
 * Plays one live TV channel full screen as HLS and lets the user switch channels with the D-pad,
 * by dialing digits, by touch or from a playlist overlay. The channel id is kept in the default
 * SharedPreferences. reloadPlayUri turns that id into contentUri by picking one of the channel's
 * signal URLs, and preparePlayer builds a MyExoPlayer from that URI. Player errors and end of
 * stream call retrySignal, which restarts from signal 0 and rebuilds the player. The overlay is
 * shown and hidden through mUIHandler messages, with an auto-hide delay.
 */
package tv.obvatec.bambimediaplayer.Activity.LiveService;

import android.annotation.TargetApi;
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
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.util.Util;
import com.wang.avi.AVLoadingIndicatorView;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import tv.obvatec.bambimediaplayer.ObvatecApplication;
import tv.obvatec.bambimediaplayer.BuildConfig;
import tv.obvatec.bambimediaplayer.R;
import tv.obvatec.bambimediaplayer.adapters.LiveSignalAdapter;
import tv.obvatec.bambimediaplayer.adapters.LiveTVAdapter;
import tv.obvatec.bambimediaplayer.players.ILivePlayer;
import tv.obvatec.bambimediaplayer.players.IMediaPlayer;
import tv.obvatec.bambimediaplayer.players.exoPlayer.Channel;
import tv.obvatec.bambimediaplayer.players.exoPlayer.MyExoPlayer;
import tv.obvatec.bambimediaplayer.utils.MyUtils;
import tv.obvatec.bambimediaplayer.utils.Preferences;
import tv.obvatec.bambimediaplayer.utils.ScreenUtils;

/**
 * 直播播放Activity
 * <p/>
 * 电视台ID 从默认 SharedPreferences 的 "pref_channelId" 中读取
 */
public class LivePlayerActivity extends Activity implements SurfaceHolder.Callback, ILivePlayer,
        IMediaPlayer.BaseEventListener {
    private final static String TAG = "LivePlayerActivity";

    private View shutterView;

    private AspectRatioFrameLayout videoFrame;
    private SurfaceView surfaceView;
    private MyExoPlayer mMediaPlayer;
    private Uri contentUri;
    private String mChannelId;
    /**
     * Index of the current signal in the channel's signal list; -1 means none yet, so
     * reloadPlayUri() with no argument, which adds one, lands on index 0.
     */
    private int selectedSignalIndex = -1;

    /**
     * Set only when preparePlayer creates a new player and cleared after prepare(), so later calls
     * on the same instance only re-attach the surface and the play flag.
     */
    private boolean playerNeedsPrepare;
    private LiveSignalAdapter playSourceAdapter;
    private AVLoadingIndicatorView mLoadingView;

    /**
     * Playlist auto-hide delay in milliseconds: 10000 ms is 10 seconds.
     */
    private static final int sDefaultTimeout = 10000;
    /**
     * Message codes for mUIHandler; SHOW_PLAYLIST also restarts the auto-hide countdown.
     */
    private static final int SHOW_PLAYLIST = 102;
    private static final int HIDE_PLAYLIST = 101;
    /**
     * One cookie manager for the whole process, made the default CookieHandler in onCreate.
     */
    private static final CookieManager defaultCookieManager;

    private TextView channelIndexView;

    /**
     * Decides in onHidden between releasing the player (false) and only marking it backgrounded
     * (true).
     */
    private boolean enableBackgroundAudio = false;
    /**
     * Cleared while a dial timer commits a dialed number; new digits then only redisplay the
     * current value.
     */
    private boolean isDialAble = true;
    /**
     * Digits dialed so far, as a number; 0 means nothing dialed.
     */
    private int dialChannelNum = 0;
    /**
     * Timer for the pending commit of a dialed number, replaced on each digit.
     */
    private Timer dialTimer;

    private RecyclerView playlistRecyclerView; //电视台数据索引List 窗口
    private LiveTVAdapter playlistAdapter;
    private ViewGroup playlistRoot; //播放列表的

    private GestureDetector mGesture = null;

    static {
        defaultCookieManager = new CookieManager();
        // Accepts cookies only from the server that sent the response.
        defaultCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyUtils.confirmWifi(this);
        setContentView(R.layout.live_tv_player_layout);
        shutterView = findViewById(R.id.shutter);
        videoFrame = (AspectRatioFrameLayout) findViewById(R.id.video_frame);
        surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        // Registers this activity for surface callbacks, so surfaceCreated can attach a surface to
        // a player that already exists.
        surfaceView.getHolder().addCallback(this);
        mGesture = new GestureDetector(this,new GestureListener());

        mLoadingView = (AVLoadingIndicatorView) findViewById(R.id.avloadingIndicatorView);
        // Stays visible until the player reports onStartPlaying.
        mLoadingView.setVisibility(View.VISIBLE);

        CookieHandler currentHandler = CookieHandler.getDefault();
        // Replaces the default handler only if it differs, so a recreated activity keeps the same
        // shared manager.
        if (currentHandler != defaultCookieManager) {
            CookieHandler.setDefault(defaultCookieManager);
        }

        channelIndexView = (TextView) findViewById(R.id.channelIndex);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ObvatecApplication.getInstance());
        // Falls back to "cctv1" when no channel id has been stored.
        mChannelId = preferences.getString(Preferences.pref_channelId, "cctv1");
        // Must run before onStart and onResume, because preparePlayer and the permission check
        // both read contentUri.
        reloadPlayUri(0);
        // Runs after mChannelId is known, because the adapter focuses the current channel.
        initRecyclerView();
    }

    protected void initRecyclerView() {
        playlistRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        playlistRoot = (ViewGroup) findViewById(R.id.recycler_view_root);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        playlistRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        playlistRecyclerView.setLayoutManager(linearLayoutManager);
        // Keeps up to 100 off-screen item views so they are not rebound while the list scrolls.
        playlistRecyclerView.setItemViewCacheSize(100);

        // specify an adapter
        playlistAdapter = new LiveTVAdapter(this);
        playlistRecyclerView.setAdapter(playlistAdapter);
        playlistAdapter.setFocusByChannelId(mChannelId);

        // Hides the system bars only on devices with a navigation bar.
        if (ScreenUtils.hasNavBar(this)) {
            ScreenUtils.showFullScreen(this, true);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Only key-down events are handled here; every event that is not consumed still reaches
        // super, so the focused playlist item sees it.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        // With the overlay hidden, up and down switch channels. With it open, they
                        // resend SHOW_PLAYLIST, which restarts the 10 s auto-hide, and the key
                        // still goes on to move the list focus.
                        if (playlistRoot.getVisibility() == View.GONE) {
                            channelIdUp();
                            return true;
                        } else if (playlistRoot.getVisibility() == View.VISIBLE) {
                            mUIHandler.sendEmptyMessage(SHOW_PLAYLIST);
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (playlistRoot.getVisibility() == View.GONE) {
                            channelIdDown();
                            return true;
                        } else if (playlistRoot.getVisibility() == View.VISIBLE) {
                            mUIHandler.sendEmptyMessage(SHOW_PLAYLIST);
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        // Opens the overlay only while it is hidden; when it is open, the key goes
                        // to the focused item.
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
                        // The digit key codes are consecutive, so KEYCODE_7 minus KEYCODE_0 gives
                        // 7; the event then also goes to super.
                        dialChannel(event.getKeyCode() - KeyEvent.KEYCODE_0); //拨号
                        break;
                    // Menu always opens the overlay, or restarts its countdown if it is already
                    // open, and consumes the key.
                    case KeyEvent.KEYCODE_MENU: {
                        mUIHandler.sendEmptyMessage(SHOW_PLAYLIST);
                        return true;
                    }
                    case KeyEvent.KEYCODE_BACK: {
                        if (playlistRoot.getVisibility() == View.VISIBLE) {
                            // In the tvFlavor build, back with the overlay open only closes it.
                            // Every other back press asks for exit in a dialog; both paths return
                            // false without calling super, so the default back handling does not
                            // run.
                            if ("tvFlavor".equals(BuildConfig.FLAVOR_type)) {
                                mUIHandler.sendEmptyMessage(HIDE_PLAYLIST);
                                return false;
                            }
                        }

						/* 对话框形式的退出 */
                        MyUtils.confirmExitDialog(LivePlayerActivity.this);
                        return false;
                    }
                    default:
                        break;
                }
                break;
            case KeyEvent.ACTION_UP:
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each touch-down toggles the overlay, hiding it if it is open and showing it if it is
        // closed.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (playlistRoot.getVisibility() == View.GONE) {
                    Log.d("vvv", "onSingleTapUp");
                    mUIHandler.sendEmptyMessage(SHOW_PLAYLIST);
                } else if (playlistRoot.getVisibility() == View.VISIBLE) {
                    mUIHandler.sendEmptyMessage(HIDE_PLAYLIST);
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Gives the handler's anonymous class this activity, since inside it "this" is the Handler.
     */
    private Activity getInstance() {
        return this;
    }

    /**
     * Toggles the overlay on a single tap in the same way as onTouchEvent.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (playlistRoot.getVisibility() == View.GONE) {
                Log.d("vvv", "onSingleTapUp");
                mUIHandler.sendEmptyMessage(SHOW_PLAYLIST);
            } else if (playlistRoot.getVisibility() == View.VISIBLE) {
                mUIHandler.sendEmptyMessage(HIDE_PLAYLIST);
            }
            return super.onSingleTapUp(e);
        }

    }

    @Override
    public void onNewIntent(Intent intent) {
        // Drops the running player and stores the new intent; the next onShown builds a player
        // from the current contentUri.
        releasePlayer();
        setIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // On API 24 and later the player follows onStart and onStop, because a paused activity can
        // still be visible; older versions use onResume and onPause.
        if (Util.SDK_INT > 23) {
            onShown();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Registered here and unregistered in onPause, so each registration has a matching
        // unregister.
        registerReceiver(mCloseSystemDialogsReceiver, filter);

        // On newer APIs this still builds a player when none exists, for example after onNewIntent
        // released it.
        if (Util.SDK_INT <= 23 || mMediaPlayer == null) {
            onShown();
        }
    }

    public void onShown() {
        // Without a player, builds one unless a storage permission request was just sent; that
        // request's callback prepares it instead. An existing player is only told it is in the
        // foreground.
        if (mMediaPlayer == null) {
            if (!maybeRequestPermission()) {
                preparePlayer(true);
            }
        } else {
            mMediaPlayer.setBackgrounded(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Util.SDK_INT <= 23) {
            onHidden();
        }

        unregisterReceiver(mCloseSystemDialogsReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            onHidden();
        }
    }

    private void onHidden() {
        if (!enableBackgroundAudio) {
            releasePlayer();
        } else {
            mMediaPlayer.setBackgrounded(true);
        }
        // The shutter covers the video until onChangeSize hides it again.
        shutterView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Safe to repeat, because releasePlayer checks for null.
        releasePlayer();
    }

    /**
     * 请求权限的回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only the first result is checked, because maybeRequestPermission asks for a single
        // permission.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            preparePlayer(true);
        } else {
            Toast.makeText(getApplicationContext(), R.string.storage_permission_denied,
                    Toast.LENGTH_LONG).show();
            // Without the permission the activity closes.
            finish();
        }
    }

    @TargetApi(23)
    private boolean maybeRequestPermission() {
        if (requiresPermission(contentUri)) {
            // Request code 0; the answer arrives in onRequestPermissionsResult.
            requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            return true;
        } else {
            return false;
        }
    }

    @TargetApi(23)
    private boolean requiresPermission(Uri uri) {
        // True only for local file URIs on API 23 or later without read permission, so network
        // stream URLs never trigger a request.
        return Util.SDK_INT >= 23
                && Util.isLocalFileUri(uri)
                && checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }

    private void preparePlayer(boolean playWhenReady) {
        if (mMediaPlayer == null) {
            // The stream type is always HLS.
            mMediaPlayer = new MyExoPlayer(contentUri, Util.TYPE_HLS);
            playerNeedsPrepare = true;
            mMediaPlayer.setBaseEventListener(this);
        }
        // Attached on every call, so a reused player also gets the current surface.
        mMediaPlayer.setSurface(surfaceView.getHolder());
        if (playerNeedsPrepare) {
            mMediaPlayer.prepare();
            playerNeedsPrepare = false;
        }
        mMediaPlayer.setPlayWhenReady(playWhenReady);
    }

    public void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            // Nulling the field tells onShown and the lifecycle checks that a new player must be
            // built.
            mMediaPlayer = null;
        }
    }

    // SurfaceHolder.Callback implementation
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Without a player nothing happens here; preparePlayer attaches the holder later. Sizing
        // the view to the decor view makes the surface fill the window.
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(holder.getSurface());
            ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
            lp.width = getWindow().getDecorView().getWidth();
            lp.height = getWindow().getDecorView().getHeight();
            surfaceView.setLayoutParams(lp);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("vvv", "surfaceChanged" + width + "::" + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mMediaPlayer != null) {
        }
    }

    @Override
    public void onError() {
        // Errors and end of stream both restart from the channel's first signal.
        retrySignal();
    }

    @Override
    public void onChangeSize(int width, int height, float pixelWidthHeightRatio) {
        shutterView.setVisibility(View.GONE);
        // The ratio is width times pixel ratio over height, so 1920x1080 with ratio 1 gives about
        // 1.78. A height of 0 uses 1 and avoids dividing by zero.
        videoFrame.setAspectRatio(
                height == 0 ? 1 : (width * pixelWidthHeightRatio) / height);
    }

    @Override
    public void onPreparing() {
        mLoadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStartPlaying() {
        mLoadingView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onEnd() {
        retrySignal();
    }

    @Override
    public void dialChannel(int number) {
        if (isDialAble) {
            Timer timer = new Timer();
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the UI thread, as dialChannel does for key input.
                            isDialAble = false;
                            // Dialed numbers are 1-based: dialing 12 plays adapter index 11.
                            playlistAdapter.playItemAtIndex(dialChannelNum - 1);
                            channelIndexView.setVisibility(View.INVISIBLE);
                            dialChannelNum = 0;
                            isDialAble = true;
                        }
                    });
                    // Cancelling after the one task ends that Timer's background thread.
                    timer.cancel();
                }
            };
            // Each key press replaces the previous press's timer, so the number plays 2000 ms
            // after its last digit.
            if (dialTimer != null) dialTimer.cancel();
            dialTimer = timer;
            timer.schedule(tt, 2000);

            // Digits are joined as text and parsed back, so 0 then 5 gives 5, and 1 then 2 gives
            // 12. A digit that would take the value past the int range is dropped.
            try {
                dialChannelNum = Integer.parseInt("" + dialChannelNum + number);
            } catch (NumberFormatException e) {
                // the number dialed so far stays
            }
            // A lone 0 leaves the value at 0, so the overlay number is not shown.
            if (dialChannelNum != 0) {
                channelIndexView.setText("" + dialChannelNum);
                channelIndexView.setVisibility(View.VISIBLE);
            }
        } else {
            // Reached while a commit is running; the digit is ignored and the number being played
            // stays on screen.
            channelIndexView.setText("" + dialChannelNum);
            channelIndexView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setChannelId(String channelId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ObvatecApplication.getInstance());
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(Preferences.pref_channelId, channelId);
        // Stored so the next onCreate restores the same channel.
        Preferences.commitPreferences(edit);
        mChannelId = channelId;
    }

    @Override
    public void resetChannel(String channelId) {
        setChannelId(channelId);
        // The old player is released before picking signal 0 of the new channel, so onShown builds
        // a player for the new URI.
        releasePlayer();
        reloadPlayUri(0);
        onShown();
        mUIHandler.sendEmptyMessage(HIDE_PLAYLIST);
    }

    /**
     * 重试信号，从第一个信号重新加载
     */
    @Override
    public void retrySignal() {
        // Resetting to -1 makes reloadPlayUri() choose index 0. If that fails, the current player,
        // if there is one, is kept and onShown only resumes it.
        selectedSignalIndex = -1;
        if (reloadPlayUri()) {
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
        // Only channels of type "stream" are switched; other types are ignored without feedback.
        if ("stream".equals(channel.getType())) {
            resetChannel(channel.getChannelId());
            Toast.makeText(this, channel.getDisplayName(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean reloadPlayUri(int index) {
        boolean isChange;
        ArrayList<String> list = MyUtils.getChannelSignals(mChannelId);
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
        // Moves on to the signal after the current one, so after index 1 it tries index 2.
        return reloadPlayUri(selectedSignalIndex + 1);
    }

    @Override
    public String getChannelId() {
        return mChannelId;
    }

    /**
     * 重置直播信号源
     *
     * @param index 信源索引号
     */
    @Override
    public void resetSignal(int index) {
        // The player is rebuilt only when the index is valid; otherwise onShown resumes what
        // exists.
        if (reloadPlayUri(index)) {
            Log.d(TAG, "====change playUri====" + contentUri);
            releasePlayer();
        }
        onShown();
    }

    @Override
    public void showPlaylist() {
        // Focus and list position are set only when the overlay first opens.
        if (playlistRoot.getVisibility() == View.GONE) {
            playlistRoot.setVisibility(View.VISIBLE);
            playlistRecyclerView.requestFocus();
            playlistAdapter.setFocusByChannelId(mChannelId);
        }

        Message msg = mUIHandler.obtainMessage(HIDE_PLAYLIST);
        // Dropping any pending hide before sending a new one restarts the 10 s countdown on each
        // call.
        mUIHandler.removeMessages(HIDE_PLAYLIST);
        mUIHandler.sendMessageDelayed(msg, sDefaultTimeout);
    }

    /**
     * Created on the UI thread, so its messages run there and may touch views.
     */
    Handler mUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HIDE_PLAYLIST:
                    playlistRoot.setVisibility(View.GONE);
                    // Hiding the overlay restores full screen; showing it leaves full screen so
                    // the navigation bar can be used.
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
                default:
                    break;
            }
        }
    };

    /**
     * The same instance is used for register and unregister, which Android needs to match them.
     */
    private final BroadcastReceiver mCloseSystemDialogsReceiver = new CloseSystemDialogsIntentReceiver();

    private class CloseSystemDialogsIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra("reason");

            // The system sends reason "homekey" when Home is pressed; the activity then finishes
            // instead of staying in the background.
            if ("homekey".equals(reason)) {
                Log.v(TAG, " ------------ homekey.equals(reason)  ------------------- ");
                finish();
            }
        }
    }

}
