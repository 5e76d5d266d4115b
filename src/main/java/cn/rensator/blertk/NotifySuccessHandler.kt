/*
 * Handles a notify success by writing a timestamped line to the rtklog file and copying the stored
 * device with the notifying BleDevice and its mac. It emits that copy on the device flow, logs,
 * and finally stores it in mBleRtkDevice.
 */
package cn.rensator.blertk

import android.util.Log
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.TimeUtils
import com.clj.fastble.data.BleDevice

private class NotifySuccessHandler(
    private val service: BleRtkConnectionService,
    private val bleDevice: BleDevice
) {
    suspend operator fun invoke() {
        // The log time comes from System.currentTimeMillis formatted as yyyy-MM-dd-HH-mm-ss, for
        // example 2020-01-02-03-04-05, and is written before any state changes.
        LogUtils.file(
            "rtklog",
            "bleDeviceConnect蓝牙连接打点器:" + TimeUtils.millis2String(
                System.currentTimeMillis(),
                "yyyy-MM-dd-HH-mm-ss"
            )
        )
        val rtkDevice =
            service.mBleRtkDevice.run {
                // Records the notifying device and its mac, sets isConnecting false, and keeps all
                // other fields.
                copy(
                    bleDevice = this@NotifySuccessHandler.bleDevice,
                    bleMac = this@NotifySuccessHandler.bleDevice.mac,
                    isConnecting = false
                )
            }
        // The new state reaches flow collectors before the service field is updated.
        BleRtkConnectionService._bleRtkDeviceFlow.emit(rtkDevice)

        Log.d(BleRtkConnectionService.TAG, "onNotifySuccess: ")
        service.mBleRtkDevice = rtkDevice
    }
}

/**
 * The public entry point creates the handler for this device and runs it once.
 */
suspend fun handleNotifySuccess(service: BleRtkConnectionService, bleDevice: BleDevice) =
    NotifySuccessHandler(service, bleDevice)()
