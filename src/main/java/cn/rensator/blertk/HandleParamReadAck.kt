/*
 * Applies a parameter-read acknowledgement to the service's device state: for each known parameter
 * id it decodes the value, emits an updated copy of the device and stores it on the service. Other
 * ids are ignored.
 */
package cn.rensator.blertk

import android.util.Log

import cn.hd.hd_ags2.utils.ByteUtils
import cn.rensator.blertk.msg.BleRtkMessage
import cn.rensator.blertk.msg.msg_param_read_ack

suspend fun handleParamReadAck(
    msg: BleRtkMessage,
    service: BleRtkConnectionService
) {
    // A message of any other type throws ClassCastException, and a null param_value throws
    // NullPointerException.
    when ((msg as msg_param_read_ack).param_id) {
        2 -> { //蓝牙名称
            // The value is decoded as UTF-8 and stored in versionCode.
            val device = service.mBleRtkDevice.copy(versionCode = String(msg.param_value!!, Charsets.UTF_8))
            BleRtkConnectionService._bleRtkDeviceFlow.emit(device)
            service.mBleRtkDevice = device
        }

        4 -> { //软件版本号
            Log.d(BleRtkConnectionService.TAG, "mBleRtkDevice4:${service.mBleRtkDevice.hardwareCode} ," +
                    "${String(msg.param_value!!, Charsets.UTF_8)}")
            // The value is kept only when a hardware code of 2 is already stored, so it is lost if
            // this ack comes before the param 6 ack.
            if(service.mBleRtkDevice.hardwareCode==2){
                val device = service.mBleRtkDevice.copy(mx906BversionCode = String(msg.param_value!!, Charsets.UTF_8))
                BleRtkConnectionService._bleRtkDeviceFlow.emit(device)
                service.mBleRtkDevice = device
            }
        }

        6 -> { //硬件版本号
            Log.d(BleRtkConnectionService.TAG, "mBleRtkDevice6:${ByteUtils.byteArrayToInt(msg.param_value!!, false)}")
            val device = service.mBleRtkDevice.copy(hardwareCode = ByteUtils.byteArrayToInt(msg.param_value!!, false))
            BleRtkConnectionService._bleRtkDeviceFlow.emit(device)
            service.mBleRtkDevice = device
        }
    }//when
}
