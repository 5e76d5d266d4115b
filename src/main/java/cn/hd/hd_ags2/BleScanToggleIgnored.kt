/*
 * Callback that takes a success flag and ignores it, doing nothing.
 */
package cn.hd.hd_ags2

object BleScanToggleIgnored : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
    }
}
