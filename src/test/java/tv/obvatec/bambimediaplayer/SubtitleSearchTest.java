/*
 * Robolectric tests of the subtitle track screen, TrackSettingActivity. Each test builds the
 * screen from an intent that carries a track list ("sub"), the selected track ID ("sub_sel") and,
 * optionally, search words ("sub_keys"). It then starts a search with the button or the menu key.
 * Finally it checks the radio list, the downloaded file and the result intent the screen returns
 * on finish. Searches and downloads go over HTTP to the local subtitle service that TestEnv.setUp
 * starts over stubs/subtitles, and they finish on background threads. So every check first runs
 * the main looper through TestEnv.waitFor or settle until the expected state appears.
 */
package tv.obvatec.bambimediaplayer;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import tv.danmaku.ijk.media.player.Track;
import tv.obvatec.bambimediaplayer.setting.TrackSettingActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubtitleSearchTest {
    @BeforeClass
    public static void env() throws Exception {
        // Sets the service URL properties and starts the local services once per class, before any
        // test here builds an activity.
        TestEnv.setUp();
    }

    /** The screen started as VideoActivity starts it: off and local tracks, the local one selected. */
    private TrackSettingActivity start(String keys) throws Exception {
        ArrayList<Track> tracks = new ArrayList<>(Arrays.asList(new Track(1002, "off"),
                new Track(1001, "movie.srt", "/sdcard/movie.srt", null)));
        Intent intent = new Intent(ObvatecApplication.getInstance(), TrackSettingActivity.class)
                .putExtra("sub", tracks).putExtra("sub_sel", 1001);
        // Without this extra the search bar stays hidden, as the third test checks.
        if (keys != null) intent.putExtra("sub_keys", keys);
        // setup() takes the activity through create, start and resume, so its views exist when
        // this returns.
        TrackSettingActivity a = Robolectric.buildActivity(TrackSettingActivity.class, intent).setup().get();
        // Gives the main looper and background threads about 100 ms before the caller inspects the
        // views.
        TestEnv.settle(100);
        return a;
    }

    /**
     * Turns the radio group into one string that a test can compare. Each child becomes id, "*" if
     * checked, "=", its text and ";". For example, off plus a checked local track gives
     * "1002=off;1001*=movie.srt;". Every child must be a RadioButton, or the cast throws.
     */
    private static String names(RadioGroup g) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < g.getChildCount(); i++) {
            RadioButton r = (RadioButton) g.getChildAt(i);
            b.append(r.getId()).append(r.isChecked() ? "*" : "").append('=').append(r.getText()).append(';');
        }
        return b.toString();
    }

    /**
     * Waits up to 20 s for the count text to equal n and the loader to be gone. Requiring the
     * loader to be hidden as well means a count shown while a search still runs does not end the
     * wait.
     */
    private static void waitForCount(final Activity a, final String n) throws Exception {
        TestEnv.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return n.equals(((TextView) a.findViewById(R.id.search_text)).getText().toString())
                        && a.findViewById(R.id.subtitle_search_loader).getVisibility() == View.GONE;
            }
        }, 20000);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void searchListsSrtFilesDownloadsTheChosenAndReturnsIt() throws Exception {
        TrackSettingActivity a = start("Big Buck Bunny");
        assertEquals(View.VISIBLE, a.findViewById(R.id.search_subtitle_bar).getVisibility());
        a.findViewById(R.id.search_button).performClick();
        // The service lists a package when every query word is in its title or every title word is
        // in the query, and two packages match these words.
        waitForCount(a, "2");
        RadioGroup group = a.findViewById(R.id.track_list_view);
        assertEquals("1002=off;1001*=movie.srt;2001=[1-2]Big.Buck.Bunny.en.srt;2002=[1-3]Big.Buck.Bunny.zh.srt;",
                names(group));

        // Choosing a found subtitle downloads it into the temp dir under subtitle/s-<id>.
        group.findViewById(2002).performClick();
        final File file = new File(ObvatecApplication.getTempDir() + "/subtitle/s-2002");
        final byte[] expected = Files.readAllBytes(new File("stubs/subtitles/big_buck_bunny/Big.Buck.Bunny.zh.srt").toPath());
        // Polls on the length alone because the file fills while it is written. The bytes are
        // compared only once the length matches.
        TestEnv.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return file.length() == expected.length;
            }
        }, 20000);
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));

        a.finish();
        // finish() delivers the result the screen set: OK, the chosen ID and the search words.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(2002, result.getIntExtra("sub_sel", -1));
        assertEquals("Big Buck Bunny", result.getStringExtra("sub_keys"));
        ArrayList<Track> tracks = (ArrayList<Track>) result.getSerializableExtra("sub");
        // The result holds the two given tracks plus the two found ones. The chosen one, at index
        // 3, points at the local copy and keeps the service's file URL as its remote URL.
        assertEquals(4, tracks.size());
        assertEquals(file.getPath(), tracks.get(3).getUrl());
        assertTrue(tracks.get(3).getRemoteUrl().endsWith("/Big.Buck.Bunny.zh.srt"));
    }

    @Test
    public void menuInTheFieldSearchesItsWordsAndNoMatchShowsZero() throws Exception {
        TrackSettingActivity a = start("Big Buck Bunny");
        EditText keys = a.findViewById(R.id.subtitle_keys);
        keys.setText("no such film");
        // A MENU key-down inside the field searches the edited words without the button. With no
        // match the count is 0 and only the given tracks stay listed.
        keys.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        waitForCount(a, "0");
        assertEquals("1002=off;1001*=movie.srt;", names((RadioGroup) a.findViewById(R.id.track_list_view)));
        a.finish();
        // The returned keys are the words as typed, not the ones the screen was started with.
        assertEquals("no such film", shadowOf(a).getResultIntent().getStringExtra("sub_keys"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void withoutKeysTheBarIsHiddenAndTheGivenTracksAreListedAlsoAfterARecreationOrAlone() throws Exception {
        TrackSettingActivity a = start(null);
        assertEquals(View.GONE, a.findViewById(R.id.search_subtitle_bar).getVisibility());
        assertEquals("1002=off;1001*=movie.srt;", names((RadioGroup) a.findViewById(R.id.track_list_view)));
        // Recreated, as on a rotation, the screen still returns the given selection and tracks.
        a = Robolectric.buildActivity(TrackSettingActivity.class, a.getIntent()).setup().recreate().get();
        TestEnv.settle(100);
        assertEquals("1002=off;1001*=movie.srt;", names((RadioGroup) a.findViewById(R.id.track_list_view)));
        a.finish();
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(1001, result.getIntExtra("sub_sel", -1));
        // No keys were given, so none come back, and the list still holds just the two given
        // tracks.
        assertNull(result.getStringExtra("sub_keys"));
        assertEquals(2, ((ArrayList<Track>) result.getSerializableExtra("sub")).size());

        // The local subtitle given without the off track is listed on its own.
        Intent alone = new Intent(a.getIntent()).putExtra("sub", new ArrayList<>(Arrays.asList(new Track(1001, "movie.srt"))));
        a = Robolectric.buildActivity(TrackSettingActivity.class, alone).setup().get();
        TestEnv.settle(100);
        assertEquals("1001*=movie.srt;", names((RadioGroup) a.findViewById(R.id.track_list_view)));
    }
}
