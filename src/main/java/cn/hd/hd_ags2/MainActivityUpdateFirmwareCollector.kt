/*
 * Mirrors firmware upload state onto the activity's isUploading flag and mUpdateFirmwareJob, and
 * reports to Flutter. Error and ParseError cancel the job and clear the flag, and only Error sends
 * its message as "0X14". Updating sends "0X13" progress and, above 0.99, clears the flag and sends
 * "0X12". WaitReboot deletes the firmware file at path.
 */
package cn.hd.hd_ags2

import android.util.Log
import cn.rensator.ags.domain.repositories.UpdateFirmwareState
import com.blankj.utilcode.util.FileUtils
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class MainActivityUpdateFirmwareCollector(
    private val activity: MainActivity,
    private val path: String
) : FlowCollector<UpdateFirmwareState> {
    override suspend fun emit(value: UpdateFirmwareState) {
        if (value is UpdateFirmwareState.Error) {
            Log.d(activity.TAG, "receiveFlutterData: ${value.code},${value.message}")
            // Unlike the progress sends, this runs directly in emit on the collector's context.
            MainActivity.mBasicMessageChannel?.send("0X14、${value.message}")
            activity.mUpdateFirmwareJob?.cancel()
            activity.isUploading = false
        } else if (value is UpdateFirmwareState.ParseError) {
            Log.d(activity.TAG, "receiveFlutterData: ${value.code},")
            activity.mUpdateFirmwareJob?.cancel()
            activity.isUploading = false
        } else if (value is UpdateFirmwareState.Success) {
            activity.mUpdateFirmwareJob?.cancel()
        } else if (value is UpdateFirmwareState.Updating) {
            activity.isUploading = true
            Log.d(activity.TAG, "receiveFlutterData: ${value.currentSize}.${value.progress}")
            activity.mainScope.launch {
                MainActivity.mBasicMessageChannel?.send("0X13、${value.progress}")
            }
            // Progress 0.995 produces both "0X13、0.995" and "0X12", while 0.99 exactly produces
            // only the progress message.
            if (value.progress > 0.99f) {
                activity.isUploading = false
                activity.mainScope.launch {
                    MainActivity.mBasicMessageChannel?.send("0X12")
                }
            }
        } else if (value is UpdateFirmwareState.WaitReboot) {
            FileUtils.delete(path)
        }
    }
}
