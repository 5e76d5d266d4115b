// Stand-in for the QX (Qianxun) RTCM SDK: what the SDK reports to its user.
package com.qxwz.sdk.core;

import java.util.List;

public interface IRtcmSDKCallback {
    void onData(int dataType, byte[] data);

    void onStatus(int statusCode);

    void onAuth(int authCode, List<CapInfo> capInfoList);

    void onStart(int statusCode, int capId);
}
