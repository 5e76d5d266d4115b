/*
 * Drives a firmware update over the BLE RTK link and reports progress as a flow of
 * UpdateFirmwareState. updateFirmware parses the version file, opens it, sends a start request,
 * then reacts to acknowledgements from the shared message flow. Each ack cancels its pending retry
 * before the next send is scheduled. After the last file ack it stops the update, polls the device
 * version on each heartbeat, and reports Success when the version matches the file's header.
 * invokeWithRetry resends a request at a fixed interval and reports a timeout error when its
 * attempts run out.
 */
package cn.hd.hd_ags2

import android.os.SystemClock
import android.util.Log
import cn.rensator.ags.domain.repositories.FirmwareRepository
import cn.rensator.ags.domain.repositories.UpdateFirmwareState
import cn.rensator.blertk.BleRtkConnectionManager
import cn.rensator.blertk.BleRtkConnectionService
import cn.rensator.blertk.msg.BleRtkMessage
import cn.rensator.blertk.msg.msg_heartbeat
import cn.rensator.blertk.msg.msg_param_read_ack
import cn.rensator.blertk.msg.msg_update_end_ack
import cn.rensator.blertk.msg.msg_update_file_ack
import cn.rensator.blertk.msg.msg_update_start_ack
import java.io.File
import java.io.FileInputStream
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class UpdateFirmwareRepositoryImpl : FirmwareRepository {

    override suspend fun updateFirmware(path: String): Flow<UpdateFirmwareState> {
        Log.d("PrasGGA", "updateFirmware: ")
        val fileInfo = HDVersionHeadParse.VersionFileInfo()
        // Parsing fills fileInfo in place and runs on the IO dispatcher, because it reads the
        // file.
        val errCode = withContext(Dispatchers.IO) {
            HDVersionHeadParse.parseVersionFile(path, fileInfo)
        }

        if (errCode != HDVersionHeadParse.ParseResultCode.SUCCESS) {
            // When parsing fails, the flow emits a single ParseError. Nothing is opened or sent to
            // the device.
            return flow { emit(UpdateFirmwareState.ParseError(errCode)) }
        }
        // This one stream serves every data send in the update. It is closed only in awaitClose
        // below.
        val fileInputStream = withContext(Dispatchers.IO) {
            FileInputStream(fileInfo.filePath)
        }
        // The scope is separate from the flow's own scope, so it must be cancelled explicitly.
        // SupervisorJob keeps one failing child from cancelling the collector or the other retry
        // jobs.
        val channelScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        return callbackFlow {
            // These locals are shared between the message collector and the retry setup. The
            // collector changes them, and each new retry replaces the previous job reference.
            var isWaitReboot = false
            var waitRebootTime = 0L
            var retryStartUpdateJob: Job? = null
            var retrySendDataJob: Job? = null
            channelScope.launch {
                BleRtkConnectionService.bleRtkMessageFlow.collect { msg ->
                    when (msg) {
                        is msg_update_start_ack -> {
                            // An ack to the start request stops its retries; only result 0 begins
                            // sending file data from offset 0, any other result ends the update.
                            retryStartUpdateJob?.cancel()
                            when (msg.result) {
                                0 -> {
                                    // An ack to a re-sent start replaces the data retry of the first.
                                    retrySendDataJob?.cancel()
                                    retrySendDataJob = invokeWithRetry(channelScope, this@callbackFlow, {
                                        sendFileData(fileInputStream, 0)
                                    })
                                }
                                else -> {
                                    trySend(UpdateFirmwareState.Error(msg.result, "升级失败"))
                                }
                            }
                        }
                        is msg_update_file_ack -> {
                            retrySendDataJob?.cancel()
                            trySend(UpdateFirmwareState.Updating(msg.offset, fileInfo.fileLength))
                            // The device's ack offset says where to continue. For example, with a
                            // file length of 1000, an ack of 512 resends from 512. An ack of 1000
                            // or more ends the transfer.
                            if (msg.offset < fileInfo.fileLength) {
                                retrySendDataJob = invokeWithRetry(channelScope, this@callbackFlow, {
                                    sendFileData(fileInputStream, msg.offset)
                                })
                            } else {
                                //更新结束，等待升级完成
                                trySend(UpdateFirmwareState.WaitReboot)
                                isWaitReboot = true
                                waitRebootTime = SystemClock.uptimeMillis()
                                stopUpdate(fileInfo)
                            }
                        }
                        is msg_heartbeat -> {
                            // After the transfer, heartbeats serve as the tick for asking the
                            // device for its version. This repeats until a matching version
                            // arrives.
                            if (isWaitReboot) {
                                BleRtkConnectionManager.bluetoothService?.sendCheckVersionMessage()
                            }
                        }
                        is msg_param_read_ack -> {
                            if (isWaitReboot) {
                                // parameter 2 holds the firmware version
                                if (msg.param_id == 2) {
                                    // The bytes are decoded as UTF-8 and compared exactly with the
                                    // header version. A mismatch emits nothing, so the state stays
                                    // at WaitReboot.
                                    val firmVersion = String(msg.param_value!!, Charsets.UTF_8)
                                    if (firmVersion == fileInfo.versionHead.version) {
                                        trySend(UpdateFirmwareState.Success)
                                    }
                                }
                            }
                        }
                        is msg_update_end_ack -> {

                        }
                    }
                }
            }
            // Every start attempt, including each retry, re-emits Updating(0, length) before
            // sending the start request.
            retryStartUpdateJob = invokeWithRetry(channelScope, this, {
                trySend(UpdateFirmwareState.Updating(0, fileInfo.fileLength))
                startUpdate(versionFileInfo = fileInfo)
            })
            // This runs when the collector stops or the channel closes.
            awaitClose {
                // The file is closed once the collector and the retry jobs have ended.
                channelScope.coroutineContext.job.invokeOnCompletion {
                    fileInputStream.close()
                }
                // Cancelling the scope ends the collector and any live retry job. That completes
                // the scope's job, which fires the close registered above.
                channelScope.cancel()
            }

        }.flowOn(Dispatchers.IO)
    }

    /**
     * 重复发送异步消息，直到收到回执或者超出重复次数
     */
    private fun invokeWithRetry(
        scope: CoroutineScope,
        producer: ProducerScope<UpdateFirmwareState>,
        function: () -> Unit,
        interval: Long = 1000L,
        retryCount: Int = 3
    ): Job {
        return scope.launch {
            // The range 0..retryCount is inclusive, so the defaults make four calls one second
            // apart. The timeout error comes about four seconds after the first call, unless an
            // ack cancels the job first.
            for (i in 0..retryCount) {
                function()
                delay(interval)
            }
            //此时已大于超时次数
            producer.trySend(UpdateFirmwareState.Error(1, "升级超时"))
        }
    }

    override suspend fun searchFirmwareFromLocal(): Flow<ArrayList<File>> {
        TODO("Not yet implemented")
    }

    override fun updateAppNewVersion(path: String) {
        TODO("Not yet implemented")
    }
}
