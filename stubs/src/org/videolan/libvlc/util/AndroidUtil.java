// Stands in for libvlc-android 2.x's util.AndroidUtil: the API-level test Preferences uses.
package org.videolan.libvlc.util;

import android.os.Build;

public class AndroidUtil {
    public static boolean isGingerbreadOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }
}
