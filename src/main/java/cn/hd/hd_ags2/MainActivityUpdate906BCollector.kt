/*
 * Relays each 906B update state to the activity. Errors and success go to the activity's own
 * handlers. Progress is sent to Flutter as a "0X13" message that carries the progress value and a
 * stage number. The stage number comes from the repository's curState, so the collector depends on
 * the activity holding a non-null mMX906BUpdateRepositoryImpl while updating.
 */
package cn.hd.hd_ags2

import cn.hd.hd_ags2.repositories.MX906BUpdateRepository
import android.util.Log
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Sends 906B update states on to the activity. Each handler runs in mainScope, so emit returns
 * without waiting for it.
 */
class MainActivityUpdate906BCollector(
    private val activity: MainActivity
) : FlowCollector<MX906BUpdateRepository.UpdateState> {
    override suspend fun emit(value: MX906BUpdateRepository.UpdateState) {
        if (value is MX906BUpdateRepository.UpdateState.Error) {
            activity.mainScope.launch {
                activity.update906BError(value)
            }
        } else if (value is MX906BUpdateRepository.UpdateState.ParseError) {
            activity.mainScope.launch {
                activity.update906BParseError(value)
            }
        } else if (value is MX906BUpdateRepository.UpdateState.Success) {
            activity.mainScope.launch {
                activity.update906BSuccess()
            }
        } else if (value is MX906BUpdateRepository.UpdateState.Updating) {
            activity.mainScope.launch {
                // curState is read when this coroutine runs, not when the value was emitted, so
                // the stage can reflect a later repository state than the progress does.
                val progress = value.progress

                // Which of the three transfer stages is in progress (0 when none)
                val stage = activity.mMX906BUpdateRepositoryImpl!!.run {
                    when (curState) {
                        State.WaitStartAck1, State.SendFile1 -> {
                            1
                        }
                        State.WaitStartAck2, State.SendFile2 -> {
                            2
                        }
                        State.WaitStartAck3, State.SendFile3 -> {
                            3
                        }
                        else -> {
                            0
                        }
                    }
                }
                Log.d(activity.TAG, "AGS_UPLOADING_ACK:${stage},,${activity.mMX906BUpdateRepositoryImpl!!.curState}")
                // Fields are joined with "、", so a progress of 0.5 during SendFile2 gives
                // "0X13、0.5、2".
                MainActivity.mBasicMessageChannel?.send("0X13、$progress、$stage")
            }
        } else if (value is MX906BUpdateRepository.UpdateState.WaitReboot) {
        }
    }
}
