package cn.rensator.blertk.msg.gnss.nmea

/**
 * gsvFlag is matched as a substring of the sentence's first field.
 */
enum class SatelliteType(val gsvFlag: String) {
    GB("GBGSV"),    // 北斗卫星
    GP("GPGSV"),    // GPS卫星
    GL("GLGSV"),    // GLONASS卫星
    GA("GAGSV"),    // 伽利略卫星
    GQ("GQGSV"),    // 准天顶卫星
    GI("GIGSV")     // 印度卫星
}
