/*
 * Drives one FastBle connection attempt to the device at deviceMac, reporting each stage to the
 * caller's lambdas and mirroring state into BleRtkConnectionService's flows and MainActivity.
 * onStartConnect marks the device as connecting. onConnectSuccess first sets the MTU to 512, then
 * enables notification, and only after notification succeeds does it start the timeout, report
 * success and request parameter 6. Notification bytes then feed the service's shared parser, and
 * completed messages go to service.onReceiveMsg. Failures and disconnects cancel the timeout and
 * publish a cleared device and an empty location, with mBleRtkDevice, mTimeoutJob and isConnected
 * held by the service.
 */
package cn.rensator.blertk

import android.bluetooth.BluetoothGatt
import android.util.Log
import cn.hd.hd_ags2.BleConnectType
import cn.hd.hd_ags2.MainActivity
import cn.rensator.blertk.msg.gnss.nmea.BleRtkLocation
import cn.rensator.blertk.msg.msg_param_read
import com.blankj.utilcode.util.LogUtils
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.utils.HexUtil
import kotlinx.coroutines.launch

internal class ConnectCallback(
    private val onStartConnectCallback: () -> Unit,
    private val service: BleRtkConnectionService,
    private val deviceMac: String,
    private val connectFailCallback: (bleDevice: BleDevice?, exception: BleException?) -> Unit,
    private val connectSuccessCallback: (bleDevice: BleDevice, gatt: BluetoothGatt?, status: Int) -> Unit,
    private val disConnectedCallback: (isActiveDisConnected: Boolean, device: BleDevice?, gatt: BluetoothGatt?, status: Int) -> Unit

) : BleGattCallback() {

    override fun onStartConnect() {

        onStartConnectCallback()
        // Cancels any timeout left over from an earlier attempt so it cannot fire during this
        // connect.
        service.mTimeoutJob?.cancel()

        MainActivity.setBleType(BleConnectType.CONNECTED)
        // The flow update is launched and does not block this callback, so later callbacks can run
        // before mBleRtkDevice changes.
        service.coroutineScope.launch {
            // Marks the device connecting at the start of the attempt and clears versionCode and
            // battery, so no stale values are shown.
            val device = service.mBleRtkDevice.copy(
                bleDevice = null,
                bleMac = deviceMac,
                isConnecting = true,
                versionCode = "",
                battery = 0f
            )
            BleRtkConnectionService._bleRtkDeviceFlow.emit(device)
            service.mBleRtkDevice = device

            // An empty BleRtkLocation clears any position shown from a previous connection.
            BleRtkConnectionService._bleRtkLocationFlow.emit(BleRtkLocation())
        }
    }

    override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
        connectFailCallback(bleDevice, exception)

        MainActivity.setBleType(BleConnectType.NULL)
        //发送连接失败的设备名称
        bleDevice?.let { MainActivity.mBasicMessageChannel?.send("0X99、${it.name}") }

        // handleConnectFail runs only after the caller's callback and the MainActivity updates
        // above.
        service.coroutineScope.launch {
            handleConnectFail(service)
        }
    }

    override fun onConnectSuccess(bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int) {
        // Set as soon as GATT connects, before the MTU and notification setup finish, so it does
        // not yet mean data can flow.
        service.isConnected = true

        //连接成功后设置 MTU，再开启通知
        service.setMtu(bleDevice!!, 512, { _ ->
            BleManager.getInstance().notify(

                bleDevice, BleRtkConnectionService.SERVICE_UUID, BleRtkConnectionService.NOTIFY_UUID,
                object : BleNotifyCallback() {

                    override fun onNotifySuccess() {
                        // The 10000 ms timeout starts only once notifications work; it is
                        // cancelled again by onStartConnect, onNotifyFailure and onDisConnected.
                        service.startTimeoutJob(10000)
                        connectSuccessCallback(bleDevice, gatt, status)

                        service.coroutineScope.launch {
                            handleNotifySuccess(service, bleDevice)
                        }

                        MainActivity.mBasicMessageChannel?.send(MainActivity.CONNECT_SUCCESS)

                        MainActivity.checkVersionsUpdateMx()

                        //发送读取参数 6 的命令
                        val msg = msg_param_read().apply {
                            param_id = 6
                        }
                        // Sent only after notification is enabled, so the reply can arrive through
                        // onCharacteristicChanged.
                        service.sendMessage(msg)

                    }

                    override fun onNotifyFailure(exception: BleException?) {
                        // A notify failure goes through the same connectFailCallback as a GATT
                        // connect failure, so only the exception tells them apart.
                        connectFailCallback(bleDevice, exception)

                        service.mTimeoutJob?.cancel()

                        service.coroutineScope.launch {
                            handleNotifyFailure(service)
                        }
                    }

                    override fun onCharacteristicChanged(data: ByteArray?) {

                        Log.d(BleRtkConnectionService.TAG, "onCharacteristicChanged: ----" + HexUtil.formatHexString(data, true))

                        // The first notification, while no device is recorded, launches
                        // handleCharacteristicChanged; a notification from a different device
                        // disconnects that device, yet its bytes are still parsed below.
                        if (service.mBleRtkDevice.bleDevice == null) {
                            service.coroutineScope.launch {
                                handleCharacteristicChanged(service, bleDevice)
                            }
                        } else if (service.mBleRtkDevice.bleDevice != bleDevice) {
                            BleManager.getInstance().disconnect(bleDevice)
                        }

                        //接受到数据包后进行解包
                        data?.forEach {
                            // Masking turns each signed Byte into 0–255 (for example -1 becomes
                            // 255); the same parser object serves every notification, and a
                            // message is forwarded only when both parse and unPack return
                            // non-null.
                            service.mBleRtkParse.parse(it.toInt() and 0xff)?.unPack()?.let {
                                Log.d(BleRtkConnectionService.TAG, "data?.forEach ")
                                service.onReceiveMsg(it)
                            }
                        }
                    }

                })

        }, {
            // If setting the MTU fails, notification is never enabled and the error goes straight
            // to connectFailCallback.
            connectFailCallback(bleDevice, it)
        })
    }

    override fun onDisConnected(
        isActiveDisConnected: Boolean,
        device: BleDevice?,
        gatt: BluetoothGatt?,
        status: Int
    ) {
        Log.d(BleRtkConnectionService.TAG, "onDisConnected: ----${device?.name}")
        LogUtils.file("zcl", "onDisConnected---->::" + device?.name)
        service.mTimeoutJob?.cancel()
        service.coroutineScope.launch {
            // Reset before the device is cleared: once it is, the reconnect loop may start a new
            // connection, which a later initBle() would drop.
            service.initBle()
            // Unlike onStartConnect, bleMac is kept, so the last device address stays available
            // after the disconnect.
            val newDevice = service.mBleRtkDevice.copy(
                bleDevice = null,
                isConnecting = false,
                versionCode = "",
                battery = 0f
            )
            BleRtkConnectionService._bleRtkDeviceFlow.emit(newDevice)
            service.mBleRtkDevice = newDevice

            BleRtkConnectionService._bleRtkLocationFlow.emit(BleRtkLocation())

            //发送连接断开的信号
            MainActivity.mBasicMessageChannel?.send("0X06")
        }

        // This runs synchronously, so it can run before the launched reset finishes and may still
        // see the old mBleRtkDevice.
        disConnectedCallback(isActiveDisConnected, device, gatt, status)

    }
}
