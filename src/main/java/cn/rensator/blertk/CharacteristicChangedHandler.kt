/*
 * Resets the service's device state after a characteristic-changed event: it copies the stored
 * device with the given BleDevice, publishes the copy on the device flow, saves it to
 * mBleRtkDevice, and then emits a default BleRtkLocation on the location flow.
 */
package cn.rensator.blertk

import android.util.Log
import cn.rensator.blertk.msg.gnss.nmea.BleRtkLocation
import com.clj.fastble.data.BleDevice

private class CharacteristicChangedHandler(
    private val service: BleRtkConnectionService,
    private val bleDevice: BleDevice
) {
    suspend operator fun invoke() {
        Log.d(
            BleRtkConnectionService.TAG,
            "onCharacteristicChanged:" + service.mBleRtkDevice.bleDevice + " "
        )
        // Keeps all other fields but clears versionCode and battery and marks the device
        // disconnected.
        val rtkDevice = service.mBleRtkDevice.run {
            copy(
                bleDevice = this@CharacteristicChangedHandler.bleDevice,
                versionCode = "",
                isConnecting = false,
                battery = 0f
            )
        }
        // The emit comes before the assignment, so mBleRtkDevice still holds the previous state
        // while emit runs.
        BleRtkConnectionService._bleRtkDeviceFlow.emit(rtkDevice)
        service.mBleRtkDevice = rtkDevice
        BleRtkConnectionService._bleRtkLocationFlow.emit(BleRtkLocation())
    }
}

/**
 * The public entry point builds a one-off handler and invokes it at once.
 */
suspend fun handleCharacteristicChanged(service: BleRtkConnectionService, bleDevice: BleDevice) =
    CharacteristicChangedHandler(service, bleDevice)()
