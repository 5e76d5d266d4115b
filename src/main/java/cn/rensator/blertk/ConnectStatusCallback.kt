/*
 * A singleton callback for a BleDevice, BluetoothGatt and status code whose body is empty.
 */
package cn.rensator.blertk

import android.bluetooth.BluetoothGatt
import com.clj.fastble.data.BleDevice

private object ConnectStatusCallback : (BleDevice, BluetoothGatt, Int) -> Unit {
    override fun invoke(device: BleDevice, gatt: BluetoothGatt, status: Int) {
    }
}
