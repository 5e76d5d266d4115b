/*
 * Maps the reply to an update start (id 9) to and from a BleRtkPacket whose one-byte payload holds
 * a result code.
 */
package cn.rensator.blertk.msg

import android.os.Parcel
import android.os.Parcelable

class msg_update_start_ack : BleRtkMessage() {
    companion object {
        const val MSG_UPDATE_START_ACK = 9
        @JvmField val CREATOR: Parcelable.Creator<msg_update_start_ack> = object : Parcelable.Creator<msg_update_start_ack> {
            override fun createFromParcel(parcel: Parcel): msg_update_start_ack {
                // Reads back the marker int; result starts at 0.
                parcel.readInt()
                return msg_update_start_ack()
            }

            override fun newArray(size: Int): Array<msg_update_start_ack?> {
                return arrayOfNulls(size)
            }
        }
    }

    var result: Int = 0

    override fun pack(): BleRtkPacket {
        val packet = BleRtkPacket()
        packet.msgId = MSG_UPDATE_START_ACK
        packet.payload = BleRtkPayload(1)
        // Only the low 8 bits survive, so a result of 256 is sent as 0 and 255 as byte -1.
        packet.payload?.putByte(result.toByte())
        return packet
    }

    override fun unpack(payload: BleRtkPayload?) {
        if (payload == null) {
            return
        }
        payload.resetIndex()
        // Reads the byte as unsigned so the range is 0..255: byte -1 becomes 255, not -1, which
        // matches what pack sent.
        result = payload.getByte().toUByte().toInt()
    }

    override fun toString(): String {
        return "msg_update_start_ack(result=$result)"
    }

    override fun describeContents(): Int {
        return 0
    }

    // Only a marker is parcelled; field values are not carried over
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }
}
