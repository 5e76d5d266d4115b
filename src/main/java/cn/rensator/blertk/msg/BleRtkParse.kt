/*
 * Rebuilds frames from a byte stream, one byte per parse call. A call returns a packet only when
 * it completes a frame whose checksum matches, and null otherwise. Each state is named after the
 * field byte just consumed, so the Stx2 branch reads the low length byte, Len1 the high one, and
 * so on. A new BleRtkPacket is created for every frame, so a packet already returned is not
 * changed by later bytes. The instance keeps its state between calls.
 */
package cn.rensator.blertk.msg

class BleRtkParse {
    enum class State {
        Idle,
        Stx1,
        Stx2,
        Len1,
        Len2,
        Seq1,
        Seq2,
        Seq3,
        Seq4,
        MsgId1,
        MsgId2,
        MsgId3,
        MsgId4,
        Payload,
        CheckSum1,
        CheckSum2
    }

    private var mState = State.Idle
    private var p: BleRtkPacket? = null

    /**
     * b must be an unsigned byte value 0..255, since the STX test against 254 only matches in that
     * form. For example, FE FE 00 00 00 00 00 00 01 00 00 00 FD 01 returns a packet with msgId 1
     * and an empty payload on its last byte.
     */
    fun parse(b: Int): BleRtkPacket? {
        var ret: BleRtkPacket? = null
        when (mState) {
            // CheckSum2 acts like Idle, so the byte right after a good frame can start the next
            // one.
            State.Idle,State.CheckSum2 -> {
                if (b == BleRtkPacket.BLE_RTK_STX) {
                    mState = State.Stx1
                }
            }
            // A non-STX byte here falls back to Idle: only two STX bytes in a row start a frame.
            State.Stx1 -> {
                if (b == BleRtkPacket.BLE_RTK_STX) {
                    mState = State.Stx2
                } else {
                    mState = State.Idle
                }
            }
            State.Stx2 -> {
                p = BleRtkPacket()
                p?.let {
                    it.len = b and 0xFF
                }
                mState = State.Len1
            }
            State.Len1 -> {
                p?.let {
                    it.len = it.len or ((b and 0xFF) shl 8)
                }
                // The length is complete here, so the payload buffer is sized to it before any
                // payload byte arrives.
                p?.let {
                    it.payload = BleRtkPayload(it.len)
                }
                mState = State.Len2
            }
            State.Len2 -> {
                p?.let {
                    it.seq = b and 0xFF
                }
                mState = State.Seq1
            }
            State.Seq1 -> {
                p?.let {
                    it.seq = it.seq or (b shl 8)
                }
                mState = State.Seq2
            }
            State.Seq2 -> {
                p?.let {
                    it.seq = it.seq or (b shl 16)
                }
                mState = State.Seq3
            }
            State.Seq3 -> {
                p?.let {
                    it.seq = it.seq or (b shl 24)
                }
                mState = State.Seq4
            }
            State.Seq4 -> {
                p?.let {
                    it.msgId = b and 0xFF
                }
                mState = State.MsgId1
            }
            State.MsgId1 -> {
                p?.let {
                    it.msgId = it.msgId or (b shl 8)
                }
                mState = State.MsgId2
            }
            State.MsgId2 -> {
                p?.let {
                    it.msgId = it.msgId or (b shl 16)
                }
                mState = State.MsgId3
            }
            State.MsgId3 -> {
                p?.let {
                    it.msgId = it.msgId or (b shl 24)
                }
                mState = State.MsgId4
                // With len 0 the payload is already full, so the expected checksum is computed now
                // and payload collection is skipped.
                p?.let {
                    if (it.payloadIsFilled()) {
                        it.encodePacket()
                        mState = State.Payload
                    }
                }
            }
            State.MsgId4 -> {
                p?.let {
                    // Payload bytes are appended until len is reached; the last one triggers
                    // encodePacket, which sets crc to the expected sum.
                    if (!it.payloadIsFilled()) {
                        it.payload?.add(b.toByte())
                    }
                }
                p?.let {
                    if (it.payloadIsFilled()) {
                        it.encodePacket()
                        mState = State.Payload
                    }
                }
            }
            State.Payload -> {
                p?.let {
                    // A checksum byte that does not match drops the frame and returns to Idle.
                    if ((it.crc and 0xFF) == b) {
                        mState = State.CheckSum1
                    } else {
                        mState = State.Idle
                    }
                }
            }
            State.CheckSum1 -> {
                p?.let {
                    if (((it.crc shr 8) and 0xFF) == b) {
                        mState = State.CheckSum2
                        ret = it // Assign p to ret
                    } else {
                        mState = State.Idle
                    }
                }
            }
        }
        return ret
    }
}
