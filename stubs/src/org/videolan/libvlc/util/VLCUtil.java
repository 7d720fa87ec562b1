// Stands in for libvlc-android 2.x's util.VLCUtil: the CPU check before LibVLC is built. No native
// library is needed, so every CPU is compatible and there is no error message.
package org.videolan.libvlc.util;

import android.content.Context;

public class VLCUtil {
    public static boolean hasCompatibleCPU(Context context) {
        return true;
    }

    public static String getErrorMsg() {
        return "";
    }
}
