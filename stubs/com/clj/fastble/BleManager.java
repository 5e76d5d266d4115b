// Stand-in for FastBle's BleManager: a BLE link kept in memory. The driver (a test or the start
// example) plays the receiver through putInRange, setConnectable, breakLink, takeWritten and notifyData.
// Callbacks are posted to the main looper, except onStartConnect (called inside connect()) and the
// write results (called inside write()). destroy() drops pending callbacks of earlier calls.
package com.clj.fastble;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BleManager {
    private static final BleManager INSTANCE = new BleManager();

    private Application application;
    private boolean blueEnable = true;
    private long connectOverTime = 10000;
    private BleScanRuleConfig scanRule;

    // the air, kept by the driver
    private final Map<String, BleDevice> inRange = new LinkedHashMap<>();
    private final Set<String> refusing = new HashSet<>();
    private final Map<String, List<byte[]>> written = new HashMap<>();

    // the links, kept by the app's calls
    private final Map<String, BleGattCallback> connected = new LinkedHashMap<>();
    private final Map<String, BleNotifyCallback> notifyCallbacks = new HashMap<>();
    private Runnable scanFinish;
    private Runnable scanTimeout;
    private int epoch;
    private Handler handler;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Application app) {
        application = app;
    }

    /**
     * The flag is ignored in this stub, whereas FastBle's enableLog turns its logging on or off.
     */
    public BleManager enableLog(boolean enable) {
        return this;
    }

    public synchronized BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    /**
     * The timeout is ignored here; in FastBle it bounds each operation such as a write.
     */
    public BleManager setOperateTimeout(int time) {
        return this;
    }

    public synchronized void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    /**
     * This stub always gives true, whereas FastBle checks whether the device has the Bluetooth LE
     * system feature.
     */
    public boolean isSupportBle() {
        return true;
    }

    public synchronized boolean isBlueEnable() {
        return blueEnable;
    }

    /**
     * Only a flag is set here, whereas FastBle asks the Bluetooth adapter to turn on.
     */
    public synchronized void enableBluetooth() {
        blueEnable = true;
    }

    public synchronized void scan(BleScanCallback callback) {
        if (scanTimeout != null) {
            post(() -> callback.onScanStarted(false), 0);
            return;
        }
        List<BleDevice> found = new ArrayList<>();
        for (BleDevice device : inRange.values()) {
            if (matchesRule(device.getName())) {
                found.add(device);
            }
        }
        post(() -> callback.onScanStarted(true), 0);
        for (BleDevice device : found) {
            post(() -> callback.onScanning(device), 0);
        }
        scanFinish = () -> callback.onScanFinished(found);
        Runnable finish = scanFinish;
        scanTimeout = post(() -> {
            synchronized (this) {
                scanTimeout = null;
                scanFinish = null;
            }
            finish.run();
        }, scanRule == null ? 10000 : scanRule.getScanTimeOut());
    }

    public synchronized void cancelScan() {
        if (scanTimeout == null) {
            return;
        }
        handler().removeCallbacks(scanTimeout);
        post(scanFinish, 0);
        scanTimeout = null;
        scanFinish = null;
    }

    public void connect(String mac, BleGattCallback callback) {
        callback.onStartConnect();
        synchronized (this) {
            BleDevice device = inRange.get(mac);
            if (device == null) {
                post(() -> callback.onConnectFail(new BleDevice(null, mac),
                        new BleException(100, "connect timeout")), connectOverTime);
            } else if (refusing.contains(mac)) {
                post(() -> callback.onConnectFail(device, new BleException(101, "gatt error")), 0);
            } else {
                post(() -> {
                    synchronized (this) {
                        connected.put(mac, callback);
                    }
                    callback.onConnectSuccess(device, null, 0);
                }, 0);
            }
        }
    }

    public synchronized void setMtu(BleDevice device, int mtu, BleMtuChangedCallback callback) {
        if (isConnected(device)) {
            post(() -> callback.onMtuChanged(mtu), 0);
        } else {
            post(() -> callback.onSetMTUFailure(notConnected()), 0);
        }
    }

    public synchronized void notify(BleDevice device, String serviceUuid, String characteristicUuid,
                                    BleNotifyCallback callback) {
        if (isConnected(device)) {
            notifyCallbacks.put(device.getMac(), callback);
            post(callback::onNotifySuccess, 0);
        } else {
            post(() -> callback.onNotifyFailure(notConnected()), 0);
        }
    }

    /**
     * The UUIDs and the split flag are ignored. Data is stored as one write and reported as packet
     * 1 of 1, whereas FastBle with split set sends it in 20-byte packets and reports each one.
     */
    public void write(BleDevice device, String serviceUuid, String characteristicUuid, byte[] data,
                      boolean split, BleWriteCallback callback) {
        boolean sent;
        synchronized (this) {
            sent = isConnected(device);
            if (sent) {
                written.computeIfAbsent(device.getMac(), k -> new ArrayList<>()).add(data.clone());
            }
        }
        if (callback == null) {
            return;
        }
        if (sent) {
            callback.onWriteSuccess(1, 1, data);
        } else {
            callback.onWriteFailure(notConnected());
        }
    }

    public synchronized void disconnect(BleDevice device) {
        if (device != null) {
            dropLink(device.getMac(), true);
        }
    }

    public synchronized void disconnectAllDevice() {
        for (String mac : new ArrayList<>(connected.keySet())) {
            dropLink(mac, true);
        }
    }

    public synchronized List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> list = new ArrayList<>();
        for (String mac : connected.keySet()) {
            list.add(inRange.get(mac));
        }
        return list;
    }

    public synchronized void destroy() {
        epoch++;
        if (scanTimeout != null) {
            handler().removeCallbacks(scanTimeout);
        }
        scanTimeout = null;
        scanFinish = null;
        connected.clear();
        notifyCallbacks.clear();
    }

    // ---- driver side: the receiver ----

    /** Puts a device in range; the same instance is returned for a MAC every time. */
    public synchronized BleDevice putInRange(String name, String mac) {
        BleDevice device = inRange.get(mac);
        if (device == null) {
            device = new BleDevice(name, mac);
            inRange.put(mac, device);
        }
        return device;
    }

    /** A device that is not connectable refuses connections (onConnectFail, code 101). */
    public synchronized void setConnectable(String mac, boolean connectable) {
        if (connectable) {
            refusing.remove(mac);
        } else {
            refusing.add(mac);
        }
    }

    /** Link loss: the device stays in range, its connection drops (onDisConnected(false, ...)). */
    public synchronized void breakLink(String mac) {
        dropLink(mac, false);
    }

    /** Returns and clears, in order, what the app wrote to the device. */
    public synchronized List<byte[]> takeWritten(String mac) {
        List<byte[]> list = written.remove(mac);
        return list == null ? new ArrayList<>() : list;
    }

    /** Posts data to the notify callback registered for the device, if any. */
    public synchronized void notifyData(String mac, byte[] data) {
        byte[] copy = data.clone();
        post(() -> {
            BleNotifyCallback callback;
            synchronized (this) {
                callback = notifyCallbacks.get(mac);
            }
            if (callback != null) {
                callback.onCharacteristicChanged(copy);
            }
        }, 0);
    }

    // ---- inside ----

    private boolean isConnected(BleDevice device) {
        return device != null && connected.containsKey(device.getMac());
    }

    private boolean matchesRule(String name) {
        String[] names = scanRule == null ? null : scanRule.getDeviceNames();
        if (names == null || names.length == 0) {
            return true;
        }
        if (name == null) {
            return false;
        }
        for (String n : names) {
            if (scanRule.isFuzzyName() ? name.contains(n) : name.equals(n)) {
                return true;
            }
        }
        return false;
    }

    private void dropLink(String mac, boolean active) {
        BleGattCallback callback = connected.remove(mac);
        if (callback == null) {
            return;
        }
        notifyCallbacks.remove(mac);
        BleDevice device = inRange.get(mac);
        post(() -> callback.onDisConnected(active, device, null, 0), 0);
    }

    private static BleException notConnected() {
        return new BleException(102, "device not connected");
    }

    // Posts task to the main looper; it is dropped if destroy() ran in between. Call holding the lock.
    private Runnable post(Runnable task, long delay) {
        int at = epoch;
        Runnable run = () -> {
            synchronized (this) {
                if (at != epoch) {
                    return;
                }
            }
            task.run();
        };
        handler().postDelayed(run, delay);
        return run;
    }

    private Handler handler() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
