// Stands in for the NetEase bugrpt SDK's class m (obfuscated name kept): the owner of a pending
// crash report, whose r() sends it. A plain stand-in: r() sends nothing.
package com.netease.nis.bugrpt;

public class m {
    public void r() {
    }
}
