// Stand-in for the CMCC (China Mobile) positioning SDK: keeps the settings and user info it is given,
// reports status through the started callback, forwards GGA to the driver and delivers the RTCM bytes
// the driver feeds (the driver plays the CMCC service).
package com.cmcc.sy.hap.sdk;

import java.util.ArrayList;
import java.util.List;

public class JniLib {
    public static final int STATUS_OK = 2001;
    public static final int ERR_NO_USER_INFO = -1;

    public interface RtcmCallback {
        void onRtcm(byte[] data, int type, int status);
    }

    public enum UserInfoKind {
        ETPR, RTCM, DEVICE_ID, TIME
    }

    private static ServerPortEnum serverPort;
    private static SourceNodeEnum sourceNode;
    private static UserInfoKind userInfoKind;
    private static String user;
    private static String password;
    private static String deviceId;
    private static RtcmCallback callback;
    private static int status;
    private static final List<String> sentGga = new ArrayList<>();

    public static synchronized void setServerPort(ServerPortEnum port) {
        serverPort = port;
    }

    public static synchronized void setSourceNode(SourceNodeEnum node) {
        sourceNode = node;
    }

    public static void setEtprUserInfo(String user, String pw, String deviceId) {
        setUserInfo(UserInfoKind.ETPR, user, pw, deviceId);
    }

    public static void setRtcmUserInfo(String user, String pw) {
        setUserInfo(UserInfoKind.RTCM, user, pw, null);
    }

    public static void setDeviceID(String id) {
        setUserInfo(UserInfoKind.DEVICE_ID, null, null, id);
    }

    public static void setTimeUserInfo(String user, String pw, String deviceId) {
        setUserInfo(UserInfoKind.TIME, user, pw, deviceId);
    }

    private static synchronized void setUserInfo(UserInfoKind kind, String u, String pw, String id) {
        userInfoKind = kind;
        user = u;
        password = pw;
        deviceId = id;
    }

    public static void startSdk(RtcmCallback cb) {
        int reported;
        synchronized (JniLib.class) {
            if (userInfoKind != null) {
                callback = cb;
                status = STATUS_OK;
                reported = STATUS_OK;
            } else {
                callback = null;
                status = 0;
                reported = ERR_NO_USER_INFO;
            }
        }
        cb.onRtcm(null, 0, reported);
    }

    public static synchronized int getRtcmStatus() {
        return status;
    }

    public static synchronized void stopSdk() {
        callback = null;
        status = 0;
    }

    public static synchronized void sendGGA(String gga) {
        if (callback != null) {
            sentGga.add(gga);
        }
    }

    // Driver side: what the SDK was set up with.
    public static synchronized ServerPortEnum getServerPort() {
        return serverPort;
    }

    public static synchronized SourceNodeEnum getSourceNode() {
        return sourceNode;
    }

    public static synchronized UserInfoKind getUserInfoKind() {
        return userInfoKind;
    }

    public static synchronized String getUser() {
        return user;
    }

    public static synchronized String getPassword() {
        return password;
    }

    public static synchronized String getDeviceId() {
        return deviceId;
    }

    // Driver side: the GGA sentences sent since the last call.
    public static synchronized List<String> takeSentGga() {
        List<String> taken = new ArrayList<>(sentGga);
        sentGga.clear();
        return taken;
    }

    // Driver side: the CMCC service sends correction bytes.
    public static void feedRtcm(byte[] data) {
        RtcmCallback cb;
        synchronized (JniLib.class) {
            cb = callback;
        }
        if (cb != null) {
            cb.onRtcm(data, 1, STATUS_OK);
        }
    }
}
