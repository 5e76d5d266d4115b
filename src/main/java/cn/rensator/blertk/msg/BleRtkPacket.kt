/*
 * Holds one frame of the link protocol and converts it both ways. encodePacket writes the header,
 * the payload and a 16-bit additive checksum into bytes. unPack turns a received frame into the
 * message class that matches its msgId. All multi-byte header fields are little-endian, so a frame
 * with an empty payload is 14 bytes. BleRtkParse fills the fields byte by byte and calls
 * encodePacket only to compute crc, which it then compares with the received checksum bytes.
 */
package cn.rensator.blertk.msg

class BleRtkPacket {

    companion object {
        const val BLE_RTK_STX = 254
    }

    var len: Int = 0
    var seq: Int = 0
    var msgId: Int = 0
    var payload: BleRtkPayload? = null
    var crc: Int = 0

    /**
     * True once the payload's write position reaches len; with no payload it holds only when len
     * is zero or less.
     */
    fun payloadIsFilled(): Boolean {
        return (payload?.size() ?: 0) >= len
    }

    fun unPack(): BleRtkMessage? {
        val msg = when (msgId) {
            msg_heartbeat.MSG_HEARTBEAT_ID -> msg_heartbeat()
            msg_gnss.MSG_GNSS_ID -> msg_gnss()
            msg_key_click.MSG_KEY_CLICK_ID -> msg_key_click()
            msg_key_click_long.MSG_KEY_CLICK_LONG_ID -> msg_key_click_long()
            msg_param_read.MSG_PARAM_READ -> msg_param_read()
            msg_param_read_ack.MSG_PARAM_READ_ACK -> msg_param_read_ack()
            msg_update_start.MSG_UPDATE_START -> msg_update_start()
            msg_update_start_ack.MSG_UPDATE_START_ACK -> msg_update_start_ack()
            msg_update_file.MSG_UPDATE_FILE -> msg_update_file()
            msg_update_file_ack.MSG_UPDATE_FILE_ACK -> msg_update_file_ack()
            msg_update_end.MSG_UPDATE_END -> msg_update_end()
            msg_update_end_ack.MSG_UPDATE_END_ACK -> msg_update_end_ack()
            else -> null
        }
        // Header fields are copied after unpack, so they override anything unpack set; an unknown
        // msgId gives null.
        if (msg != null) {
            msg.unpack(payload)
            msg.msgId = msgId
            msg.len = len
            msg.seq = seq
            return msg
        }
        return null
    }

    fun encodePacket(): ByteArray {
        // len is taken from the payload's capacity and replaces any value set earlier.
        val payloadLen = payload?.len ?: 0
        len = payloadLen
        // stx(2) + len(2) + seq(4) + msgId(4) + payload + crc(2)
        val packetLen = 2 + 2 + 4 + 4 + len + 2

        val packet = ByteArray(packetLen)
        var offset = 0
        packet[offset++] = BLE_RTK_STX.toByte()
        packet[offset++] = BLE_RTK_STX.toByte()
        packet[offset++] = (len and 0xFF).toByte()
        packet[offset++] = ((len shr 8) and 0xFF).toByte()
        packet[offset++] = (seq and 0xFF).toByte()
        packet[offset++] = ((seq shr 8) and 0xFF).toByte()
        packet[offset++] = ((seq shr 16) and 0xFF).toByte()
        packet[offset++] = ((seq shr 24) and 0xFF).toByte()
        packet[offset++] = (msgId and 0xFF).toByte()
        packet[offset++] = ((msgId shr 8) and 0xFF).toByte()
        packet[offset++] = ((msgId shr 16) and 0xFF).toByte()
        packet[offset++] = ((msgId shr 24) and 0xFF).toByte()
        // Bytes are read through getByte, which advances the payload's read index, so a later
        // reader must rewind it with resetIndex first.
        for (i in 0 until (payload?.size() ?: 0)) {
            packet[offset++] = payload?.getByte() ?: 0x00
        }
        crc = 0
        // The checksum is the unsigned sum of every byte before it. For example, an empty frame
        // with seq 0 and msgId 1 sums 254+254+1 = 509 = 0x1FD and ends FD 01. Only the low 16 bits
        // are written, though crc keeps the full sum.
        for (i in 0..(offset - 1)) {
            crc += packet[i].toInt() and 0xFF
        }
        val checksum = crc
        packet[offset++] = (checksum and 0xFF).toByte()
        packet[offset] = ((checksum shr 8) and 0xFF).toByte()

        return packet
    }

    override fun toString(): String {
        return "BleRtkPacket(len=$len, seq=$seq, msgId=$msgId, crc=$crc)"
    }
}
