/*
 * Handles a notify failure by logging to the rtklog file, copying the stored device with a null
 * bleDevice and isConnecting false, emitting it, and then saving it on the service.
 */
package cn.rensator.blertk

import android.util.Log
import com.blankj.utilcode.util.LogUtils

private class NotifyFailureHandler(private val service: BleRtkConnectionService) {
    suspend operator fun invoke() {
        LogUtils.file("rtklog", "onNotifyFailure---->::")
        val rtkDevice =
            service.mBleRtkDevice.run {
                // Only bleDevice and isConnecting change, so fields such as bleMac keep their
                // earlier values.
                copy(bleDevice = null, isConnecting = false)
            }
        BleRtkConnectionService._bleRtkDeviceFlow.emit(rtkDevice)

        Log.d(BleRtkConnectionService.TAG, "onNotifyFailure: ")
        service.mBleRtkDevice = rtkDevice
    }
}

suspend fun handleNotifyFailure(service: BleRtkConnectionService) = NotifyFailureHandler(service)()
