/*
 * Builds firmware-update messages and sends them through the BLE RTK bluetooth service. The start
 * and end messages carry the same size, CRC32, magic and version fields taken from a
 * VersionFileInfo. File data goes out in slices of up to 256 bytes per call. When no bluetooth
 * service is set, each function sends nothing.
 */
package cn.hd.hd_ags2

import cn.hd.hd_ags2.HDVersionHeadParse.VersionFileInfo
import cn.rensator.blertk.BleRtkConnectionManager
import cn.rensator.blertk.msg.msg_update_end
import cn.rensator.blertk.msg.msg_update_file
import cn.rensator.blertk.msg.msg_update_start

import java.io.FileInputStream

internal  fun startUpdate(versionFileInfo: VersionFileInfo) {
    val service = BleRtkConnectionManager.bluetoothService
    service?.run {
        val startUpdate = msg_update_start()
        startUpdate.file_size = versionFileInfo.fileLength
        startUpdate.file_crc32 = versionFileInfo.fileCRC32
        startUpdate.magic_code = versionFileInfo.versionHead.magic
        startUpdate.version = versionFileInfo.versionHead.version
        sendMessage(startUpdate)
    }
}

internal  fun stopUpdate(versionFileInfo: VersionFileInfo) {
    val service = BleRtkConnectionManager.bluetoothService
    service?.run {
        val endUpdate = msg_update_end()
        endUpdate.file_size = versionFileInfo.fileLength
        endUpdate.file_crc32 = versionFileInfo.fileCRC32
        endUpdate.magic_code = versionFileInfo.versionHead.magic
        endUpdate.version = versionFileInfo.versionHead.version
        sendMessage(endUpdate)
    }
}

internal fun sendFileData(inputStream: FileInputStream, offset: Long) {
    val buffer = ByteArray(256)
    // Seeks to the requested offset first, so each call reads its slice independently of earlier
    // reads on the stream.
    inputStream.channel.position(offset)
    val len = inputStream.read(buffer)
    val service = BleRtkConnectionManager.bluetoothService
    service?.run {
        val updateFile = msg_update_file()
        updateFile.offset = offset
        updateFile.length = len
        // Only the bytes actually read are sent; at offset 512 of a 700-byte file, len is 188.
        updateFile.data = buffer.copyOfRange(0, len)
        sendMessage(updateFile)
    }
}
