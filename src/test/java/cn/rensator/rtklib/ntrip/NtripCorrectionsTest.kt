package cn.rensator.rtklib.ntrip

import cn.hd.hd_ags2.AppHost
import cn.hd.hd_ags2.MainActivity
import cn.rensator.blertk.BleRtkConnectionService
import cn.rensator.blertk.msg.msg_gnss
import cn.rensator.rtklib.RtkManager2
import com.blankj.utilcode.util.SPUtils
import java.net.ServerSocket
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

internal fun freePort() = ServerSocket(0).use { it.localPort }

/**
 * Debian's rtklib str2str as the NTRIP caster (user:pw, mount point MNT): bytes written to its input
 * go to the logged-in clients, and what a client sends (its GGA) comes back out of the input (-b 1).
 */
internal class Caster {
    val port = freePort()
    private val inPort = freePort()
    private val process = ProcessBuilder(
        "str2str", "-in", "tcpsvr://:$inPort", "-b", "1",
        "-out", "ntripc://user:pw@:$port/MNT:ident;RTCM 3.2;1004(1);2;GPS;NET;CHN;31.00;121.00;1;0;sw;none;B;N;9600;"
    ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    private val input = connectSoon(inPort)
    private val fromClients = StringBuilder()

    init {
        connectSoon(port).close()
    }

    private fun connectSoon(port: Int): Socket {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            try {
                return Socket("127.0.0.1", port)
            } catch (e: java.io.IOException) {
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(50)
            }
        }
    }

    fun source(password: String = "pw") =
        """{"address":"127.0.0.1","port":$port,"point":"MNT","account":"user","password":"$password"}"""

    fun stream(bytes: ByteArray) = input.getOutputStream().write(bytes)

    /** All the clients have sent so far. */
    fun received(): String {
        val stream = input.getInputStream()
        while (stream.available() > 0) fromClients.append(stream.read().toChar())
        return fromClients.toString()
    }

    fun close() {
        input.close()
        process.destroyForcibly().waitFor()
    }
}

internal const val GGA = "\$GPGGA,023634.00,3113.5400,N,12128.7000,E,4,12,0.8,15.2,M,8.1,M,1.0,0000*4F\r\n"

/** The receiver reports its location every half second until the condition holds. */
internal fun AppHost.locationsUntil(mac: String, condition: () -> Boolean): Boolean {
    var tick = 0
    return idleUntil(20_000) {
        if (tick++ % 25 == 0) receiverSends(mac, msg_gnss().apply { gnssData = "$GGA\$".toByteArray() })
        condition()
    }
}

/**
 * Alone in its class: BleRtkService's location collector outlives the service, so one left by an
 * earlier test in the same JVM would start the corrections a second time.
 */
@RunWith(RobolectricTestRunner::class)
class NtripCorrectionsTest {
    private val mac = "C0:FF:EE:00:05:01"
    private val caster = Caster()
    private val host = AppHost()

    @After
    fun tearDown() {
        BleRtkConnectionService.isUpdating = false
        RtkManager2.getInstance().stop()
        host.close()
        caster.close()
    }

    private fun corrections() = host.written(mac).filterIsInstance<msg_gnss>().map { it.gnssData!! }

    private fun count(message: String) = host.toFlutter.count { it == message }

    @Test
    fun storedSourceSendsGgaToTheCasterAndItsCorrectionsToTheReceiver() {
        SPUtils.getInstance().put("rtkConfigInfo", caster.source())
        host.connect("BR260-0005", mac)
        // Logged in (ICY 200 OK), and the receiver's GGA reaches the caster each second.
        assertTrue(host.locationsUntil(mac) { caster.received().split(GGA).size > 2 })
        assertTrue("0X20、201" in host.toFlutter)

        val block = ByteArray(1000) { (it * 7).toByte() }
        caster.stream(block)
        val chunks = mutableListOf<ByteArray>()
        assertTrue(host.idleUntil {
            chunks += corrections()
            chunks.takeLast(3).reduceOrNull { a, b -> a + b }.contentEquals(block)
        })
        assertEquals(listOf(485, 485, 30), chunks.takeLast(3).map { it.size })
        assertTrue(chunks.all { it.size <= 485 })

        // None while an update runs.
        BleRtkConnectionService.isUpdating = true
        val reads = count("0X20、10000")
        caster.stream(ByteArray(100) { 1 })
        assertTrue(host.idleUntil { count("0X20、10000") > reads })
        host.idleUntil(1000) { false }
        assertEquals(0, corrections().size)
        BleRtkConnectionService.isUpdating = false

        // The device name goes away: RtkManager2 stops, the client closes and no GGA follows.
        host.fromFlutter(MainActivity.DISCONNECT)
        assertTrue(host.idleUntil { "0X20、-132" in host.toFlutter })
        val sent = caster.received()
        host.idleUntil(2500) { false }
        assertEquals(sent, caster.received())
    }
}
