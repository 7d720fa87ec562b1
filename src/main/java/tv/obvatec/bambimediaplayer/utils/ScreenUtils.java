package tv.obvatec.bambimediaplayer.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

/**
 * Navigation bar and full-screen helpers for the live screens.
 */
public class ScreenUtils {

    /**
     * Whether the system shows an on-screen navigation bar.
     */
    public static boolean hasNavBar(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && res.getBoolean(id);
    }

    /**
     * Hides the status and navigation bars (immersive) when full is true, shows them otherwise.
     */
    public static void showFullScreen(Activity activity, boolean full) {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(full ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_VISIBLE);
    }
}
