/*
 * Fixed-size little-endian byte buffer used as a frame payload, with typed writers and readers.
 * Writers append through the ByteBuffer's relative put, so size() counts the bytes written, and
 * writing beyond the constructor's len throws BufferOverflowException. Readers use absolute gets
 * at a separate index, so reading and writing do not move each other. Reads are bounded by
 * capacity, not by size(), and resetIndex rewinds only the read side.
 */
package cn.rensator.blertk.msg

import java.io.Serializable
import java.nio.ByteBuffer

class BleRtkPayload(val len: Int) : Serializable {

    private val payload: ByteBuffer = ByteBuffer.allocate(len)
    /**
     * Next read offset; every get method advances it by the width it reads.
     */
    var index: Int = 0

    companion object {
        /**
         * Bounds checked by the putUnsigned writers before a value is narrowed.
         */
        private const val UNSIGNED_BYTE_MIN_VALUE: Byte = 0
        private const val UNSIGNED_SHORT_MIN_VALUE: Short = 0
        private const val UNSIGNED_INT_MIN_VALUE: Int = 0
        private const val UNSIGNED_LONG_MIN_VALUE: Long = 0

        private const val UNSIGNED_BYTE_MAX_VALUE: Short = 0xFF
        private const val UNSIGNED_SHORT_MAX_VALUE: Int = 0xFFFF
        private const val UNSIGNED_INT_MAX_VALUE: Long = 0xFFFFFFFFL
    }


    fun getData(): ByteBuffer {
        return payload
    }

    fun size(): Int {
        return payload.position()
    }

    fun add(c: Byte) {
        payload.put(c)
    }

    fun getByte(): Byte {
        return (payload.get(index++).toInt() and 0xFF).toByte()
    }

    fun getUnsignedByte(): Short {
        return (payload.get(index++).toInt() and 0xFF).toShort()
    }

    /**
     * Low byte first: bytes 34 12 at index give 0x1234.
     */
    fun getShort(): Short {
        val value = ((payload.get(index + 1).toInt() and 0xFF) shl 8) or
                (payload.get(index).toInt() and 0xFF)
        index += 2
        return value.toShort()
    }

    fun getUnsignedShort(): Int {
        val value = ((payload.get(index + 1).toInt() and 0xFF) shl 8) or
                (payload.get(index).toInt() and 0xFF)
        index += 2
        return value
    }

    fun getInt(): Int {
        val value = ((payload.get(index + 3).toInt() and 0xFF) shl 24) or
                ((payload.get(index + 2).toInt() and 0xFF) shl 16) or
                ((payload.get(index + 1).toInt() and 0xFF) shl 8) or
                (payload.get(index).toInt() and 0xFF)
        index += 4
        return value
    }

    /**
     * Each byte is widened to Long before shifting, so the result stays in 0..0xFFFFFFFF instead
     * of turning negative.
     */
    fun getUnsignedInt(): Long {
        val value =
            ((payload.get(index + 3).toLong() and 0xFF) shl 24) or
                    ((payload.get(index + 2).toLong() and 0xFF) shl 16) or
                    ((payload.get(index + 1).toLong() and 0xFF) shl 8) or
                    (payload.get(index).toLong() and 0xFF)
        index += 4
        return value
    }

    fun getLong(): Long {
        val value =
            ((payload.get(index + 7).toLong() and 0xFF) shl 56) or
                    ((payload.get(index + 6).toLong() and 0xFF) shl 48) or
                    ((payload.get(index + 5).toLong() and 0xFF) shl 40) or
                    ((payload.get(index + 4).toLong() and 0xFF) shl 32) or
                    ((payload.get(index + 3).toLong() and 0xFF) shl 24) or
                    ((payload.get(index + 2).toLong() and 0xFF) shl 16) or
                    ((payload.get(index + 1).toLong() and 0xFF) shl 8) or
                    (payload.get(index).toLong() and 0xFF)
        index += 8
        return value
    }

    /**
     * Same bits as getLong, so a value with the top bit set comes back negative.
     */
    fun getUnsignedLong(): Long {
        return getLong()
    }

    /**
     * Reinterprets the little-endian int as IEEE 754 float bits, matching putFloat.
     */
    fun getFloat(): Float {
        return java.lang.Float.intBitsToFloat(getInt())
    }

    fun putByte(data: Byte) {
        add(data)
    }

    /**
     * Accepts 0..255 and stores the low 8 bits, so 200 is stored as 0xC8.
     */
    fun putUnsignedByte(data: Short) {
        if (data < UNSIGNED_BYTE_MIN_VALUE || data > UNSIGNED_BYTE_MAX_VALUE) {
            throw IllegalArgumentException("Value is outside of the range of an unsigned byte: $data")
        }
        putByte(data.toByte())
    }

    /**
     * Writes the low byte, then the high byte, the order getShort reads them in.
     */
    fun putShort(data: Short) {
        add(data.toByte())
        add((data.toInt() shr 8).toByte())
    }

    fun putUnsignedShort(data: Int) {
        if (data < UNSIGNED_SHORT_MIN_VALUE || data > UNSIGNED_SHORT_MAX_VALUE) {
            throw IllegalArgumentException("Value is outside of the range of an unsigned short: $data")
        }
        putShort(data.toShort())
    }

    fun putInt(data: Int) {
        add(data.toByte())
        add((data shr 8).toByte())
        add((data shr 16).toByte())
        add((data shr 24).toByte())
    }

    /**
     * Accepts 0..0xFFFFFFFF; 0xFFFFFFFF narrows to Int -1 and is stored as four 0xFF bytes.
     */
    fun putUnsignedInt(data: Long) {
        if (data < UNSIGNED_INT_MIN_VALUE || data > UNSIGNED_INT_MAX_VALUE) {
            throw IllegalArgumentException("Value is outside of the range of an unsigned int: $data")
        }
        putInt(data.toInt())
    }

    fun putLong(data: Long) {
        add(data.toInt().toByte())
        add((data shr 8).toInt().toByte())
        add((data shr 16).toInt().toByte())
        add((data shr 24).toInt().toByte())
        add((data shr 32).toInt().toByte())
        add((data shr 40).toInt().toByte())
        add((data shr 48).toInt().toByte())
        add((data shr 56).toInt().toByte())
    }

    /**
     * Only negative values are rejected; every other Long is written unchanged by putLong.
     */
    fun putUnsignedLong(data: Long) {
        if (data < UNSIGNED_LONG_MIN_VALUE) {
            throw IllegalArgumentException("Value is outside of the range of an unsigned long: $data")
        }
        putLong(data)
    }

    fun putFloat(data: Float) {
        putInt(java.lang.Float.floatToIntBits(data))
    }

    /**
     * Writes exactly len bytes, cutting str short or padding with zero bytes, and keeps only the
     * low 8 bits of each char; for example "AB" with len 4 gives 41 42 00 00.
     */
    fun putString(str: String, len: Int) {
        for (i in 0 until len) {
            val c = if (i < str.length) str[i] else 0.toChar()
            putByte(c.code.toByte())
        }
    }

    /**
     * Always consumes len bytes and keeps the text before the first zero byte (all len bytes when
     * none is zero), decoded with the platform default charset.
     */
    fun getString(len: Int): String {
        val b = ByteArray(len)
        var str = ""
        var exit = false
        var i = 0
        var l = 0
        while (i < len) {
            b[l++] = getByte()
            if (!exit && b[l - 1] == 0.toByte()) {
                exit = true
                str = String(b, 0, l - 1)
            }
            i++
        }
        if (!exit) {
            str = String(b, 0, l)
        }
        return str
    }
    /**
     * Rewinds reading only; the write position and size() stay as they are.
     */
    fun resetIndex() {
        index = 0
    }
}
