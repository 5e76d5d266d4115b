/*
 * Holds a fixed-size buffer of len bytes for building and parsing big-endian fields. Each put
 * method appends through the ByteBuffer's own position, most significant byte first. Each get
 * method reads at absolute offsets from the separate index cursor and then advances it by the
 * field width. Reads never move the buffer position and writes never move index, so resetIndex is
 * how a new parse starts from the first byte. Unsigned puts check their range with require.
 */
package cn.hd.hd_ags2.utils

import java.io.Serializable
import java.nio.ByteBuffer

/**
 * 大端数据封装，用于解析一段数据
 */
class BigEndianPayload(
    val len: Int,
) : Serializable {
    companion object {
        private const val UNSIGNED_BYTE_MIN_VALUE = 0x0.toShort()
        private const val UNSIGNED_BYTE_MAX_VALUE = 0xFF.toShort()

        private const val UNSIGNED_SHORT_MIN_VALUE = 0x0.toShort()
        private const val UNSIGNED_SHORT_MAX_VALUE = 0xFFFF

        private const val UNSIGNED_INT_MIN_VALUE = 0x0
        private const val UNSIGNED_INT_MAX_VALUE = 0xFFFFFFFFL

        private const val UNSIGNED_LONG_MIN_VALUE = 0x0L
    }

    /**
     * The size is fixed at len: writing past it throws BufferOverflowException, and reading at or
     * past len throws IndexOutOfBoundsException.
     */
    private val payload = ByteBuffer.allocate(len)

    var index = 0

    val data: ByteBuffer
        get() = payload

    /**
     * Counts the bytes written so far, not the bytes read.
     */
    fun size(): Int {
        return payload.position()
    }

    fun add(c: Byte) {
        payload.put(c)
    }

    fun getByte(): Byte {
        val b = (payload[index].toInt() and 0xFF).toByte()
        index += 1
        return b
    }

    fun getUnsignedByte(): Short {
        val s = (payload[index].toInt() and 0xFF).toShort()
        index += 1
        return s
    }

    fun getShort(): Short {
        // Bytes 0xFF 0xFE combine to 0xFFFE, which toShort turns into -2; getUnsignedShort returns
        // 65534 for the same bytes.
        val s = ((payload[index].toInt() and 0xFF) shl 8 or (payload[index + 1].toInt() and 0xFF)).toShort()
        index += 2
        return s
    }

    fun getUnsignedShort(): Int {
        val s = (payload[index].toInt() and 0xFF) shl 8 or (payload[index + 1].toInt() and 0xFF)
        index += 2
        return s
    }

    fun getInt(): Int {
        val v = ((payload[index].toInt() and 0xFF) shl 24) or ((payload[index + 1].toInt() and 0xFF) shl 16) or
                ((payload[index + 2].toInt() and 0xFF) shl 8) or (payload[index + 3].toInt() and 0xFF)
        index += 4
        return v
    }

    fun getUnsignedInt(): Long {
        // Masking as Long keeps the top byte from sign-extending, so bytes FF 00 00 00 give
        // 4278190080 rather than a negative value.
        val v: Long = (payload[index].toLong() and 0xFFL) shl 24 or ((payload[index + 1].toLong() and 0xFFL) shl 16) or
                ((payload[index + 2].toLong() and 0xFFL) shl 8) or (payload[index + 3].toLong() and 0xFFL)
        index += 4
        return v
    }

    fun getLong(): Long {
        val v =
            ((payload[index].toLong() and 0xFFL) shl 56)  or
            ((payload[index + 1].toLong() and 0xFFL) shl 48) or
            ((payload[index + 2].toLong() and 0xFFL) shl 40) or
            ((payload[index + 3].toLong() and 0xFFL) shl 32) or
            ((payload[index + 4].toLong() and 0xFFL) shl 24) or
            ((payload[index + 5].toLong() and 0xFFL) shl 16) or
            ((payload[index + 6].toLong() and 0xFFL) shl 8) or
            (payload[index + 7].toLong() and 0xFFL)
        index += 8
        return v
    }

    fun getUnsignedLong(): Long {
        // Returns the same bits as getLong, so a first byte of 0x80 or more gives a negative Long.
        return getLong()
    }


    fun getFloat(): Float {
        val i: Int = getInt()
        return java.lang.Float.intBitsToFloat(i)
    }

    fun putByte(data: Byte) {
        add(data)
    }

    fun putUnsignedByte(data: Short) {
        require(!(data < UNSIGNED_BYTE_MIN_VALUE || data > UNSIGNED_BYTE_MAX_VALUE)) { "Value is outside of the range of an unsigned byte: $data" }
        putByte(data.toByte())
    }

    fun putShort(data: Short) {
        // toByte keeps only the low 8 bits, so shifting right first picks out the high byte.
        add((data.toInt() shr 8).toByte())
        add(data.toByte())
    }

    fun putUnsignedShort(data: Int) {
        // Accepts 0..65535; 65535 becomes Short -1 and is written as FF FF.
        require(!(data < UNSIGNED_SHORT_MIN_VALUE || data > UNSIGNED_SHORT_MAX_VALUE)) { "Value is outside of the range of an unsigned short: $data" }
        putShort(data.toShort())
    }

    fun putInt(data: Int) {
        add((data shr 24).toByte())
        add((data shr 16).toByte())
        add((data shr 8).toByte())
        add(data.toByte())
    }

    fun putUnsignedInt(data: Long) {
        require(!(data < UNSIGNED_INT_MIN_VALUE || data > UNSIGNED_INT_MAX_VALUE)) { "Value is outside of the range of an unsigned int: $data" }
        putInt(data.toInt())
    }

    fun putLong(data: Long) {
        add((data shr 56).toByte())
        add((data shr 48).toByte())
        add((data shr 40).toByte())
        add((data shr 32).toByte())
        add((data shr 24).toByte())
        add((data shr 16).toByte())
        add((data shr 8).toByte())
        add(data.toByte())
    }

    fun putUnsignedLong(data: Long) {
        // Rejects only negative values.
        require(data >= UNSIGNED_LONG_MIN_VALUE) { "Value is outside of the range of an unsigned long: $data" }
        putLong(data)
    }

    fun putFloat(data: Float) {
        putInt(data.toBits())
    }

    fun putString(str: String, len: Int) {
        for (i in 0..<len) {
            // Each char's code is cut to one byte; strings shorter than len are padded with zero
            // bytes, and longer ones are cut off at len.
            putByte((if (i >= 0 && i < str.length) str[i] else '\u0000').code.toByte())
        }
    }

    // Reads len bytes; the text ends at the first 0 byte, or fills the field when it has none
    fun getString(len: Int): String {
        var end = false
        var ret = ""
        val charlist = ByteArray(len)
        for (i in 0..<len) {
            val c = getByte()
            charlist[i] = c
            if (!end) {
                end = c == 0.toByte()
                if (end) {
                    // The text ends before the first zero byte, but the loop still reads every
                    // byte, so index always moves by len; 'A' 'B' 0 'C' with len 4 gives "AB".
                    ret = String(charlist, 0, i)
                }
            }
        }
        if (!end) {
            // With no zero byte, all len bytes become the text, decoded with the platform default
            // charset.
            ret = String(charlist)
        }
        return ret
    }

    fun resetIndex() {
        index = 0
    }
}
