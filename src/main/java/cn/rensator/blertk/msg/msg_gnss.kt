/*
 * Message with id 1 that carries an opaque GNSS byte block, copied unchanged in both directions.
 * pack copies gnssData into a payload sized to fit it, and a null array gives an empty payload.
 * unpack rewinds the payload and copies size() bytes back out. Only the id crosses a Parcel, so a
 * rebuilt instance has gnssData null and default header fields.
 */
package cn.rensator.blertk.msg

import android.os.Parcel
import android.os.Parcelable

class msg_gnss : BleRtkMessage() {

    var gnssData: ByteArray? = null

    companion object {
        const val MSG_GNSS_ID = 1

        @JvmField
        val CREATOR: Parcelable.Creator<msg_gnss> = object : Parcelable.Creator<msg_gnss> {
            override fun createFromParcel(parcel: Parcel): msg_gnss {
                parcel.readInt()
                return msg_gnss()
            }

            override fun newArray(size: Int): Array<msg_gnss?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun pack(): BleRtkPacket {
        val packet = BleRtkPacket()
        packet.msgId = MSG_GNSS_ID
        packet.payload = BleRtkPayload(gnssData?.size ?: 0)
        gnssData?.forEach { byte ->
            packet.payload?.putByte(byte)
        }
        return packet
    }

    override fun unpack(payload: BleRtkPayload?) {
        if (payload == null) {
            return
        }
        // encodePacket may already have advanced the index during parsing, so it is rewound before
        // copying.
        payload.resetIndex()
        val data = ByteArray(payload.size())
        for (i in data.indices) {
            data[i] = payload.getByte()
        }
        gnssData = data
    }

    override fun toString(): String {
        return "msg_gnss(" +
                "gnssData=${gnssData?.contentToString()}" +
                ")"
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(MSG_GNSS_ID)
    }
}
