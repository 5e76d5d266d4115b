/*
 * Maps an update-start message (id 8) to and from a BleRtkPacket as three unsigned ints followed
 * by a fixed 32-byte version field. unpack must read the fields in the same order that pack writes
 * them, or every later value shifts.
 */
package cn.rensator.blertk.msg

import android.os.Parcel
import android.os.Parcelable

class msg_update_start: BleRtkMessage() {
    companion object {
        const val MSG_UPDATE_START = 8
        @JvmField val CREATOR: Parcelable.Creator<msg_update_start> = object : Parcelable.Creator<msg_update_start> {
            override fun createFromParcel(parcel: Parcel): msg_update_start {
                // Discards the marker int; all four fields keep their defaults of 0 and an empty
                // version.
                parcel.readInt()
                return msg_update_start()
            }

            override fun newArray(size: Int): Array<msg_update_start?> {
                return arrayOfNulls(size)
            }
        }
    }

    var file_size: Long = 0L
    var file_crc32: Long = 0L
    var magic_code: Long = 0L
    var version: String = ""

    override fun pack(): BleRtkPacket {
        val packet: BleRtkPacket = BleRtkPacket()
        packet.msgId = MSG_UPDATE_START
        // 44 bytes = 3 unsigned ints of 4 bytes each (12) plus the 32-byte version field.
        packet.payload = BleRtkPayload(44)
        packet.payload?.putUnsignedInt(file_size)
        packet.payload?.putUnsignedInt(file_crc32)
        packet.payload?.putUnsignedInt(magic_code)
        // The version is given a 32-byte slot, the last part of the 44-byte payload.
        packet.payload?.putString(version, 32)
        return packet
    }

    override fun unpack(payload: BleRtkPayload?) {
        if (payload == null) {
            return
        }
        payload.resetIndex()
        file_size = payload.getUnsignedInt()
        file_crc32 = payload.getUnsignedInt()
        magic_code = payload.getUnsignedInt()
        version = payload.getString(32)
    }

    override fun describeContents(): Int {
        return 0
    }

    // Only a marker is parcelled; field values are not carried over
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }
}
