/*
 * Same layout as the short-press message but under id 3: one unsigned key byte, decoded through
 * KeyType.fromValue on unpack and taken from keyType on pack.
 */
package cn.rensator.blertk.msg

import android.os.Parcel
import android.os.Parcelable

class msg_key_click_long : BleRtkMessage() {

    companion object {
        const val MSG_KEY_CLICK_LONG_ID = 3

        @JvmField
        val CREATOR: Parcelable.Creator<msg_key_click_long> = object :
            Parcelable.Creator<msg_key_click_long> {
            override fun createFromParcel(parcel: Parcel): msg_key_click_long? {
                parcel.readInt()
                return msg_key_click_long()
            }

            override fun newArray(size: Int): Array<msg_key_click_long?> {
                return arrayOfNulls(size)
            }
        }
    }

    var keyType: KeyType? = null
    /**
     * Raw code from the last unpack; stays -1 before any unpack.
     */
    var value = -1

    override fun unpack(payload: BleRtkPayload?) {
        if (null == payload) {
            return
        }
        payload.resetIndex()
        // The 0xFF mask keeps codes above 127 positive, so byte 0xC8 reads as 200 rather than -56.
        value = payload.getByte().toInt() and 0xFF
        keyType = KeyType.fromValue(value)
    }

    override fun pack(): BleRtkPacket {
        val msg = BleRtkPacket()
        msg.msgId = MSG_KEY_CLICK_LONG_ID
        msg.payload = BleRtkPayload(1)
        // A null keyType packs as code 0; value itself is never written.
        msg.payload?.putByte(keyType?.value?.toByte() ?: 0)
        return msg
    }

    override fun toString(): String {
        return "msg_key_click_long(keyType=$keyType, value=$value)"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }
}
