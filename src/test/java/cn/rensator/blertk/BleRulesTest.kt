/*
 * Checks the protocol rules without a connection: the byte parser across split, corrupted and
 * empty packets; pack and unPack round trips for every message type; NMEA parsing into
 * BleRtkLocation; and battery smoothing and level mapping in handleHeartbeat. feed and roundTrip
 * run messages through a parser one unsigned byte at a time.
 */
package cn.rensator.blertk

import cn.rensator.blertk.msg.BleRtkMessage
import cn.rensator.blertk.msg.BleRtkPacket
import cn.rensator.blertk.msg.BleRtkParse
import cn.rensator.blertk.msg.KeyType
import cn.rensator.blertk.msg.gnss.nmea.BleRtkLocation
import cn.rensator.blertk.msg.gnss.nmea.NmeaManager
import cn.rensator.blertk.msg.gnss.nmea.SatelliteType
import cn.rensator.blertk.msg.msg_gnss
import cn.rensator.blertk.msg.msg_heartbeat
import cn.rensator.blertk.msg.msg_key_click
import cn.rensator.blertk.msg.msg_key_click_long
import cn.rensator.blertk.msg.msg_param_read
import cn.rensator.blertk.msg.msg_param_read_ack
import cn.rensator.blertk.msg.msg_update_end
import cn.rensator.blertk.msg.msg_update_end_ack
import cn.rensator.blertk.msg.msg_update_file
import cn.rensator.blertk.msg.msg_update_file_ack
import cn.rensator.blertk.msg.msg_update_start
import cn.rensator.blertk.msg.msg_update_start_ack
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class BleRulesTest {

    /**
     * Bytes go in as 0..255. parse returns a packet once one completes, and null otherwise.
     */
    private fun BleRtkParse.feed(bytes: ByteArray): List<BleRtkPacket> =
        bytes.toList().mapNotNull { parse(it.toInt() and 0xFF) }

    /**
     * single() fails unless the encoded bytes yield exactly one packet.
     */
    private fun <T : BleRtkMessage> roundTrip(message: T): T {
        @Suppress("UNCHECKED_CAST")
        return BleRtkParse().feed(message.pack().encodePacket()).single().unPack() as T
    }

    @Test
    fun parserJoinsSplitPacketsDropsBadChecksumsAndReadsEmptyPayloads() {
        // One parser is kept across feeds, so a packet split between calls is joined.
        val parse = BleRtkParse()
        val packet = msg_gnss().apply { gnssData = "\$GPGGA".toByteArray() }.pack().encodePacket()
        // The first 7 bytes are not a whole packet, so nothing comes out.
        assertEquals(emptyList<BleRtkPacket>(), parse.feed(packet.copyOfRange(0, 7)))
        assertEquals("\$GPGGA", String((parse.feed(packet.copyOfRange(7, packet.size)).single().unPack() as msg_gnss).gnssData!!))

        // One changed byte corrupts the packet. Fed together with a good packet, only the good one
        // comes out.
        val bad = packet.copyOf().also { it[13] = 'X'.code.toByte() }
        val next = msg_param_read().apply { param_id = 4 }.pack().encodePacket()
        val read = parse.feed(bad + next)
        assertEquals(4, (read.single().unPack() as msg_param_read).param_id)

        // An empty payload still makes one packet, with len 0.
        val empty = parse.feed(msg_gnss().apply { gnssData = ByteArray(0) }.pack().encodePacket()).single()
        assertEquals(0, empty.len)
        assertArrayEquals(ByteArray(0), (empty.unPack() as msg_gnss).gnssData)
    }

    @Test
    fun everyMessageTypeRoundTrips() {
        roundTrip(msg_heartbeat().apply { batteryLevel = 3.8f; isGnssOn = true }).let {
            assertEquals(3.8f, it.batteryLevel)
            assertEquals(true, it.isGnssOn)
        }
        assertEquals(KeyType.LEFT, roundTrip(msg_key_click().apply { keyType = KeyType.LEFT }).keyType)
        assertEquals(KeyType.TOP, roundTrip(msg_key_click_long().apply { keyType = KeyType.TOP }).keyType)
        assertEquals(6, roundTrip(msg_param_read().apply { param_id = 6 }).param_id)
        roundTrip(msg_param_read_ack().apply { param_id = 2; param_len = 3; param_value = byteArrayOf(1, 2, 3) }).let {
            assertEquals(2, it.param_id)
            assertArrayEquals(byteArrayOf(1, 2, 3), it.param_value)
        }
        // 4,000,000,000 and 0xCAFEBABE exceed Int's range; they must come back whole as unsigned
        // 32-bit values.
        roundTrip(msg_update_start().apply { file_size = 4_000_000_000; file_crc32 = 0xCAFEBABE; magic_code = 7; version = "V2" }).let {
            assertEquals(listOf(4_000_000_000, 0xCAFEBABE, 7L, "V2"), listOf(it.file_size, it.file_crc32, it.magic_code, it.version))
        }
        roundTrip(msg_update_end().apply { file_size = 300; file_crc32 = 1; magic_code = 2; version = "V3" }).let {
            assertEquals(listOf(300L, 1L, 2L, "V3"), listOf(it.file_size, it.file_crc32, it.magic_code, it.version))
        }
        // A version that fills all 32 bytes has no zero byte after it.
        assertEquals("V".repeat(32), roundTrip(msg_update_end().apply { version = "V".repeat(32) }).version)
        assertEquals(255, roundTrip(msg_update_start_ack().apply { result = 255 }).result)
        assertEquals(1, roundTrip(msg_update_end_ack().apply { result = 1 }).result)
        roundTrip(msg_update_file().apply { offset = 512; length = 2; data = byteArrayOf(9, 8) }).let {
            assertEquals(512L, it.offset)
            assertArrayEquals(byteArrayOf(9, 8), it.data)
        }
        // 4,294,967,295 is the largest unsigned 32-bit offset.
        assertEquals(4_294_967_295L, roundTrip(msg_update_file_ack().apply { offset = 4_294_967_295L }).offset)
        // An unknown message id unpacks to null.
        assertNull(BleRtkPacket().apply { msgId = 99 }.unPack())
    }

    @Test
    fun nmeaGivesGgaFieldsMergedSatellitesAndDeviation() {
        var location: BleRtkLocation? = null
        // GGA time is UTC, whatever the device's zone.
        val zone = TimeZone.getDefault()
        // A non-UTC zone, so any local-time conversion of the GGA time would show.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        try {
            // Copies each location, so the assertions see the fields as they stood at the
            // callback.
            val nmea = NmeaManager { location = it.copy() }
            ("\$GPGSV,2,1,08,01,40,083,40,02,17,308,,*70\r\n" +
                    "\$GPGSV,2,2,08,01,40,083,36,03,10,100,20*4F\r\n" +
                    "\$GBGSV,1,1,04,01,30,083,30,05,20,100,25,06,20,100,25,07,20,100,33,1*7A\r\n" +
                    "\$GPGST,023634.00,1.2,0.9,0.6,40.0,0.3,0.4,0.5*62\r\n" +
                    "\$GNGGA,023634.00,3113.5400,S,12128.7000,W,1,09,0.8,15.2,M,8.1,M,,*4F\r\n\$")
                .toByteArray().forEach { nmea.parseByte(it) }
        } finally {
            // Restores the default zone even if parsing throws.
            TimeZone.setDefault(zone)
        }

        val l = location!!
        // 023634.00 is 2 h 36 min 34 s, or 9,394,000 ms.
        assertEquals((2 * 3600 + 36 * 60 + 34) * 1000L, l.utc)
        // S and W make latitude and longitude negative.
        assertEquals(-31.2256666667, l.lat, 1e-9)
        assertEquals(-121.4783333333, l.lon, 1e-9)
        // The GGA gives fix 1, 9 satellites and altitude 15.2; with an empty differential age
        // field, rtkDiff is 99.
        assertEquals(listOf(1, 9, 15.2, 99f), listOf(l.fix, l.sat, l.alt, l.rtkDiff))
        // Deviation is the GST's last field, 0.5.
        assertEquals(0.5f, l.deviation, 1e-6f)
        // GPS satellite 01 seen twice: 40 then 36 are averaged; 02 has no snr. (The last block of a
        // sentence without a signal id is not read.) BeiDou's 01 is another satellite; its fourth
        // block is read.
        assertEquals(6, l.satellitesCount)
        val first = l.satelites.first { it.prn == 1 && it.type == SatelliteType.GP }
        // 01's two readings average to (40 + 36) / 2 = 38.
        assertEquals(listOf(40, 36, 38f), listOf(first.snr1, first.snr2, first.snr))
        assertEquals(listOf(30, 0, 30f), l.satelites.first { it.prn == 1 && it.type == SatelliteType.GB }.let { listOf(it.snr1, it.snr2, it.snr) })
        assertEquals(33f, l.satelites.first { it.prn == 7 }.snr)
        assertEquals(31.5f, l.satellitesAvgSnr)
    }

    @Test
    fun heartbeatSmoothsTheBatteryAndMapsItToALevel() = runBlocking {
        // The service is built but not created; only its battery fields and methods are used.
        val service = Robolectric.buildService(BleRtkConnectionService::class.java).get()
        service.batteryLevel = 3.9f
        // A drop from 3.9 to 3.6 takes effect at once.
        handleHeartbeat(msg_heartbeat().apply { batteryLevel = 3.6f }, service)
        assertEquals(3.6f, service.batteryLevel)
        // Nine higher readings leave the smoothed value at 3.6, while the device's raw battery
        // shows 4.1 and its level stays at 3.6's 50.
        repeat(9) { handleHeartbeat(msg_heartbeat().apply { batteryLevel = 4.1f }, service) }
        assertEquals(3.6f, service.batteryLevel)
        assertEquals(4.1f, service.mBleRtkDevice.battery)
        assertEquals(50, service.mBleRtkDevice.batteryLevel)
        // The tenth consecutive 4.1 raises the smoothed value, and the level becomes 100.
        handleHeartbeat(msg_heartbeat().apply { batteryLevel = 4.1f }, service)
        assertEquals(4.1f, service.batteryLevel)
        assertEquals(100, service.mBleRtkDevice.batteryLevel)
        // Charging over Type-C follows every reading, up or down.
        handleHeartbeat(msg_heartbeat().apply { batteryLevel = 3.45f; isCharging = true; isConnectTypeC = true }, service)
        assertEquals(3.45f, service.batteryLevel)

        // Voltage-to-level pairs, from 4.0 V → 100 down to 3.29 V → 0.
        val levels = listOf(4.0f to 100, 3.95f to 90, 3.81f to 80, 3.73f to 70, 3.7f to 60, 3.6f to 50,
            3.53f to 40, 3.47f to 30, 3.41f to 20, 3.31f to 10, 3.29f to 0)
        assertEquals(levels, levels.map { it.first to service.calcBatteryLevel(it.first) })
    }
}
