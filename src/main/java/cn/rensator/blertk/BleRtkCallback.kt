package cn.rensator.blertk

import cn.rensator.blertk.msg.gnss.nmea.BleRtkLocation
import cn.rensator.blertk.msg.gnss.nmea.BleRtkSatellite

/**
 * Receiver for key presses, device info, satellites, locations and RTCM data from the BLE RTK
 * device.
 */
interface BleRtkCallback {

    /**
     * 接收到按键单击事件
     */
    fun onKeyPressed()

    /**
     * 接收到按键长按事件
     */
    fun onKeyLongPressed()

    /**
     * 接收到设备信息更新
     * @param bleRtkDevice 设备信息
     */
    fun onBleRtkDeviceInfo(bleRtkDevice: BleRtkDevice)

    /**
     * 接收到卫星信息更新
     * @param gnssSatellites 卫星信息
     */
    fun onGnssSatelite(gnssSatellites: List<BleRtkSatellite>)

    /**
     * 接收到定位信息
     * @param bleRtkLocation 定位信息
     */
    fun onGnssLocation(bleRtkLocation: BleRtkLocation)

    /**
     * 接收到差分GNSS数据
     * @param data GNSS数据
     */
    fun onRtcmData(data: ByteArray)
}
