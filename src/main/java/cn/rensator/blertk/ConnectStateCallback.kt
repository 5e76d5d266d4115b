/*
 * A singleton callback taking a connected flag, BleDevice, BluetoothGatt and status, which
 * discards every argument.
 */
package cn.rensator.blertk

import android.bluetooth.BluetoothGatt
import com.clj.fastble.data.BleDevice

private object ConnectStateCallback : (Boolean, BleDevice, BluetoothGatt, Int) -> Unit {
    override fun invoke(connected: Boolean, device: BleDevice, gatt: BluetoothGatt, status: Int) {
    }
}
