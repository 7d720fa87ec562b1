// Stands in for libvlc-android 2.x's Media: the source a MediaPlayer plays. Nothing is decoded,
// so the hardware-decoding choice changes nothing.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    private final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public void release() {
    }
}
