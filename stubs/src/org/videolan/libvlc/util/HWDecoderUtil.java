// Stands in for libvlc-android 2.x's util.HWDecoderUtil: whether subtitles get their own surface.
// The stand-in draws no subtitles, so they never do.
package org.videolan.libvlc.util;

public class HWDecoderUtil {
    public static final boolean HAS_SUBTITLES_SURFACE = false;
}
