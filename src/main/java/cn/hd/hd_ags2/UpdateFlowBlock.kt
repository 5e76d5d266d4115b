/*
 * Runs a firmware update as a flow producer. It unzips the package, picks the bootloader,
 * softdevice and application images from the extracted files by name, and opens a stream on each.
 * A collector on the BLE RTK message flow then gets those streams, their sizes and the shared Ref
 * holders, while invokeWithRetry keeps resending the start request. The two sides share
 * impl.curState and the Ref objects, so each can see the jobs and counters the other changes.
 */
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
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlin.jvm.internal.Ref

internal suspend fun ProducerScope<MX906BUpdateRepository.UpdateState>.updateFlowBlock(
    impl: MX906BUpdateRepositoryImpl,
    path: String,
    scope: CoroutineScope
) {

    // The extraction directory is the archive path minus its last extension, so "/x/fw.zip" gives
    // "/x/fw". The path must contain a dot: otherwise lastIndexOf returns -1 and substring throws.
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

    // Reset before the collector starts, so the update always begins from Idle.
    impl.curState = State.Idle

    val files = FileUtils.listFilesInDir(updateDir)
    var bootloaderPath = ""
    var softdevicePath = ""
    var appPath = ""
    // The name checks run in order, so a name containing "bootloader" is never taken as softdevice
    // or app. A later match overwrites an earlier one, so with duplicates the last listed file
    // wins.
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

    // All three images are required; if any is missing, a single error is sent and nothing is
    // opened.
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

    // Ref holders let the collector and this function reassign the same job slots and counters.
    val retryStartUpdateJob = Ref.ObjectRef<Job?>()
    val retrySendProgressJob = Ref.ObjectRef<Job?>()
    val retrySendDataJob = Ref.ObjectRef<Job?>()

    val startUpdateAckCount = Ref.IntRef()
    // Block numbering starts at 1, not 0.
    val dataIndex = Ref.IntRef().also { it.element = 1 }

    val bootloaderStream = FileInputStream(bootloaderPath)
    // On a regular file, available() is the bytes left, here the whole file. The sum of the three
    // sizes is the total sent with Updating.
    val bootloaderFileSize = bootloaderStream.available().toLong()

    val softdeviceStream = FileInputStream(softdevicePath)
    val softdeviceFileSize = softdeviceStream.available().toLong()

    val appStream = FileInputStream(appPath)
    val appFileSize = appStream.available().toLong()

    val nmeaManager = NmeaManager {

    }

    scope.launch {
        BleRtkConnectionService.bleRtkMessageFlow.collect(
            MX906BUpdateCollector(
                impl, retryStartUpdateJob, startUpdateAckCount, dataIndex,
                bootloaderStream, softdeviceStream, appStream, retrySendProgressJob, bootloaderFileSize,
                retrySendDataJob, softdeviceFileSize, appFileSize, this@updateFlowBlock, scope, nmeaManager
            )
        )
    }

    // The returned job is kept in the holder so other code holding the Ref can cancel the retries.
    retryStartUpdateJob.element = scope.invokeWithRetry(this, {
        // The state is set first: the progress message reads it for its stage, and the 'C' answer
        // to the start request must not find the update still Idle.
        impl.curState = State.WaitStartAck1
        trySend(MX906BUpdateRepository.UpdateState.Updating(0, bootloaderFileSize + softdeviceFileSize + appFileSize))
        impl.startUpdate()
    })


    // Closing the flow cancels the scope, which stops the collector and any retry loops; the three
    // streams are closed once all of them have ended.
    awaitClose {
        scope.coroutineContext.job.invokeOnCompletion {
            bootloaderStream.close()
            softdeviceStream.close()
            appStream.close()
        }
        scope.cancel()
    }
}

// Runs block, then repeats it every retryInterval; reports an error once retryTime retries are used up.
internal fun CoroutineScope.invokeWithRetry(
    flow: ProducerScope<MX906BUpdateRepository.UpdateState>,
    block: suspend () -> Unit,
    retryInterval: Long = 1500,
    retryTime: Int = 50
): Job {
    return launch {
        // With a negative budget, block never runs and only the error is sent.
        if (retryTime < 0) {
            flow.trySend(
                MX906BUpdateRepository.UpdateState.Error(
                    1,
                    ""
                )
            )
            return@launch
        }
        // With the defaults, block runs once plus 50 retries 1500 ms apart. The error follows one
        // more delay, about 76.5 s after the first call.
        var count = 0
        block()
        while (true) {
            delay(retryInterval)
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
