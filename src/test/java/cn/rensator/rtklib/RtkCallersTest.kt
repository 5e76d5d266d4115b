/*
 * Exercises the library's outward parts under Robolectric. These are the state report of a live
 * NTRIP session against the str2str Caster, the GGA sentence builder, file logging, the record
 * store and the StringUtil helpers. It also checks the rule that the cache keeps nothing unless it
 * has a path and is switched on.
 */
package cn.rensator.rtklib

import android.os.Environment
import cn.rensator.rtklib.api.RtkType
import cn.rensator.rtklib.bean.StateSelfInspection
import cn.rensator.rtklib.db.RtkDataBase
import cn.rensator.rtklib.db.RtkInfo
import cn.rensator.rtklib.utils.LogToFile
import cn.rensator.rtklib.utils.StringUtil
import cn.rensator.rtklib.utils.getFormTime
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RtkCallersTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun stateReportShowsTheGgaRtcmStatesAndAccountThatPassedThrough() {
        // In the report these bytes appear as signed decimals: 0xD3 is 211 - 256 = -45, 0x13 is 19
        // and 0x3E is 62.
        val rtcm = bytes(0xD3, 0x00, 0x13, 0x3E)
        Caster(rtcm).use { caster ->
            val callback = Recorder()
            val config = RtkConfigInfo.Builder().buildCorsRtk("127.0.0.1", caster.port, "MNT", "user", "pw").withDevice()
            RtkManager2.getInstance().startConnect(config, callback)
            val gga = GGAConfigTest.Builder().setLat(30.5).setLng(114.25).build().toGGA()
            RtkManager2.getInstance().sendGGA(gga)
            // Waits for status 10000, which the report lists after 100, 201 and 100.
            until("RTCM") { 10000 in callback.statuses }

            var report = ""
            RtkManager2.getInstance().getStateInfos { report = it }
            assertTrue(report, report.contains("isFormRtcm 1, rtcmStr [-45,0,19,62],"))
            assertTrue(report, report.contains("isFormGga 1, ggaStr $gga,"))
            assertTrue(report, report.endsWith("[100,201,100,10000],$config"))
            // No time in the report may be the formatted time of 0 ms.
            assertFalse(report, report.contains(0L.getFormTime()))
            // Only the last ten states stay.
            (1..10).forEach { StateSelfInspection.offerState(it) }
            RtkManager2.getInstance().getStateInfos { report = it }
            // After ten more offers the four earlier states have gone, leaving exactly 1 to 10.
            assertTrue(report, report.endsWith("[1,2,3,4,5,6,7,8,9,10],$config"))
        }
    }

    @Test
    fun ggaBuilderWritesItsFieldsWithAValidChecksum() {
        val gga = GGAConfigTest.Builder().setLat(30.5).setLng(114.25).setLngType("W").setLocationQuality(4)
            .setSatelliteNum(12).setAccuracy(0.9).setSealLevel(20.5).build().toGGA()
        // Latitude 30.5 becomes 3030.0 (30 degrees and 30.0 minutes) and longitude 114.25 becomes
        // 11415.0. The time may be any six digits, and the fields after each M stay empty.
        val sentence = Regex("""\${'$'}GPGGA,\d{6}\.00,3030\.0,N,11415\.0,W,4,12,0\.9,20\.5,M,,M,,\*(\p{XDigit}{2})\r\n""")
        val checksum = sentence.matchEntire(gga)!!.groupValues[1].toInt(16)
        // The checksum is the XOR of every character between the dollar sign and the star, written
        // as two hex digits.
        assertEquals(gga.substring(1, gga.indexOf('*')).fold(0) { sum, c -> sum xor c.code }, checksum)
    }

    @Test
    fun logToFileWritesEachLevelWithItsTag() {
        LogToFile.init(context)
        LogToFile.v("TagV", "one")
        LogToFile.d("TagD", "two")
        LogToFile.i("TagI", "three")
        LogToFile.w("TagW", "four")
        LogToFile.e("TagE", "five")
        // Lines are gathered from every file under rtk/Logs in external storage, so no file name
        // is assumed.
        val lines = File(Environment.getExternalStorageDirectory(), "rtk/Logs").listFiles()!!.flatMap { it.readLines() }
        for (line in listOf("v TagV one", "d TagD two", "i TagI three", "w TagW four", "e TagE five")) {
            // Only the ending "level tag message" after a space is checked; any prefix before it
            // may vary.
            assertTrue(lines.toString(), lines.any { it.endsWith(" $line") })
        }
    }

    @Test
    fun recordStoreAddsFindsAndDeletesRecords() {
        val dao = RtkDataBase.getInstance(context).rtkDao
        for ((type, config) in listOf("NTRIP" to "a", "RADIO" to "b", "NTRIP" to "c")) {
            dao.addRecord(RtkInfo().also { it.rtkType = type; it.configInfo = config; it.createTime = 1 })
        }
        // loadAll keeps insertion order, and both loadLastRecord and loadRecordByType give the
        // latest matching row, c.
        assertEquals(listOf("a", "b", "c"), dao.loadAll().map { it.configInfo })
        assertEquals("c", dao.loadLastRecord().configInfo)
        assertEquals("c", dao.loadRecordByType("NTRIP").configInfo)
        assertEquals(listOf("a", "c"), dao.loadInfoByType("NTRIP").map { it.configInfo })
        // loadSameRtkInfo matches on both type and config text; single() also asserts that exactly
        // one row matched.
        dao.deleteRecord(dao.loadSameRtkInfo("NTRIP", "a").single())
        assertEquals(listOf("b", "c"), dao.loadAll().map { it.configInfo })
        // A type with no rows gives null.
        assertNull(dao.loadRecordByType("QX"))
    }

    @Test
    fun stringUtilRules() {
        assertTrue(StringUtil.isEmpty(null) && StringUtil.isEmpty(""))
        // A string holding only a space does not count as empty.
        assertFalse(StringUtil.isEmpty(" "))
        // Between $ and * lie A and B, and 0x41 XOR 0x42 is 0x03, written with two digits.
        assertEquals("03", StringUtil.CalculateChecksum("\$AB*CD"))
        assertEquals(3030.0, StringUtil.formatLatlng(30.5), 1e-9)
        assertEquals(-3030.0, StringUtil.formatLatlng(-30.5), 1e-9)
        // 0.123456789 degrees is 7.40740734 minutes, so the result 2207.4074073 is rounded to
        // seven decimals.
        assertEquals(2207.4074073, StringUtil.formatLatlng(22.123456789), 1e-9)
        val map = mapOf<String, Any>("int" to 7, "double" to 7.0)
        // An Int value comes back as is, while a Double value or a missing key gives 0.
        assertEquals(listOf(7, 0, 0), listOf("int", "double", "none").map { StringUtil.transferMap(map, it) })
    }

    /** The only test here that gives RtkManager2 a cache path, so it starts without one. */
    @Test
    fun cacheStoresNothingWithoutAPathOrWhenOff() {
        val manager = RtkManager2.getInstance().setCache(true)
        val ntrip = RtkConfigInfo.Builder().buildCorsRtk("127.0.0.1", 2101, "MNT", "user", "pw")
        manager.saveCache(RtkType.NTRIP, ntrip)
        assertNull(manager.cacheConfig(RtkType.NTRIP))
        assertNull(manager.getRtkMode())

        // With a path set but caching off, a save stores nothing, and turning caching on later
        // does not bring it back.
        manager.initCachePath(context).setCache(false)
        manager.saveCache(RtkType.NTRIP, ntrip)
        assertNull(manager.cacheConfig(RtkType.NTRIP))
        manager.setCache(true)
        assertNull(manager.cacheConfig(RtkType.NTRIP))
        assertNull(manager.getRtkMode())
        manager.saveCache(RtkType.NTRIP, ntrip)
        assertNotNull(manager.cacheConfig(RtkType.NTRIP))
        manager.setCache(false)
    }
}
