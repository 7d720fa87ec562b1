package tv.obvatec.bambimediaplayer.utils;

import android.content.SharedPreferences;

import java.util.ArrayList;

import tv.obvatec.bambimediaplayer.ObvatecApplication;

/**
 * libvlc options from the stored VLC settings (see SettingVlcFragment and Preferences).
 */
public class VLCOptions {

    /**
     * The display chroma (default RV16), the network cache in milliseconds (default
     * Preferences.default_networkCache) and the decoders: hardware (mediacodec) first when
     * hardware decoding is on, otherwise software only.
     */
    public static ArrayList<String> getLibOptions() {
        SharedPreferences pref = Preferences.getPreferences(ObvatecApplication.getInstance());
        ArrayList<String> options = new ArrayList<>();
        options.add("--android-display-chroma");
        options.add(pref.getString(Preferences.pref_chroma_format, Preferences.chroma_type_rv16));
        options.add("--network-caching=" + pref.getInt(Preferences.pref_network_Cache, Preferences.default_networkCache));
        options.add(pref.getBoolean(Preferences.pref_isHw, false) ? "--codec=mediacodec,all" : "--codec=all");
        return options;
    }
}
