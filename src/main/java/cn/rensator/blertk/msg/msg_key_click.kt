/*
 * Models a short key press. unpack reads one byte as an unsigned key code and maps it through
 * KeyType.fromValue, and pack writes message id 2 with a one-byte payload.
 */
package cn.rensator.blertk.msg

import android.os.Parcel
import android.os.Parcelable

class msg_key_click : BleRtkMessage() {

    companion object {
        const val MSG_KEY_CLICK_ID = 2

        @JvmField
        val CREATOR: Parcelable.Creator<msg_key_click> = object :
            Parcelable.Creator<msg_key_click> {
            override fun createFromParcel(parcel: Parcel): msg_key_click? {
                parcel.readInt()
                return msg_key_click()
            }

            override fun newArray(size: Int): Array<msg_key_click?> {
                return arrayOfNulls(size)
            }
        }
    }

    var keyType: KeyType? = null
    /**
     * Stays -1 until unpack reads a code.
     */
    var value = -1

    override fun unpack(payload: BleRtkPayload?) {
        if (null == payload) {
            return
        }
        payload.resetIndex()
        // Masking turns the signed byte into 0..255, e.g. byte 0x81 (-127) becomes 129.
        value = payload.getByte().toInt() and 0xFF
        keyType = KeyType.fromValue(value)
    }

    override fun pack(): BleRtkPacket {
        val msg = BleRtkPacket()
        msg.msgId = MSG_KEY_CLICK_ID
        msg.payload = BleRtkPayload(1)
        // Writes the key type's own value, not the raw value field, and 0 when keyType is null.
        msg.payload?.putByte(keyType?.value?.toByte() ?: 0)
        return msg
    }

    override fun toString(): String {
        return "msg_key_click(keyType=$keyType, value=$value)"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }
}
