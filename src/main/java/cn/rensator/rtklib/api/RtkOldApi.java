/*
 * Fetches an RTK configuration from a remote HTTP service and repeats the fetch on a timer until
 * stopped. startConnect stores the device id, position and callback, then posts MSG_CONNECT to a
 * main-thread handler that runs doConnect. One cycle gets the server's RSA key, makes a fresh AES
 * key, sends the AES-encrypted request with the RSA-encrypted key, then decrypts the answer and
 * maps it by type to an RtkConfigInfo. Success reports to the callback and schedules the next
 * cycle after TIME_CONNECT; failure reports status -101 and retries after five seconds. stop
 * cancels both the scheduled message and the running chain.
 */
package cn.rensator.rtklib.api;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.rensator.rtklib.RtkConfigInfo;
import cn.rensator.rtklib.api.old.GetRtkAccountInfoRequest;
import cn.rensator.rtklib.api.old.PublicKey;
import cn.rensator.rtklib.api.old.RtkOldService;
import cn.rensator.rtklib.utils.encode.AES;
import cn.rensator.rtklib.utils.encode.RSA;

import com.blankj.utilcode.util.GsonUtils;
import com.google.gson.Gson;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RtkOldApi implements IRtkApi{

    /**
     * Delay between successful fetches in milliseconds: 1000 * 60 * 5 = 300000, which is five
     * minutes.
     */
    public static final long TIME_CONNECT = 1000 * 60 * 5;

    /**
     * Bound to the main looper, so every doConnect starts on the main thread. All scheduling goes
     * through MSG_CONNECT, so stop can remove every pending cycle with one call.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_CONNECT) {
                doConnect();
            }
        }
    };

    private static final int MSG_CONNECT = 1;

    private static RtkOldApi instance;

    /**
     * Returns the single shared instance, creating it on first use; every caller shares its
     * callback, device id, position and timer.
     */
    public static RtkOldApi getInstance(){
        if (instance == null) {
            synchronized (RtkOldApi.class) {
                instance = new RtkOldApi();
            }
        }
        return instance;
    }

    private Retrofit mRetrofit;
    private RtkOldService mService;
    private IRtkApiCallback callback;
    private String deviceId;
    /**
     * lat and lng are read inside the chain when each request is built, so a position given
     * through notifyLatlng reaches the next cycle without a restart.
     */
    private double lat;
    private double lng;
    /**
     * Subscription of the most recent cycle; each new cycle overwrites it, and stop disposes it.
     */
    private Disposable mDisposable;

    /**
     * Gson is lenient and keeps null fields. The base URL comes from the system property
     * rtk.api.baseUrl, else a built-in default, and responses are wrapped as RxJava 3 Observables.
     */
    private RtkOldApi() {

        Gson gson = new Gson().newBuilder().setLenient().serializeNulls() // 序列化null
                .create();
        // 3.0 创建 Retrofit 对象
        mRetrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("rtk.api.baseUrl", "https://corsapi.example"))
                .client(initOkHttpClient())
                // 设置数据解析器
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        // 4.0 创建网络请求接口对象实例
        mService = mRetrofit.create(RtkOldService.class);

    }

    @Override
    public void notifyLatlng(double lat , double lng) {
        this.lat = lat;
        this.lng = lng;
    }


    /**
     * Connects and reads each time out after 5 seconds, and a timeout ends the cycle through
     * onError.
     */
    private OkHttpClient initOkHttpClient(){
        return new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
    }

    @Override
    public void startConnect(String deviceId, double lat, double lng, IRtkApiCallback callback){
        stop();
        this.callback = callback;
        this.deviceId = deviceId;
        notifyLatlng(lat, lng);
        mMainHandler.sendEmptyMessage(MSG_CONNECT);
    }

    private void doConnect(){
        // The two requests run in order on an io thread, because the second needs the key id and
        // AES key made from the first answer. Results come back on the main thread, so the
        // callback runs there.
        mService.getRsaPublicKey()
                .map(r -> getPublicKey(r.getInfo()))
                .flatMap(publicKey -> {
                    GetRtkAccountInfoRequest request =
                            new GetRtkAccountInfoRequest(deviceId, lat, lng);
                    Log.d("=====", "request " + GsonUtils.toJson(request));

                    // The request JSON is encrypted with the plain AES key, while the server gets
                    // only the RSA-encrypted copy in a header and can recover the same key from
                    // it.
                    String encryptData = AES.encryptWithKeyBase64(new Gson().toJson(request), publicKey.getAesKey());
                    Log.d("=====", "encryptData " + GsonUtils.toJson(encryptData));

                    return mService.getRtkAccountInfo(publicKey.getKeyId(), publicKey.getEncryptAesKey(), encryptData)
                            .map(accountInfo -> {
                                Log.d("=====", "accountInfo.getInfo() " + GsonUtils.toJson(accountInfo));
                                Log.d("=====", "deviceId " + deviceId + " keyId " + publicKey.getKeyId());

                                // The answer is decrypted with the AES key held in this cycle's
                                // publicKey, captured by the lambda.
                                return getRtkAccount(accountInfo.getInfo()
                                        , accountInfo.getType(),  deviceId, publicKey);
                            });
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<RtkConfigInfo>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(RtkConfigInfo rtkAccountInfo) {
                        // getRtkAccount returns null for a type it does not handle, and that null
                        // is passed on as it is.
                        if (callback != null) {
                            callback.onRtkAccount(rtkAccountInfo);
                        }
                        // Rescheduling happens only here and in onError, and onComplete adds
                        // nothing, so the loop continues as long as each cycle either emits or
                        // fails.
                        mMainHandler.sendEmptyMessageDelayed(MSG_CONNECT, TIME_CONNECT);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        if (callback != null) {
                            // Any failure in the chain, whether from the network, JSON parsing or
                            // crypto, is reported as status -101.
                            callback.onStatus(-101);
                        }
                        // Retries after 5000 ms, far sooner than the five-minute interval used
                        // after success.
                        mMainHandler.sendEmptyMessageDelayed(MSG_CONNECT, 5000);
                    }

                    @Override
                    public void onComplete() {

                    }
                });


    }

    @Override
    public void stop(){
        // Removes both the immediate message from startConnect and any delayed one left by a
        // finished cycle.
        mMainHandler.removeMessages(MSG_CONNECT);
        // A request still out would answer and schedule the next one.
        if (mDisposable != null) {
            mDisposable.dispose();
        }
    }

    /**
     * Parses the key answer; optString gives an empty string for a missing keyId or rsaPublicKey.
     * It then bundles the server's key id and RSA key with a fresh AES key and that key's
     * RSA-encrypted form.
     */
    private PublicKey getPublicKey(String info) throws Exception {
        JSONObject object = new JSONObject(info);
        String keyId = object.optString("keyId");
        String rsaPublicKey = object.optString("rsaPublicKey");
        String aes = AES.genarateRandomKeyWithBase64();
        String encryptAesKey = RSA.encrypt(aes, rsaPublicKey);

        return new PublicKey(keyId, rsaPublicKey, aes, encryptAesKey);
    }

    /**
     * Decrypts the answer, parses it as JSON and picks a builder by the type string. A type that
     * matches no case leaves config null, and a null type throws NullPointerException from the
     * switch, which reaches onError.
     */
    private RtkConfigInfo getRtkAccount(String info, String type, String deviceId,
                                           PublicKey publicKey) throws JSONException {
        String decryptInfo = AES.decryptWithKeyBase64(info, publicKey.getAesKey());
        JSONObject object = new JSONObject(decryptInfo);
        RtkConfigInfo config = null;
        switch (type) {
            // Type 0 uses the tempDeviceId from the answer rather than the caller's device id,
            // with ak and as as key and secret.
            case "0":
                String tempDeviceId = object.optString("tempDeviceId");
                String deviceType = object.optString("deviceType");
                String appSecret = object.optString("as");
                String appKey = object.optString("ak");
                config = new RtkConfigInfo.Builder()
                        .buildQxRtk(tempDeviceId, deviceType, "AK", appKey, appSecret);
                break;
            // Type 1 uses the caller's device id with the fixed device type i208.
            case "1":
                String appKey2 = object.optString("appKey");
                String appSecret2 = object.optString("appSecret");
                config = new RtkConfigInfo.Builder()
                        .buildQxRtk(deviceId, "i208", "AK", appKey2, appSecret2);
                break;
            // Type 2 builds a cors configuration with a fixed host, port 8003 and mount point
            // RTCM32_GGB, taking only the account and password from the answer.
            case "2":
                String account = object.optString("chafenzhanghao");
                String password = object.optString("chafenmima");
                // rtk.ntrip.qxwz.com 8003 RTCM32_GGB
                config = new RtkConfigInfo.Builder().buildCorsRtk("rtk.ntrip.qxwz.com",
                        8003, "RTCM32_GGB", account, password);
                break;
            case "3":
                int accountType = object.optInt("type");
                String key = object.optString("key");
                String secret = object.optString("secret");
                String virtualDevice = object.optString("virtualDevice");
                String virtualDeviceType = object.optString("virtualDeviceType");
                long expiration = object.optLong("expiration");

                // The inner type picks the key kind: 2 gives DSK, 1 gives AK and 0 gives the fixed
                // cors configuration. Any other value leaves config null.
                switch (accountType) {
                    case 2:
                        // QX
                        config = new RtkConfigInfo.Builder()
                                .buildQxRtk(virtualDevice, virtualDeviceType, "DSK", key, secret);
                        break;
                    case 1:
                        config = new RtkConfigInfo.Builder()
                                .buildQxRtk(virtualDevice, virtualDeviceType, "AK", key, secret);
                        break;
                    case 0:
                        // cors
                        config = new RtkConfigInfo.Builder().buildCorsRtk("rtk.ntrip.qxwz.com",
                                8003, "RTCM32_GGB", key, secret);
                        break;
                }
                break;
            // The three cmcc spellings share one branch, and the matched type string is passed to
            // the builder; the port stays a string as read.
            case "cmcc_sdk":
            case "CMCC_TIME_POOL":
            case "cmcc_time_pool":
                String mount = object.optString("mount");
                String username = object.optString("username");
                String password1 = object.optString("password");
                String domain = object.optString("domain");
                String port = object.optString("port");
                config = new RtkConfigInfo.Builder().buildCmccRtk(deviceId, domain, port,
                        mount, username, password1, type);
                break;
        }
        return config;
    }


}
