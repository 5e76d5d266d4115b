/*
 * Checks the MAVLink layer that carries LoRa data. Frames are built by filling a message and
 * calling pack() and encodePacket(), then fed byte by byte into a Parser. The Parser must return
 * each message intact, skip leading noise and drop a frame whose CRC fails. stationData lays out
 * the 48-byte station record that both RtcmStationInfo.merge and msg_rtk_base_info.parse decode,
 * and the asserts show how the packed fields are scaled and split. stationFrame and loraFrame are
 * shared with RadioRtkTest, which sends the same frames through a serial port.
 */
package cn.rensator.rtklib

import cn.rensator.rtklib.receiver.MAVLink2.Cors.CRC
import cn.rensator.rtklib.receiver.MAVLink2.Cors.msg_cors_sattus
import cn.rensator.rtklib.receiver.MAVLink2.Cors.msg_custom_command_data48
import cn.rensator.rtklib.receiver.MAVLink2.Cors.msg_lora_data
import cn.rensator.rtklib.receiver.MAVLink2.MAVLinkPacket
import cn.rensator.rtklib.receiver.MAVLink2.Parser
import cn.rensator.rtklib.receiver.MAVLink2.custom.msg_rtk_base_info
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The 48 data bytes of a station frame, little-endian, in the order the base station sends them. */
internal fun stationData(id: Long, lat: Int, lng: Int, alt: Int, mode: Int, rtk: Int, net1: Long, net2: Long): ShortArray {
    val b = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN)
    // Coordinates go as raw ints; the asserts read lat and lng as value / 1e7 and alt as value /
    // 1e4, so 301234567 is 30.1234567 and 85000 is 8.5.
    b.putInt(id.toInt()).putInt(lat).putInt(lng).putInt(alt)
    b.put(mode.toByte()).put(20).put(rtk.toByte()).put(31)       // mode, lora power, rtk, satellites
    b.putInt(net1.toInt()).putInt(net2.toInt()).putInt(-1).put(1) // net1, net2, skipped word, topple
    // Four ints, four bytes, three ints and one byte fill 33 bytes, the len that stationFrame
    // sends; the other 15 stay zero. Each byte is widened unsigned, so 0xFF becomes 255, not -1.
    return ShortArray(48) { (b.get(it).toInt() and 0xFF).toShort() }
}

/**
 * Command 7 and len 33 are fixed for the station record.
 */
internal fun stationFrame(data: ShortArray): ByteArray =
    msg_custom_command_data48().also { it.command = 7; it.len = 33; it.data = data }.pack().encodePacket()

internal fun loraFrame(bytes: ByteArray): ByteArray = msg_lora_data().also { m ->
    m.frame = 1
    // count tells how many leading data entries are payload; each byte is masked so that values
    // above 0x7F stay positive.
    m.count = bytes.size.toShort()
    bytes.forEachIndexed { i, b -> m.data[i] = (b.toInt() and 0xFF).toShort() }
}.pack().encodePacket()

@RunWith(RobolectricTestRunner::class)
class MavlinkTest {

    // A fresh Parser per call, so no half-read frame carries over between tests; mapNotNull keeps
    // only the calls that completed a packet.
    private fun parse(bytes: ByteArray): List<MAVLinkPacket> {
        val parser = Parser()
        return bytes.toList().mapNotNull { parser.mavlink_parse_char(it.toInt() and 0xFF) }
    }

    @Test
    fun parserReadsBackEachMessageTypeThatEncodePacketWrites() {
        val status = msg_cors_sattus().also { it.type = 2; it.status = 0 }.pack().encodePacket()
        val data = stationData(0x12ab, 1, 2, 3, 0x13, 0x24, 5, 6)
        val packets = parse(loraFrame(byteArrayOf(0xD3.toByte(), 0, 0x13, 0x3E)) + status + stationFrame(data))

        // The unpack casts below show that msgid 0xaa is LoRa data, 0xab CORS status and 0xac the
        // 48-byte command, in the order the frames were joined.
        assertEquals(listOf(0xaa, 0xab, 0xac), packets.map { it.msgid })
        val lora = packets[0].unpack() as msg_lora_data
        assertEquals(4, lora.count.toInt())
        // Only the first count entries are payload, so only those are copied for the comparison.
        assertArrayEquals(shortArrayOf(0xD3, 0, 0x13, 0x3E), lora.data.copyOf(4))
        val cors = packets[1].unpack() as msg_cors_sattus
        assertEquals(2 to 0, cors.type.toInt() to cors.status.toInt())
        val station = packets[2].unpack() as msg_custom_command_data48
        assertEquals(7 to 33, station.command to station.len)
        assertArrayEquals(data, station.data)
    }

    @Test
    fun parserSkipsBytesBeforeStxAndDropsAFrameWithBadCrc() {
        val bad = loraFrame(byteArrayOf(1, 2, 3))
        // Adding one to the last byte breaks the CRC, so the parser must discard this whole frame.
        bad[bad.size - 1] = (bad[bad.size - 1] + 1).toByte()
        // 0x11 0x00 0x7F come before the first frame and must be skipped; only the second LoRa
        // frame survives.
        val packets = parse(byteArrayOf(0x11, 0x00, 0x7F) + bad + loraFrame(byteArrayOf(9, 8)))

        assertEquals(1, packets.size)
        // 8 is the second payload byte of the frame that survived.
        assertEquals(8.toShort(), (packets[0].unpack() as msg_lora_data).data[1])
        // X.25 (CRC-16/MCRF4XX) check value of "123456789"
        val crc = CRC()
        "123456789".forEach { crc.update_checksum(it.code) }
        assertEquals(0x6F91, crc.getMSB() shl 8 or crc.getLSB())
    }

    @Test
    fun stationInfoMergeDecodesTheStationFields() {
        val msg = msg_custom_command_data48()
        msg.data = stationData(0x12ab, 301234567, -1141234567, 85000, 0x13, 0x24, 0x00640105, 0x00070200)
        val info = RtcmStationInfo()
        // merge reads the packed record into the info object's fields.
        info.merge(msg)

        // The id becomes lowercase hex without padding, so 0x12ab reads as 12ab.
        assertEquals("12ab", info.stationId)
        assertEquals(30.1234567, info.lat, 1e-9)
        assertEquals(-114.1234567, info.lng, 1e-9)
        assertEquals(8.5, info.alt, 1e-9)
        assertEquals(ReceiverType.AutoStation, info.receiverType)
        assertEquals(RadioType.LR, info.radioType)
        // The asserts take workMode 3 from the low nibble of mode 0x13, and gnssBoard 2 and
        // fixType 4 from the high and low nibbles of rtk 0x24. Lora power 20, satellites 31 and
        // topple 1 come through as sent.
        assertEquals(listOf(3, 20, 2, 4, 31, 1), listOf(info.workMode, info.loraPower.toInt(), info.gnssBoard,
            info.fixType, info.satNum.toInt(), info.toppleFlag.toInt()))
        // net1 0x00640105 is little-endian 05 01 64 00: ping count 5, a ready byte of 1 and imsi
        // 0x64 = 100. net2 0x00070200 gives ping 0, a ready byte of 2 that reads as not ready, and
        // imsi 7.
        assertEquals(Triple("100", true, 5), info.netInfo1.let { Triple(it.imsi, it.isReady, it.pingCount.toInt()) })
        assertEquals(Triple("7", false, 0), info.netInfo2.let { Triple(it.imsi, it.isReady, it.pingCount.toInt()) })
        // Merging mode 0x05 into the same info must switch receiverType to AutoRadio, so merge
        // overwrites earlier values.
        msg.data = stationData(1, 0, 0, 0, 0x05, 0, 0, 0)
        info.merge(msg)
        assertEquals(ReceiverType.AutoRadio, info.receiverType)
    }

    @Test
    fun rtkBaseInfoParseDecodesTheStationFields() {
        val msg = msg_custom_command_data48()
        msg.data = stationData(0xfe01, -301234567, 1141234567, -1234500, 0x21, 0x24, 0x00640105, 0x00070200)
        val info = msg_rtk_base_info()
        info.parse(msg)

        assertEquals("fe01", info.id)
        assertEquals(-30.1234567, info.lat, 1e-9)
        assertEquals(114.1234567, info.lng, 1e-9)
        assertEquals(-123.45, info.alt, 1e-9)
        // Here mode 0x21 gives mode 2 from the high nibble and workMode 1 from the low one;
        // negative lat and alt keep their sign, so -1234500 reads as -123.45.
        assertEquals(listOf(2, 1, 20, 2, 4, 31), listOf(info.mode, info.workMode, info.loraPower.toInt(),
            info.gnssBoard, info.fixType, info.satNum.toInt()))
        assertTrue(info.netInfo1.isReady && info.netInfo1.pingCount.toInt() == 5 && info.netInfo1.imsi == "100")
        assertTrue(!info.netInfo2.isReady && info.netInfo2.imsi == "7")
    }
}
