package cn.hd.hd_ags2.utils

/**
 * CRC-16/XMODEM: polynomial 0x1021, initial value 0, no reflection.
 */
object Crc16Ccitt {
    fun crc16_ccitt(data: ByteArray, len: Int): Int {
        var crc = 0
        for (i in 0 until len) {
            crc = crc xor ((data[i].toInt() and 0xFF) shl 8)
            repeat(8) {
                crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1
            }
        }
        return crc and 0xFFFF
    }
}
