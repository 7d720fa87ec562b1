/*
 * Robolectric tests of what a start of MainActivity shows and does: the menu entries and their
 * targets, leaving with two BACK presses, the guide on the first start, and the update dialog.
 * TestEnv is set up once per class. The update service URL property is saved before the tests and
 * put back after each one, with the stub service stopped, so a test that points the property at
 * its own stub leaves nothing behind.
 */
package tv.obvatec.bambimediaplayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Executor;

import stubs.UpdateService;
import tv.obvatec.bambimediaplayer.Activity.LiveService.LiveActivity;
import tv.obvatec.bambimediaplayer.Activity.LocalShare.HistoryActivity;
import tv.obvatec.bambimediaplayer.Activity.LocalShare.LocalShareActivity;
import tv.obvatec.bambimediaplayer.guide.AppIntoActivity;
import tv.obvatec.bambimediaplayer.setting.SettingsActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.obvatec.bambimediaplayer.TestEnv.press;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static String updateUrl;

    @BeforeClass
    public static void env() throws Exception {
        TestEnv.setUp();
        // Saved so that stopUpdateService can restore whatever the environment had before these
        // tests changed it.
        updateUrl = System.getProperty("update.service.url");
    }

    @After
    public void stopUpdateService() {
        UpdateService.stop();
        System.setProperty("update.service.url", updateUrl);
    }

    private static MainActivity start() {
        // setup() takes the activity through its start-up lifecycle, so any work MainActivity does
        // on start has already run when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void appStartsWithTheMainMenuWhoseEntriesOpenTheirScreens() {
        MainActivity a = start();
        for (int id : new int[]{R.id.item_local_share, R.id.item_live_video, R.id.item_daily_choice,
                R.id.item_history, R.id.item_settings, R.id.item_my_account}) {
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
        }
        ShadowActivity sa = shadowOf(a);
        // Cleared so that an activity started during start-up, such as the guide, is not read
        // below as the target of a menu click.
        sa.clearNextStartedActivities();
        // Each row holds the clicked view id, the activity class it must start and the string
        // resource expected as its "title" extra.
        Object[][] entries = {{R.id.item_local_share, LocalShareActivity.class, R.string.menu_local_share},
                {R.id.item_live_video, LiveActivity.class, R.string.menu_live_broadcast},
                {R.id.item_history, HistoryActivity.class, R.string.menu_history},
                {R.id.item_settings, SettingsActivity.class, R.string.menu_settings}};
        for (Object[] e : entries) {
            a.findViewById((Integer) e[0]).performClick();
            Intent i = sa.getNextStartedActivity();
            assertEquals(((Class<?>) e[1]).getName(), i.getComponent().getClassName());
            assertEquals(a.getString((Integer) e[2]), i.getStringExtra("title"));
        }
        // Daily choice starts no screen and only shows a toast.
        a.findViewById(R.id.item_daily_choice).performClick();
        assertEquals(a.getString(R.string.comming_soon), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.item_my_account).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertEquals(a.getString(R.string.help_dialog_content),
                ((TextView) help.findViewById(android.R.id.message)).getText().toString());
        // Confirms that neither the daily choice nor the account entry started an activity.
        assertNull(sa.getNextStartedActivity());
    }

    @Test
    public void backTwiceLeaves() {
        MainActivity a = start();
        // The first press shows the exit hint and leaves the activity running; the second, right
        // after it, finishes it.
        press(a, KeyEvent.KEYCODE_BACK);
        assertEquals(a.getString(R.string.confirm_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        press(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }

    @Test
    public void guideOnTheFirstStartOnlyAndClosesOnAKeyOrAClick() {
        // The first start must launch AppIntoActivity; the second start in the same test must
        // launch nothing.
        Intent guide = shadowOf(start()).getNextStartedActivity();
        assertEquals(AppIntoActivity.class.getName(), guide.getComponent().getClassName());
        assertNull(shadowOf(start()).getNextStartedActivity());
        // Each guide is built from the captured intent, once to be closed by a click on its root
        // and once by a D-pad key.
        AppIntoActivity g = Robolectric.buildActivity(AppIntoActivity.class, guide).setup().get();
        g.findViewById(R.id.app_intro_root).performClick();
        assertTrue(g.isFinishing());
        g = Robolectric.buildActivity(AppIntoActivity.class, guide).setup().get();
        press(g, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(g.isFinishing());
    }

    @Test
    public void updateDialogOnlyForANewerVersion() throws Exception {
        // Runs the update task's background work directly on the calling thread, so the version
        // check has finished by the time start() returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable r) {
                r.run();
            }
        });
        // This link is never fetched; it is only compared with the data of the intent the download
        // button starts.
        String apk = "http://127.0.0.1:1/app.apk";
        // The stub's return value supplies the port; this first stub reports the installed version
        // code, so no dialog may appear.
        System.setProperty("update.service.url", "http://127.0.0.1:"
                + UpdateService.start(0, BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, "same", apk));
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // One code above the installed version, so the update dialog must show.
        System.setProperty("update.service.url", "http://127.0.0.1:"
                + UpdateService.start(0, BuildConfig.VERSION_CODE + 1, "9.0", "Faster start", apk));
        MainActivity a = start();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Title and message must come from versionName "9.0" and from notes.
        assertEquals(a.getString(R.string.update_title, "9.0"), shadowOf(d).getTitle().toString());
        assertEquals("Faster start", shadowOf(d).getMessage().toString());
        shadowOf(a).clearNextStartedActivities();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the work queued by the click runs before the started activity
        // is read.
        shadowOf(getMainLooper()).idle();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(apk, view.getDataString());
    }
}
