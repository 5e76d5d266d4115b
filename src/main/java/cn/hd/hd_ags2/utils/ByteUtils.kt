package cn.hd.hd_ags2.utils

object ByteUtils {
    /**
     * Up to four bytes as an unsigned number; bigEndian false takes the first byte as the lowest.
     */
    fun byteArrayToInt(bytes: ByteArray, bigEndian: Boolean): Int {
        var value = 0
        val ordered = if (bigEndian) bytes.take(4) else bytes.take(4).reversed()
        for (b in ordered) {
            value = (value shl 8) or (b.toInt() and 0xFF)
        }
        return value
    }
}
