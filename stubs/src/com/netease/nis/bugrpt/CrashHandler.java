// Stands in for the NetEase bugrpt crash-reporting SDK's CrashHandler. A plain stand-in: init
// installs no handler and nothing is ever sent.
package com.netease.nis.bugrpt;

import android.content.Context;

public class CrashHandler {
    public static void init(Context context) {
    }
}
