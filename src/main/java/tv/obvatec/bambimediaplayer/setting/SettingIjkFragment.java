/*
 * Builds a settings page from the default shared preferences, inflating the same layout as
 * SettingVlcFragment. The page has a chroma-format radio group, a network-cache field, a
 * hardware-decoding switch and a live-decode switch with its video-quality panel. Only the cache
 * field writes back, through Preferences.updateNetworkCache on each edit that parses as a number.
 * The live-decode listener only shows or hides the quality panel.
 */
package tv.obvatec.bambimediaplayer.setting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;

import tv.obvatec.bambimediaplayer.ObvatecApplication;
import tv.obvatec.bambimediaplayer.R;
import tv.obvatec.bambimediaplayer.utils.Preferences;

public class SettingIjkFragment extends Fragment {
    private final String TAG="SettingIjkFragment";
    public SettingIjkFragment(){
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(ObvatecApplication.getInstance());
        final boolean isHw=pref.getBoolean(Preferences.pref_isHw,false);
        // pref_chroma_format defaults to RV16, and any string other than YV12, RV32 or RV16 also
        // checks RV16.
        String chroma=pref.getString(Preferences.pref_chroma_format,"RV16");
        // pref_network_Cache defaults to 10000 and is shown as text in the field below.
        final int networkCache=pref.getInt(Preferences.pref_network_Cache,10000);
        final ViewGroup v=(ViewGroup)inflater.inflate(R.layout.fragment_setting_vlc,container,false);

        RadioGroup rg=(RadioGroup)v.findViewById(R.id.chroma_format);
        switch (chroma){
            case "YV12":{
                rg.check(R.id.YV12);
                break;
            }
            case "RV32":{
                rg.check(R.id.RV32);
                break;
            }
            case "RV16":{
                rg.check(R.id.RV16);
                break;
            }
            default:{
                rg.check(R.id.RV16);
            }
        }

        final EditText et=(EditText)v.findViewById(R.id.network_cache);
        et.setText(networkCache+"");
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, so typing 1500 into an empty field stores 1, 15, 150
                // and 1500 in turn. Text that is empty, not a whole number or outside the int
                // range is ignored, which leaves the last stored value in place.
                int networkCache;
                try {
                    networkCache=Integer.parseInt(et.getText().toString().trim());
                } catch (NumberFormatException e) {
                    // field is empty or not a number yet
                    return;
                }
                Preferences.updateNetworkCache(networkCache);

            }
        });


       final Switch openHW=(Switch)v.findViewById(R.id.openHw);
        // The switch only displays pref_isHw, the key that MyVLCPlayer.prepare reads for hardware
        // decoding; no listener is attached to it here.
        openHW.setChecked(isHw);

        final Switch openLiveDecode=(Switch)v.findViewById(R.id.open_live_decode);
        final LinearLayout ll=(LinearLayout)v.findViewById(R.id.pref_video_quality);
        boolean liveDecode=pref.getBoolean(Preferences.pref_live_trans,false);
        openLiveDecode.setChecked(liveDecode);

        openLiveDecode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "===================check====================="+isChecked);
                if(isChecked){
                    // The panel is hidden with INVISIBLE rather than removed, so it keeps its
                    // space and the rest of the page stays still.
                    ll.setVisibility(View.VISIBLE);
                }else{
                    ll.setVisibility(View.INVISIBLE);
                }
            }
        });

        RadioGroup videoQualityGroup=(RadioGroup)v.findViewById(R.id.video_quality);

        int videoQuality=pref.getInt(Preferences.pref_video_quality,0);
        // Stored values 0 to 5 select p0 to p5, and any other value leaves none checked. With live
        // decode off, the panel starts hidden and no stored quality is preselected.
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
