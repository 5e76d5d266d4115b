/*
 * Collects NMEA sentences from a byte stream, splits them into comma fields and folds GGA, GST and
 * GSV data into one shared location object that is passed to the callback. parseByte buffers bytes
 * until the next '$' and then hands the finished sentence to parseNmea, which dispatches on the
 * sentence tag. GSV sentences add satellites to a list. The next GGA sorts that list, copies it
 * into the location, averages its SNR, clears it and fires the callback. So GSV data is reported
 * with the GGA that follows it.
 */
package cn.rensator.blertk.msg.gnss.nmea

import android.annotation.SuppressLint
import android.text.TextUtils
import com.blankj.utilcode.util.LogUtils
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone

class NmeaManager(private val onLocation: (BleRtkLocation) -> Unit) {
    private var index = 0
    /**
     * One sentence's bytes, with index as the write position; past 1024 bytes index wraps to 0, so
     * only the bytes after the wrap reach the next sentence.
     */
    private val cache = ByteArray(1024)
    private val location = BleRtkLocation()
    private val gnssSatellites = ArrayList<BleRtkSatellite>()   // GSV卫星的列表缓存
    private val fixSatellites: MutableSet<Int> = HashSet()      // GSA解算卫星的ID缓存

    fun parseByte(byte: Byte): String?{
        var nmea: String? = null
        // A '$' starts a new sentence, so the bytes gathered so far form the previous one and are
        // emitted only when the next begins. The first '$' in the stream (index 0) only opens the
        // buffer.
        if(byte == '$'.code.toByte() && index > 0){
            nmea = String(cache, 0, index)
            parseNmea(nmea)

            index = 0
        }
        // The '$' is stored at position 0 of the new sentence, so data[0] of every sentence starts
        // with it, e.g. "$GNGGA".
        cache[index] = byte
        index++
        if(index >= cache.size){
            index = 0
        }

        // Null on every byte except a '$' that completes a buffered sentence.
        return nmea
    }

    fun parseNmea(nmea: String){
        val data = nmea.split(",")
        if(data.size <= 1){
            return
        }
        // Tags are matched with contains, so any talker prefix before GGA, GST, GLL and the rest
        // is accepted.
        val flag = data[0].uppercase(Locale.ROOT)
        // Cleared before every sentence and set only after a GST, so it is true only until the
        // next sentence arrives.
        location.isReceivedGST = false
        when {
            flag.contains("GGA") -> {
                location.isReceivedGGA = true
                location.gga = nmea
                parseGGA(data)
            }
            flag.contains("GST") -> {
                parseGST(data)
                location.isReceivedGST = true
            }
            flag.contains("GSV") -> {
                location.isReceivedGSV = true
                // Only talkers listed in SatelliteType match; a GSV tag with any other prefix sets
                // the flag but adds no satellites.
                val type = SatelliteType.values().firstOrNull { type -> flag.contains(type.gsvFlag) }
                if(type != null){
                    parseGSV(type, data)
                }
            }
            flag.contains("GLL") -> {
                location.isReceivedGLL = true
            }
            flag.contains("ZDA") -> {
                location.isReceivedZDA = true
            }
            flag.contains("RMC") -> {
                location.isReceivedRMC = true
            }
            flag.contains("VTG") -> {
                location.isReceivedVTG = true
            }
        }
    }

    /**
     * 解析GGA的报文类型
     */
    @Throws(Exception::class)
    fun parseGGA(data: List<String>){
        // Any field count other than 15, or an empty time field, skips the sentence and leaves the
        // cached satellites for the next GGA.
        if(data.size != 15 || TextUtils.isEmpty(data[1])){
            return
        }
        // No date is set, so this is the UTC time of day counted from the epoch.
        val timestamp = TIME_FORMAT.parse(data[1])?.time ?: 0L       // UTC时间戳
        // Example: "3113.5" with "S" gives toDegrees 31.225, then -31.225.
        val lat = toDegrees(data[2]).let { if (data[3] == "S") -it else it }    // 纬度
        val lon = toDegrees(data[4]).let { if (data[5] == "W") -it else it }    // 经度
        val fix = data[6].toIntOrNull()?:0 // 解算类型

        val sat = data[7].toIntOrNull()?:0 // 卫星数量
        val hdop = data[8].toFloatOrNull()?:0f // hdop水平精度因素
        val alt = data[9].toDoubleOrNull()?:0.0 // 海拔高度
        // data[10] -> meters 海拔高度 的单位
        val geoid = data[11].toFloatOrNull()?:0f // meters 大地水准面高度
        // data[12] -> meters 大地水准面高度 的单位
        val difference = data[13].toFloatOrNull()?:99f // rtk的差分时间
        // data[14] -> RTK基站ID

        if(gnssSatellites.size > 1){
            // sortBy is stable, so sorting by prn and then by type (enum order) lists satellites
            // by system and by prn within each system.
            gnssSatellites.sortBy { bleRtkSatellite -> bleRtkSatellite.prn }
        }
        if(gnssSatellites.size > 1){
            gnssSatellites.sortBy { bleRtkSatellite -> bleRtkSatellite.type }
        }
        location.satelites.clear()
        location.satelites.addAll(gnssSatellites)
        location.satellitesCount = gnssSatellites.size
        // Example: satellites with snr values (40, 0) and (30, 36) give a sum of 106 over a count
        // of 3, so the average is about 35.33.
        var count = 0
        var snr = 0F
        gnssSatellites.forEach { bleRtkSatellite -> // 每颗卫星有两个信噪比数值，count 统计其中非零的个数
            snr += bleRtkSatellite.snr1 + bleRtkSatellite.snr2
            if(bleRtkSatellite.snr1 != 0){
                count++
            }
            if(bleRtkSatellite.snr2 != 0){
                count++
            }
        }
        if(snr == 0F || count == 0){
            location.satellitesAvgSnr = 0F
        }else{
            location.satellitesAvgSnr = snr / count
        }
        // Clearing here means each GGA reports only the satellites seen in GSV since the previous
        // GGA.
        gnssSatellites.clear()

        location.utc = timestamp
        location.lat = lat
        location.lon = lon
        location.fix = fix
        location.sat = sat
        location.alt = alt
        location.geo = geoid
        location.rtkDiff = difference

        // The same location instance is passed on every call, and later sentences keep changing
        // its fields.
        onLocation(location)
    }

    /**
     * 解析GSV的报文类型
     */
    @Throws(Exception::class)
    fun parseGSV(satelliteType: SatelliteType, data: List<String>){
        // Blocks of four fields from index 4 hold prn, elevation, azimuth and snr; a block is read
        // when a field (the next block or the signal id) follows it, up to the four a sentence holds.
        if(data.size >= 9){
            parseBleRtkSatellite(4, satelliteType, data)
        }
        if(data.size >= 13){
            parseBleRtkSatellite(8, satelliteType, data)
        }
        if(data.size >= 17){
            parseBleRtkSatellite(12, satelliteType, data)
        }
        if(data.size >= 21){
            parseBleRtkSatellite(16, satelliteType, data)
        }
    }
    private fun parseBleRtkSatellite(index: Int, type: SatelliteType, data: List<String>){
        val prn = data[index].toIntOrNull() ?: 0 // 卫星的伪噪声号
        val elevation = data[index + 1].toFloatOrNull() ?: 0F // 卫星仰角
        val azimuth = data[index + 2].toFloatOrNull() ?: 0F // 卫星方位角
        val snr = data[index + 3].toIntOrNull() ?: 0     // 信噪比
        // An empty or non-numeric prn reads as 0, and the block is dropped.
        if(prn == 0){
            return
        }
        // 同一颗卫星的信噪比可能在后续的GSV中再次出现，因此需要合并
        // 按系统和伪噪声号匹配卫星，不同系统的卫星编号可能重复

        val satellite = gnssSatellites.firstOrNull { it.prn == prn && it.type == type }
        if(satellite != null){ // 合并信噪比
            // Each later sighting overwrites snr2 and keeps the first elevation and azimuth.
            // Example: snr1 40 with snr2 44 gives 42, while snr1 40 with snr2 0 gives 40.
            satellite.snr2 = snr

            // 两个信噪比都有效时取平均值，否则取非零的那个
            if(satellite.snr1 == 0 || satellite.snr2 == 0){
                satellite.snr = (satellite.snr1 + satellite.snr2).toFloat()
            }else{
                satellite.snr = (satellite.snr1 + satellite.snr2) / 2F
            }
        }else{
            // The first snr goes to snr1 and is the combined snr until a merge.
            gnssSatellites.add(
                BleRtkSatellite(
                    type,
                    prn,
                    elevation,
                    azimuth,
                    snr,
                    snr = snr.toFloat()
                )
            )
        }
    }

    /**
     * 解析GST的报文类型
     */
    @Throws(Exception::class)
    fun parseGST(data: List<String>){
        // Empty error fields read as 99.
        val latError = data[6].toFloatOrNull()?:99f // 度纬度误差。
        val lonError = data[7].toFloatOrNull()?:99f // 度经度误差。

        LogUtils.file("nmea","parseGST: $latError+$lonError")

        // 经纬度误差的合成值
        location.deviation = Math.sqrt((latError * latError + lonError * lonError).toDouble()).toFloat()
    }

    /**
     * Nmea数据的经纬度为度、分的格式，此处按需将其解析为度
     */
    private fun toDegrees(degrees: String): Double{
        if(TextUtils.isEmpty(degrees)){
            return 0.0
        }
        val ratioM = BigDecimal(60)
        val ratioH = BigDecimal(100)
        var decimal = BigDecimal(degrees)
        // Example "3113.5": dividing by 100 gives 31.135, the whole part gives 31 degrees, 0.135 ×
        // 100 gives 13.5 minutes, and 13.5 / 60 gives 0.225, for 31.225. A non-numeric string
        // makes BigDecimal throw NumberFormatException.
        decimal = decimal.divide(ratioH, 10, RoundingMode.HALF_UP)
        val degreeInt = BigDecimal(decimal.toInt())
        val mSec = decimal.subtract(degreeInt).multiply(ratioH)
        val minuteSec = mSec.divide(ratioM, 10, RoundingMode.HALF_UP)
        decimal = degreeInt.add(minuteSec)
        return decimal.toDouble()
    }

    /**
     * RMC 推荐定位信息，暂不处理
     */
    @Throws(Exception::class)
    fun parseRMC(data: List<String>) {
    }

    /**
     * VTG 对地航向与速度，暂不处理
     */
    @Throws(Exception::class)
    fun parseVTG(data: List<String>){
    }

    /**
     * PWE 报文，暂不处理
     */
    @Throws(Exception::class)
    fun parsePWE(data: List<String>){
    }

    /**
     * GSA 报文，暂不处理
     */
    @Throws(Exception::class)
    fun parseGSA(data: List<String>){
    }

    companion object {
        // 时间字符串的转换格式
        @SuppressLint("SimpleDateFormat")
        private val TIME_FORMAT = SimpleDateFormat("HHmmss.SSS", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        private val DATE_FORMAT =  SimpleDateFormat("ddMMyy", Locale.US)
    }
}
