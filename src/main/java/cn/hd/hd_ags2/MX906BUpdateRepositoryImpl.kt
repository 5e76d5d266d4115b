/*
 * Sends a firmware update for a GNSS module over the BLE link by wrapping each command or file
 * block in a msg_gnss and passing it to BleRtkConnectionManager.bluetoothService; when that
 * service is null, nothing is sent. update hands this object, the file path and an IO scope to
 * updateFlowBlock inside a channelFlow. File blocks go out through sendFileData, one 128-byte
 * block per 1-based index. The other methods each send one fixed command: start, stop, or version
 * query.
 */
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
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import java.io.FileInputStream

class MX906BUpdateRepositoryImpl : MX906BUpdateRepository {

    var curState: State = State.Idle
    var offset = 0L
    var index = 0

    companion object {
        /**
         * Each packet is a 3-byte header, 128 data bytes and a 2-byte CRC, 133 bytes in all.
         */
        internal const val SPLIT_DATA_LENGTH = 128

        private val COMMAND_UPDATE_START = "\$UPDATEFW, 0, 115200\r\n".toByteArray()
        private val COMMAND_UPDATE_VERSION = "\$PDTINFO\n".toByteArray()
    }


    override suspend fun update(path: String): Flow<MX906BUpdateRepository.UpdateState> {
        // The collector and the retry loops run in their own scope, which closing the flow cancels.
        val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        return channelFlow {
            updateFlowBlock(this@MX906BUpdateRepositoryImpl, path, coroutineScope)
        }.flowOn(Dispatchers.IO)
    }


    fun sendFileData(inputStream: FileInputStream, index: Int) {
        // The header is 0x01, the low byte of the index, then its bitwise complement; index 3
        // gives 01 03 FC.
        val headBuffer = byteArrayOf(
            0x01,
            index.toByte(),
            index.inv().toByte()
        )
        val data = ByteArray(SPLIT_DATA_LENGTH)
        // Indexes start at 1, so index 1 reads from byte 0 and index 3 reads from byte 256.
        val offset = ((index - 1) * SPLIT_DATA_LENGTH).toLong()
        inputStream.channel.position(offset)
        // At end of file, read returns -1, which the padding check skips, so the block stays all
        // zeros.
        val length = inputStream.read(data)
        // pad a short last block with 0x1A
        if (length >= 0 && length < SPLIT_DATA_LENGTH) {
            for (i in length until SPLIT_DATA_LENGTH) {
                data[i] = 0x1A.toByte()
            }
        }
        // The CRC covers all 128 bytes including padding and is sent high byte first, so 0x1234
        // becomes 12 34.
        val crcValue = Crc16Ccitt.crc16_ccitt(data, SPLIT_DATA_LENGTH)
        val crcBuffer = byteArrayOf((crcValue shr 8 and 0xFF).toByte(), (crcValue and 0xFF).toByte())
        val dataPacket = headBuffer + data + crcBuffer
        val bluetoothService = BleRtkConnectionManager.bluetoothService
        bluetoothService?.sendMessage(msg_gnss().apply {
            gnssData = dataPacket
            Log.d("MX906BUpdate", "sendMxFileData: ${HexUtil.toHexString(dataPacket)}")
        })
    }


    internal suspend fun startUpdate() {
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
        val bluetoothService = BleRtkConnectionManager.bluetoothService
        bluetoothService?.sendMessage(msg_gnss().apply {
            // A single 0x04 byte is the stop signal.
            gnssData = byteArrayOf(0x04)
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
