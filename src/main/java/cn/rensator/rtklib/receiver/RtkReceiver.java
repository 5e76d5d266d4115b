/*
 * Runs RTK correction sources through a handler on the main looper: public calls only post
 * messages, and the handler invokes the subclass hooks doStart and doStop. Each start of a
 * non-radio source arms a restart 15 seconds later, which stops, clears pending restarts and
 * starts again, re-arming itself until stopReceive or closeReConnect removes it.
 */
package cn.rensator.rtklib.receiver;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.rensator.rtklib.IRtkCallback;
import cn.rensator.rtklib.RtkConfigInfo;
import cn.rensator.rtklib.RtkConstance;
import cn.rensator.rtklib.RtkManager2;
import cn.rensator.rtklib.api.RtkType;

public abstract class RtkReceiver {
    private static final String TAG = RtkReceiver.class.getName();
    private static final long RTK_INTERVAL_TIME = 5000;
    private static final long RTK_RECONNECT_TIME = 15000;
    private static final int MSG_START = 0x1;
    private static final int MSG_STOP = 0x2;
    private static final int MSG_RECONNECT = 0x3;
    private static final int MSG_INTERVAL_STATUS = 0x4;
    protected RtkConfigInfo mRtkConfigInfo;
    protected IRtkCallback mCallback;
    /**
     * Set by stopReceive so the next startReceive restarts even with an unchanged config.
     */
    private boolean isStopped;
    /**
     * Posts from any thread are handled in order on the main thread, so hooks and subclass mode
     * switches never overlap.
     */
    protected final Handler mainHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            RtkReceiver.this.handleMessage(msg);
        }
    };

    protected RtkReceiver() {
    }

    public RtkReceiver startReceive(RtkConfigInfo rtkConfigInfo, IRtkCallback callback) {
        // Start runs only when the config differs from the current one or the receiver was
        // stopped. A repeated call with the same config only refreshes the cache.
        if (isStopped || !rtkConfigInfo.equals(this.mRtkConfigInfo)) {
            isStopped = false;
            this.mRtkConfigInfo = rtkConfigInfo;
            // The callback is replaced only when a start happens; a repeat call keeps the earlier
            // one.
            this.mCallback = callback;
            mainHandler.sendEmptyMessage(MSG_START);
        }
        putRTKCache(rtkConfigInfo.getRtkType());
        return this;
    }

    public void stopReceive() {
        isStopped = true;
        mainHandler.sendEmptyMessage(MSG_STOP);
    }


    /**
     * 延迟15秒断开重连
     */
    public void reConnect() {
        // Needs a config from startReceive; radio sources never get the timed restart.
        RtkType type = mRtkConfigInfo.getRtkType();
        if(type!=null && type.equals(RtkType.RADIO)){
            return;
        }
        mainHandler.sendEmptyMessageDelayed(MSG_RECONNECT, RTK_RECONNECT_TIME);
    }

    public void closeReConnect() {
        mainHandler.removeMessages(MSG_INTERVAL_STATUS);
        mainHandler.removeMessages(MSG_RECONNECT);
    }

    protected void putRTKCache(RtkType rtkType) {
        // In auto mode the config is stored under AUTO whatever type is passed.
        if (mRtkConfigInfo.isAutoMode()) {
            RtkManager2.getInstance().saveCache(RtkType.AUTO, mRtkConfigInfo);
        } else {
            RtkManager2.getInstance().saveCache(rtkType, mRtkConfigInfo);
        }
    }

    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_START:
                doStart();
                reConnect();
                break;
            case MSG_STOP:
                doStop();
                closeReConnect();
                break;
            case MSG_RECONNECT:
                // Stop and start go through the queue, so doStop finishes before doStart, whose
                // MSG_START handling arms the next restart.
                doStop();
                closeReConnect();
                mainHandler.sendEmptyMessage(MSG_START);
                break;
            case MSG_INTERVAL_STATUS:
                mCallback.onStatus(RtkConstance.RTK_NO_RESPONSE_DATA);
                break;
            default:
                break;
        }

    }

    protected abstract void doStop();

    protected abstract void doStart();

    public abstract void sendGGA(String gga);
}
