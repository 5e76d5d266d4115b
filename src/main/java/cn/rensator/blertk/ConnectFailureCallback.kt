/*
 * A singleton callback for a device and a BleException that ignores both arguments.
 */
package cn.rensator.blertk

import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException

private object ConnectFailureCallback : (BleDevice, BleException) -> Unit {
    override fun invoke(device: BleDevice, exception: BleException) {
    }
}
