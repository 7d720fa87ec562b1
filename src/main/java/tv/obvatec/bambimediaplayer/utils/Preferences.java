/*
 * Defines preference keys and static helpers that read and write the app's default
 * SharedPreferences. Each update method gets those preferences from the application instance,
 * stages one value on a fresh editor and passes the editor to commitPreferences. Where an updater
 * checks a range, an out-of-range value skips the put but the empty edit is still committed, so
 * the stored value stays as it was. Float arrays are kept as JSON array text under a string key,
 * written by putFloatArray and parsed back by getFloatArray.
 */
package tv.obvatec.bambimediaplayer.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.videolan.libvlc.util.AndroidUtil;

import tv.obvatec.bambimediaplayer.ObvatecApplication;

public class Preferences {
    public static final String TAG = "utils/Preferences";

    public static final String pref_player = "pref/pref_player";
    public static final String pref_live_trans = "pref/pref_live_trans";
    public static final String pref_video_quality = "pref/pref_video_quality";
    public static final String pref_network_Cache = "pref/pref_network_Cache";
    public static final String pref_chroma_format = "pref/pref_chroma_format";
    public static final String pref_isHw = "pref/pref_isHw";

    public static final String pref_channelId = "pref_channelId";

    /**
     * Candidate values for pref_chroma_format; updateChromaFormat stores whatever string it
     * receives without checking it against these.
     */
    public static final String chroma_type_yv12    = "YV12";
    public static final String chroma_type_rv32    = "RV32";
    public static final String chroma_type_rv16    = "RV16";

    /**
     * Lies inside the 0 to 100000 range that updateNetworkCache accepts.
     */
    public static final int default_networkCache = 10000;


    /**
     * Returns null when the key is absent or its text does not parse as a JSON array.
     */
    public static float[] getFloatArray(SharedPreferences preferences, String key) {
        float[] array = null;
        String s = preferences.getString(key, null);
        if (s != null) {
            try {
                JSONArray json = new JSONArray(s);
                // Sized from the parsed JSON, so "[0.5,2]" yields a two-element array {0.5f, 2f};
                // if a later element is not numeric, getDouble throws and the already allocated
                // array is returned with the remaining slots left at 0.
                array = new float[json.length()];
                for (int i = 0; i < array.length; i++)
                    array[i] = (float) json.getDouble(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * Only stages the value on the editor; the caller still has to commit it, for example through
     * commitPreferences. JSONArray rejects NaN and infinite values, so such an array leaves the
     * key unwritten.
     */
    public static void putFloatArray(SharedPreferences.Editor editor, String key, float[] array) {
        try {
            JSONArray json = new JSONArray();
            for (float f : array)
                json.put(f);
            editor.putString(key, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * apply writes to disk asynchronously while commit blocks until written; the result of commit
     * is discarded either way.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD) public static void commitPreferences(SharedPreferences.Editor editor) {
        if (AndroidUtil.isGingerbreadOrLater())
            editor.apply();
        else
            editor.commit();
    }


    public static void updateDefaultPlayer(int player) {
        SharedPreferences preferences = Preferences.getPreferences(ObvatecApplication.getInstance());

        SharedPreferences.Editor editor = preferences.edit();
        // Only 0 and 1 are accepted; any other value leaves the previous choice stored.
        if (player >= 0 && player <= 1)
            editor.putInt(pref_player, player);
        Preferences.commitPreferences(editor);
    }

    public static void updateLiveTrans(boolean isLiveTrans) {
        SharedPreferences preferences = Preferences.getPreferences(ObvatecApplication.getInstance());

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(pref_live_trans, isLiveTrans);
        Preferences.commitPreferences(editor);
    }

    public static void updateVideoQuality(int level) {
        SharedPreferences preferences = Preferences.getPreferences(ObvatecApplication.getInstance());

        SharedPreferences.Editor editor = preferences.edit();
        // Quality levels 0 through 5 inclusive are stored; others are ignored.
        if (level >= 0 && level <= 5)
            editor.putInt(pref_video_quality, level);
        Preferences.commitPreferences(editor);
    }

    public static void updateNetworkCache(int level) {
        SharedPreferences preferences = Preferences.getPreferences(ObvatecApplication.getInstance());

        SharedPreferences.Editor editor = preferences.edit();
        // Accepts 0 through 100000 inclusive, so the default of 10000 passes.
        if (level >= 0 && level <= 100000)
            editor.putInt(pref_network_Cache, level);
        Preferences.commitPreferences(editor);
    }

    public static void updateChromaFormat(String chroma) {
        SharedPreferences preferences = Preferences.getPreferences(ObvatecApplication.getInstance());

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(pref_chroma_format, chroma);
        Preferences.commitPreferences(editor);
    }

    public static void updateHw(boolean hw) {
        SharedPreferences preferences = Preferences.getPreferences(ObvatecApplication.getInstance());

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(pref_isHw, hw);
        Preferences.commitPreferences(editor);
    }

}
