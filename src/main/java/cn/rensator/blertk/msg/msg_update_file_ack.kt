/*
 * Maps an acknowledgement that holds a single offset to and from a BleRtkPacket with message id
 * 17, and unpack reads it back from the start of the payload.
 */
package cn.rensator.blertk.msg

import android.os.Parcel
import android.os.Parcelable

class msg_update_file_ack : BleRtkMessage() {
    companion object {
        const val MSG_UPDATE_FILE_ACK = 17
        @JvmField val CREATOR: Parcelable.Creator<msg_update_file_ack> = object : Parcelable.Creator<msg_update_file_ack> {
            override fun createFromParcel(parcel: Parcel): msg_update_file_ack {
                // Consumes the marker int that writeToParcel wrote, so the parcel stays aligned;
                // the returned object has offset 0.
                parcel.readInt()
                return msg_update_file_ack()
            }

            override fun newArray(size: Int): Array<msg_update_file_ack?> {
                return arrayOfNulls(size)
            }
        }
    }

    var offset: Long = 0L
    override fun pack(): BleRtkPacket {
        val packet = BleRtkPacket()
        packet.msgId = MSG_UPDATE_FILE_ACK
        // Four bytes hold exactly the one unsigned int written next.
        packet.payload = BleRtkPayload(4)
        packet.payload?.putUnsignedInt(offset)
        return packet
    }

    override fun unpack(payload: BleRtkPayload?) {
        if (payload == null) {
            return
        }
        // Rewinds so the offset is read from byte 0 even if the payload was read before.
        payload.resetIndex()
        offset = payload.getUnsignedInt()
    }

    override fun toString(): String {
        return "msg_update_file_ack(offset=$offset)"
    }

    override fun describeContents(): Int {
        return 0
    }

    // Only a marker is parcelled; field values are not carried over
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }
}
