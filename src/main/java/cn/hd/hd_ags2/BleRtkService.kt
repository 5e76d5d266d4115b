/*
 * Bridges locations from the BLE RTK connection service to RtkManager2 for as long as the Android
 * service lives. Each location collected in onCreate may start the RTK connection when a device
 * name appears, or stop it when the name goes away, and then forwards the location's GGA sentence.
 * The isRtkServiceStart flag keeps this to one start per connection. The shared callback relays
 * status codes to the activity's message channel on the main thread. It also splits correction
 * data into chunks and sends them to the BLE device. Clients get the instance through
 * BleRtkBinder.
 */
package cn.hd.hd_ags2

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.Binder
import android.util.Log

import cn.rensator.blertk.BleRtkConnectionManager
import cn.rensator.blertk.BleRtkConnectionService
import cn.rensator.blertk.msg.msg_gnss
import cn.rensator.rtklib.IRtkCallback
import cn.rensator.rtklib.RtkConfigInfo
import cn.rensator.rtklib.RtkManager2
import cn.rensator.rtklib.api.RtkType

import com.blankj.utilcode.util.JsonUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.Utils
import com.clj.fastble.utils.HexUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class BleRtkService : Service() {
    /**
     * Set true on start and false on stop, so later locations don't call startConnect again while
     * a session runs.
     */
    internal var isRtkServiceStart = false
    /**
     * SupervisorJob keeps one failing child, such as a chunk send, from cancelling the location
     * collector; onDestroy cancels the whole scope.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val sp: SharedPreferences = Utils.getApp().getSharedPreferences("config", Context.MODE_PRIVATE)

    override fun onBind(intent: Intent?): BleRtkBinder {
        return BleRtkBinder()
    }

    private val mainScope = CoroutineScope(Dispatchers.Main)
    override fun onCreate() {
        super.onCreate()
        coroutineScope.launch {
            var isFixed = false
            BleRtkConnectionService.Companion.bleRtkLocationFlow.collect { location ->
                val bleDevice = MainActivity.bleDevice
                if (!isRtkServiceStart && bleDevice.bleDevice?.name != null) {
                    // A non-empty saved config selects NTRIP with the stored server details, and
                    // an empty one selects AUTO.
                    val rtkConfigJson = SPUtils.getInstance().getString("rtkConfigInfo")!!
                    val rtkConfigInfo = if (rtkConfigJson.isNotEmpty()) {
                        RtkConfigInfo(RtkType.NTRIP)
                    } else {
                        RtkConfigInfo(RtkType.AUTO)
                    }
                    isRtkServiceStart = true
                    val rtkManager2 = RtkManager2.getInstance();

                    // Both modes get auto info built from the device name with zero latitude and
                    // longitude.
                    val gpsInfo =
                        RtkConfigInfo.AutoConfigInfo(bleDevice.bleDevice.name, 0.0, 0.0)
                    rtkConfigInfo.autoConfigInfo = gpsInfo
                    if (rtkConfigJson.isNotEmpty()) {
                        // Reads the keys address, port, point, account and password from the saved
                        // JSON.
                        val ntripConfigInfo = RtkConfigInfo.NtripConfigInfo(
                            JsonUtils.getString(rtkConfigJson, "address"), JsonUtils.getInt(
                                rtkConfigJson, "port"
                            ), JsonUtils.getString(rtkConfigJson, "point"), JsonUtils.getString(
                                rtkConfigJson, "account"
                            ), JsonUtils.getString(rtkConfigJson, "password")
                        )
                        rtkConfigInfo.ntripConfigInfo = ntripConfigInfo
                    }
                    rtkManager2.startConnect(rtkConfigInfo, mRtkCallback)
                } else if (isRtkServiceStart && bleDevice.bleDevice?.name == null) {
                    isRtkServiceStart = false
                    val rtkManager2 = RtkManager2.getInstance()
                    rtkManager2.stop()
                }

                Log.d("zcl", "startConnect:" + location.gga + " ")
                // Empty GGA strings are not forwarded.
                if (location.gga.isNotEmpty()) {
                    RtkManager2.getInstance().sendGGA(location.gga)
                }
                if (location.fix == 4 && !isFixed) {
                    isFixed = true
                } else if (location.fix != 4 && isFixed) {
                    isFixed = false
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A service made again later (the activity re-created) collects on its own.
        coroutineScope.cancel()
    }

    /**
     * Starts a connection with a caller-supplied config and the shared callback, without changing
     * isRtkServiceStart.
     */
    fun configNtrip(rtkConfigInfo: RtkConfigInfo) {
        RtkManager2.getInstance().startConnect(rtkConfigInfo, mRtkCallback)
    }

    var rtkType: RtkType = RtkType.AUTO

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Passed to every startConnect; unbindService sets it to null, so later starts get no
     * callback.
     */
    internal var mRtkCallback: IRtkCallback? = object : IRtkCallback {
        override fun onStatus(status: Int) {
            mainScope.launch {
                // Sends the status on the main thread as a string with a fixed prefix, such as
                // "0X20、101".
                MainActivity.mBasicMessageChannel?.send("0X20、$status")
            }
        }

        override fun onData(rtkType: RtkType?, data: ByteArray?) {
            // Upper bound on bytes per msg_gnss message.
            var maxSize = 485
            Log.d("rtkType", "差分延迟rtkType--->$rtkType,,,,,,,,时间------>${HexUtil.formatHexString(data)}")
            // Forward correction data in chunks, skipped while a firmware update is running
            coroutineScope.launch(Dispatchers.IO) {
                if (!BleRtkConnectionService.isUpdating) {
                    var offset = 0;
                    // A 1000-byte block goes out as 485, 485 and 30 bytes, with offset moving 0,
                    // 485, 970, 1000; null data has size 0 and sends nothing.
                    while (offset < (data?.size ?: 0)) {
                        val chunkSize = Math.min(maxSize, data!!.size - offset);
                        val msgGnss = msg_gnss();
                        msgGnss.gnssData = data.copyOfRange(offset, offset + chunkSize);
                        BleRtkConnectionManager.bluetoothService?.sendMessage(msgGnss);
                        offset += chunkSize;
                    }
                }
            }
        }

        override fun onRtkConfig(rtkConfigInfo: RtkConfigInfo?) {

        }
    }

    override fun unbindService(conn: ServiceConnection) {
        super.unbindService(conn)
        mRtkCallback = null
    }

    /**
     * Hands bound clients the outer service instance, so they can call configNtrip directly.
     */
    inner class BleRtkBinder : Binder() {
        val service: BleRtkService
            get() = this@BleRtkService
    }
}
