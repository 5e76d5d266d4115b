/*
 * Holds one GNSS fix gathered from NMEA sentences: the raw GGA text, decoded position, motion,
 * satellite summary and a flag per sentence type received. Every field is mutable and defaults to
 * zero, empty or false.
 */
package cn.rensator.blertk.msg.gnss.nmea

import java.util.ArrayList

/**
 * Built with no arguments, an instance has lon and lat 0.0, so isValid reports false until
 * coordinates are set.
 */
data class BleRtkLocation(
    //GGA数据
    var gga: String = "",
    var lon: Double = 0.0,//经度
    var lat: Double = 0.0,//纬度
    var utc: Long = 0,//UTC
    var alt: Double = 0.0,//高度
    var sat: Int = 0,//卫星数量
    var fix: Int = 0,//定位质量

    var speed: Float = 0.0f,
    var bearing: Float = 0.0f,

    var lonGcj: Double = 0.0,//火星经度
    var latGcj: Double = 0.0,//火星纬度

    var geo: Float = 0.0f,//大地水准面差
    var rtkDiff: Float = 0.0f,//差分时间
    var deviation: Float = 0.0f,

    //可见卫星信息
    var satelites: ArrayList<BleRtkSatellite> = arrayListOf(),
    var satellitesCount: Int = 0,
    var satellitesAvgSnr: Float = 0.0f,

    //是否收到各句柄中的定位消息
    var isReceivedGGA: Boolean = false,
    var isReceivedRMC: Boolean = false,
    var isReceivedVTG: Boolean = false,
    var isReceivedGSA: Boolean = false,
    var isReceivedGSV: Boolean = false,
    var isReceivedGLL: Boolean = false,
    var isReceivedZDA: Boolean = false,
    var isReceivedGST: Boolean = false
) {
    fun isValid(): Boolean {
        // Zero is the default, so either coordinate left unset fails the check; lon 116.3 with lat
        // 0.0 returns false.
        if (this.lon == 0.0 || this.lat == 0.0) {
            return false
        }
        return true
    }
}
