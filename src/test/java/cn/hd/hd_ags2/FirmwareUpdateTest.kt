/*
 * Drives the firmware update end to end through AppHost. A Flutter command carries a version
 * file's path, and a simulated receiver answers each message the app writes over BLE until a
 * condition holds. The tests then check the start and end fields, the block offsets and bytes, the
 * progress strings, the upload flags and the version check after reboot. versionFile writes
 * headers in the layout the parser reads, and receiver runs the write-and-answer loop. Other tests
 * reach the repository and the collector directly, for parse errors and for the done threshold,
 * and one test checks the pacing of a silent receiver's retries.
 */
package cn.hd.hd_ags2

import cn.hd.hd_ags2.HDVersionHeadParse.ParseResultCode
import cn.rensator.ags.domain.repositories.UpdateFirmwareState
import cn.rensator.blertk.BleRtkConnectionService
import cn.rensator.blertk.msg.BleRtkMessage
import cn.rensator.blertk.msg.msg_heartbeat
import cn.rensator.blertk.msg.msg_param_read_ack
import cn.rensator.blertk.msg.msg_update_end
import cn.rensator.blertk.msg.msg_update_file
import cn.rensator.blertk.msg.msg_update_file_ack
import cn.rensator.blertk.msg.msg_update_start
import cn.rensator.blertk.msg.msg_update_start_ack
import java.io.File
import java.nio.ByteBuffer
import java.util.zip.CRC32
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirmwareUpdateTest {
    /**
     * Every connect, receiverSends and written call uses this address, so the host routes the
     * receiver's replies and the app's writes to the same link.
     */
    private val mac = "C0:FF:EE:00:00:45"
    private val host = AppHost()
    /**
     * 600 bytes arrive as three blocks at offsets 0, 256 and 512, the last holding 88 bytes. The
     * pattern varies byte to byte, so a misplaced block changes the joined image.
     */
    private val image = ByteArray(600) { (it * 7 + 3).toByte() }
    /**
     * CRC32 of the image, computed once; the header and the expected start and end fields both use
     * it.
     */
    private val crc = CRC32().apply { update(image) }.value

    @After
    fun tearDown() = host.close()

    /**
     * Clearing toFlutter after connecting leaves only the update's own messages for the assertions
     * to filter.
     */
    private fun connect() {
        host.connect("BR260-0045", mac)
        host.toFlutter.clear()
    }

    /** A version file: magic, 32-byte version, image length, image CRC32 (big-endian), then the image. */
    private fun versionFile(length: Int = image.size, crc32: Long = crc, version: String = "V2.0.0"): File {
        // 44-byte header: 4 magic, 32 version, 4 length, 4 CRC, big-endian as ByteBuffer defaults.
        // copyOf(32) zero-pads a short version and cuts a long one, so a 32-character version has
        // no trailing zero. Overriding length or crc32 builds the mismatch files.
        val head = ByteBuffer.allocate(44).putInt(0x48443031).put(version.toByteArray().copyOf(32))
            .putInt(length).putInt(crc32.toInt())
        // A fresh temp file per call; the first test expects the app to remove it once the update
        // ends.
        return File.createTempFile("fw_", ".ver").apply { writeBytes(head.array() + image) }
    }

    /** Plays the receiver: each new write goes to answer, whose reply (if any) is sent back. */
    private fun receiver(millis: Long = 10_000, answer: (BleRtkMessage) -> BleRtkMessage?, until: () -> Boolean) =
        host.idleUntil(millis) {
            // A null from answer sends nothing back, and until is checked after each batch of
            // writes.
            host.written(mac).forEach { msg -> answer(msg)?.let { host.receiverSends(mac, it) } }
            until()
        }

    @Test
    fun versionFileImageGoesToTheReceiverUntilItRunsTheNewVersion() {
        connect()
        val file = versionFile()
        host.fromFlutter("${MainActivity.UPDATE_FIRMWARE}、${file.path}")
        var start: msg_update_start? = null
        var end: msg_update_end? = null
        // A sorted map keyed by offset joins the blocks in order and lets a re-sent offset be
        // recognised and left unanswered.
        val blocks = sortedMapOf<Long, ByteArray>()
        val heldDuringTransfer = mutableListOf<Boolean>()
        assertTrue(receiver(answer = { msg ->
            when {
                // Only the first start is acked and kept; any repeat falls to the else branch and
                // gets no reply.
                msg is msg_update_start && start == null -> msg_update_start_ack().also { start = msg }
                msg is msg_update_file && msg.offset !in blocks -> {
                    blocks[msg.offset] = msg.data!!
                    // Records, per block, whether both the activity's and the service's update
                    // flags were set while data was flowing.
                    heldDuringTransfer += host.activity.isUploading && BleRtkConnectionService.isUpdating
                    // Device info from the receiver mid-transfer is not passed to Flutter.
                    if (msg.offset == 256L) host.receiverSends(mac, msg_heartbeat())
                    // The ack names the next offset expected: 0 + 256 = 256, then 512, then 600.
                    msg_update_file_ack().apply { offset = msg.offset + msg.length }
                }
                msg is msg_update_end -> null.also { end = msg }
                else -> null
            }
        }) { end != null && !file.exists() })

        // Start and end must both echo the header: length 600, the image CRC, the magic and the
        // version.
        val fields = listOf(600L, crc, 0x48443031L, "V2.0.0")
        assertEquals(fields, start!!.run { listOf(file_size, file_crc32, magic_code, version) })
        assertEquals(fields, end!!.run { listOf(file_size, file_crc32, magic_code, version) })
        assertEquals(listOf(0L, 256L, 512L), blocks.keys.toList())
        // The blocks joined in offset order must equal the image byte for byte.
        assertArrayEquals(image, blocks.values.reduce { a, b -> a + b })
        assertEquals(listOf(true, true, true), heldDuringTransfer)
        val progress = host.toFlutter.filter { it.startsWith("0X13、") }.distinct()
        // Progress is reported as offset over 600: 0, 256/600 (0.42666668f), 512/600 and 1.
        // distinct removes repeats, but the order must match exactly.
        assertEquals(listOf(0.0, 256.0 / 600, 512.0 / 600, 1.0).map { "0X13、${it.toFloat()}" }, progress)
        // Up to the "0X12" message, no device data reaches Flutter, even though a heartbeat
        // arrived mid-transfer.
        assertTrue(host.toFlutter.takeWhile { it != "0X12" }.none { it.startsWith("${MainActivity.AGS_DEVICE_DATA_ID}、") })
        assertFalse(BleRtkConnectionService.isUpdating)

        // Rebooted, the receiver's heartbeats bring version reads; only the header's version ends it.
        val job = host.activity.mUpdateFirmwareJob!!
        for (version in listOf("V1.0.0", "V2.0.0")) {
            // The pause lets the heartbeat's version read go out before the answer arrives.
            host.receiverSends(mac, msg_heartbeat())
            host.idle(100)
            host.receiverSends(mac, msg_param_read_ack().apply {
                param_id = 2; param_value = version.toByteArray(); param_len = version.length
            })
            // A version that differs from the header keeps the job running for the 2 s; only
            // "V2.0.0" cancels it.
            assertEquals(version == "V2.0.0", host.idleUntil(2_000) { job.isCancelled })
        }
        // After "0X12", device data flows to Flutter again.
        assertTrue(host.toFlutter.dropWhile { it != "0X12" }.any { it.startsWith("${MainActivity.AGS_DEVICE_DATA_ID}、") })
    }

    @Test
    fun lateStartAcksAndAVersionFillingItsFieldStillEndInSuccess() {
        connect()
        // 32 characters: the header's version field has no zero byte.
        val version = "V2.0.0-20260101-release-build-01"
        host.fromFlutter("${MainActivity.UPDATE_FIRMWARE}、${versionFile(version = version).path}")
        var starts = 0
        var ended = false
        // The first start gets no reply. On the second, one ack is sent here and the returned one
        // is sent by receiver, so two acks arrive back to back.
        assertTrue(receiver(answer = { msg ->
            when (msg) {
                // Slow to answer, the receiver acks the first two starts together.
                is msg_update_start -> if (++starts == 2) msg_update_start_ack().also { host.receiverSends(mac, it) } else null
                is msg_update_file -> msg_update_file_ack().apply { offset = msg.offset + msg.length }
                is msg_update_end -> null.also { ended = true }
                else -> null
            }
        }) { ended })
        // Past the time a start's data retries take, no timeout is reported.
        assertFalse(host.idleUntil(5_000) { host.toFlutter.any { it.startsWith("0X14、") } })
        val job = host.activity.mUpdateFirmwareJob!!
        host.receiverSends(mac, msg_heartbeat())
        host.idle(100)
        // param_len 32 is the whole field with no zero byte, matching the header's version.
        host.receiverSends(mac, msg_param_read_ack().apply { param_id = 2; param_value = version.toByteArray(); param_len = 32 })
        assertTrue(host.idleUntil(2_000) { job.isCancelled })
    }

    @Test
    fun startRefusedByTheReceiverEndsInError() {
        connect()
        host.fromFlutter("${MainActivity.UPDATE_FIRMWARE}、${versionFile().path}")
        // Any non-zero result is a refusal; the failure text must reach Flutter and both flags
        // must end cleared.
        assertTrue(receiver(answer = { msg -> if (msg is msg_update_start) msg_update_start_ack().apply { result = 1 } else null }) {
            "0X14、升级失败" in host.toFlutter
        })
        assertFalse(host.activity.isUploading || BleRtkConnectionService.isUpdating)
    }

    @Test
    fun badVersionFilesGiveTheirParseCodeAndNothingElse() {
        // 43 bytes is one short of the 44-byte header, 601 differs from the 600-byte image, and
        // crc xor 1 flips the lowest CRC bit.
        val files = mapOf(
            ParseResultCode.FILE_NOT_FOUND to "/nonexistent/fw.ver",
            ParseResultCode.HEAD_TOO_SHORT to File.createTempFile("fw_", ".ver").apply { writeBytes(ByteArray(43)) }.path,
            ParseResultCode.LENGTH_MISMATCH to versionFile(length = 601).path,
            ParseResultCode.CRC_MISMATCH to versionFile(crc32 = crc xor 1).path,
        )
        for ((code, path) in files) {
            // Collecting the whole flow shows that a bad file emits a single ParseError and no
            // other state.
            val states = runBlocking { UpdateFirmwareRepositoryImpl().updateFirmware(path).toList() }
            assertEquals(listOf(UpdateFirmwareState.ParseError(code)), states)
        }
    }

    @Test
    fun silentReceiverGetsFourStartsOneSecondApartThenTimeout() {
        connect()
        host.fromFlutter("${MainActivity.UPDATE_FIRMWARE}、${versionFile().path}")
        val starts = mutableListOf<Long>()
        var errorAt = 0L
        // Watched until 1.5 s after the error, for any start sent later.
        receiver(9_000, answer = { msg -> null.also { if (msg is msg_update_start) starts += System.currentTimeMillis() } }) {
            // Stamps the first moment the timeout text appears.
            if (errorAt == 0L && "0X14、升级超时" in host.toFlutter) errorAt = System.currentTimeMillis()
            // Idling goes on 1.5 s after the timeout, so a start sent after it would still be
            // counted.
            errorAt != 0L && System.currentTimeMillis() - errorAt > 1_500
        }
        assertTrue(errorAt != 0L)

        assertEquals(4, starts.size)
        // Each gap between consecutive starts must be about one second, within 500 to 1500 ms.
        for (gap in starts.zipWithNext { a, b -> b - a }) assertTrue("gap $gap", gap in 500..1_500)
        assertTrue(errorAt - starts.last() in 300..1_600)
        assertFalse(host.activity.isUploading || BleRtkConnectionService.isUpdating)
    }

    @Test
    fun doneIsSentAboveNinetyNinePercent() {
        // The collector is fed states by hand, so no file or receiver is involved.
        val collector = MainActivityUpdateFirmwareCollector(host.activity, "/nonexistent")
        runBlocking { collector.emit(UpdateFirmwareState.Updating(990, 1000)) }
        host.idle()
        // At 990/1000 = 0.99 only progress is sent, and the flags stay set.
        assertEquals(listOf("0X13、0.99"), host.toFlutter)
        assertTrue(host.activity.isUploading && BleRtkConnectionService.isUpdating)
        runBlocking { collector.emit(UpdateFirmwareState.Updating(995, 1000)) }
        host.idle()
        // At 995/1000 = 0.995, above 0.99, progress is followed by "0X12" and both flags are
        // cleared.
        assertEquals(listOf("0X13、0.99", "0X13、0.995", "0X12"), host.toFlutter)
        assertFalse(host.activity.isUploading || BleRtkConnectionService.isUpdating)
    }
}
