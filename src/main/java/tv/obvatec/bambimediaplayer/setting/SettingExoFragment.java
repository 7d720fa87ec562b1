/*
 * Builds a player settings page from the default shared preferences. The checkbox is ticked when
 * pref_player is 1, and the live-decode switch mirrors pref_live_trans. The video-quality panel is
 * shown only while that switch is on, with its radio button preselected from pref_video_quality.
 * The switch's listener only changes the panel's visibility.
 */
package tv.obvatec.bambimediaplayer.setting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;

import tv.obvatec.bambimediaplayer.ObvatecApplication;
import tv.obvatec.bambimediaplayer.R;
import tv.obvatec.bambimediaplayer.utils.Preferences;

public class SettingExoFragment extends Fragment {
    private final String TAG="SettingExoFragment";
    public SettingExoFragment(){
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(ObvatecApplication.getInstance());
        // pref_player defaults to 0, so the checkbox starts unticked when no player has been
        // stored.
        int prefPlayer=pref.getInt(Preferences.pref_player,0);
        boolean liveDecode=pref.getBoolean(Preferences.pref_live_trans,false);
        final ViewGroup v=(ViewGroup)inflater.inflate(R.layout.fragment_setting_exo,container,false);
        final CheckBox isDefaultPlayer=(CheckBox)v.findViewById(R.id.isDefaultPlayer1);
        isDefaultPlayer.setChecked(prefPlayer==1);

        final Switch openLiveDecode=(Switch)v.findViewById(R.id.open_live_decode);
        final LinearLayout ll=(LinearLayout)v.findViewById(R.id.pref_video_quality);

        openLiveDecode.setChecked(liveDecode);

        openLiveDecode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "===================check====================="+isChecked);
                if(isChecked){
                    ll.setVisibility(View.VISIBLE);
                }else{
                    // INVISIBLE keeps the panel's space in the layout, so the page does not shift
                    // when the switch flips.
                    ll.setVisibility(View.INVISIBLE);
                }

            }
        });

        RadioGroup videoQualityGroup=(RadioGroup)v.findViewById(R.id.video_quality);

        int videoQuality=pref.getInt(Preferences.pref_video_quality,0);
        // Stored values 0 to 5 select p0 to p5, and any other value leaves no button checked. With
        // live decode off, the panel starts hidden and no stored quality is preselected, so
        // turning the switch on later shows the group without the stored choice.
        if(liveDecode) {
            switch (videoQuality) {
                case 0:
                    videoQualityGroup.check(R.id.p0);
                    break;
                case 1:
                    videoQualityGroup.check(R.id.p1);
                    break;
                case 2:
                    videoQualityGroup.check(R.id.p2);
                    break;
                case 3:
                    videoQualityGroup.check(R.id.p3);
                    break;
                case 4:
                    videoQualityGroup.check(R.id.p4);
                    break;
                case 5:
                    videoQualityGroup.check(R.id.p5);
                    break;
            }
        }else{
            ll.setVisibility(View.INVISIBLE);
        }
        return v;
    }


}
