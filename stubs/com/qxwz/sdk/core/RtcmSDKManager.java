// Stand-in for the QX (Qianxun) RTCM SDK: keeps the config, authorises from the account it holds,
// forwards GGA to the driver and delivers the RTCM bytes the driver feeds (the driver plays the QX service).
package com.qxwz.sdk.core;

import com.qxwz.sdk.configs.AccountInfo;
import com.qxwz.sdk.configs.SDKConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RtcmSDKManager {
    public static final int AUTH_OK = 201;
    public static final int AUTH_FAILED = -301;
    public static final int START_OK = 101;
    public static final int CAP_ID = 1;
    public static final int ERR_BAD_CONFIG = -1;
    public static final int ERR_NOT_INITIALISED = -2;
    public static final int ERR_NOT_AUTHED = -3;

    private static final RtcmSDKManager INSTANCE = new RtcmSDKManager();

    private SDKConfig config;
    private boolean authed;
    private boolean started;
    private final List<String> sentGga = new ArrayList<>();

    public static RtcmSDKManager getInstance() {
        return INSTANCE;
    }

    public synchronized int init(SDKConfig config) {
        cleanup();
        AccountInfo account = config == null ? null : config.getAccountInfo();
        if (account == null || account.getKey() == null || account.getSecret() == null
                || config.getRtcmSDKCallback() == null) {
            return ERR_BAD_CONFIG;
        }
        this.config = config;
        return 0;
    }

    public int auth() {
        SDKConfig current;
        boolean ok;
        synchronized (this) {
            current = config;
            if (current == null) {
                return ERR_NOT_INITIALISED;
            }
            AccountInfo account = current.getAccountInfo();
            ok = !account.getKey().isEmpty() && !account.getSecret().isEmpty();
            authed = ok;
        }
        if (ok) {
            current.getRtcmSDKCallback().onAuth(AUTH_OK, Collections.singletonList(new CapInfo(CAP_ID)));
        } else {
            current.getRtcmSDKCallback().onAuth(AUTH_FAILED, new ArrayList<>());
        }
        return 0;
    }

    public int start(int capId) {
        SDKConfig current;
        synchronized (this) {
            if (config == null || !authed) {
                return ERR_NOT_AUTHED;
            }
            current = config;
            started = true;
        }
        current.getRtcmSDKCallback().onStart(START_OK, capId);
        return 0;
    }

    public synchronized void sendGga(String gga) {
        if (started) {
            sentGga.add(gga);
        }
    }

    public synchronized void cleanup() {
        config = null;
        authed = false;
        started = false;
    }

    // Driver side: the GGA sentences sent since the last call.
    public synchronized List<String> takeSentGga() {
        List<String> taken = new ArrayList<>(sentGga);
        sentGga.clear();
        return taken;
    }

    // Driver side: the QX service sends correction bytes.
    public void feedRtcm(byte[] data) {
        SDKConfig current;
        synchronized (this) {
            if (!started) {
                return;
            }
            current = config;
        }
        current.getRtcmSDKCallback().onData(1, data);
    }

    public synchronized SDKConfig getConfig() {
        return config;
    }

    public synchronized boolean isStarted() {
        return started;
    }
}
