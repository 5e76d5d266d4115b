/*
 * Sends a fixed message over the channel when invoked, or nothing if it's null.
 */
package cn.hd.hd_ags2

class UpdateFinishedNotifier : () -> Unit {
    override fun invoke() {
        MainActivity.mBasicMessageChannel?.send("0X015")
    }
}
