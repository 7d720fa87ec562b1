// Stands in for the NetEase bugrpt SDK's class l (obfuscated name kept): its constants; b is the
// marker a report text starts with.
package com.netease.nis.bugrpt;

public final class l {
    public static final String b = "bugrpt:";

    private l() {}
}
