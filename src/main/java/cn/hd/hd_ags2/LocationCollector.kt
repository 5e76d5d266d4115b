/*
 * Forwards each location from a flow as JSON, prefixed with the info-data id and 、, over the
 * message channel while connected and not uploading.
 */
package cn.hd.hd_ags2

import cn.rensator.blertk.msg.gnss.nmea.BleRtkLocation

import com.blankj.utilcode.util.GsonUtils

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class LocationCollector(private val activity: MainActivity) : FlowCollector<BleRtkLocation> {
    override suspend fun emit(value: BleRtkLocation) {
        activity.mainScope.launch {
            // Any exception from the check or the send is swallowed here, so it never leaves the
            // launched coroutine.
            try {
                if (!activity.isUploading
                    && MainActivity.bleType === BleConnectType.CONNECTED
                ) {
                    MainActivity.mBasicMessageChannel?.send("${MainActivity.AGS_INFO_DATA_ID}、" + GsonUtils.toJson(value))
                }
            } catch (e: Exception) {
            }
        }
    }
}
