package cn.hd.hd_ags2

import cn.hd.hd_ags2.repositories.MX906BUpdateRepository
import java.io.FileInputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope

/**
 * Re-sends the progress of the image being sent, read from the shared count at each run.
 */
internal class ProgressRetryBlock(
    private val channelFlow: ProducerScope<MX906BUpdateRepository.UpdateState>,
    private val curReceiveCount: Ref.LongRef,
    private val fileSize: Long
) : suspend () -> Unit {
    override suspend fun invoke() {
        channelFlow.trySend(MX906BUpdateRepository.UpdateState.Updating(curReceiveCount.element, fileSize))
    }
}

/**
 * Re-sends the XMODEM block that the shared index names at each run.
 */
internal class DataRetryBlock(
    private val impl: MX906BUpdateRepositoryImpl,
    private val fileStream: FileInputStream,
    private val dataIndex: Ref.IntRef
) : suspend () -> Unit {
    override suspend fun invoke() {
        impl.sendFileData(fileStream, dataIndex.element)
    }
}
