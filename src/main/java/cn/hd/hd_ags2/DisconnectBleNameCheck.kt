/*
 * Action that, when invoked, runs the activity's check on the connected BLE name.
 */
package cn.hd.hd_ags2

class DisconnectBleNameCheck(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.checkConnectBleName()
    }
}
