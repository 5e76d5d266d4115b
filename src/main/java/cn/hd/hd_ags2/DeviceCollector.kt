/*
 * Collects device updates from a flow. Each update is sent as JSON over the message channel, but
 * only while connected and not uploading. Every update is also stored as the current device.
 */
package cn.hd.hd_ags2

import android.util.Log

import cn.rensator.blertk.BleRtkDevice

import com.blankj.utilcode.util.GsonUtils

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class DeviceCollector(private val activity: MainActivity) : FlowCollector<BleRtkDevice> {
    override suspend fun emit(value: BleRtkDevice) {
        // The send runs in a launched coroutine, so emit returns first. The upload and connection
        // check sees the flags as they are when the coroutine runs.
        activity.mainScope.launch {
            if (!activity.isUploading
                && MainActivity.bleType === BleConnectType.CONNECTED
            ) {
                // If the channel is null nothing is sent; the message is the device-data id, the 、
                // separator, then the device JSON.
                MainActivity.mBasicMessageChannel?.send(
                    "${MainActivity.AGS_DEVICE_DATA_ID}、" + GsonUtils.toJson(
                        value
                    )
                )
                Log.d(
                    activity.TAG,
                    "bleRtkDeviceFlow: ${MainActivity.AGS_DEVICE_DATA_ID}、${
                        GsonUtils.toJson(
                            value
                        )
                    }、${value.bleDevice?.name}"
                )
            }
        }
        // Stored for every value, whatever the connection or upload state, possibly before the
        // launched send runs.
        MainActivity.bleDevice = value
    }
}
