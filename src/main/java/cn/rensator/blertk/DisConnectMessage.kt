/*
 * Sends a fixed message through MainActivity's channel, only if that channel exists.
 */
package cn.rensator.blertk

import cn.hd.hd_ags2.MainActivity

internal fun sendDisConnectMessage() {
    MainActivity.mBasicMessageChannel?.send("0X30")
}
