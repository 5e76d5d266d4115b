/*
 * Scan-finished callback that ignores the scanned device list and sends only the scan-finish
 * message.
 */
package cn.hd.hd_ags2

import com.clj.fastble.data.BleDevice

object ScanFinishNotifier : (List<BleDevice>) -> Unit {
    override fun invoke(scanResultList: List<BleDevice>) {
        MainActivity.mBasicMessageChannel?.send(MainActivity.SCAN_FINISH)
    }
}
