/*
 * Gets correction data through the JniLib native SDK. doStart picks the server port, a source node
 * from the configured mount point and a credential call from the auth type, then starts the SDK
 * with a callback. That callback forwards every status. For non-empty data it also forwards the
 * bytes, calls closeReConnect then reConnect, caches the source on success and feeds
 * StateSelfInspection. The single instance comes from getInstance, whose constructor passes the
 * app's ContentResolver to OooO00o.OooO00o before any SDK call.
 */
package cn.rensator.rtklib.receiver;

import android.content.ContentResolver;
import android.util.Log;

import cn.rensator.rtklib.RtkConfigInfo;
import cn.rensator.rtklib.RtkConstance;
import cn.rensator.rtklib.api.RtkType;
import cn.rensator.rtklib.bean.StateSelfInspection;

import com.cmcc.sy.hap.inner.ApplicationProvider;
import com.cmcc.sy.hap.nav.OooO00o;
import com.cmcc.sy.hap.sdk.JniLib;
import com.cmcc.sy.hap.sdk.ServerPortEnum;
import com.cmcc.sy.hap.sdk.SourceNodeEnum;

public class CmccRtkReceiver extends RtkReceiver {
    private static final String TAG = CmccRtkReceiver.class.getName();

    private static CmccRtkReceiver instance;

    private CmccRtkReceiver() {
        ContentResolver contentResolver = ApplicationProvider.OooO00o().getContentResolver();
        OooO00o.OooO00o(contentResolver);
    }

    public static CmccRtkReceiver getInstance() {
        if (instance == null) {
            synchronized (CmccRtkReceiver.class) {
                instance = new CmccRtkReceiver();
            }
        }
        return instance;
    }

    @Override
    protected void doStart() {
        RtkConfigInfo.CmccConfigInfo cmccConfigInfo = mRtkConfigInfo.getCmccConfigInfo();
        Log.d(TAG,"#### doStart: " + Thread.currentThread().getName() + "  " + cmccConfigInfo);
        JniLib.setServerPort(ServerPortEnum.CMCC_PORT_A);
        // Matching is exact and case-sensitive; any other value, such as "NODE2" or "node3", falls
        // back to NODE1.
        switch (cmccConfigInfo.mountPoint) {
            case "NODE1":
                JniLib.setSourceNode(SourceNodeEnum.NODE1);
                break;
            case "NODE3":
                JniLib.setSourceNode(SourceNodeEnum.NODE3);
                break;
            case "NODE5":
                JniLib.setSourceNode(SourceNodeEnum.NODE5);
                break;
            case "NODE6":
                JniLib.setSourceNode(SourceNodeEnum.NODE6);
                break;
            default:
                JniLib.setSourceNode(SourceNodeEnum.NODE1);
                break;
        }
        // Only "cmcc_device_id" sends the device id alone; any unrecognised type goes to
        // setTimeUserInfo with username, password and device id.
        switch (cmccConfigInfo.authType) {
            case "cmcc_etpr":
                Log.d(TAG, "cmcc 设置账号池账号: "+cmccConfigInfo.userName+"   "+cmccConfigInfo.deviceId);
                JniLib.setEtprUserInfo(cmccConfigInfo.userName, cmccConfigInfo.password, cmccConfigInfo.deviceId);
                break;
            case "cmcc_rtcm_ap":
                JniLib.setRtcmUserInfo(cmccConfigInfo.userName, cmccConfigInfo.password);
                break;
            case "cmcc_device_id":
                JniLib.setDeviceID(cmccConfigInfo.deviceId);
                break;
            default:
                Log.d(TAG, "else 设置时间池账号: "+cmccConfigInfo.userName+"   "+cmccConfigInfo.deviceId);
                JniLib.setTimeUserInfo(cmccConfigInfo.userName, cmccConfigInfo.password, cmccConfigInfo.deviceId);
                break;
        }
        JniLib.startSdk((data, type, status) -> {
            // The status is forwarded even for empty callbacks, but the early return below skips
            // the reconnect handling, caching and self-inspection for them.
            mCallback.onStatus(status);
            if (data == null || data.length == 0) {
                return;
            }
            mCallback.onData(RtkType.CMCC, data);
            closeReConnect();
            reConnect();
            Log.d(TAG,"onStatus: "+ status+","+data.length);
            if (RtkConstance.CMCC_SDK_SUCCESS == status) {
                // The source is cached only when data arrives together with CMCC_SDK_SUCCESS.
                putRTKCache(RtkType.CMCC);
            }
            StateSelfInspection.INSTANCE.setRtcmByte(data);
            StateSelfInspection.INSTANCE.offerState(status);
        });
    }

    @Override
    protected void doStop() {
        Log.d(TAG, "###doStop: " + JniLib.getRtcmStatus());
        // stopSdk is called only while getRtcmStatus reports non-zero.
        if (JniLib.getRtcmStatus() != 0)
            JniLib.stopSdk();
    }

    @Override
    public void sendGGA(String nmea) {
        JniLib.sendGGA(nmea);
    }
}
