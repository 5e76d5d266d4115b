/*
 * Sends the activity's bearing, read at invoke time, over the channel.
 */
package cn.hd.hd_ags2

class NavigationBearingSender(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        MainActivity.mBasicMessageChannel?.send("0X15、${activity.bearing}")
    }
}
