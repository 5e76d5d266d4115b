package cn.hd.hd_ags2

import cn.hd.hd_ags2.utils.BigEndianPayload
import java.io.File
import java.util.zip.CRC32

/**
 * Reads a receiver version file: a big-endian header (magic u32, version as a 32-byte string,
 * image length u32, image CRC32 u32), then the image. The image alone is written to its own file,
 * which filePath names, so it is sent to the receiver from offset 0.
 */
object HDVersionHeadParse {
    private const val HEAD_LENGTH = 4 + 32 + 4 + 4

    enum class ParseResultCode {
        SUCCESS,
        FILE_NOT_FOUND,
        HEAD_TOO_SHORT,
        LENGTH_MISMATCH,
        CRC_MISMATCH,
    }

    class VersionHead {
        var magic: Long = 0
        var version: String = ""
    }

    class VersionFileInfo {
        var filePath: String = ""
        var fileLength: Long = 0
        var fileCRC32: Long = 0
        val versionHead = VersionHead()
    }

    fun parseVersionFile(path: String, info: VersionFileInfo): ParseResultCode {
        val file = File(path)
        if (!file.isFile) {
            return ParseResultCode.FILE_NOT_FOUND
        }
        val bytes = file.readBytes()
        if (bytes.size < HEAD_LENGTH) {
            return ParseResultCode.HEAD_TOO_SHORT
        }
        val head = BigEndianPayload(HEAD_LENGTH)
        for (i in 0 until HEAD_LENGTH) {
            head.add(bytes[i])
        }
        info.versionHead.magic = head.getUnsignedInt()
        info.versionHead.version = head.getString(32)
        info.fileLength = head.getUnsignedInt()
        info.fileCRC32 = head.getUnsignedInt()
        val image = bytes.copyOfRange(HEAD_LENGTH, bytes.size)
        if (image.size.toLong() != info.fileLength) {
            return ParseResultCode.LENGTH_MISMATCH
        }
        if (CRC32().apply { update(image) }.value != info.fileCRC32) {
            return ParseResultCode.CRC_MISMATCH
        }
        val imageFile = File.createTempFile("image", ".bin")
        imageFile.deleteOnExit()
        imageFile.writeBytes(image)
        info.filePath = imageFile.absolutePath
        return ParseResultCode.SUCCESS
    }
}
