/*
 * Runs the radio and HD receivers against a LoRa module simulated over a pseudo-terminal pair made
 * by socat, so the app opens a real serial device while Module reads and writes the other end. A
 * start sends a setup command built from the baud code and the channel, and repeats it while no
 * answer comes. answerSetup replies and waits for the GPIO to switch from CONFIG to RECEIVE; after
 * that, framed LoRa data from the module must come out as RADIO corrections and station info. The
 * HD case adds a loopback Caster, so NTRIP and radio run together, with GGA going only to the
 * caster. The socat pair is shared by all tests in the class and torn down in stopSocat.
 */
package cn.rensator.rtklib

import android.os.Looper
import cn.rensator.base.DeviceInfoManager
import cn.rensator.base.DeviceInfoManager.LoraMode
import cn.rensator.rtklib.api.RtkType
import cn.rensator.rtklib.receiver.RadioRtkReceiver
import com.core.serialport.SerialPort
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper and lets real threads work until [done] holds. Virtual time goes no faster
 * than real time, so a wait stays short of the 15 s reconnect of the NTRIP and HD receivers.
 */
internal fun until(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
        Thread.sleep(10)
    }
}

internal class Recorder : IRtkCallback {
    val statuses = CopyOnWriteArrayList<Int>()
    val data = CopyOnWriteArrayList<Pair<RtkType, ByteArray>>()
    val configs = CopyOnWriteArrayList<RtkConfigInfo>()
    override fun onStatus(status: Int) { statuses.add(status) }
    /**
     * copyOf keeps the bytes as they were at delivery, even if the sender reuses its buffer
     * afterwards.
     */
    override fun onData(type: RtkType, data: ByteArray) { this.data.add(type to data.copyOf()) }
    override fun onRtkConfig(info: RtkConfigInfo) { configs.add(info) }
}

/** A loopback NTRIP caster: answers ICY 200 OK, sends [rtcm] once a GGA came, keeps what it read. */
internal class Caster(private val rtcm: ByteArray) : AutoCloseable {
    /**
     * Bound to loopback with a backlog of one; only one connection is ever accepted.
     */
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    val port get() = server.localPort
    val received = StringBuffer()
    /**
     * Volatile because the accept thread sets it while close reads it from the test thread.
     */
    @Volatile private var socket: Socket? = null

    init {
        thread(isDaemon = true) {
            // runCatching absorbs the exception raised when close shuts the socket during a read
            // or an accept.
            runCatching {
                val s = server.accept().also { socket = it }
                val buf = ByteArray(1024)
                // Reads until mark appears anywhere in what has been received so far, or returns
                // at end of stream; because received keeps everything, a mark already seen returns
                // at once.
                fun readUntil(mark: String) {
                    while (!received.contains(mark)) {
                        val n = s.getInputStream().read(buf)
                        if (n < 0) return
                        received.append(String(buf, 0, n, Charsets.ISO_8859_1))
                    }
                }
                // The blank line ends the request headers; after the ICY reply, the caster waits
                // for the first GGA before it sends rtcm.
                readUntil("\r\n\r\n")
                s.getOutputStream().write("ICY 200 OK\r\n\r\n".toByteArray())
                readUntil("GGA")
                s.getOutputStream().write(rtcm)
                // Acts as a drain: the loop keeps reading until the stream ends.
                readUntil("end of stream")
            }
        }
    }

    /**
     * Closing the accepted socket ends a blocked read; closing the server ends an accept that is
     * still waiting.
     */
    override fun close() {
        socket?.close()
        server.close()
    }
}

/**
 * Attaches the device id and position that startConnect reads.
 */
internal fun RtkConfigInfo.withDevice() = apply { autoConfigInfo = RtkConfigInfo.AutoConfigInfo("dev1", 30.5, 114.25) }

/**
 * Turns ints into bytes so values such as 0xD3 need no casts; values above 0xFF keep only their
 * low byte.
 */
internal fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

@RunWith(RobolectricTestRunner::class)
class RadioRtkTest {

    /** The LoRa module's end of the pty pair: what the app wrote to it, and writes to the app. */
    private class Module(file: File) {
        private val output = FileOutputStream(file)
        private val got = ByteArrayOutputStream()

        init {
            val input = FileInputStream(file)
            // A daemon thread collects the app's writes as they arrive and does not keep the JVM
            // alive.
            thread(isDaemon = true) {
                val buf = ByteArray(512)
                while (true) {
                    // A failed read counts as end of stream and ends the thread.
                    val n = runCatching { input.read(buf) }.getOrDefault(-1)
                    if (n < 0) break
                    synchronized(got) { got.write(buf, 0, n) }
                }
            }
        }

        /**
         * Returns everything read since the last take and clears it in one locked step, so no byte
         * is lost or returned twice.
         */
        fun take(): ByteArray = synchronized(got) { got.toByteArray().also { got.reset() } }

        fun send(b: ByteArray) = output.write(b)
    }

    companion object {
        private val dir = Files.createTempDirectory("lora").toFile()
        /**
         * raw,echo=0 keeps both ends byte-transparent; link gives each pty a fixed name under dir:
         * app for the receiver, module for Module.
         */
        private val socat = ProcessBuilder("socat", "pty,raw,echo=0,link=$dir/app", "pty,raw,echo=0,link=$dir/module")
            .redirectErrorStream(true).redirectOutput(File(dir, "socat.log")).start()
        private val module: Module

        init {
            // The links may not exist right after start, so they are polled for up to 5 s.
            val end = System.currentTimeMillis() + 5000
            while (!(File(dir, "app").exists() && File(dir, "module").exists())) {
                check(System.currentTimeMillis() < end) { "socat made no pty pair" }
                Thread.sleep(20)
            }
            module = Module(File(dir, "module"))
        }

        @JvmStatic
        @AfterClass
        fun stopSocat() {
            // Waits for socat to exit, then removes the temp dir with its links and log.
            socat.destroy()
            socat.waitFor()
            dir.deleteRecursively()
        }
    }

    private val app = "$dir/app"
    private val gpio = DeviceInfoManager.getInstance().gpioController

    private fun radio(path: String, channel: Int, skyBaud: Int) = RtkConfigInfo.RadioConfigInfo.Builder()
        .setSerialPortPath(path).setRadioChannel(channel).setSkyBaudRate(skyBaud).setRecvBaudRate(115200).build()

    /**
     * Seven bytes whose fourth is the baud code and whose sixth is the channel's low byte, as the
     * setup test below checks; the other bytes are fixed.
     */
    private fun setupCommand(baudCode: Int, channel: Int) = bytes(0xc0, 0x03, 0x04, baudCode, 0x00, channel, 0x00)

    /** Waits until the module has been sent [command] [copies] times in a row, as the last thing. */
    private fun awaitCommand(command: ByteArray, copies: Int) {
        val seen = ByteArrayOutputStream()
        // The expected tail is the command repeated copies times, back to back.
        val tail = List(copies) { command.toList() }.flatten()
        until("setup command") {
            seen.write(module.take())
            // Everything taken is kept, so a command split over several reads still matches; only
            // the newest bytes are compared.
            seen.toByteArray().toList().takeLast(tail.size) == tail
        }
    }

    /** Answers the setup as the module does, then waits for the app to switch to receive mode. */
    private fun answerSetup() {
        // The module must still be in CONFIG mode when it answers.
        assertEquals(LoraMode.CONFIG, gpio.loraMode)
        module.send(bytes(0xc1, 0x03, 0x04))
        until("receive mode") { gpio.loraMode == LoraMode.RECEIVE }
        // Runs 300 ms of posted work after the switch, then discards what the module received, so
        // later takes see only new bytes.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS)
        module.take()
    }

    @Test
    fun radioSetsUpTheModuleThenDeliversItsFrames() {
        val callback = Recorder()
        val config = RtkConfigInfo.Builder().buildRadioRtk(radio(app, 23, 4800)).withDevice()
        RtkManager2.getInstance().startConnect(config, callback)

        // Baud 4800 gives code 0xe3 and channel 23 is 0x17; two copies show that the command
        // repeats while unanswered.
        awaitCommand(setupCommand(0xe3, 0x17), copies = 2)
        assertTrue(gpio.isLoraOpen)
        answerSetup()
        // Reads the receiver's private serial port to check that it reopened at the receive rate
        // of 115200 after setup.
        val port = RadioRtkReceiver::class.java.getDeclaredField("mSerialPort").apply { isAccessible = true }
        assertEquals(115200, (port.get(RadioRtkReceiver.getInstance()) as SerialPort).baudrate)

        val rtcm = bytes(0xD3, 0x00, 0x13, 0x3E, 0xD0, 0x0A)
        val bad = loraFrame(bytes(1, 2, 3)).also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        val station = stationFrame(stationData(0x12ab, 301234567, 1141234567, 85000, 0x13, 0x24, 0, 0))
        // Noise 0x55 0x00 and a frame with a broken CRC come first; only the good LoRa payload may
        // be delivered, and the station frame must produce a config with station info.
        module.send(bytes(0x55, 0x00) + bad + loraFrame(rtcm) + station)
        until("correction and station") { callback.data.isNotEmpty() && callback.configs.any { it.stationInfo != null } }

        assertEquals(listOf(RtkType.RADIO), callback.data.map { it.first })
        assertArrayEquals(rtcm, callback.data[0].second)
        assertTrue(1001 in callback.statuses)
        val info = callback.configs.last().stationInfo
        // The station's radio channel is 23, the channel from the config.
        assertEquals("12ab" to 23, info.stationId to info.radioChannel)
        assertEquals(30.1234567, info.lat, 1e-9)
        assertEquals(0, module.take().size) // the setup command is no longer sent
    }

    @Test
    fun hdRunsNtripAndRadioTogetherWithGgaToNtripOnly() {
        val rtcm = bytes(0xD3, 0x00, 0x04, 0x4C, 0xE0, 0x00, 0x80)
        Caster(rtcm).use { caster ->
            val callback = Recorder()
            val config = RtkConfigInfo.Builder()
                .buildHdRtk("127.0.0.1", caster.port, "MOUNT", "user", "pw", radio(app, 5, 9600)).withDevice()
            RtkManager2.getInstance().startConnect(config, callback)

            awaitCommand(setupCommand(0xe4, 0x05), copies = 1)
            answerSetup()
            val radioBytes = bytes(0xD3, 0x00, 0x02, 0x11)
            module.send(loraFrame(radioBytes))
            // A GGA at the same position as withDevice, sent once through the manager.
            val gga = GGAConfigTest.Builder().setLat(30.5).setLng(114.25).build().toGGA()
            RtkManager2.getInstance().sendGGA(gga)
            until("corrections from both") {
                callback.data.any { it.first == RtkType.NTRIP && it.second.contentEquals(rtcm) } &&
                    callback.data.any { it.first == RtkType.RADIO && it.second.contentEquals(radioBytes) }
            }

            // The caster's request must be a GET for the mount and contain the GGA, while the
            // module got nothing after setup, so GGA went to NTRIP only.
            assertTrue(caster.received.startsWith("GET /MOUNT ") && caster.received.contains(gga))
            assertEquals(0, module.take().size)
        }
    }

    @Test
    fun setupCommandCarriesTheBaudCodeAndTheChannelsLowByte() {
        // 2400 gives 0xe2, 9600 gives 0xe4 and 19200 gives 0x00; channel 300 is 0x12C, of which
        // only the low byte 0x2c is sent.
        for ((baud, channel, command) in listOf(
            Triple(2400, 1, setupCommand(0xe2, 0x01)),
            Triple(9600, 300, setupCommand(0xe4, 0x2c)),
            Triple(19200, 2, setupCommand(0x00, 0x02)),
        )) {
            // Each start replaces the previous connection with no stop in between.
            RtkManager2.getInstance().startConnect(RtkConfigInfo.Builder().buildRadioRtk(radio(app, channel, baud)).withDevice(), Recorder())
            awaitCommand(command, copies = 2)
        }
        // Stopped before the module answered: the setup command is no longer sent.
        RtkManager2.getInstance().stop()
        // Idling and sleeping lets the stop take effect, then take drops anything written just
        // before it; after 500 ms virtual and 200 ms real, nothing more may arrive.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(100)
        module.take()
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS)
        Thread.sleep(200)
        assertEquals(0, module.take().size)
    }

    @Test
    fun portThatCannotBeOpenedReports1002() {
        val callback = Recorder()
        // No file exists at this path, so the port cannot be opened and status 1002 must be
        // reported.
        RtkManager2.getInstance().startConnect(RtkConfigInfo.Builder().buildRadioRtk(radio("$dir/none", 1, 9600)).withDevice(), callback)
        until("status 1002") { 1002 in callback.statuses }
    }
}
