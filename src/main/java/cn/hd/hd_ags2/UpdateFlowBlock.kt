package cn.hd.hd_ags2

import android.util.Log
import cn.hd.hd_ags2.repositories.MX906BUpdateRepository
import cn.rensator.blertk.BleRtkConnectionService
import cn.rensator.blertk.msg.gnss.nmea.NmeaManager
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ZipUtils
import java.io.FileInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.filter

internal suspend fun ProducerScope<MX906BUpdateRepository.UpdateState>.updateFlowBlock(
    impl: MX906BUpdateRepositoryImpl,
    path: String,
    scope: CoroutineScope
) {

    // The path must contain a '.'. For example, "/x/fw.zip" unpacks into "/x/fw".
    val updateDir = path.substring(0, path.lastIndexOf("."))
    Log.d("zcl", "update: $updateDir")
    FileUtils.createOrExistsDir(updateDir)

    try {
        ZipUtils.unzipFile(path, updateDir)
    } catch (e: Exception) {
        trySend(
            MX906BUpdateRepository.UpdateState.Error(
                1,
                ""
            )
        )
        return
    }

    // In Idle, messages are ignored until the first start request moves the state to
    // WaitStartAck1.
    impl.setCurState(State.Idle)

    val files = FileUtils.listFilesInDir(updateDir)
    var bootloaderPath = ""
    var softdevicePath = ""
    var appPath = ""
    // The checks run in this order, so a name that contains "bootloader" is taken as the
    // bootloader even if it also starts with E1B. A later match overwrites an earlier one.
    for (f in files) {
        if (f.name.contains("bootloader")) {
            bootloaderPath = f.absolutePath
            continue
        }

        if (f.name.startsWith("E1B")) {
            softdevicePath = f.absolutePath
            continue
        }

        if (f.name.startsWith("MXT906B")) {
            appPath = f.absolutePath
            continue
        }
    }

    // All three images must be present, or the update stops with Error(1, "").
    if (
        bootloaderPath.isEmpty() || softdevicePath.isEmpty() || appPath.isEmpty()) {
        trySend(
            MX906BUpdateRepository.UpdateState.Error(
                1,
                ""
            )
        )
        return
    }

    var retryStartUpdateJob: Job? = null
    var retrySenddateUpdateJob: Job? = null

    var startUpdateAckCount = 0
    var dateIndex = 1

    val bootloaderStream = FileInputStream(bootloaderPath)
    // On a freshly opened local file, available() gives the whole file size, which is used as the
    // image length.
    val bootloaderFileSize = bootloaderStream.available().toLong()

    val softdeviceStream = FileInputStream(softdevicePath)
    val softdeviceFileSize = softdeviceStream.available().toLong()

    val appStream = FileInputStream(appPath)
    val appFileSize = appStream.available().toLong()

    val nmeaManager = NmeaManager {

    }

    scope.launch {
        BleRtkConnectionService.bleRtkMessageFlow.filter {
            it is MX906BMessage
        }.collect { bleRtkMessage ->
            val message = bleRtkMessage as MX906BMessage

            when(impl.curState) {
                State.Idle -> {

                }

                State.WaitStartAck1 -> {
                    if (message.messageId == MX906BMessageId.UpdateStartCallback) {
                        // Two UpdateStartCallback acks are needed before the image header is sent.
                        startUpdateAckCount++
                        if (startUpdateAckCount >= 2) {
                            retryStartUpdateJob?.cancel()
                            // startCount comes from dateIndex, so the bootloader header carries 1
                            // and the softdevice header carries 2.
                            val startData =  StartData(
                                device = StartData.Device.Adk,
                                action = StartData.Action.Update,
                                time = "0",
                                hex = "0",
                                length = bootloaderFileSize.toHex(),
                                startCount = dateIndex++
                            )

                            // The old resend loop is cancelled first so that only one loop at a
                            // time resends a header.
                            retrySenddateUpdateJob?.cancel()
                            nmeaManager.send(MX906BConstants.MX906B_Head, startData.toNmeaString())
                            Log.d("zcl", startData.toNmeaString())

                            // The header is resent every 1500 ms until the device asks for data
                            // with UpdateRequestDate.
                            retrySenddateUpdateJob = invokeWithRetry(scope, this@updateFlowBlock, block@ {
                                nmeaManager.send(MX906BConstants.MX906B_Head, startData.toNmeaString())
                                Log.d("zcl", startData.toNmeaString())
                            })
                            impl.setCurState(State.WaitRequestSoftdeviceDate)
                        }
                    }
                }

                State.WaitRequestSoftdeviceDate -> {
                    if (message.messageId == MX906BMessageId.UpdateRequestDate) {
                        retrySenddateUpdateJob?.cancel()
                        impl.setCurState(State.SendBootloader)
                    }
                }

                // Any MX906BMessage that arrives in this state pulls the next chunk, so the
                // device's messages pace the transfer. For example, a 1300-byte file goes out as
                // 512, 512 and 276 bytes, and then read returns -1.
                State.SendBootloader -> {
                    val data = ByteArray(512)
                    val readLength = bootloaderStream.read(data)
                    if (readLength > 0) {
                        // copyOf trims the buffer so the last, shorter chunk carries no stale
                        // bytes.
                        val sendData = SendData(data.copyOf(readLength).toHexString())
                        nmeaManager.send(MX906BConstants.MX906B_HEAD_SEND, sendData.toNmeaString())
                    } else {
                        // The count is reset so that the softdevice phase again needs two fresh
                        // start acks.
                        startUpdateAckCount = 0
                        retryStartUpdateJob?.cancel()
                        impl.setCurState(State.WaitUpdateAckToSoftdevice)
                        retryStartUpdateJob = invokeWithRetry(scope, this@updateFlowBlock, block@ {
                            impl.startUpdate()
                            impl.setCurState(State.WaitUpdateAckToSoftdevice)
                        })
                    }
                }

                State.WaitUpdateAckToSoftdevice -> {
                    if (message.messageId == MX906BMessageId.UpdateStartCallback) {
                        startUpdateAckCount++
                        if (startUpdateAckCount >= 2) {
                            retryStartUpdateJob?.cancel()
                            val startData =  StartData(
                                device = StartData.Device.Adk,
                                action = StartData.Action.Update,
                                time = "0",
                                hex = "0",
                                length = softdeviceFileSize.toHex(),
                                startCount = dateIndex++
                            )

                            retrySenddateUpdateJob?.cancel()
                            nmeaManager.send(cn.hd.hd_ags2.MX906BConstants.MX906B_HEAD_SEND, startData.toNmeaString())
                            retrySenddateUpdateJob = invokeWithRetry(scope, this@updateFlowBlock, block@ {
                                nmeaManager.send(MX906BConstants.MX906B_HEAD_SEND, startData.toNmeaString())
                            })
                            impl.setCurState(State.WaitRequestSoftdeviceDate)
                        }
                    }
                }

                State.WaitRequestSoftdeviceDate -> {
                    if (message.messageId == MX906BMessageId.UpdateRequestDate) {
                        retrySenddateUpdateJob?.cancel()
                        impl.setCurState(State.SendSoftdevice)
                    }
                }

                State.SendSoftdevice -> {
                    val data = ByteArray(512)
                    val readLength = softdeviceStream.read(data)
                    if (readLength > 0) {
                        val sendData = SendData(data.copyOf(readLength).toHexString())
                        nmeaManager.send(MX906BConstants.MX906B_HEAD_SEND, sendData.toNmeaString())
                    } else {
                        startUpdateAckCount = 0
                        retryStartUpdateJob?.cancel()
                    }
                }

                State.WaitUpdateAckToApp -> {

                }

                State.WaitRequestAppDate -> {

                }

                State.SendApp -> {

                }

                State.WaitUpdateAckToFinish -> {

                }
            }

        }
    }

    retryStartUpdateJob = invokeWithRetry(scope, this, block@{
        // The progress total is the sum of all three image sizes.
        trySend(MX906BUpdateRepository.UpdateState.Updating(0, bootloaderFileSize + softdeviceFileSize + appFileSize))
        impl.startUpdate()
        impl.setCurState(State.WaitStartAck1)
    })


    // Closing the flow cancels the scope, which stops the collector and any retry loops.
    awaitClose {
        scope.cancel()
    }
}

// Runs block, then repeats it every retryInterval; reports an error once retryTime retries are used up.
private fun invokeWithRetry(
    scope: CoroutineScope,
    flow: ProducerScope<MX906BUpdateRepository.UpdateState>,
    block: suspend () -> Unit,
    retryInterval: Long = 1500,
    retryTime: Int = 50
): Job {
    // The block runs once at once, then up to retryTime more times. With the defaults that is 51
    // calls, and the error is sent after 51 × 1500 ms = 76.5 s unless the job is cancelled first.
    return scope.launch {
        // A negative retryTime reports the error at once and never runs the block.
        if (retryTime < 0) {
            flow.trySend(
                MX906BUpdateRepository.UpdateState.Error(
                    1,
                    ""
                )
            )
            return@launch
        }
        var count = 0
        block()
        while (true) {
            delay(retryInterval)
            // Cancelling from outside is the only way a retry loop ends without an error, so
            // callers cancel it once the expected reply arrives.
            if (count == retryTime) {
                flow.trySend(
                    MX906BUpdateRepository.UpdateState.Error(
                        1,
                        ""
                    )
                )
                break
            }
            count++
            block()
        }
    }
}
