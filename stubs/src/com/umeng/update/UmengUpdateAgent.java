// Stands in for the Umeng update SDK's UmengUpdateAgent (the vendor's update service). A plain
// stand-in: it asks no service and shows nothing; the app's own update check is UpdateManager.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
    public static void setUpdateOnlyWifi(boolean updateOnlyWifi) {
    }

    public static void update(Context context) {
    }
}
