// Stands in for ExoPlayer r1.x's util.Util: the SDK level, the content type of a file name and the
// local-file test.
package com.google.android.exoplayer.util;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

public final class Util {
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;

    private Util() {}

    /** By the file name's ending: .mpd DASH, .ism/.isml SmoothStreaming, .m3u8 HLS, else other. */
    public static int inferContentType(String fileName) {
        if (fileName == null) return TYPE_OTHER;
        String name = fileName.toLowerCase();
        if (name.endsWith(".mpd")) return TYPE_DASH;
        if (name.endsWith(".ism") || name.endsWith(".isml")) return TYPE_SS;
        if (name.endsWith(".m3u8")) return TYPE_HLS;
        return TYPE_OTHER;
    }

    /** True for a Uri without a scheme or with the file scheme. */
    public static boolean isLocalFileUri(Uri uri) {
        String scheme = uri.getScheme();
        return TextUtils.isEmpty(scheme) || "file".equals(scheme);
    }
}
