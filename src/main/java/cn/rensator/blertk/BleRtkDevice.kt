package cn.rensator.blertk

import com.clj.fastble.data.BleDevice

/**
 * 蓝牙数据
 */
data class BleRtkDevice(
    val bleDevice: BleDevice? = null,//蓝牙
    val bleMac: String = "",//蓝牙地址
    val isConnecting: Boolean = false,//是否连接上
    val versionCode: String = "",//设备的系统版本号
    val mx906BversionCode: String = "",//mx906b版本号
    val isOpenGnss: Boolean = false,//是否启动定位
    val battery: Float = 0F,//电池电压
    val batteryLevel: Int = 0,//电池电量信息
    val isUpdating: Boolean = false,//是否在升级中
    val isConnectTypeC: Boolean = false,//是否连接上是C线
    val isCharging: Boolean = false,//是否充电
    val hardwareCode: Int = 0//硬件版本号
)
