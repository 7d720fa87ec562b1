/*
 * Opens SettingsActivity with preferences set beforehand, checks that each tab's fragment shows
 * them, then edits fields and checks what is stored. tab() pages the ViewPager and finds the
 * fragment by class. The network cache is stored as it is typed, while the other choices are
 * checked after finish, read back by VLCOptions or by a new SettingsActivity.
 */
package tv.obvatec.bambimediaplayer;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import tv.obvatec.bambimediaplayer.setting.SettingExoFragment;
import tv.obvatec.bambimediaplayer.setting.SettingIjkFragment;
import tv.obvatec.bambimediaplayer.setting.SettingVlcFragment;
import tv.obvatec.bambimediaplayer.setting.SettingsActivity;
import tv.obvatec.bambimediaplayer.utils.Preferences;
import tv.obvatec.bambimediaplayer.utils.VLCOptions;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @BeforeClass
    public static void env() throws Exception {
        TestEnv.setUp();
    }

    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("title", "Settings")).setup().get();
    }

    /** Selects the tab and returns the view of its fragment. */
    private static View tab(SettingsActivity a, int index, Class<?> fragment) {
        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(index);
        // Runs queued main-looper work so the selected page's fragment is in the fragment manager
        // before the search.
        shadowOf(getMainLooper()).idle();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (fragment.isInstance(f)) return f.getView();
        }
        // No fragment of that class was found, so the test fails with the class name.
        throw new AssertionError(fragment.getName());
    }

    private static int cache() {
        // Returns -1 when no network cache has been stored.
        return Preferences.getPreferences(ObvatecApplication.getInstance()).getInt(Preferences.pref_network_Cache, -1);
    }

    @Test
    public void tabsShowTheStoredValuesAndTypingSavesTheNetworkCache() {
        // These are stored before the activity opens, so the tabs must read them when they are
        // created.
        Preferences.updateDefaultPlayer(1);
        Preferences.updateLiveTrans(true);
        Preferences.updateVideoQuality(3);
        Preferences.updateChromaFormat(Preferences.chroma_type_yv12);
        Preferences.updateNetworkCache(5000);
        Preferences.updateHw(true);
        SettingsActivity a = open();
        TabLayout tabs = (TabLayout) a.findViewById(R.id.sliding_tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals(a.getString(R.string.settings_tab_vlc), tabs.getTabAt(2).getText().toString());

        View exo = tab(a, 0, SettingExoFragment.class);
        assertTrue(((CompoundButton) exo.findViewById(R.id.isDefaultPlayer1)).isChecked());
        // Video quality 3 is shown as the radio button p3.
        assertEquals(R.id.p3, ((RadioGroup) exo.findViewById(R.id.video_quality)).getCheckedRadioButtonId());
        Class<?>[] pages = {SettingIjkFragment.class, SettingVlcFragment.class};
        for (int i = 0; i < pages.length; i++) {
            // Tabs 1 and 2 are the Ijk and VLC pages, which both carry the chroma, hardware and
            // cache fields.
            View v = tab(a, i + 1, pages[i]);
            assertEquals(R.id.YV12, ((RadioGroup) v.findViewById(R.id.chroma_format)).getCheckedRadioButtonId());
            assertTrue(((CompoundButton) v.findViewById(R.id.openHw)).isChecked());
            EditText et = (EditText) v.findViewById(R.id.network_cache);
            assertEquals("5000", et.getText().toString());
            // Typing saves at once: "3000" on the first pass and "3001" on the second.
            et.setText("300" + i);
            assertEquals(3000 + i, cache());
            // Clearing the field and then typing text that is not a number leaves the last stored
            // value in place.
            et.setText("");
            et.setText("fast");
            assertEquals(3000 + i, cache());
        }
    }

    @Test
    public void finishSavesTheSelectedTabAndTheCodeReadsItBack() {
        SettingsActivity a = open();
        View vlc = tab(a, 2, SettingVlcFragment.class);
        ((RadioGroup) vlc.findViewById(R.id.chroma_format)).check(R.id.RV32);
        ((CompoundButton) vlc.findViewById(R.id.openHw)).setChecked(true);
        ((EditText) vlc.findViewById(R.id.network_cache)).setText("2000");
        a.finish();
        // VLC options come out in this order: the chroma flag and its value, the cache as
        // --network-caching, then the codec line; openHw is checked here.
        assertEquals(Arrays.asList("--android-display-chroma", "RV32", "--network-caching=2000", "--codec=mediacodec,all"),
                VLCOptions.getLibOptions());

        SettingsActivity b = open();
        View exo = tab(b, 0, SettingExoFragment.class);
        ((CompoundButton) exo.findViewById(R.id.isDefaultPlayer1)).setChecked(true);
        ((CompoundButton) exo.findViewById(R.id.open_live_decode)).setChecked(true);
        ((RadioGroup) exo.findViewById(R.id.video_quality)).check(R.id.p2);
        b.finish();
        // A fresh SettingsActivity reads back what b saved on finish.
        exo = tab(open(), 0, SettingExoFragment.class);
        assertTrue(((CompoundButton) exo.findViewById(R.id.isDefaultPlayer1)).isChecked());
        // After reopening, the quality row is visible and keeps p2.
        assertEquals(View.VISIBLE, exo.findViewById(R.id.pref_video_quality).getVisibility());
        assertEquals(R.id.p2, ((RadioGroup) exo.findViewById(R.id.video_quality)).getCheckedRadioButtonId());
    }
}
