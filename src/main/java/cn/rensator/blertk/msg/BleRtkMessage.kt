/*
 * Base for typed messages: pack builds a BleRtkPacket to send, and unpack fills fields from a
 * received payload.
 */
package cn.rensator.blertk.msg

import android.os.Parcelable

abstract class BleRtkMessage : Parcelable {

    var len: Int = 0
    var seq: Int = 0
    var msgId: Int = 0

    abstract fun pack(): BleRtkPacket

    abstract fun unpack(payload: BleRtkPayload?)
}
