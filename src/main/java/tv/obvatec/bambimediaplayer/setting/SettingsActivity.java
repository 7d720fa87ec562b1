/*
 * Builds a tabbed settings screen: a ViewPager holds three fragments, one per player, through the
 * pager adapter from TrackSettingActivity, and the TabLayout is bound to it. Saving happens only
 * in finish, where saveSettings looks up the views of the page that is showing and writes each
 * control it finds to Preferences, so controls on the other tabs are not saved here. Each lookup
 * is null-checked because a control may be absent from the showing page's layout.
 */
package tv.obvatec.bambimediaplayer.setting;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import tv.obvatec.bambimediaplayer.R;
import tv.obvatec.bambimediaplayer.utils.Preferences;

/**
 * The player settings, one tab per player. The fragments show the stored values (and save the
 * network cache themselves); on finish this screen saves what the selected tab shows.
 */
public class SettingsActivity extends AppCompatActivity {
    /**
     * Radio button ids in quality-level order: the index of the checked id is the level stored, so
     * p0 gives 0 and p5 gives 5.
     */
    private static final int[] QUALITY_IDS = {R.id.p0, R.id.p1, R.id.p2, R.id.p3, R.id.p4, R.id.p5};
    private ViewPager mViewPager;
    private TrackSettingActivity.MyPagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_select);
        // The title is taken from the starting intent's "title" extra.
        setTitle(getIntent().getStringExtra("title"));

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mAdapter = new TrackSettingActivity.MyPagerAdapter(getSupportFragmentManager());
        mAdapter.addFragment(new SettingExoFragment(), getResources().getString(R.string.settings_tab_exo));
        mAdapter.addFragment(new SettingIjkFragment(), getResources().getString(R.string.settings_tab_ijk));
        mAdapter.addFragment(new SettingVlcFragment(), getResources().getString(R.string.settings_tab_vlc));
        mViewPager.setAdapter(mAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(mViewPager);
    }

    @Override
    public void finish() {
        // Saving before super.finish lets the back key, which finishes the activity, persist the
        // showing tab too.
        saveSettings();
        super.finish();
    }

    /**
     * Saves each setting whose view the selected tab has. An unchecked quality group gives -1,
     * which Preferences.updateVideoQuality ignores.
     */
    private void saveSettings() {
        // Only the page at the current pager position is read; its view is null until that
        // fragment has created it, and then nothing is saved.
        View v = mAdapter.getItem(mViewPager.getCurrentItem()).getView();
        if (v == null)
            return;
        CompoundButton defaultPlayer = (CompoundButton) v.findViewById(R.id.isDefaultPlayer1);
        // Checked stores player code 1, unchecked stores 0.
        if (defaultPlayer != null)
            Preferences.updateDefaultPlayer(defaultPlayer.isChecked() ? 1 : 0);
        CompoundButton liveTrans = (CompoundButton) v.findViewById(R.id.open_live_decode);
        if (liveTrans != null)
            Preferences.updateLiveTrans(liveTrans.isChecked());
        RadioGroup quality = (RadioGroup) v.findViewById(R.id.video_quality);
        if (quality != null) {
            int level = -1;
            // The ids are distinct, so at most one matches; with p3 checked the level is 3.
            for (int i = 0; i < QUALITY_IDS.length; i++)
                if (QUALITY_IDS[i] == quality.getCheckedRadioButtonId())
                    level = i;
            Preferences.updateVideoQuality(level);
        }
        RadioGroup chroma = (RadioGroup) v.findViewById(R.id.chroma_format);
        if (chroma != null) {
            int id = chroma.getCheckedRadioButtonId();
            // YV12 and RV32 map to their own constants; any other id, including -1 when nothing is
            // checked, falls back to RV16.
            Preferences.updateChromaFormat(id == R.id.YV12 ? Preferences.chroma_type_yv12
                    : id == R.id.RV32 ? Preferences.chroma_type_rv32 : Preferences.chroma_type_rv16);
        }
        CompoundButton hw = (CompoundButton) v.findViewById(R.id.openHw);
        if (hw != null)
            Preferences.updateHw(hw.isChecked());
    }
}
