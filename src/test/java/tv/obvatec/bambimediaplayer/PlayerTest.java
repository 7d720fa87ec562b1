/*
 * Robolectric tests drive VideoActivity end to end against a LanMediaServer that is started fresh
 * for each test. item() builds playlist items with that server's address and, when given a
 * position, puts them into the history that the resume dialog and savedPosition read. play()
 * launches the activity with the item's playback URL, title, subtitle and item ID, and playing()
 * waits until the loading view goes away. The last two tests check SubtitleProcessor and
 * MyMediaPlayer directly, without the activity.
 */
package tv.obvatec.bambimediaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import go.Seq;
import go.obvatec.Obvatec;
import stubs.LanMediaServer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.Track;
import tv.obvatec.bambimediaplayer.Activity.LocalShare.VideoActivity;
import tv.obvatec.bambimediaplayer.players.IMediaPlayer;
import tv.obvatec.bambimediaplayer.players.exoPlayer.MyExoPlayer;
import tv.obvatec.bambimediaplayer.players.mediaPlayer.MyMediaPlayer;
import tv.obvatec.bambimediaplayer.players.vlcPlayer.MyVLCPlayer;
import tv.obvatec.bambimediaplayer.setting.TrackSettingActivity;
import tv.obvatec.bambimediaplayer.utils.extendSubtitle.SubtitleProcessor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.obvatec.bambimediaplayer.TestEnv.press;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The tests treat this clip as 60 s long, as the 00:01:00 total shows.
     */
    private static final String CLIP = "Sample Clip.mp4";
    private LanMediaServer server;

    @BeforeClass
    public static void env() throws Exception {
        TestEnv.setUp();
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 is passed to the server, and items take the real port from server.getPort().
        server = LanMediaServer.start(new File("stubs/media"), null, "srv", "Den", "linux", 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A server item as the browse screen builds it; put into history when position >= 0. */
    private Obvatec.PlaylistItem item(String path, float position) {
        Obvatec.PlaylistItem i = new Obvatec.PlaylistItem(new Seq.Ref());
        i.setServerID("srv");
        i.setItemID(path);
        i.setItemName(path);
        i.setItemUrl(path);
        i.setIP("127.0.0.1");
        i.setPort(server.getPort());
        // Positions are fractions of the clip's length: the resume test turns 0.5 into 0.5 × 60000
        // = 30000 ms.
        i.setLastPosition(position);
        if (position >= 0) Obvatec.GetHistoryManager().AddItem(i);
        return i;
    }

    private static ActivityController<VideoActivity> play(Obvatec.PlaylistItem i, String subtitle) {
        // The subtitle extra may be null, as most tests pass it; the item ID extra is the key
        // savedPosition later looks up.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .setData(Uri.parse(i.GetPlaybackUrl())).putExtra(VideoActivity.TitleTag, "Sample Clip")
                .putExtra(VideoActivity.SubtitleTag, subtitle).putExtra(VideoActivity.ItemIdTag, i.getItemID());
        // setup() takes the activity through create, start and resume before the controller is
        // returned.
        return Robolectric.buildActivity(VideoActivity.class, intent).setup();
    }

    private static VideoActivity playing(final VideoActivity a) throws Exception {
        // Polls until the loading view is no longer VISIBLE, with 20000 passed to TestEnv.waitFor
        // as the limit; the same activity is returned so calls can chain.
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return a.mLoadingView.getVisibility() != View.VISIBLE;
            }
        }, 20000);
        return a;
    }

    /** Moves the main looper's clock, and with it the stand-in players' position. */
    private static void advance(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String caption(Activity a) {
        TextView v = a.findViewById(R.id.subtitle_view);
        // An invisible subtitle view counts as empty, so stale text left in a hidden view does not
        // fail a check; text() is used where the raw text itself must be empty.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
    }

    private static float savedPosition(String id) {
        // Opens the database file under the app's filesDir first, then reads the history entry
        // whose item ID matches.
        Obvatec.GetClientInstance().OpenDatabase(RuntimeEnvironment.getApplication().getFilesDir() + "/obvatec.db");
        Obvatec.HistoryManager h = Obvatec.GetHistoryManager();
        return h.Get(h.FindIndexByItemID(id)).getLastPosition();
    }

    private static Object player(VideoActivity a) throws Exception {
        // Reads the private mMediaPlayer field by reflection, so tests can see which player object
        // the activity holds after a switch.
        java.lang.reflect.Field f = VideoActivity.class.getDeclaredField("mMediaPlayer");
        f.setAccessible(true);
        return f.get(a);
    }

    @Test
    public void resumeDialogYesSeeksNoStartsFromZeroAndLeavingSavesThePosition() throws Exception {
        // Seeds the history at half the clip, so opening the same item again shows the resume
        // question.
        item(CLIP, 0.5f);
        // Runs once answering yes and once answering no; the second pass starts from whatever the
        // first pass saved.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            ActivityController<VideoActivity> c = play(item(CLIP, -1), null);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(c.get().getString(R.string.conform_play_position), shadowOf(d).getMessage().toString());
            TestEnv.settle(500);
            // While the dialog is unanswered, the loading view stays up even after 500 ms.
            assertEquals(View.VISIBLE, c.get().mLoadingView.getVisibility());
            // Read before the click, this is the value a yes should resume from.
            float stored = savedPosition(CLIP);
            d.getButton(button).performClick();
            playing(c.get());
            advance(3000);
            c.pause().stop().destroy();
            // Worked numbers for the first pass: 0.5 × 60000 + 3000 = 33000 ms, so 0.55; with no,
            // playback starts at 0 and 3000 / 60000 = 0.05. The 0.005 tolerance is 300 ms.
            float expected = (button == DialogInterface.BUTTON_POSITIVE ? stored * 60000 + 3000 : 3000) / 60000f;
            assertEquals(expected, savedPosition(CLIP), 0.005);
        }
    }

    @Test
    public void controllerShowsTimesCenterPausesAndResumesAndTheDpadSeeksOnRelease() throws Exception {
        VideoActivity a = playing(play(item(CLIP, -1), null).get());
        advance(2000);
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        TestEnv.settle(100);
        assertEquals(View.VISIBLE, a.findViewById(R.id.controlbar).getVisibility());
        assertEquals("Sample Clip", text(a, R.id.video_title));
        assertEquals("00:00:02", text(a, R.id.time_current));
        assertEquals("00:01:00", text(a, R.id.time_total));
        SeekBar bar = a.findViewById(R.id.media_progress);
        int at = bar.getProgress();
        // Twenty RIGHT key-downs and one LEFT key-down make a net 19 steps of 200, so the bar
        // moves 3800 while the key is still held.
        for (int i = 0; i < 20; i++) a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(at + 19 * 200, bar.getProgress());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        TestEnv.settle(600);
        // After LEFT is released and 600 ms pass, the bar stays at at + 3800; from 00:00:02 that
        // is 2 s + 3.8 s = 5.8 s, shown as 00:00:05.
        assertEquals(at + 3800, bar.getProgress());
        assertEquals("00:00:05", text(a, R.id.time_current));

        // CENTER paused with the controller shown; a second CENTER resumes and hides it.
        IMediaPlayer p = (IMediaPlayer) player(a);
        long paused = p.getCurrentTime();
        advance(1000);
        // The looper clock moved 1000 ms but the position did not, so the player is paused.
        assertEquals(paused, p.getCurrentTime());
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        TestEnv.settle(100);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.controlbar).getVisibility());
        advance(1000);
        assertTrue(p.getCurrentTime() >= paused + 1000);
        // A further CENTER followed by BACK leaves the controller hidden, and the activity is
        // still not finishing at the exit check below.
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        TestEnv.settle(100);
        press(a, KeyEvent.KEYCODE_BACK);
        TestEnv.settle(100);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.controlbar).getVisibility());
        // One RIGHT with the controller hidden seeks one step and hides it again.
        long before = p.getCurrentTime();
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        // One step is 200 ms, allowed to be off by up to 50 ms.
        assertEquals(before + 200, p.getCurrentTime(), 50);
        TestEnv.settle(100);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.controlbar).getVisibility());
        press(a, KeyEvent.KEYCODE_BACK);
        // The first BACK with nothing shown only toasts confirm_exit; a second BACK finishes the
        // activity.
        assertEquals(a.getString(R.string.confirm_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        press(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }

    @Test
    public void captionsShowInTimeAndTheTrackResultShowsOrHidesThem() throws Exception {
        Obvatec.PlaylistItem i = item(CLIP, -1);
        // Passing the item's subtitle gives the activity a caption file to show.
        VideoActivity a = playing(play(i, i.GetSubtitle()).get());
        TestEnv.settle(200);
        // After 1600, 3100 and 4300 ms of looper time, the view shows the first caption, then
        // nothing, then the second caption.
        advance(1600);
        assertEquals("Hello from the LAN media server.", caption(a));
        advance(1500);
        assertEquals("", caption(a));
        advance(1200);
        assertEquals("This is the second caption.", caption(a));

        press(a, KeyEvent.KEYCODE_MENU);
        Intent tracks = shadowOf(a).getNextStartedActivity();
        assertEquals(TrackSettingActivity.class.getName(), tracks.getComponent().getClassName());
        // The track screen gets the title as its subtitle search keys and 1001, the current
        // subtitle track ID, as the selection.
        assertEquals("Sample Clip", tracks.getStringExtra("sub_keys"));
        assertEquals(1001, tracks.getIntExtra("sub_sel", 0));
        TrackSettingActivity t = Robolectric.buildActivity(TrackSettingActivity.class, tracks).setup().get();
        // Clicking the entry with ID 1002 and returning its result clears the captions; text()
        // checks the raw text, so the view is emptied and not just hidden.
        t.findViewById(1002).performClick();
        t.finish();
        shadowOf(a).receiveResult(tracks, Activity.RESULT_OK, shadowOf(t).getResultIntent());
        assertEquals("", text(a, R.id.subtitle_view));
        advance(1000);
        assertEquals("", text(a, R.id.subtitle_view));
        // Sending 1001 back turns captions on again, and 600 ms later the second caption is still
        // on screen.
        shadowOf(a).receiveResult(tracks, Activity.RESULT_OK, new Intent().putExtra("sub_sel", 1001));
        advance(600);
        assertEquals("This is the second caption.", caption(a));

        // Only the homekey reason of ACTION_CLOSE_SYSTEM_DIALOGS finishes the player; recentapps
        // leaves it running.
        a.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        TestEnv.settle(100);
        assertFalse(a.isFinishing());
        a.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        TestEnv.settle(100);
        assertTrue(a.isFinishing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void unplayableUrlAndDownTwiceWithin3sSwitchToVlcOnce() throws Exception {
        // The server holds no such file, and waitFor polls the reflected field until the activity
        // holds a MyVLCPlayer.
        final VideoActivity bad = play(item("missing.mp4", -1), null).get();
        TestEnv.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return player(bad) instanceof MyVLCPlayer;
            }
        }, 20000);
        Object vlc = player(bad);
        TestEnv.settle(500);
        // Two DOWN presses once VLC is in use keep the same player object, so the switch happens
        // only once.
        press(bad, KeyEvent.KEYCODE_DPAD_DOWN);
        press(bad, KeyEvent.KEYCODE_DPAD_DOWN);
        assertSame(vlc, player(bad));

        Obvatec.PlaylistItem clip = item(CLIP, 0);
        ActivityController<VideoActivity> c = play(clip, clip.GetSubtitle());
        VideoActivity a = playing(c.get());
        // On a playable clip, the first DOWN only toasts switch_player.
        press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(a.getString(R.string.switch_player), ShadowToast.getTextOfLatestToast());
        // This wait is real time, not looper time: 3100 ms lets the 3 s window from the first
        // press lapse, so the next DOWN does not switch and the player is still ExoPlayer.
        Thread.sleep(3100);
        press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(player(a) instanceof MyExoPlayer);
        // A second DOWN straight after switches to VLC, which then has to finish loading again.
        press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(player(a) instanceof MyVLCPlayer);
        playing(a);
        advance(3000);
        press(a, KeyEvent.KEYCODE_MENU);
        Intent tracks = shadowOf(a).getNextStartedActivity();
        // The audio list VLC reports starts with a Disable entry.
        assertEquals("Disable", ((ArrayList<Track>) tracks.getSerializableExtra("aud")).get(0).getName());
        // VLC was given the subtitle file too: off and the file.
        assertEquals(2, ((ArrayList<Track>) tracks.getSerializableExtra("sub")).size());
        // Returning the track screen's result unchanged keeps the same audio selection on the next
        // MENU.
        int aud = tracks.getIntExtra("aud_sel", 0);
        TrackSettingActivity t = Robolectric.buildActivity(TrackSettingActivity.class, tracks).setup().get();
        t.finish();
        shadowOf(a).receiveResult(tracks, Activity.RESULT_OK, shadowOf(t).getResultIntent());
        press(a, KeyEvent.KEYCODE_MENU);
        assertEquals(aud, shadowOf(a).getNextStartedActivity().getIntExtra("aud_sel", 0));
        c.pause().stop().destroy();
        // The item went into history at 0, so 3000 ms of VLC playback is saved as 3000 / 60000 =
        // 0.05.
        assertEquals(3000 / 60000f, savedPosition(CLIP), 0.005);
    }

    @Test
    public void subtitleProcessorFollowsTheIjkClockAndHidesOn1002OrWhenHiddenBeforeItsFileIsRead() throws Exception {
        TextView v = new TextView(RuntimeEnvironment.getApplication());
        TextView w = new TextView(RuntimeEnvironment.getApplication());
        // Both processors read the same srt file as track 1001, and the second one is hidden
        // before any looper time passes.
        SubtitleProcessor sp = new SubtitleProcessor(v, new Track(1001, "srt", "stubs/media/Sample Clip.srt", null));
        SubtitleProcessor hidden = new SubtitleProcessor(w, new Track(1001, "srt", "stubs/media/Sample Clip.srt", null));
        IjkMediaPlayer ijk = new IjkMediaPlayer();
        ijk.setDataSource("stubs/media/" + CLIP);
        ijk.prepareAsync();
        ijk.start();
        // Both processors attach to one IjkMediaPlayer and follow its clock.
        sp.attachMediaPlayer(ijk);
        hidden.attachMediaPlayer(ijk);
        hidden.hide();
        TestEnv.settle(200);
        advance(1500);
        assertEquals("Hello from the LAN media server.", v.getText().toString());
        // Because it was hidden before its file was read, the second view never gets text.
        assertEquals("", w.getText().toString());
        // After switching to track 1002, labelled off, and 3000 ms more, the first view is empty.
        sp.refresh(new Track(1002, "off"));
        TestEnv.settle(200);
        advance(3000);
        assertEquals("", v.getText().toString());
    }

    @Test
    public void mediaPlayerAppliesAnEarlyPositionReportsPreparingOnceAndErrors() throws Exception {
        final int[] events = new int[2];
        IMediaPlayer.BaseEventListener l = new IMediaPlayer.BaseEventListener() {
            public void onError() { events[1]++; }
            public void onChangeSize(int w, int h, float r) {}
            public void onPreparing() { events[0]++; }
            public void onStartPlaying() {}
            public void onEnd() {}
        };
        Uri uri = Uri.parse("http://127.0.0.1/clip.mp4");
        // Registers the URI with ShadowMediaPlayer as 60000 ms long with no preparation delay; the
        // second URI below gets no entry.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        MyMediaPlayer p = new MyMediaPlayer(uri);
        p.setBaseEventListener(l);
        // The position is set before prepare: 0.25 × 60000 = 15000 ms, checked once the looper has
        // run.
        p.setPosition(0.25f);
        p.prepare();
        p.play();
        shadowOf(getMainLooper()).idle();
        assertEquals(15000, p.getCurrentTime());
        p.pause();
        p.play();
        MyMediaPlayer bad = new MyMediaPlayer(Uri.parse("http://127.0.0.1/none.mp4"));
        bad.setBaseEventListener(l);
        bad.prepare();
        shadowOf(getMainLooper()).idle();
        // The counts cover both players and the pause and play: one onPreparing and one onError in
        // all.
        assertEquals(1, events[0]);
        assertEquals(1, events[1]);
    }
}
