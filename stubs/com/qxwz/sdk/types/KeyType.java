// Stand-in for the QX (Qianxun) RTCM SDK: the kind of account key.
package com.qxwz.sdk.types;

public enum KeyType {
    QXWZ_SDK_KEY_TYPE_AK,
    QXWZ_SDK_KEY_TYPE_DSK
}
