// Stands in for libvlc-android 2.x's LibVLC: the library instance built from an option list. No
// native library is loaded: the options are not interpreted, and neither a native crash nor a
// hardware-decoder error is ever reported, so the listener setters keep nothing.
package org.videolan.libvlc;

import java.util.ArrayList;

public class LibVLC {
    public interface HardwareAccelerationError {
        void eventHardwareAccelerationError();
    }

    public interface OnNativeCrashListener {
        void onNativeCrash();
    }

    public LibVLC(ArrayList<String> options) {
    }

    public static void setOnNativeCrashListener(OnNativeCrashListener listener) {
    }

    public void setOnHardwareAccelerationError(HardwareAccelerationError error) {
    }

    public void release() {
    }
}
