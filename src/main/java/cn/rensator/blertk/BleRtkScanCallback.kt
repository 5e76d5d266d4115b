/*
 * Wraps the BLE library's scan callback so that callers pass three lambdas, which receive the
 * scan-start result, each device found while scanning, and the final list of results.
 */
package cn.rensator.blertk

import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice

class BleRtkScanCallback(
    private val scanStartedListener: (Boolean)-> Unit,
    private val scanningListener: (BleDevice)-> Unit,
    private val scanFinishedListener: (List<BleDevice>)-> Unit
) : BleScanCallback() {

    override fun onScanStarted(success: Boolean) {
        scanStartedListener(success)
    }

    override fun onScanning(bleDevice: BleDevice) {
        scanningListener(bleDevice)
    }

    override fun onScanFinished(scanResultList: List<BleDevice>) {
        scanFinishedListener(scanResultList)
    }

}
