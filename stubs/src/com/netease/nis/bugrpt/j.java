// Stands in for the NetEase bugrpt SDK's class j (obfuscated name kept): its check whether a text
// is a report, used by ReportThread as j.a(text, l.b).
package com.netease.nis.bugrpt;

public final class j {
    private j() {}

    /** True when text starts with the report marker. */
    public static boolean a(String text, String marker) {
        return text.startsWith(marker);
    }
}
