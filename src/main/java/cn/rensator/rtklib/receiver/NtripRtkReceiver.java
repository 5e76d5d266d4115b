/*
 * Gets corrections from an NTRIP caster through NtripClient and acts as that client's listener.
 * doStart closes any earlier client, builds a new one from NtripConfigInfo and starts its
 * background connect. Blocks and statuses come back through onDataReceived and onStatus on the
 * client's worker thread and go on to mCallback and StateSelfInspection. sendGGA writes position
 * sentences to the current client's socket.
 */
package cn.rensator.rtklib.receiver;

import android.util.Log;

import cn.rensator.rtklib.RtkConfigInfo;
import cn.rensator.rtklib.RtkConstance;
import cn.rensator.rtklib.api.RtkType;
import cn.rensator.rtklib.bean.StateSelfInspection;
import cn.rensator.rtklib.ntrip.NtripClient;
import cn.rensator.rtklib.ntrip.NtripClientListener;

public class NtripRtkReceiver extends RtkReceiver implements NtripClientListener {

    private static final String TAG = NtripRtkReceiver.class.getName();

    private static NtripRtkReceiver instance;
    private NtripClient ntripClient;

    private NtripRtkReceiver() {

    }

    public static NtripRtkReceiver getInstance() {
        if (instance == null) {
            synchronized (NtripRtkReceiver.class) {
                instance = new NtripRtkReceiver();
            }
        }
        return instance;
    }

    @Override
    protected void doStart() {
        // Closes the previous client's socket. Its worker, which also reports to this listener,
        // then sends an error status that can arrive after the new client has started.
        doStop();
        RtkConfigInfo.NtripConfigInfo ntripConfigInfo = mRtkConfigInfo.getNtripConfigInfo();
        ntripClient = new NtripClient.Builder()
                .setnServer(ntripConfigInfo.serverHost)
                .setnPort(ntripConfigInfo.serverPort)
                .setnMountpoint(ntripConfigInfo.mountPoint)
                .setnUsername(ntripConfigInfo.userName)
                .setnPassword(ntripConfigInfo.password)
                .setListener(this)
                .build();
        ntripClient.connect();
    }

    @Override
    protected void doStop() {
        Log.d(TAG, "doStop");
        if (null != ntripClient) {
            ntripClient.close();
        }
    }

    @Override
    public void sendGGA(String nmea) {
        if (null != ntripClient) {
            ntripClient.writeGGA(nmea);
        }
    }

    @Override
    public void onDataReceived(byte[] bytes) {
        // Every block is forwarded as data, including the caster's text reply, and each one calls
        // closeReConnect then reConnect.
        if (null != bytes && bytes.length >= 0) {
            closeReConnect();
            reConnect();
            mCallback.onData(RtkType.NTRIP, bytes);
            StateSelfInspection.INSTANCE.setRtcmByte(bytes);
        }
    }

    @Override
    public void onStatus(int st) {
        mCallback.onStatus(st);
        StateSelfInspection.INSTANCE.offerState(st);
        Log.e(TAG, " ntrip status" + st);
        // NtripClient sends NTRIP_CONNECT_SUCCESS before every block, so putRTKCache runs once per
        // received block.
        if (RtkConstance.NTRIP_CONNECT_SUCCESS == st) {
            putRTKCache(RtkType.NTRIP);
        }
    }
}
