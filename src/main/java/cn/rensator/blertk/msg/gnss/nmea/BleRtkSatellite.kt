/*
 * Holds one satellite from GSV data, keyed by system and prn, with its merged signal-to-noise
 * ratio.
 */
package cn.rensator.blertk.msg.gnss.nmea

data class BleRtkSatellite(
    val type: SatelliteType,
    val prn: Int,
    val elevation: Float,
    val azimuth: Float,
    var snr1: Int = 0, // 首次收到的信噪比
    var snr2: Int = 0, // 后续GSV中合并进来的信噪比
    var snr: Float = 0F // 综合上述的信噪比
)
