/*
 * Keeps one RTK correction session per process: startConnect either uses a config as given or, for
 * AUTO, asks RtkOldApi for an account and connects with the one it returns. doConnect stops the
 * receivers the chosen type does not use, starts the ones it does, and keeps the started CORS
 * receiver in a field. A looping message on a private HandlerThread then sends the latest GGA
 * sentence from sendGGA to that receiver once per second. Accounts can also be written to and read
 * back from RtkParamerSp as Gson JSON when caching is enabled, and a Room-style table of past
 * accounts keeps one row per type and config pair.
 */
package cn.rensator.rtklib;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import cn.rensator.rtklib.api.IRtkApiCallback;
import cn.rensator.rtklib.api.RtkOldApi;
import cn.rensator.rtklib.api.RtkType;
import cn.rensator.rtklib.bean.MountPoint;
import cn.rensator.rtklib.bean.StateSelfInspection;
import cn.rensator.rtklib.db.RtkDataBase;
import cn.rensator.rtklib.db.RtkInfo;
import cn.rensator.rtklib.ntrip.NtripInfoRequest;
import cn.rensator.rtklib.ntrip.NtripRequestBean;
import cn.rensator.rtklib.ntrip.Response;
import cn.rensator.rtklib.receiver.CmccRtkReceiver;
import cn.rensator.rtklib.receiver.NtripRtkReceiver;
import cn.rensator.rtklib.receiver.QxRtkReceiver;
import cn.rensator.rtklib.receiver.RadioRtkReceiver;
import cn.rensator.rtklib.receiver.RtkReceiver;
import cn.rensator.rtklib.sp.RtkParamerSp;
import cn.rensator.rtklib.utils.DataFormUtils;
import cn.rensator.rtklib.utils.StringUtil;

import com.blankj.utilcode.util.GsonUtils;

import java.util.List;

public class RtkManager2 {
    private static final String TAG = RtkManager2.class.getName();
    public static final long TIME_CONNECT = 15000;
    /**
     * Volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a reference to an object whose constructor has not finished.
     */
    private static volatile RtkManager2 instance;

    /**
     * Receiver that the GGA tick feeds. It is null in RADIO mode and before any connect, and the
     * tick skips sending while it is null.
     */
    private RtkReceiver mCurCorsRtkReceiver;
    /**
     * Last GGA sentence after sendGGA normalised it. Callers set it, and the worker thread reads
     * it on each tick.
     */
    private String gga;
    /**
     * Taken from the auto part of the last startConnect config and reused to build the AUTO
     * request when a manual config also asks for auto mode.
     */
    private double latitude, longitude;
    private String deviceId;
    private static final long GGA_SEND_DELAY = 1000;
    private static final int MSG_SEND_GGA = 1;

    /**
     * Only gates reads and the saveCache and saveDataBase entry points. setRtkMode writes whatever
     * this flag says.
     */
    private boolean isCache = false;
    private RtkParamerSp rtkParamerSp;

    private HandlerThread mWorkThread;
    private Handler mWorkHandler;

    private RtkDataBase rtkDataBase;

    public static RtkManager2 getInstance() {
        if (instance == null) {
            synchronized (RtkManager2.class) {
                if (instance == null) {
                    instance = new RtkManager2();
                }
            }
        }
        return instance;
    }

    /**
     * Starts the worker thread at once. The GGA loop only begins when doConnect posts the first
     * message, and it lives until stop or another doConnect removes it.
     */
    private RtkManager2() {
        mWorkThread = new HandlerThread("Thread-RtkManager");
        mWorkThread.start();
        mWorkHandler = new Handler(mWorkThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_SEND_GGA:
                        // Skips blank or missing sentences, so the receiver only gets something
                        // after sendGGA has set a non-blank value.
                        if (mCurCorsRtkReceiver != null && gga != null && !gga.trim().isEmpty()) {
                            mCurCorsRtkReceiver.sendGGA(gga);
                        }
                        // Reposts itself even when nothing was sent, so the loop goes on with a
                        // one-second period (GGA_SEND_DELAY = 1000 ms) until the message is
                        // removed.
                        mWorkHandler.sendEmptyMessageDelayed(MSG_SEND_GGA, GGA_SEND_DELAY);
                        break;
                    default:
                        break;
                }
            }
        };

    }

    /**
     * Needs a non-null context before any cache call. putCache writes through rtkParamerSp with no
     * null check of its own, and setRtkMode calls it whatever isCache says.
     */
    public RtkManager2 initCachePath(Context context) {
        if (null != context) {
            rtkParamerSp = RtkParamerSp.getInstance(context);
        }
        return this;
    }

    private RtkManager2 initDataBase(Context context) {
        if (null != context) {
            rtkDataBase = RtkDataBase.getInstance(context);
        }
        return this;
    }

    public RtkManager2 setCache(boolean cache) {
        isCache = cache;
        return this;
    }

    public boolean getCache() {
        return isCache;
    }

    /**
     * Reads deviceId, lat and lng from getAutoConfigInfo for every type, so each config passed
     * here must carry that part. It cancels any AUTO request still running before the new one is
     * handled.
     */
    public void startConnect(RtkConfigInfo rtkConfigInfo, IRtkCallback callback) {
        Log.d(TAG, "startConnect: " + rtkConfigInfo);
        deviceId = rtkConfigInfo.getAutoConfigInfo().deviceId;
        latitude = rtkConfigInfo.getAutoConfigInfo().lat;
        longitude = rtkConfigInfo.getAutoConfigInfo().lng;
        stopRtkAutoMessage();
        if (rtkConfigInfo.getRtkType() == RtkType.AUTO) {
            // The account arrives later through onRtkAccount. Only then is it marked as auto,
            // reported to the caller and connected, so nothing is connected until RtkOldApi
            // answers.
            RtkOldApi.getInstance().startConnect(rtkConfigInfo.getAutoConfigInfo().deviceId, rtkConfigInfo.getAutoConfigInfo().lat, rtkConfigInfo.getAutoConfigInfo().lng, new IRtkApiCallback() {

                @Override
                public void onRtkAccount(RtkConfigInfo extRtkConfigInfo) {
                    extRtkConfigInfo.setAutoMode(true);
                    callback.onRtkConfig(extRtkConfigInfo);
                    doConnect(extRtkConfigInfo, callback);
                }

                @Override
                public void onStatus(int status) {
                    callback.onStatus(status);
                }
            });
            // Runs straight after the request, before any account exists, with the AUTO-typed
            // request config.
            saveCache(RtkType.AUTO, rtkConfigInfo);
        } else {
            Log.d(TAG, "doConnect " + rtkConfigInfo.getRtkType());
            callback.onRtkConfig(rtkConfigInfo);
            doConnect(rtkConfigInfo, callback);
            // A manual config in auto mode connects at once with its own account. It then
            // re-enters with an auto request built from the device id and position read above.
            // That request stops nothing, but its fetched account will replace this one in
            // doConnect.
            if (rtkConfigInfo.isAutoMode()) {
                Log.d(TAG, "isAutoMode " + deviceId + " " + rtkConfigInfo.getRtkType());
                startConnect(new RtkConfigInfo.Builder().buildAutoRtk(deviceId, latitude, longitude), callback);
            }
        }
    }

    /**
     * Records the account in the self-inspection state, then picks receivers by type. Each branch
     * stops the receivers its type does not use before starting its own.
     */
    private void doConnect(RtkConfigInfo rtkConfigInfo, IRtkCallback callback) {
        Log.d(TAG, "doConnect: " + rtkConfigInfo);
        StateSelfInspection.INSTANCE.setAccountInfo(rtkConfigInfo.toString());
        switch (rtkConfigInfo.getRtkType()) {
            // HD runs NTRIP and radio together with NTRIP as the GGA target. Unlike the other CORS
            // branches, it neither clears the work handler nor stops the previous CORS receiver
            // explicitly, beyond the QX and CMCC stops here.
            case HD:
                QxRtkReceiver.getInstance().stopReceive();
                CmccRtkReceiver.getInstance().stopReceive();
                mCurCorsRtkReceiver = NtripRtkReceiver.getInstance().startReceive(rtkConfigInfo, callback);
                RadioRtkReceiver.getInstance().startReceive(rtkConfigInfo, callback);
                break;
            case QX:
                CmccRtkReceiver.getInstance().stopReceive();
                NtripRtkReceiver.getInstance().stopReceive();
                RadioRtkReceiver.getInstance().stopReceive();
                // Drops every queued message on the worker, including a pending GGA tick, before
                // the old receiver is stopped. This way no tick reaches it between the stop and
                // the swap.
                mWorkHandler.removeCallbacksAndMessages(null);
                if (mCurCorsRtkReceiver != null) {
                    mCurCorsRtkReceiver.stopReceive();
                }
                mCurCorsRtkReceiver = QxRtkReceiver.getInstance().startReceive(rtkConfigInfo, callback);
                break;
            case CMCC:
                QxRtkReceiver.getInstance().stopReceive();
                NtripRtkReceiver.getInstance().stopReceive();
                RadioRtkReceiver.getInstance().stopReceive();
                mWorkHandler.removeCallbacksAndMessages(null);
                if (mCurCorsRtkReceiver != null) {
                    mCurCorsRtkReceiver.stopReceive();
                }
                mCurCorsRtkReceiver = CmccRtkReceiver.getInstance().startReceive(rtkConfigInfo, callback);
                break;
            case NTRIP:
                QxRtkReceiver.getInstance().stopReceive();
                CmccRtkReceiver.getInstance().stopReceive();
                RadioRtkReceiver.getInstance().stopReceive();
                mWorkHandler.removeCallbacksAndMessages(null);
                if (mCurCorsRtkReceiver != null) {
                    mCurCorsRtkReceiver.stopReceive();
                }
                mCurCorsRtkReceiver = NtripRtkReceiver.getInstance().startReceive(rtkConfigInfo, callback);
                break;
            case RADIO:
                QxRtkReceiver.getInstance().stopReceive();
                CmccRtkReceiver.getInstance().stopReceive();
                NtripRtkReceiver.getInstance().stopReceive();
                RadioRtkReceiver.getInstance().startReceive(rtkConfigInfo, callback);
                // Radio corrections need no GGA. With the field at null, the restarted tick keeps
                // running but sends nothing.
                mCurCorsRtkReceiver = null;
                break;
            default:
                break;
        }
        // Every doConnect restarts the tick, so only the loop started here remains.
        mWorkHandler.removeMessages(MSG_SEND_GGA);
        mWorkHandler.sendEmptyMessageDelayed(MSG_SEND_GGA, GGA_SEND_DELAY);
    }

    /**
     * Only the normalised form is stored for sending. The raw input goes to the self-inspection
     * state, so the two can differ.
     */
    public void sendGGA(String ggaStr) {
        gga = DataFormUtils.Companion.toCheckGGAForm(ggaStr);
        StateSelfInspection.INSTANCE.setGgaStr(ggaStr);
    }

    /**
     * Reports the self-inspection state (last account and GGA set here) as its string form, on the
     * caller's thread.
     */
    public void getStateInfos(IRtkExtraCallback iRtkExtraCallback) {
        iRtkExtraCallback.onExtraMsg(StateSelfInspection.INSTANCE.toString());
    }

    /**
     * Only forwards the position to RtkOldApi. The fields are overwritten again by the next
     * startConnect from its config.
     */
    public void changeLatLong(double lat, double lon) {
        latitude = lat;
        longitude = lon;
        RtkOldApi.getInstance().notifyLatlng(latitude, longitude);
    }

    /**
     * Returns null unless caching is on, initCachePath has set rtkParamerSp and the type is
     * non-null. It also returns null when the stored string is empty or parsing throws.
     */
    public RtkConfigInfo cacheConfig(RtkType rtkType) {
        RtkConfigInfo rtkConfigInfo = null;
        if (null != rtkType && isCache && null != rtkParamerSp) {
            try {
                switch (rtkType) {
                    case QX:
                        String qxInfo = rtkParamerSp.getString(RtkParamerSp.RTK_QX_INFO);
                        if (!StringUtil.isEmpty(qxInfo)) {
                            rtkConfigInfo = getConfig(RtkType.QX, qxInfo);
                        }
                        break;
                    case CMCC:
                        String cmccInfo = rtkParamerSp.getString(RtkParamerSp.RTK_CMCC_INFO);
                        if (!StringUtil.isEmpty(cmccInfo)) {
                            rtkConfigInfo = getConfig(RtkType.CMCC, cmccInfo);
                        }
                        break;
                    case NTRIP:
                        String ntripInfo = rtkParamerSp.getString(RtkParamerSp.RTK_NTRIP_INFO);
                        if (!StringUtil.isEmpty(ntripInfo)) {
                            rtkConfigInfo = getConfig(RtkType.NTRIP, ntripInfo);
                        }
                        break;
                    case RADIO:
                        String radioInfo = rtkParamerSp.getString(RtkParamerSp.RTK_RADIO_INFO);
                        if (!StringUtil.isEmpty(radioInfo)) {
                            rtkConfigInfo = getConfig(RtkType.RADIO, radioInfo);
                        }
                        break;
                    // AUTO needs both keys: the real type, written as Gson JSON of the enum by
                    // putCache, and the account JSON for that type. The result takes the real type
                    // but is flagged as auto mode.
                    case AUTO:
                        String autoTypeStr = rtkParamerSp.getString(RtkParamerSp.RTK_AUTO_REAL_TYPE);
                        String autoInfo = rtkParamerSp.getString(RtkParamerSp.RTK_AUTO_INFO);
                        if (!StringUtil.isEmpty(autoTypeStr) && !StringUtil.isEmpty(autoInfo)) {
                            RtkType realType = null;
                            try {
                                realType = GsonUtils.fromJson(autoTypeStr, RtkType.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (null != realType) {
                                rtkConfigInfo = getConfig(realType, autoInfo);
                                rtkConfigInfo.setAutoMode(true);
                            }
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
            }
        }
        return rtkConfigInfo;
    }

    /**
     * Reads the mode written by setRtkMode. It returns null when caching is off, nothing is stored
     * or the JSON cannot be turned into an RtkType.
     */
    public RtkType getRtkMode() {
        RtkType rtkType = null;
        if (isCache && null != rtkParamerSp) {
            try {
                String rtkMode = rtkParamerSp.getString(RtkParamerSp.RTK_MODE);
                if (!StringUtil.isEmpty(rtkMode)) {
                    rtkType = GsonUtils.fromJson(rtkMode, RtkType.class);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
            }
        }
        return rtkType;
    }

    public void setRtkMode(RtkType rtkType) {
        if (null != rtkType) {
            putCache(RtkParamerSp.RTK_MODE, rtkType);
        }
    }

    /**
     * Builds a config of the given type and fills only the sub-config matching it. AUTO and HD
     * have no case, so they return a config with just the type set. If parsing throws, the error
     * is logged and the config built so far is still returned.
     */
    private RtkConfigInfo getConfig(RtkType rtkType, String cache) {
        if (null == rtkType || StringUtil.isEmpty(cache)) {
            return null;
        }
        RtkConfigInfo rtkConfigInfo = null;
        try {
            rtkConfigInfo = new RtkConfigInfo(rtkType);
            switch (rtkType) {
                case QX:
                    rtkConfigInfo.setQxConfigInfo(StringUtil.toParse(cache, RtkConfigInfo.QxConfigInfo.class));
                    break;
                case CMCC:
                    rtkConfigInfo.setCmccConfigInfo(StringUtil.toParse(cache, RtkConfigInfo.CmccConfigInfo.class));
                    break;
                case NTRIP:
                    rtkConfigInfo.setNtripConfigInfo(StringUtil.toParse(cache, RtkConfigInfo.NtripConfigInfo.class));
                    break;
                case RADIO:
                    rtkConfigInfo.setRadioConfigInfo(StringUtil.toParse(cache, RtkConfigInfo.RadioConfigInfo.class));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
        Log.d(TAG, "getConfig: " + rtkConfigInfo);
        return rtkConfigInfo;
    }

    /**
     * Writes nothing unless every argument is non-null, caching is on and rtkParamerSp is set. The
     * mode key is written first, even when the type case below stores no account.
     */
    public void saveCache(RtkType rtkType, RtkConfigInfo rtkConfigInfo) {
        if (null != rtkType && null != rtkConfigInfo && isCache && null != rtkParamerSp) {
            try {
                setRtkMode(rtkType);
                switch (rtkType) {
                    case QX:
                        putCache(RtkParamerSp.RTK_QX_INFO, rtkConfigInfo.getQxConfigInfo());
                        break;
                    case CMCC:
                        putCache(RtkParamerSp.RTK_CMCC_INFO, rtkConfigInfo.getCmccConfigInfo());
                        break;
                    case NTRIP:
                        putCache(RtkParamerSp.RTK_NTRIP_INFO, rtkConfigInfo.getNtripConfigInfo());
                        break;
                    case RADIO:
                        putCache(RtkParamerSp.RTK_RADIO_INFO, rtkConfigInfo.getRadioConfigInfo());
                        break;
                    case AUTO:
                        RtkType extRtkType = rtkConfigInfo.getRtkType();
                        // An AUTO request carries no account yet: the last account's entry stays
                        // until the receiver of the fetched one saves it.
                        if (null != extRtkType && RtkType.AUTO != extRtkType) {
                            putCache(RtkParamerSp.RTK_AUTO_REAL_TYPE, extRtkType);
                            saveRtkAutoCache(extRtkType, rtkConfigInfo);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Only QX, CMCC and NTRIP accounts are stored under the shared AUTO key. A RADIO type here
     * writes the real-type key but leaves the previous AUTO account in place.
     */
    private void saveRtkAutoCache(RtkType rtkType, RtkConfigInfo rtkConfigInfo) {
        switch (rtkType) {
            case QX:
                putCache(RtkParamerSp.RTK_AUTO_INFO, rtkConfigInfo.getQxConfigInfo());
                break;
            case CMCC:
                putCache(RtkParamerSp.RTK_AUTO_INFO, rtkConfigInfo.getCmccConfigInfo());
                break;
            case NTRIP:
                putCache(RtkParamerSp.RTK_AUTO_INFO, rtkConfigInfo.getNtripConfigInfo());
                break;
        }
    }

    /**
     * If Gson throws, nothing is written and the old value under the key stays. Otherwise the JSON
     * string replaces it.
     */
    private void putCache(String key, Object obj) {
        String cache = null;
        try {
            cache = GsonUtils.toJson(obj);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
        if (null != cache) {
            Log.d(TAG, "putCache: " + key + "," + obj);
            rtkParamerSp.putString(key, cache);
        }
    }


    /**
     * Passes the mount point response on unchanged for every status code. The wrapper only
     * inspects the code.
     */
    public void getNtripMountPoint(NtripRequestBean bean, NtripInfoRequest.MountPointListCallBack callBack) {
        NtripInfoRequest.INSTANCE.getMountPointList(bean, new NtripInfoRequest.MountPointListCallBack() {
            @Override
            public void onPointList(Response<List<MountPoint>> mountPoints) {
                // 408: no response, 400: parameter error
                if (mountPoints.getCode() != 200 && mountPoints.getCode() != 408 && mountPoints.getCode() != 400) {
                    mountPoints.getCode();
                }
                callBack.onPointList(mountPoints);
            }
        });
    }


    /**
     * Uses the newest row only to learn its type, then reloads the newest row of that type. A
     * stored type name that is not an RtkType constant gives null.
     */
    private RtkConfigInfo latestRtkRecord() {
        RtkInfo rtkInfo = rtkDataBase.getRtkDao().loadLastRecord();
        if (null != rtkInfo) {
            try {
                return loadRtkByType(RtkType.valueOf(rtkInfo.rtkType));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
            }
        }
        return null;
    }

    /**
     * Deduplicates by type and exact config JSON: matching rows are deleted, then the new one is
     * added. Reusing an account moves it to the newest position instead of adding a second copy.
     */
    private void addRtkRecord(RtkInfo rtkInfo) {
        if (null != rtkInfo) {
            List<RtkInfo> rtkInfos = rtkDataBase.getRtkDao().loadSameRtkInfo(rtkInfo.rtkType, rtkInfo.configInfo);
            if (null != rtkInfos) {
                for (RtkInfo info : rtkInfos) {
                    rtkDataBase.getRtkDao().deleteRecord(info);
                }
            }
            rtkDataBase.getRtkDao().addRecord(rtkInfo);
        }
    }

    /**
     * For AUTO rows the real type comes from autoType, and the result is flagged as auto mode. For
     * other types a row without config JSON gives null.
     */
    private RtkConfigInfo loadRtkByType(RtkType rtkType) {
        RtkConfigInfo rtkConfigInfo = null;
        if (null == rtkType) {
            return null;
        }
        RtkInfo rtkInfo = rtkDataBase.getRtkDao().loadRecordByType(rtkType.name());
        if (null != rtkInfo) {
            if (rtkType.equals(RtkType.AUTO)) {
                try {
                    rtkConfigInfo = getConfig(RtkType.valueOf(rtkInfo.autoType), rtkInfo.configInfo);
                    rtkConfigInfo.setAutoMode(true);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            } else {
                if (null != rtkInfo.configInfo) {
                    rtkConfigInfo = getConfig(rtkType, rtkInfo.configInfo);
                }
            }
        }
        return rtkConfigInfo;
    }

    /**
     * Stores nothing unless caching is on and rtkDataBase is set. That field is only set by
     * initDataBase. Exceptions are logged, and no row is added when they happen.
     */
    private void saveDataBase(RtkType rtkType, RtkConfigInfo rtkConfigInfo) {
        if (null == rtkType || null == rtkConfigInfo || !isCache || null == rtkDataBase) {
            return;
        }
        try {
            RtkInfo addInfo = null;
            // An AUTO save is filed under the fetched account's type. For example, an AUTO request
            // resolved to NTRIP becomes a row with rtkType "AUTO", autoType "NTRIP" and the NTRIP
            // sub-config as JSON.
            if (rtkType.equals(RtkType.AUTO)) {
                RtkType extRtkType = rtkConfigInfo.getRtkType();
                if (null != extRtkType) {
                    addInfo = addRtkInfo(extRtkType, rtkConfigInfo, true);
                }
            } else {
                addInfo = addRtkInfo(rtkType, rtkConfigInfo, false);
            }
            addRtkRecord(addInfo);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Types without a case (AUTO, HD) leave configInfo null. createTime is wall-clock
     * milliseconds, set at build time.
     */
    private RtkInfo addRtkInfo(RtkType rtkType, RtkConfigInfo rtkConfigInfo, boolean isAuto) {
        RtkInfo rtkInfo = new RtkInfo();
        if (isAuto) {
            rtkInfo.rtkType = RtkType.AUTO.name();
            rtkInfo.autoType = rtkType.name();
        } else {
            rtkInfo.rtkType = rtkType.name();
        }
        switch (rtkType) {
            case QX:
                rtkInfo.configInfo = GsonUtils.toJson(rtkConfigInfo.getQxConfigInfo());
                break;
            case CMCC:
                rtkInfo.configInfo = GsonUtils.toJson(rtkConfigInfo.getCmccConfigInfo());
                break;
            case NTRIP:
                rtkInfo.configInfo = GsonUtils.toJson(rtkConfigInfo.getNtripConfigInfo());
                break;
            case RADIO:
                rtkInfo.configInfo = GsonUtils.toJson(rtkConfigInfo.getRadioConfigInfo());
                break;
            default:
                break;
        }
        rtkInfo.createTime = System.currentTimeMillis();
        return rtkInfo;
    }

    /**
     * Stops the GGA tick and all four receivers first, then any AUTO account request.
     * mCurCorsRtkReceiver keeps its reference until the next doConnect.
     */
    public void stop() {
        stopReceiver();
        stopRtkAutoMessage();
    }

    private void stopRtkAutoMessage() {
        RtkOldApi.getInstance().stop();
    }

    /**
     * Removes only the GGA message, not other queued callbacks. The receivers are stopped whatever
     * state they are in.
     */
    private void stopReceiver() {
        mWorkHandler.removeMessages(MSG_SEND_GGA);
        QxRtkReceiver.getInstance().stopReceive();
        CmccRtkReceiver.getInstance().stopReceive();
        NtripRtkReceiver.getInstance().stopReceive();
        RadioRtkReceiver.getInstance().stopReceive();
    }

}
