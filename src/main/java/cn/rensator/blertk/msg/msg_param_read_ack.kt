/*
 * Carries a parameter reply as id, length and raw value bytes under message id 0x07. unpack reads
 * the two header bytes and then exactly param_len value bytes. pack writes param_len as stored but
 * sizes the payload and copies bytes from param_value, so the two need to agree.
 */
package cn.rensator.blertk.msg

import android.os.Parcel
import android.os.Parcelable

class msg_param_read_ack : BleRtkMessage() {

    var param_id = 0
    var param_len = 0
    var param_value: ByteArray? = null

    override fun unpack(payload: BleRtkPayload?) {
        if (null == payload) {
            return
        }
        payload.resetIndex()
        param_id = payload.getByte().toInt() and 0xFF
        // The length is one unsigned byte, so a value holds at most 255 bytes.
        param_len = payload.getByte().toInt() and 0xFF
        param_value = ByteArray(param_len)
        // Example: payload 02 03 31 2E 30 gives param_id 2, param_len 3 and a three-byte value; a
        // length of 0 yields an empty array, not null.
        for (i in 0 until param_len) {
            param_value!![i] = payload.getByte()
        }
    }

    override fun pack(): BleRtkPacket {
        val msg = BleRtkPacket()
        msg.msgId = MSG_PARAM_READ_ACK
        // Two header bytes plus the value; a null value gives a 2-byte payload.
        msg.payload = BleRtkPayload(2 + if (null == param_value) 0 else param_value!!.size)
        msg.payload?.putByte(param_id.toByte())
        msg.payload?.putByte(param_len.toByte())
        param_value?.let {
            for (b in it) {
                msg.payload?.putByte(b)
            }
        }
        return msg
    }

    override fun toString(): String {
        return  "msg_param_read_ack(param_id=$param_id, param_len=$param_len, param_value=${param_value?.contentToString()})"
    }

    companion object {
        const val MSG_PARAM_READ_ACK = 0x07

        @JvmField
        val CREATOR: Parcelable.Creator<msg_param_read_ack> = object :
            Parcelable.Creator<msg_param_read_ack> {
            override fun createFromParcel(parcel: Parcel): msg_param_read_ack? {
                parcel.readInt()
                return msg_param_read_ack()
            }

            override fun newArray(size: Int): Array<msg_param_read_ack?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

}
