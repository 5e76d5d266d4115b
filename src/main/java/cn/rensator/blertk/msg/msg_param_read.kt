/*
 * Builds the request for one device parameter. pack sends message 0x06 with a single byte naming
 * the parameter, and unpack reads that byte back. The PARAM_ constants give ids 0x01 to 0x06 for
 * param_id.
 */
package cn.rensator.blertk.msg

import android.os.Parcel
import android.os.Parcelable

class msg_param_read : BleRtkMessage() {

    var param_id = 0

    override fun unpack(payload: BleRtkPayload?) {
        if (null == payload) {
            return
        }
        payload.resetIndex()
        // The mask yields 0..255, so an id byte above 0x7F is not sign-extended.
        param_id = payload.getByte().toInt() and 0x00FF
    }

    override fun pack(): BleRtkPacket {
        val msg = BleRtkPacket()
        msg.msgId = MSG_PARAM_READ
        msg.payload = BleRtkPayload(1)
        // Only the low 8 bits of param_id are sent; 0x106 would go out as 0x06.
        msg.payload?.putByte(param_id.toByte())
        return msg
    }

    companion object {
        const val MSG_PARAM_READ = 0x06
        const val PARAM_DEVICE_ID = 0x01
        const val PARAM_VERSION_CODE = 0x02
        const val PARAM_BLE_VERSION_CODE = 0x03
        const val PARAM_GNSS_VERSION_CODE = 0x04
        const val PARAM_GNSS_IO_CODE = 0x05
        const val PARAM_PROTECT_VERSION_CODE = 0x06

        @JvmField
        val CREATOR: Parcelable.Creator<msg_param_read> = object :
            Parcelable.Creator<msg_param_read> {
            override fun createFromParcel(parcel: Parcel): msg_param_read? {
                parcel.readInt()
                return msg_param_read()
            }

            override fun newArray(size: Int): Array<msg_param_read?> {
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
