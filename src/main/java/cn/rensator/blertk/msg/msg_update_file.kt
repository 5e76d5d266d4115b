/*
 * Carries one chunk of an update file as message 0x10: a 4-byte unsigned offset, a 2-byte unsigned
 * length, then the chunk bytes. unpack reads length bytes after the header. pack writes the length
 * field as set but copies every byte of data, so length and data.size need to match for a round
 * trip.
 */
package cn.rensator.blertk.msg

import android.os.Parcel
import android.os.Parcelable

class msg_update_file : BleRtkMessage() {

    var offset: Long = 0

    var length = 0

    var data: ByteArray? = null

    override fun pack(): BleRtkPacket {
        val msg = BleRtkPacket()
        msg.msgId = MSG_UPDATE_FILE
        // 6 header bytes plus the chunk; e.g. a 128-byte chunk gives a 134-byte payload.
        msg.payload = BleRtkPayload(6 + if (null == data) 0 else data!!.size)
        msg.payload?.putUnsignedInt(offset)
        msg.payload?.putUnsignedShort(length)
        data?.let {
            for (b in it) {
                msg.payload?.putByte(b)
            }
        }
        return msg
    }

    override fun unpack(payload: BleRtkPayload?) {
        if (null == payload) {
            return
        }
        payload.resetIndex()
        offset = payload.getUnsignedInt()
        // An unsigned 16-bit length caps a chunk at 65535 bytes.
        length = payload.getUnsignedShort()
        data = ByteArray(length)
        for (i in 0 until length) {
            data!![i] = payload.getByte()
        }
    }

    override fun toString(): String {
        return "msg_update_file(offset=$offset, length=$length, data=${data?.contentToString()})"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    companion object {
        const val MSG_UPDATE_FILE = 0x10

        @JvmField
        val CREATOR: Parcelable.Creator<msg_update_file> = object :
            Parcelable.Creator<msg_update_file> {
            override fun createFromParcel(parcel: Parcel): msg_update_file? {
                parcel.readInt()
                return msg_update_file()
            }

            override fun newArray(size: Int): Array<msg_update_file?> {
                return arrayOfNulls(size)
            }
        }
    }
}
