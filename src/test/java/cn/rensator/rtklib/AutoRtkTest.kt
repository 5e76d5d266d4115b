/*
 * Drives the automatic account path end to end under Robolectric. A local HTTP server from
 * CorsAccountServer answers the account request on a free port, whose URL is published through the
 * rtk.api.baseUrl system property. RtkManager2 or RtkOldApi then turns the answer into an
 * RtkConfigInfo. RtkRecorder collects statuses, data and configs in CopyOnWriteArrayLists, so
 * other threads can write them while the test reads. idleUntil alternates main-looper runs with
 * short real sleeps, so both background work and posted callbacks make progress. Each test ends by
 * calling stop, so the singleton managers are idle when the next test starts.
 */
package cn.rensator.rtklib

import android.os.Looper
import cn.rensator.rtklib.api.IRtkApiCallback
import cn.rensator.rtklib.api.RtkOldApi
import cn.rensator.rtklib.api.RtkType
import com.cmcc.sy.hap.sdk.ServerPortEnum
import com.qxwz.sdk.core.RtcmSDKManager
import corsapi.CorsAccountServer
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Records what RtkManager2 and the receivers report. */
internal class RtkRecorder : IRtkCallback {
    val statuses = CopyOnWriteArrayList<Int>()
    val data = CopyOnWriteArrayList<Pair<RtkType, List<Byte>>>()
    val configs = CopyOnWriteArrayList<RtkConfigInfo>()
    override fun onStatus(status: Int) { statuses += status }
    /**
     * Copies the bytes into a List so that equality checks compare contents; a ByteArray compares
     * by identity.
     */
    override fun onData(type: RtkType, data: ByteArray) { this.data += type to data.toList() }
    override fun onRtkConfig(info: RtkConfigInfo) { configs += info }
}

/**
 * A getter, so each use fetches the shadow of the current main looper.
 */
internal val mainLooper get() = shadowOf(Looper.getMainLooper())

/**
 * Moves the looper's virtual clock forward by ms and runs whatever falls due; no real time passes.
 */
internal fun advance(ms: Long) = mainLooper.idleFor(ms, TimeUnit.MILLISECONDS)

/** Runs what is due on the main looper (virtual clock kept) until cond holds; 10 s real time at most. */
internal fun idleUntil(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // idle runs only tasks that are already due, so delayed posts still wait for advance; the
        // 5 ms sleep gives real threads time to post their results.
        mainLooper.idle()
        Thread.sleep(5)
    }
}

@RunWith(RobolectricTestRunner::class)
class AutoRtkTest {
    /**
     * The port is chosen once per class by binding port 0 and closing the socket at once, so the
     * number is free but nothing listens there; the base URL is set as a system property when the
     * companion is initialised.
     */
    companion object {
        /** The account API's port on this machine; a server listens on it only while a test runs one. */
        private val port = ServerSocket(0).use { it.localPort }
            .also { System.setProperty("rtk.api.baseUrl", "http://127.0.0.1:$it") }
    }

    @Test
    fun autoFetchesTheAccountAndConnectsQx() {
        // The server answers account type "1" with this appKey and appSecret; the asserts below
        // expect them as key and secret of a QX config with key type AK and device type i208.
        val server = CorsAccountServer.start(port, "1", """{"appKey":"ak1","appSecret":"as1"}""")
        val rec = RtkRecorder()
        try {
            RtkManager2.getInstance().startConnect(RtkConfigInfo.Builder().buildAutoRtk("dev-a", 30.5, 120.5), rec)
            // Polls until the QX SDK reports started; the request goes over a real socket, so real
            // time must pass, not only virtual time.
            idleUntil { RtcmSDKManager.getInstance().isStarted }
            val config = rec.configs.single()
            assertTrue(config.isAutoMode)
            assertEquals(listOf("dev-a", "i208", "AK", "ak1", "as1"), qx(config))
            assertEquals("ak1", RtcmSDKManager.getInstance().config.accountInfo.key)
            // Bytes fed into the SDK must reach the recorder unchanged and tagged QX.
            RtcmSDKManager.getInstance().feedRtcm(byteArrayOf(0xD3.toByte(), 0, 1))
            assertEquals(listOf(RtkType.QX to listOf(0xD3.toByte(), 0, 1)), rec.data)
        } finally {
            // Stopped in finally so a failed assert does not leave the singleton running into the
            // next test; idle runs the posted stop work before the server goes down.
            RtkManager2.getInstance().stop()
            mainLooper.idle()
            server.stop(0)
        }
    }

    @Test
    fun unreachableApiReportsMinus101AndRetriesAfter5s() {
        val rec = RtkRecorder()
        // No server listens on port, so the request fails, and the assert expects exactly one
        // -101.
        RtkManager2.getInstance().startConnect(RtkConfigInfo.Builder().buildAutoRtk("dev-u", 30.5, 120.5), rec)
        idleUntil { rec.statuses.isNotEmpty() }
        assertEquals(listOf(-101), rec.statuses)
        // 4900 ms virtual plus 300 ms real sleep shows that no retry comes before 5 s;
        // advance(100) then reaches the 5 s mark and a second -101 follows.
        advance(4900)
        Thread.sleep(300)
        mainLooper.idle()
        assertEquals(listOf(-101), rec.statuses)
        advance(100)
        idleUntil { rec.statuses.size == 2 }
        assertEquals(listOf(-101, -101), rec.statuses)
        assertTrue(rec.configs.isEmpty())
        RtkManager2.getInstance().stop()

        // Stopped while a request is out (a socket that never answers, then closes): neither its answer nor a retry follows.
        val late = RtkRecorder()
        // The socket is bound but never accepts, so the connection waits unanswered in the
        // backlog; leaving use closes it after stop.
        ServerSocket(port).use {
            RtkManager2.getInstance().startConnect(RtkConfigInfo.Builder().buildAutoRtk("dev-u", 30.5, 120.5), late)
            mainLooper.idle()
            RtkManager2.getInstance().stop()
        }
        // The real sleep lets the closed connection fail, then 6000 ms virtual passes the 5 s
        // retry delay; the fresh recorder must still be empty.
        Thread.sleep(1000)
        advance(6000)
        assertTrue(late.statuses.isEmpty())
    }

    @Test
    fun accountTypesBuildTheirConfigs() {
        // Starts a server for one account type, connects through RtkOldApi and returns the single
        // config it reports; any status throws, since every type below is expected to produce a
        // config.
        fun fetch(type: String, account: String): RtkConfigInfo {
            val server = CorsAccountServer.start(port, type, account)
            val got = CopyOnWriteArrayList<RtkConfigInfo>()
            try {
                RtkOldApi.getInstance().startConnect("dev-t", 30.5, 120.5, object : IRtkApiCallback {
                    override fun onRtkAccount(info: RtkConfigInfo) { got += info }
                    override fun onStatus(status: Int) = error("status $status for type $type")
                })
                idleUntil { got.isNotEmpty() }
                return got.single()
            } finally {
                RtkOldApi.getInstance().stop()
                server.stop(0)
            }
        }
        // Type "3" carries its own account type: 2 selects DSK, 1 selects AK and 0 an NTRIP
        // config, as the asserts below expect.
        fun three(accountType: Int) = fetch("3", """{"type":$accountType,"key":"k3","secret":"s3",
            "virtualDevice":"v3","virtualDeviceType":"vt3","expiration":1}""")
        val cmcc = """{"mount":"NODE3","username":"cu","password":"cp","domain":"cmcc.host","port":"WGS84"}"""

        // Type 0 takes device id and device type from the answer, while type 1 keeps the caller's
        // device id dev-t and gets i208 and AK.
        assertEquals(listOf("t0", "d0", "AK", "k0", "s0"),
            qx(fetch("0", """{"tempDeviceId":"t0","deviceType":"d0","ak":"k0","as":"s0"}""")))
        assertEquals(listOf("dev-t", "i208", "AK", "k1", "s1"), qx(fetch("1", """{"appKey":"k1","appSecret":"s1"}""")))
        // Type 2 maps chafenzhanghao and chafenmima to NTRIP user and password, against a fixed
        // caster host, port and mount.
        assertEquals(listOf("rtk.ntrip.qxwz.com", 8003, "RTCM32_GGB", "u2", "p2"),
            ntrip(fetch("2", """{"chafenzhanghao":"u2","chafenmima":"p2"}""")))
        assertEquals(listOf("v3", "vt3", "DSK", "k3", "s3"), qx(three(2)))
        assertEquals(listOf("v3", "vt3", "AK", "k3", "s3"), qx(three(1)))
        assertEquals(listOf("rtk.ntrip.qxwz.com", 8003, "RTCM32_GGB", "k3", "s3"), ntrip(three(0)))
        // Both CMCC types read the same answer: its port field WGS84 becomes CMCC_PORT_B, and the
        // type string in lower case becomes the auth type.
        for ((type, authType) in listOf("cmcc_sdk" to "cmcc_sdk", "CMCC_TIME_POOL" to "cmcc_time_pool")) {
            val c = fetch(type, cmcc).cmccConfigInfo
            assertEquals(listOf("dev-t", "cmcc.host", ServerPortEnum.CMCC_PORT_B, "NODE3", "cu", "cp", authType),
                listOf(c.deviceId, c.serverHost, c.serverPort, c.mountPoint, c.userName, c.password, c.authType))
        }
    }

    /**
     * Asserts that the config is QX and flattens its account fields in one fixed order, so a whole
     * config compares with a single assertEquals.
     */
    private fun qx(config: RtkConfigInfo) = config.qxConfigInfo.run {
        assertEquals(RtkType.QX, config.rtkType)
        listOf(deviceId, deviceType, keyType, key, secret)
    }

    /**
     * The same for NTRIP configs, in the order host, port, mount, user, password.
     */
    private fun ntrip(config: RtkConfigInfo) = config.ntripConfigInfo.run {
        assertEquals(RtkType.NTRIP, config.rtkType)
        listOf(serverHost, serverPort, mountPoint, userName, password)
    }
}
