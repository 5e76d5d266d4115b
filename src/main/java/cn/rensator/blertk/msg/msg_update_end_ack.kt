/*
 * Carries the one-byte result of a finished update as message 0x13; pack writes result and unpack
 * reads it back.
 */
package cn.rensator.blertk.msg

import android.os.Parcel
import android.os.Parcelable

class msg_update_end_ack : BleRtkMessage() {

    var result = 0

    override fun pack(): BleRtkPacket {
        val msg = BleRtkPacket()
        msg.msgId = MSG_UPDATE_END_ACK
        msg.payload = BleRtkPayload(1)
        // Only the low byte is sent; unpack masks it back into 0..255, so -1 returns as 255.
        msg.payload?.putByte(result.toByte())
        return msg
    }

    override fun unpack(payload: BleRtkPayload?) {
        if (null == payload) {
            return
        }
        // Rewinds so the result is taken from the first payload byte.
        payload.resetIndex()
        result = payload.getByte().toInt() and 0xFF
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    companion object {
        const val MSG_UPDATE_END_ACK = 0x13

        @JvmField
        val CREATOR: Parcelable.Creator<msg_update_end_ack> = object :
            Parcelable.Creator<msg_update_end_ack> {
            override fun createFromParcel(parcel: Parcel): msg_update_end_ack? {
                parcel.readInt()
                return msg_update_end_ack()
            }

            override fun newArray(size: Int): Array<msg_update_end_ack?> {
                return arrayOfNulls(size)
            }
        }
    }
}
