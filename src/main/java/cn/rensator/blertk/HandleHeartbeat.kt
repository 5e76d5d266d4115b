/*
 * Smooths the battery reading from a heartbeat into the service's state, then emits an updated
 * copy of the device and stores it on the service.
 */
package cn.rensator.blertk

import android.util.Log

import cn.rensator.blertk.msg.BleRtkMessage
import cn.rensator.blertk.msg.msg_heartbeat

suspend fun handleHeartbeat(
    msg: BleRtkMessage,
    service: BleRtkConnectionService
) {
    // Any other message type throws ClassCastException here.
    val heartbeat = msg as msg_heartbeat
    when {
        heartbeat.isCharging && heartbeat.isConnectTypeC -> {
            service.batteryLevel = heartbeat.batteryLevel
        }

        // A lower reading is taken at once and resets the counter of readings that were not lower.
        heartbeat.batteryLevel < service.batteryLevel -> {
            service.batteryLevel = heartbeat.batteryLevel
            service.batteryIndex = 0
        }

        else -> {
            // Readings that are equal or higher are held back unless charging over Type-C. For
            // example, with 60 stored and 62 reported, the counter rises on each heartbeat and the
            // tenth one stores 62.
            service.batteryIndex++
            if (service.batteryIndex == 10) {
                service.batteryLevel = heartbeat.batteryLevel
                service.batteryIndex = 0
            }
        }
    }

    //通知UI
    val device = service.mBleRtkDevice.copy(
        isOpenGnss = heartbeat.isGnssOn,
        battery = heartbeat.batteryLevel,
        batteryLevel = service.calcBatteryLevel(service.batteryLevel),
        isConnectTypeC = heartbeat.isConnectTypeC,
        isCharging = heartbeat.isCharging
    )
    // battery holds the raw reading, while batteryLevel uses the smoothed service.batteryLevel.
    BleRtkConnectionService._bleRtkDeviceFlow.emit(device)

    Log.d(BleRtkConnectionService.TAG, "msg_param_read_ack,")
    service.mBleRtkDevice = device
}
