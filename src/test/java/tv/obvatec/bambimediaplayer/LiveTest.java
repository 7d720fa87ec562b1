/*
 * Robolectric tests for the two live-TV screens, LiveActivity and LivePlayerActivity, on a
 * 960x540dp landscape configuration, with every test repeating its steps for both screens. Each
 * screen is built through start, which first sets or clears the remembered channel in the default
 * shared preferences and resets recorded toasts. The key and tap helpers drain the main looper
 * after each event, so posted work has run before the next assertion. plays then polls the
 * screen's private contentUri until it equals the stub service's stream URL for a channel and
 * signal and the loading indicator is hidden.
 */
package tv.obvatec.bambimediaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import tv.obvatec.bambimediaplayer.Activity.LiveService.LiveActivity;
import tv.obvatec.bambimediaplayer.Activity.LiveService.LivePlayerActivity;
import tv.obvatec.bambimediaplayer.adapters.LiveSignalAdapter;
import tv.obvatec.bambimediaplayer.players.ILivePlayer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class LiveTest {
    /**
     * Both screens implement ILivePlayer, which the tests cast to in order to read the current
     * channel id.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(LiveActivity.class, LivePlayerActivity.class);

    @BeforeClass
    public static void env() throws Exception {
        TestEnv.setUp();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(ObvatecApplication.getInstance());
    }

    /**
     * A null channel removes the preference so the screen falls back to its default, while any
     * other value is written before the activity is created, since the screen reads it during
     * setup. The toast reset keeps showedToast and the latest-toast checks limited to this screen.
     */
    private static Activity start(Class<? extends Activity> screen, String channel) {
        SharedPreferences.Editor e = prefs().edit();
        (channel == null ? e.remove("pref_channelId") : e.putString("pref_channelId", channel)).commit();
        ShadowToast.reset();
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static void press(Activity a, int code) {
        TestEnv.press(a, code);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * A down and an up at the same point with no movement in between, which the screen receives as
     * one tap. The looper is idled so any visibility change is done before the caller asserts.
     */
    private static void tap(Activity a) {
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 900, 300, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 900, 300, 0));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * String.valueOf turns an unset field into the text "null", so the URL comparison in plays
     * simply fails instead of throwing.
     */
    private static String source(Activity a) {
        Object uri = ReflectionHelpers.getField(a, "contentUri");
        return String.valueOf(uri);
    }

    /**
     * Visibility of the channel list's root view: VISIBLE while the list is open, GONE when it is
     * closed.
     */
    private static int list(Activity a) {
        return a.findViewById(R.id.recycler_view_root).getVisibility();
    }

    /** Waits until the screen's source is signal n of the channel and its loading indicator is gone. */
    private static void plays(final Activity a, String channel, int n) throws Exception {
        // For example, channel cctv4 and signal 2 give the service URL from the system property
        // followed by "/stream/cctv4/2.ts".
        final String url = System.getProperty("cntv.service.url") + "/stream/" + channel + "/" + n + ".ts";
        TestEnv.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return url.equals(source(a)) && a.findViewById(R.id.avloadingIndicatorView).getVisibility() == View.INVISIBLE;
            }
        }, 20000);
        // Checked after the wait, so the channel the player reports must match the stream it
        // loaded.
        assertEquals(channel, ((ILivePlayer) a).getChannelId());
    }

    @Test
    public void playsTheDefaultChannelAndUpDownSwitchStreamChannelsAndRememberThem() throws Exception {
        for (Class<? extends Activity> s : SCREENS) {
            // With no remembered channel the screen warns that it is not on Wi-Fi and starts on
            // cctv1.
            Activity a = start(s, null);
            assertTrue(ShadowToast.showedToast(a.getString(R.string.not_wifi_warning)));
            plays(a, "cctv1", 1);
            // UP on the first channel leaves it on cctv1, so the channel list does not wrap around
            // at its start.
            press(a, KeyEvent.KEYCODE_DPAD_UP);
            plays(a, "cctv1", 1);
            press(a, KeyEvent.KEYCODE_DPAD_DOWN);
            press(a, KeyEvent.KEYCODE_DPAD_DOWN);
            plays(a, "cctv3", 1);
            // Each channel switch shows the channel's display name in a toast.
            assertEquals("CCTV-3", ShadowToast.getTextOfLatestToast());
            press(a, KeyEvent.KEYCODE_DPAD_UP);
            plays(a, "cctv2", 1);
            // The channel reached last is written back to the preference that start reads, so it
            // is the one played next time.
            assertEquals("cctv2", prefs().getString("pref_channelId", null));
        }
    }

    @Test
    public void listShowsOnCenterMenuOrTapPlaysTheChosenChannelAndHidesAfterTenSecondsOrOnBackWhichOtherwiseAsksBeforeLeaving() throws Exception {
        for (Class<? extends Activity> s : SCREENS) {
            Activity a = start(s, "cctv2");
            // Starts from cctv2 with the list closed. CENTER or MENU opens it and BACK or a second
            // tap closes it.
            assertEquals(View.GONE, list(a));
            press(a, KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(View.VISIBLE, list(a));
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
            long down = SystemClock.uptimeMillis();
            press(a, KeyEvent.KEYCODE_DPAD_DOWN);
            // While the list is open, DOWN only moves the highlight and the playing channel stays
            // cctv2.
            assertEquals("cctv2", ((ILivePlayer) a).getChannelId());
            // Counted from the key: the moved highlight's scroll animation runs the clock on in press.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(down + 9900 - SystemClock.uptimeMillis()));
            // At 9.9 s after the key (already 14.9 s after the list opened) the list is still
            // shown, and 200 ms later it is gone. So each key restarts a ten-second hide timer
            // instead of the list closing ten seconds after it opened.
            assertEquals(View.VISIBLE, list(a));
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
            assertEquals(View.GONE, list(a));

            press(a, KeyEvent.KEYCODE_MENU);
            assertEquals(View.VISIBLE, list(a));
            press(a, KeyEvent.KEYCODE_BACK);
            assertEquals(View.GONE, list(a));
            tap(a);
            assertEquals(View.VISIBLE, list(a));
            tap(a);
            assertEquals(View.GONE, list(a));
            press(a, KeyEvent.KEYCODE_MENU);
            // The list opens on the playing channel cctv2, so one DOWN highlights cctv3 and CENTER
            // plays it and closes the list.
            press(a, KeyEvent.KEYCODE_DPAD_DOWN);
            press(a, KeyEvent.KEYCODE_DPAD_CENTER);
            plays(a, "cctv3", 1);
            assertEquals(View.GONE, list(a));

            // With the list closed, BACK asks for confirmation. Cancel runs first because it
            // leaves the activity running; OK then finishes it, which is why the loop can only end
            // with that button.
            for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
                press(a, KeyEvent.KEYCODE_BACK);
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                assertTrue(d.isShowing());
                assertEquals(a.getString(R.string.confirm_exit_dialog), shadowOf(d).getMessage().toString());
                d.getButton(button).performClick();
                shadowOf(getMainLooper()).idle();
                assertFalse(d.isShowing());
                assertEquals(button == DialogInterface.BUTTON_POSITIVE, a.isFinishing());
            }
        }
    }

    @Test
    public void dialingThreePlaysChannelThreeTwoSecondsAfterTheLastDigit() throws Exception {
        for (Class<? extends Activity> s : SCREENS) {
            Activity a = start(s, "cctv5");
            plays(a, "cctv5", 1);
            // A digit press shows the typed number straight away but does not switch the channel
            // yet.
            press(a, KeyEvent.KEYCODE_3);
            TextView number = (TextView) a.findViewById(R.id.channelIndex);
            assertEquals(View.VISIBLE, number.getVisibility());
            assertEquals("3", number.getText().toString());
            // One second after the digit the old channel still plays. plays then waits for the
            // switch, which comes two seconds after the last digit, and the number is hidden once
            // the switch is done.
            TestEnv.settle(1000);
            assertEquals("cctv5", ((ILivePlayer) a).getChannelId());
            plays(a, "cctv3", 1);
            assertEquals(View.INVISIBLE, number.getVisibility());
            assertEquals("cctv3", prefs().getString("pref_channelId", null));

            // 0 then 2 a second apart: two seconds after the 0, the 2's own wait still runs.
            press(a, KeyEvent.KEYCODE_0);
            TestEnv.settle(1200);
            press(a, KeyEvent.KEYCODE_2);
            TestEnv.settle(1000);
            assertEquals("cctv3", ((ILivePlayer) a).getChannelId());
            // The number reads "2" rather than "02", so the leading 0 typed earlier is not kept in
            // the display.
            assertEquals("2", number.getText().toString());
            plays(a, "cctv2", 1);
            // Ten nines: the tenth would pass the int range and is dropped; no channel has the number.
            for (int i = 0; i < 10; i++) press(a, KeyEvent.KEYCODE_9);
            // Nine nines make 999 999 999. A tenth would give 9 999 999 999, which exceeds the int
            // maximum of 2 147 483 647, so that digit is not added.
            assertEquals("999999999", number.getText().toString());
            // After the two-second wait ends with no matching channel, the number is hidden and
            // cctv2 keeps playing.
            TestEnv.settle(2500);
            assertEquals(View.INVISIBLE, number.getVisibility());
            assertEquals("cctv2", ((ILivePlayer) a).getChannelId());
        }
    }

    @Test
    public void signalListSwitchesTheSignalAndTheEndRetriesFromTheFirst() throws Exception {
        for (Class<? extends Activity> s : SCREENS) {
            Activity a = start(s, "cctv4");
            plays(a, "cctv4", 1);
            // A standalone list is bound to the screen's signal adapter and given an exact 400x400
            // measure and layout. Without that layout pass no rows would exist as children to
            // count or click.
            RecyclerView rv = new RecyclerView(a);
            rv.setLayoutManager(new LinearLayoutManager(a));
            rv.setAdapter(new LiveSignalAdapter((ILivePlayer) a));
            rv.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 400, 400);
            assertEquals(2, rv.getChildCount());
            // Each row label is the signal string followed by a one-based number, padded with two
            // spaces on each side.
            assertEquals("  " + a.getString(R.string.signal) + 2 + "  ", ((TextView) rv.getChildAt(1)).getText().toString());
            rv.getChildAt(1).performClick();
            plays(a, "cctv4", 2);
            // Up to 40 rounds, each advancing the looper 5 s and sleeping 50 ms of real time so
            // background work can run, until the source is no longer signal 2. The screen is then
            // expected to come back to signal 1.
            for (int i = 0; i < 40 && source(a).endsWith("2.ts"); i++) {
                shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
                Thread.sleep(50);
            }
            plays(a, "cctv4", 1);
        }
    }

    @Test
    public void unknownChannelTakesTheErrorPathWithoutCrashing() throws Exception {
        // LiveActivity warns with a toast; LivePlayerActivity retries, which finds no signal.
        final Activity a = start(LiveActivity.class, "nochannel");
        TestEnv.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.getString(R.string.channel_invalid).equals(ShadowToast.getTextOfLatestToast());
            }
        }, 20000);
        // The error path must leave both screens running rather than finishing them.
        assertFalse(a.isFinishing());
        Activity b = start(LivePlayerActivity.class, "nochannel");
        TestEnv.settle(1000);
        assertFalse(b.isFinishing());
    }
}
