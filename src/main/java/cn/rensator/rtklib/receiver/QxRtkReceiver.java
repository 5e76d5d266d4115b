/*
 * Gets corrections through RtcmSDKManager. doStart builds an AccountInfo from QxConfigInfo,
 * initialises the SDK with this object as callback and requests auth. A successful onAuth starts
 * the stream on a new thread, after which onData forwards the bytes. lastReceiveTime is written by
 * onData and by the start thread and read by doStart to skip restarting a session that is still
 * delivering.
 */
package cn.rensator.rtklib.receiver;

import android.os.SystemClock;
import android.util.Log;

import cn.rensator.rtklib.RtkConfigInfo;
import cn.rensator.rtklib.RtkConstance;
import cn.rensator.rtklib.api.RtkType;
import cn.rensator.rtklib.bean.StateSelfInspection;

import com.qxwz.sdk.configs.AccountInfo;
import com.qxwz.sdk.configs.SDKConfig;
import com.qxwz.sdk.core.CapInfo;
import com.qxwz.sdk.core.IRtcmSDKCallback;
import com.qxwz.sdk.core.RtcmSDKManager;
import com.qxwz.sdk.types.KeyType;

import java.util.List;
import java.util.Objects;

public class QxRtkReceiver extends RtkReceiver implements IRtcmSDKCallback {
    private static final String TAG = QxRtkReceiver.class.getName();

    private static QxRtkReceiver instance;

    /**
     * Uptime in milliseconds of the last data callback or successful start; 0 before either
     * happens.
     */
    private long lastReceiveTime = 0;
    /**
     * Account used for the last init, compared field by field on the next doStart.
     */
    private AccountInfo mAccountInfo;

    private QxRtkReceiver() {

    }

    @Override
    protected void doStart() {
        try {
            RtkConfigInfo.QxConfigInfo qxConfigInfo = mRtkConfigInfo.getQxConfigInfo();
            // Only the exact string "DSK" selects the DSK key type; every other value uses AK.
            KeyType keyType = qxConfigInfo.keyType.equals("DSK") ? KeyType.QXWZ_SDK_KEY_TYPE_DSK :
                    KeyType.QXWZ_SDK_KEY_TYPE_AK;

            // Skips the restart when the account is unchanged and data came within 5000 ms. For
            // example, with last data at uptime 100000, a doStart at 104000 (4000 ms) returns
            // here, while one at 106000 re-initialises.
            if (null != mAccountInfo
                    && Objects.equals(mAccountInfo.getDeviceId(), qxConfigInfo.deviceId)
                    && Objects.equals(mAccountInfo.getDeviceType(), qxConfigInfo.deviceType)
                    && Objects.equals(mAccountInfo.getKey(), qxConfigInfo.key)
                    && mAccountInfo.getKeyType() == keyType
                    && Objects.equals(mAccountInfo.getSecret(), qxConfigInfo.secret)
                    && SystemClock.uptimeMillis() - lastReceiveTime <= 5000) {
                return;
            }
            Log.d(TAG,"doStop 1");
            doStop();

            mAccountInfo = AccountInfo.builder()
                    .setKeyType(keyType)
                    .setKey(qxConfigInfo.key)
                    .setSecret(qxConfigInfo.secret)
                    .setDeviceId(qxConfigInfo.deviceId)
                    .setDeviceType(qxConfigInfo.deviceType)
                    .build();
            SDKConfig config = SDKConfig.builder().setAccountInfo(mAccountInfo).setRtcmSDKCallback(this).build();
            // The init and auth results are only logged; the session continues in onAuth once the
            // SDK reports authentication.
            int ret = RtcmSDKManager.getInstance().init(config);
            Log.d(TAG,"qx-init: "+ ret );
            Log.d(TAG,"qx-auth: "+ RtcmSDKManager.getInstance().auth() );
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    protected void doStop() {
        try {
            // Exceptions from cleanup are printed and swallowed, so doStart continues to init
            // after a failed cleanup.
            RtcmSDKManager.getInstance().cleanup();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendGGA(String nmea) {

        try {
            RtcmSDKManager.getInstance().sendGga(nmea);
        } catch (Exception e) {

            Log.e(TAG, "QX data err " + e);
        }
    }

    public static QxRtkReceiver getInstance() {
        if (instance == null) {
            synchronized (QxRtkReceiver.class) {
                instance = new QxRtkReceiver();
            }
        }
        return instance;
    }

    @Override
    public void onData(int dataType, byte[] data) {
        // Updated before the null check, so any data callback counts as recent for doStart's 5 s
        // check.
        lastReceiveTime = SystemClock.uptimeMillis();
        closeReConnect();
        reConnect();

        if (null != data && data.length >= 0) {

            mCallback.onData(RtkType.QX, data);
            // QXWZ_SDK_STAT_OK is reported with every data block, besides the SDK's own onStatus
            // calls.
            mCallback.onStatus(RtkConstance.QXWZ_SDK_STAT_OK);
            StateSelfInspection.INSTANCE.setRtcmByte(data);
        }
    }

    @Override
    public void onStatus(int statusCode) {
        mCallback.onStatus(statusCode);
        StateSelfInspection.INSTANCE.offerState(statusCode);
        Log.d(TAG, "onStatus " + statusCode);
    }

    @Override
    public void onAuth(int authCode, List<CapInfo> capInfoList) {
        // start(1) runs on a new thread so this callback returns without waiting. lastReceiveTime
        // is set once start returns, which opens doStart's 5 s window before the first data
        // arrives. The authCode is forwarded whether or not it is a success.
        if (authCode == RtkConstance.QXWZ_SDK_STAT_AUTH_SUCC) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        RtcmSDKManager.getInstance().start(1);
                        lastReceiveTime = SystemClock.uptimeMillis();
                    } catch (Exception e) {
                    }
                }
            }.start();
        }
        if (null != mCallback) {
            mCallback.onStatus(authCode);
        }
    }

    @Override
    public void onStart(int statusCode, int initCode) {

        // Only statusCode reaches mCallback; initCode is just logged.
        Log.d("rtklib","qx-onStart: "+statusCode+","+initCode);
        if (null != mCallback) {
            mCallback.onStatus(statusCode);
        }
    }
}
