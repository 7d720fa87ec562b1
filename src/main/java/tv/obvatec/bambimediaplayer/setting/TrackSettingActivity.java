/*
 * Hosts the subtitle track list in a one-tab pager and returns the user's choice to the caller as
 * an activity result. Tracks, selection and search keys arrive as intent extras and go to one
 * TrackListFragment. finish reads the chosen id, the keys and the track list back from that
 * fragment through the adapter and sets them as the result.
 */
package tv.obvatec.bambimediaplayer.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

import tv.obvatec.bambimediaplayer.R;
import tv.danmaku.ijk.media.player.Track;

public class TrackSettingActivity extends AppCompatActivity {
    private ViewPager mViewPager;
    private MyPagerAdapter mAdapter;
    /**
     * Extra keys used both in the starting intent and in the result intent.
     */
    public static final String EXTRA_SUB = "sub";
    public static final String EXTRA_AUD = "aud";
    public static final String EXTRA_SUB_SEL = "sub_sel";
    public static final String EXTRA_AUD_SEL = "aud_sel";
    public static final String EXTRA_SUB_KEYS = "sub_keys";
    public static final int REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // No saved fragments are restored: the pager shows, and finish reads, the fragment built
        // below from the intent (a restored one would have no tracks).
        super.onCreate(null);
        setContentView(R.layout.activity_track_select);


        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        Intent intent = getIntent();
        mAdapter = new MyPagerAdapter(getSupportFragmentManager());

        // The track list is read as a serialized ArrayList of Track; a missing selection becomes
        // -1, which checks no button.
        mAdapter.addFragment(new TrackListFragment().setTracks((ArrayList<Track>)intent.getSerializableExtra(TrackSettingActivity.EXTRA_SUB)).setSelected(intent.getIntExtra(TrackSettingActivity.EXTRA_SUB_SEL, -1)).setSearchKeys(intent.getStringExtra(TrackSettingActivity.EXTRA_SUB_KEYS)), getResources().getString(R.string.track_text));

        mViewPager.setAdapter(mAdapter);

        TabLayout tabLayout = (TabLayout)findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(mViewPager);
    }

    /**
     * The result is set before super.finish(), so the caller receives the selection, the audio
     * selection it gave, the search keys and the track list.
     */
    @Override
    public void finish(){
        Intent intent = new Intent();
        intent.putExtra(EXTRA_SUB_SEL, getSelectValue());
        // The audio selection is passed back unchanged, or 1002 when the starting intent had none.
        intent.putExtra(EXTRA_AUD_SEL, getIntent().getIntExtra(EXTRA_AUD_SEL, 1002));
        intent.putExtra(EXTRA_SUB_KEYS, getSearchKeys());
        intent.putExtra(EXTRA_SUB, getSubtitleTracks());
        setResult(RESULT_OK, intent);
        super.finish();
    }

    /**
     * Gives an empty list when the fragment has no view, so the EXTRA_SUB result is not null.
     */
    private ArrayList<Track> getSubtitleTracks(){
        Fragment f = mAdapter.getItem(0);
        ArrayList<Track> list = new ArrayList<>();
        if(f != null && f.getView() != null){
            list  = ((TrackListFragment)f).getTracks();
        }
        return list;
    }

    /**
     * Returns an empty string without a view; with one, the fragment gives null when no keys were
     * ever set.
     */
    private String getSearchKeys() {
        Fragment f = mAdapter.getItem(0);
        if(f != null && f.getView() != null){
            return ((TrackListFragment)f).getSearchKeys() ;
        }else{
            return "";
        }
    }

    /**
     * The checked button id is a track id, since TrackListFragment gives each button its track's
     * id; -1 means there is no view or no checked button. The RadioGroup is taken as the first
     * child of select_view.
     */
    private int getSelectValue(){
        int id;
        Fragment f = mAdapter.getItem(0);
        if(f != null && f.getView() != null){
            ViewGroup vg = (ViewGroup)f.getView().findViewById(R.id.select_view);
            RadioGroup rg = (RadioGroup)vg.getChildAt(0);
            id = rg.getCheckedRadioButtonId();
        }else {
            id = -1;
        }
        return id;
    }
    /**
     * Keeps fragments and titles in parallel lists, so one position indexes both; getItem returns
     * the stored instance, which is how the activity reaches the fragment it built.
     */
    static class MyPagerAdapter extends FragmentPagerAdapter{
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);

        }
        public void addFragment(Fragment fragment, String title){
            mFragments.add(fragment);
            mFragmentTitles.add(title);
        }
        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitles.get(position);
        }
    }
}
