/*
 * Describes the end of a file update as message 0x12: three unsigned 32-bit fields followed by a
 * fixed 32-byte version string. pack and unpack use the same field order, which the byte layout
 * depends on.
 */
package cn.rensator.blertk.msg

import android.os.Parcel
import android.os.Parcelable

class msg_update_end : BleRtkMessage() {

    var file_size: Long = 0

    /**
     * Held as Long so an unsigned 32-bit value above 0x7FFFFFFF stays positive.
     */
    var file_crc32: Long = 0

    var magic_code: Long = 0

    var version: String = ""

    override fun pack(): BleRtkPacket {
        val msg = BleRtkPacket()
        msg.msgId = MSG_UPDATE_END
        // 12 bytes for file_size, file_crc32 and magic_code at 4 bytes each, plus 32 for the
        // version field.
        msg.payload = BleRtkPayload(12+32)
        msg.payload?.putUnsignedInt(file_size)
        msg.payload?.putUnsignedInt(file_crc32)
        msg.payload?.putUnsignedInt(magic_code)
        msg.payload?.putString(version, 32)
        return msg
    }

    override fun unpack(payload: BleRtkPayload?) {
        if (null == payload) {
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

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    companion object {
        const val MSG_UPDATE_END = 0x12

        @JvmField
        val CREATOR: Parcelable.Creator<msg_update_end> = object :
            Parcelable.Creator<msg_update_end> {
            override fun createFromParcel(parcel: Parcel): msg_update_end? {
                parcel.readInt()
                return msg_update_end()
            }

            override fun newArray(size: Int): Array<msg_update_end?> {
                return arrayOfNulls(size)
            }
        }
    }
}
