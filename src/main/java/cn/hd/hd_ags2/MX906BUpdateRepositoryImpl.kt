package cn.hd.hd_ags2

import android.util.Log
import cn.hd.hd_ags2.repositories.MX906BUpdateRepository
import cn.hd.hd_ags2.utils.Crc16Ccitt
import cn.rensator.blertk.BleRtkConnectionManager
import cn.rensator.blertk.msg.msg_gnss
import cn.rensator.rtklib.utils.HexUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileInputStream

class MX906BUpdateRepositoryImpl : MX906BUpdateRepository {

    sealed interface State {
        data object Idle : State
        data object BootUpdating : State
        data object E1BUpdating : State
        data object MXTUpdating : State
    }

    var curState: State = State.Idle
    var offset = 0L
    var index = 0

    companion object {
        private const val SPITE_DATA_LENGTH = 128

        private val COMMAND_UPDATE_START = "\$UPDATEFW, 0, 115200\r\n".toByteArray()
        private val COMMAND_UPDATE_VERSION = "\$PDTINFO\n".toByteArray()
    }


    override suspend fun update(path: String): Flow<MX906BUpdateRepository.UpdateState> {
        // The collector runs in its own scope rather than the channelFlow's. A failure there stays
        // inside it, and closing the returned flow does not cancel it.
        val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        val stateFlow = channelFlow {
            coroutineScope.launch {
                BleRtkConnectionManager.messageFlow
                    .filter { it is msg_gnss }
                    .collect { msg ->
                        when (curState) {
                            // Messages arriving while Idle are dropped.
                            State.Idle -> {

                            }

                            State.BootUpdating -> {
                                // Only a payload equal to this exact text, trailing CR LF
                                // included, starts a send. Every other gnss message is ignored.
                                if ((msg as msg_gnss).gnssData.contentEquals("startUpdate; Function:OK\r\n".toByteArray())) {
                                    val file = File(path)
                                    val inputStream = file.inputStream()
                                    // Progress and end checks use the file's size on disk, not a
                                    // count of bytes read.
                                    val bootFileSize = inputStream.channel.size()

                                    var dateIndex = 1
                                    var currentSize = (dateIndex * SPITE_DATA_LENGTH).toLong()
                                    // both steps read the counters at the time they run
                                    val reportProgress: suspend () -> Unit = {
                                        trySend(MX906BUpdateRepository.UpdateState.Updating(currentSize, bootFileSize))
                                    }
                                    val sendChunk: suspend () -> Unit = {
                                        sendFileData(inputStream, dateIndex)
                                    }
                                    reportProgress()
                                    // Worked sizes, with the 1000 ms pause between the two steps.
                                    // A 100-byte file reports Updating(128, 100), then Success,
                                    // and sends nothing. A 200-byte file sends block 1, then finds
                                    // 256 > 200 and reports Success. A 300-byte file sends block
                                    // 1, then reports Updating(256, 300) and sends block 2.
                                    if (bootFileSize > currentSize) {
                                        sendChunk()
                                        // The increment happens after sendChunk, so the second
                                        // sendChunk sends block 2.
                                        dateIndex++
                                    } else {
                                        trySend(MX906BUpdateRepository.UpdateState.Success)
                                        Log.d("MX906BUpdate", "boot.bin升级完成")
                                        inputStream.close()
                                        return@collect
                                    }
                                    delay(1000)
                                    currentSize = dateIndex * SPITE_DATA_LENGTH.toLong()

                                    if (currentSize <= bootFileSize) {
                                        reportProgress()
                                        sendChunk()
                                    } else {
                                        trySend(MX906BUpdateRepository.UpdateState.Success)
                                        Log.d("MX906BUpdate", "boot.bin升级完成")
                                        inputStream.close()
                                        return@collect
                                    }

                                }
                            }

                            State.E1BUpdating -> {
                                if ((msg as msg_gnss).gnssData.contentEquals("startUpdate; Function:OK\r\n".toByteArray())) {
                                    val file = File(path)
                                    val inputStream = file.inputStream()

                                    val e1bFileSize = inputStream.channel.size()

                                    var dateIndex = 1
                                    var currentSize = (dateIndex * SPITE_DATA_LENGTH).toLong()
                                    // both steps read the counters at the time they run
                                    val reportProgress: suspend () -> Unit = {
                                        trySend(MX906BUpdateRepository.UpdateState.Updating(currentSize, e1bFileSize))
                                    }
                                    val sendChunk: suspend () -> Unit = {
                                        sendFileData(inputStream, dateIndex)
                                    }
                                    reportProgress()
                                    if (e1bFileSize > currentSize) {
                                        sendChunk()
                                        dateIndex++
                                    } else {
                                        trySend(MX906BUpdateRepository.UpdateState.E1bSuccess)
                                        Log.d("MX906BUpdate", "e1b.bin升级完成")
                                        inputStream.close()
                                        return@collect
                                    }
                                    delay(1000L)
                                    currentSize = dateIndex * SPITE_DATA_LENGTH.toLong()

                                    if (currentSize <= e1bFileSize) {
                                        reportProgress()
                                        sendChunk()
                                    } else {
                                        trySend(MX906BUpdateRepository.UpdateState.E1bSuccess)
                                        Log.d("MX906BUpdate", "e1b.bin升级完成")
                                        inputStream.close()
                                        return@collect
                                    }


                                }
                            }

                            State.MXTUpdating -> {
                                if ((msg as msg_gnss).gnssData.contentEquals("startUpdate; Function:OK\r\n".toByteArray())) {
                                    val file = File(path)
                                    val inputStream = file.inputStream()

                                    val mxtFileSize = inputStream.channel.size()

                                    var dateIndex = 1
                                    var currentSize = (dateIndex * SPITE_DATA_LENGTH).toLong()
                                    // both steps read the counters at the time they run
                                    val reportProgress: suspend () -> Unit = {
                                        trySend(MX906BUpdateRepository.UpdateState.Updating(currentSize, mxtFileSize))
                                    }
                                    val sendChunk: suspend () -> Unit = {
                                        sendFileData(inputStream, dateIndex)
                                    }
                                    reportProgress()
                                    if (mxtFileSize > currentSize) {
                                        sendChunk()
                                        dateIndex++
                                    } else {
                                        trySend(MX906BUpdateRepository.UpdateState.E1bSuccess)
                                        Log.d("MX906BUpdate", "gpsWhr.mxt升级完成")
                                        inputStream.close()
                                        return@collect
                                    }
                                    delay(1000L)
                                    currentSize = dateIndex * SPITE_DATA_LENGTH.toLong()
                                    if (currentSize <= mxtFileSize) {
                                        reportProgress()
                                        sendChunk()
                                    } else {
                                        trySend(MX906BUpdateRepository.UpdateState.E1bSuccess)
                                        Log.d("MX906BUpdate", "gpsWhr.mxt升级完成")
                                        inputStream.close()
                                        return@collect
                                    }
                                }
                            }
                        }

                    }
            }

            // The state is set before the commands go out, so the reply they produce is routed to
            // the boot branch.
            curState = State.BootUpdating
            checkVersionsUpdateMx()
            startUpdate()
            // When the flow closes, the shared fields are reset, so the next update() starts from
            // Idle.
            awaitClose {
                curState = State.Idle
                index = 0
                offset = 0
            }

        }.flowOn(Dispatchers.IO)

        return stateFlow
    }


    /**
     * Builds one 133-byte frame: 0x01, the block number, its bitwise complement, 128 data bytes,
     * then the two CRC bytes. The parameter index and the local offset shadow the class fields, so
     * this never changes them. Block numbers are truncated to one byte: block 1 gives 0x01 0xFE,
     * and block 256 gives 0x00 0xFF.
     */
    fun sendFileData(inputStream: FileInputStream, index: Int) {
        val headBuffer = byteArrayOf(
            0x01,
            index.toByte(),
            index.inv().toByte()
        )
        // The 128 here must stay equal to SPITE_DATA_LENGTH, which update() uses to count
        // progress.
        val data = ByteArray(128)
        // Blocks are 1-based. Block 1 reads from byte 0, and block 3 reads from byte 256.
        val offset = ((index - 1) * 128).toLong()
        // The absolute position is set before every read, so a block's bytes do not depend on
        // earlier reads from the same stream.
        inputStream.channel.position(offset)
        val length = inputStream.read(data)
        // pad a short last block with 0x1A
        if (length >= 0 && length < 128) {
            for (i in length until 128) {
                data[i] = 0x1A.toByte()
            }
        }
        // The CRC covers all 128 bytes, padding included, and is sent high byte first: 0x1234 goes
        // out as 0x12, 0x34.
        val crcValue = Crc16Ccitt.crc16_ccitt(data, 128)
        val crcBuffer = byteArrayOf((crcValue shr 8 and 0xFF).toByte(), (crcValue and 0xFF).toByte())
        val dataPacket = headBuffer + data + crcBuffer
        val bluetoothService = BleRtkConnectionManager.bluetoothService
        bluetoothService?.sendMessage(msg_gnss().apply {
            gnssData = dataPacket
            Log.d("MX906BUpdate", "sendMxFileData: ${HexUtil.toHexString(dataPacket)}")
        })
    }


    private suspend fun startUpdate() {
        val bluetoothService = BleRtkConnectionManager.bluetoothService
        bluetoothService?.sendMessage(msg_gnss().apply {
            gnssData = COMMAND_UPDATE_START
        })

        Log.d("MX906BUpdate", "startUpdate: ----------------------")

    }

    /**
     * 停止升级MX
     */
    fun stopUpdateMx() {
        val bytes = byteArrayOf(0x04)
        val bluetoothService = BleRtkConnectionManager.bluetoothService
        bluetoothService?.sendMessage(msg_gnss().apply {
            this.gnssData = bytes
        })
    }

    /**
     * 检查升级的版本信息MX
     */
    fun checkVersionsUpdateMx() {
        val bluetoothService = BleRtkConnectionManager.bluetoothService
        bluetoothService?.sendMessage(msg_gnss().apply {
            gnssData = COMMAND_UPDATE_VERSION
        })
        Log.d("MX906BUpdate", "checkVersionsUpdateMx: ----------------------")

    }


}
