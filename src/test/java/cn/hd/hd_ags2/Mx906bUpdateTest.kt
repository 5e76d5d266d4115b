/*
 * Tests the MX906B module update. Images from a zip go out as XMODEM-CRC blocks inside msg_gnss
 * packets, and the test plays the module: it answers the update command with 'C' bytes, each
 * 133-byte block with ACK (6), and each EOT (4) with an $FWUOK line. frame rebuilds the expected
 * blocks on its own, so the app's framing is checked against an independent copy. Other tests
 * cover block-number wrap and padding, the stage carried in progress, failure on a missing image,
 * and the retry count of invokeWithRetry.
 */
package cn.hd.hd_ags2

import cn.hd.hd_ags2.repositories.MX906BUpdateRepository.UpdateState
import cn.hd.hd_ags2.utils.Crc16Ccitt
import cn.rensator.blertk.BleRtkConnectionService
import cn.rensator.blertk.msg.msg_gnss
import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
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
class Mx906bUpdateTest {
    private val mac = "C0:FF:EE:00:00:46"
    private val host = AppHost()

    @After
    fun tearDown() = host.close()

    private fun connect() {
        host.connect("BR260-0046", mac)
        host.toFlutter.clear()
    }

    /**
     * The zip goes into a fresh temp directory under a fixed name, with entries written in the
     * order given.
     */
    private fun zip(vararg images: Pair<String, ByteArray>): File {
        val zip = File(Files.createTempDirectory("mx906b").toFile(), "fw.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            for ((name, bytes) in images) {
                out.putNextEntry(ZipEntry(name))
                out.write(bytes)
                out.closeEntry()
            }
        }
        return zip
    }

    /** The module's side of the link: the bytes of each msg_gnss the app wrote. */
    private fun moduleReads() = host.written(mac).filterIsInstance<msg_gnss>().map { it.gnssData!! }

    /**
     * Wraps raw bytes in msg_gnss, as the module's reply over the receiver's link.
     */
    private fun moduleSends(bytes: ByteArray) = host.receiverSends(mac, msg_gnss().apply { gnssData = bytes })

    /** XMODEM-CRC block n of an image: SOH, n, ~n, 128 bytes padded with 0x1A, CRC16 high byte first. */
    private fun frame(image: ByteArray, n: Int): List<Byte> {
        // Takes the bytes of 1-based block n and zero-extends them to 128. For a 130-byte image
        // with n = 2, that is bytes 128 and 129 followed by 126 zeros.
        val data = image.copyOfRange((n - 1) * 128, minOf(n * 128, image.size)).copyOf(128)
        // Overwrites the zeros with 0x1A from the end of the data onward. For a full block the
        // start index is 128 or more, so the loop does nothing.
        for (i in image.size - (n - 1) * 128 until 128) data[i] = 0x1A
        val crc = Crc16Ccitt.crc16_ccitt(data, 128)
        // Block numbers wrap through toByte: n = 256 gives 0 with complement 255 (-1).
        return (byteArrayOf(1, n.toByte(), (255 - n).toByte()) + data + byteArrayOf((crc shr 8).toByte(), crc.toByte())).toList()
    }

    @Test
    fun threeImagesFromAZipGoToTheModuleOverXmodem() {
        connect()
        val images = listOf(
            "bootloader_1.bin" to ByteArray(300) { it.toByte() },
            "E1B_1.bin" to ByteArray(200) { (it * 3).toByte() },
            "MXT906B_1.bin" to ByteArray(130) { (it * 5).toByte() },
        )
        host.fromFlutter("${MainActivity.UPDATE_MX906B}、${zip(*images.toTypedArray()).path}")
        // One frame list per image; the count of EOTs seen so far selects the image being sent.
        val frames = List(3) { mutableListOf<List<Byte>>() }
        var eots = 0
        var last: List<Byte>? = null
        val held = mutableListOf<Boolean>()
        assertTrue(host.idleUntil(60_000) {
            for (bytes in moduleReads()) {
                when {
                    // The module's four 'C' bytes come in two messages.
                    String(bytes).startsWith("\$UPDATEFW") -> repeat(2) { moduleSends("CC".toByteArray()) }
                    // EOT closes the current image; the $FWUOK reply lets the app move on to the
                    // next one.
                    bytes.contentEquals(byteArrayOf(4)) -> {
                        eots++
                        moduleSends("\$FWUOK,*6C\r\n\$".toByteArray())
                    }
                    // A block the app re-sends for want of an ACK (a slow test host) is not counted again.
                    bytes.size == 133 && bytes.toList() != last -> {
                        last = bytes.toList()
                        frames[eots] += bytes.toList()
                        held += host.activity.isUploading && BleRtkConnectionService.isUpdating
                        moduleSends(byteArrayOf(6))
                    }
                }
            }
            "0X015" in host.toFlutter
        })

        // Three EOTs, one per image.
        assertEquals(3, eots)
        for ((i, image) in images.map { it.second }.withIndex()) {
            // Block counts round up: 300 bytes → 3 blocks, 200 → 2, 130 → 2.
            assertEquals((1..(image.size + 127) / 128).map { frame(image, it) }, frames[i])
        }
        assertTrue(held.all { it })
        assertFalse(host.activity.isUploading || BleRtkConnectionService.isUpdating)
        // The expected list is exact: fractions of each image acked so far, paired with stages 1
        // to 3. Any other distinct value fails the test.
        val progress = listOf(0.0 to 1, 128.0 / 300 to 1, 256.0 / 300 to 1, 128.0 / 200 to 2, 128.0 / 130 to 3)
        assertEquals(progress.map { (p, stage) -> "0X13、${p.toFloat()}、$stage" },
            host.toFlutter.filter { it.startsWith("0X13、") }.distinct())
    }

    @Test
    fun framesWrapBlockNumbersAndPadTheShortLastBlock() {
        connect()
        // 256 × 128 + 5 bytes gives 257 blocks; block 257 holds 5 bytes.
        val image = ByteArray(256 * 128 + 5) { (it / 7).toByte() }
        val file = File.createTempFile("image", ".bin").apply { writeBytes(image) }
        val impl = MX906BUpdateRepositoryImpl()
        FileInputStream(file).use { impl.sendFileData(it, 256); impl.sendFileData(it, 257) }
        val sent = mutableListOf<ByteArray>()
        // Only 133-byte writes are blocks; they are collected until both have arrived.
        assertTrue(host.idleUntil { sent += moduleReads().filter { it.size == 133 }; sent.size == 2 })

        // The first 131 bytes are SOH, the wrapped number 0 and its complement -1, then the data;
        // the CRC is checked separately below.
        assertArrayEquals(byteArrayOf(1, 0, -1) + image.copyOfRange(255 * 128, 256 * 128), sent[0].copyOf(131))
        val padded = image.copyOfRange(256 * 128, image.size) + ByteArray(123) { 0x1A }
        assertArrayEquals(byteArrayOf(1, 1, -2) + padded, sent[1].copyOf(131))
        // CRC16 (XMODEM) over data and its CRC, high byte first, is 0.
        for (frame in sent) assertEquals(0, Crc16Ccitt.crc16_ccitt(frame.copyOfRange(3, 133), 130))
        // 0x31C3 is the standard check value of CRC-16/XMODEM for "123456789".
        assertEquals(0x31C3, Crc16Ccitt.crc16_ccitt("123456789".toByteArray(), 9))
    }

    @Test
    fun progressCarriesTheStageOfTheState() {
        val impl = MX906BUpdateRepositoryImpl()
        // The collector reads the stage from this repository's curState, so it must be installed
        // on the activity first.
        host.activity.mMX906BUpdateRepositoryImpl = impl
        val collector = MainActivityUpdate906BCollector(host.activity)
        // Walks every State in declaration order and emits the same 1/4 progress in each.
        for (state in State.values()) {
            impl.curState = state
            runBlocking { collector.emit(UpdateState.Updating(1, 4)) }
            host.idle()
        }
        // Idle, then per image WaitStartAck, SendFile, WaitSop
        assertEquals(listOf(0, 1, 1, 0, 2, 2, 0, 3, 3, 0).map { "0X13、0.25、$it" }, host.toFlutter)
    }

    @Test
    fun missingImageOrSilentModuleEndsInError() {
        // The zip lacks the third image, and nothing is connected.
        val zip = zip("bootloader_1.bin" to ByteArray(10), "E1B_1.bin" to ByteArray(10))
        host.fromFlutter("${MainActivity.UPDATE_MX906B}、${zip.path}")
        assertTrue(host.idleUntil { "0X14、" in host.toFlutter })
        assertFalse(host.activity.isUploading || BleRtkConnectionService.isUpdating)

        // Each step is re-sent until the module answers; past the retries the update fails.
        val calls = AtomicInteger()
        val end = runBlocking {
            // The block never produces an answer. With retryTime 3 it runs once plus three
            // retries, 4 calls in all, and then emits Error(1, ""), which first() takes.
            channelFlow { invokeWithRetry(this, { calls.incrementAndGet() }, retryInterval = 20, retryTime = 3) }.first()
        }
        assertEquals(UpdateState.Error(1, ""), end)
        assertEquals(4, calls.get())
    }
}
