/*
 * Models a heartbeat status message. unpack reads a float battery level and then status bytes, and
 * pack builds message id 0 from the battery level and GNSS flag only. Parcel support writes and
 * reads one marker int, so a parceled copy comes back with default fields.
 */
package cn.rensator.blertk.msg

import android.os.Parcel
import android.os.Parcelable

class msg_heartbeat : BleRtkMessage() {

    companion object {
        const val MSG_HEARTBEAT_ID = 0

        @JvmField
        val CREATOR: Parcelable.Creator<msg_heartbeat> = object :
            Parcelable.Creator<msg_heartbeat> {
            override fun createFromParcel(parcel: Parcel): msg_heartbeat? {
                parcel.readInt()
                return msg_heartbeat()
            }

            override fun newArray(size: Int): Array<msg_heartbeat?> {
                return arrayOfNulls(size)
            }
        }
    }

    var batteryLevel = 0f
    var isGnssOn = false
    var isConnectTypeC = false
    var isCharging = false

    override fun unpack(payload: BleRtkPayload?) {
        if (null == payload) {
            return
        }
        // Rewinds the payload so fields are read from its start even if it was read before.
        payload.resetIndex()
        batteryLevel = payload.getFloat()
        isGnssOn = payload.getByte() == 1.toByte()
        try {
            // Here a 0 byte means true, while the other flags are true only for 1; if either read
            // throws, the exception is dropped and flags not yet assigned keep their earlier
            // values.
            isConnectTypeC = payload.getByte() == 0.toByte()
            isCharging = payload.getByte() == 1.toByte()
        } catch (ignore: Exception) {
        }
    }

    override fun pack(): BleRtkPacket {
        val msg = BleRtkPacket()
        msg.msgId = MSG_HEARTBEAT_ID
        msg.payload = BleRtkPayload(5)
        msg.payload?.putFloat(batteryLevel)
        msg.payload?.putByte(if (isGnssOn) 1 else 0)
        return msg
    }

    override fun toString(): String {
        return "msg_heartbeat(batteryLevel=$batteryLevel, isGnssOn=$isGnssOn, isConnectTypeC=$isConnectTypeC, isCharging=$isCharging)"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }
}
