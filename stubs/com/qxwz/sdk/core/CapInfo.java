// Stand-in for the QX (Qianxun) RTCM SDK: a capability granted by auth, named by its id.
package com.qxwz.sdk.core;

public class CapInfo {
    private final int capId;

    public CapInfo(int capId) {
        this.capId = capId;
    }

    public int getCapId() {
        return capId;
    }
}
