/*
 * Exercises the QX and CMCC receivers against the SDK classes. takeSentGga, feedRtcm and the
 * JniLib getters let the test read what was configured and sent, and push RTCM back. Connections
 * go either through RtkManager2.startConnect, which needs the auto device info that withAuto
 * attaches, or straight to the receiver singletons. In both cases main-looper idles run the posted
 * work, and each test stops what it started. The builder tests check how CMCC port names and auth
 * types are normalised, including under a Turkish default locale.
 */
package cn.rensator.rtklib

import cn.rensator.rtklib.api.RtkType
import cn.rensator.rtklib.receiver.CmccRtkReceiver
import cn.rensator.rtklib.receiver.QxRtkReceiver
import com.cmcc.sy.hap.sdk.JniLib
import com.cmcc.sy.hap.sdk.ServerPortEnum
import com.cmcc.sy.hap.sdk.SourceNodeEnum
import com.qxwz.sdk.core.RtcmSDKManager
import com.qxwz.sdk.types.KeyType
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QxCmccRtkTest {
    private val gga = "\$GPGGA,023456.00,3030.0000,N,12030.0000,E,1,12,0.8,10.0,M,0.0,M,,*6B"
    private val sdk = RtcmSDKManager.getInstance()
    private val builder = RtkConfigInfo.Builder()

    /** startConnect reads the device id and position of every config (BleRtkService sets them too). */
    private fun withAuto(config: RtkConfigInfo) = config.apply { autoConfigInfo = RtkConfigInfo.AutoConfigInfo("dev", 0.0, 0.0) }

    /** Waits for the next GGA the work thread forwards once a second (virtual clock). */
    private fun forwardedGga(take: () -> List<String>): String {
        // Advancing 1100 ms virtual moves past the once-a-second forwarding, then take is polled
        // until the SDK has received something.
        RtkManager2.getInstance().sendGGA(gga)
        advance(1100)
        val sent = mutableListOf<String>()
        // Results are accumulated across polls, since each take may return only part of what was
        // sent.
        idleUntil { sent += take(); sent.isNotEmpty() }
        return sent.first()
    }

    @Test
    fun qxSourceAuthsStartsForwardsGgaAndDeliversData() {
        val rec = RtkRecorder()
        // The key type given as the string DSK must arrive in the SDK as the DSK enum.
        RtkManager2.getInstance().startConnect(withAuto(builder.buildQxRtk("dev-q", "i208", "DSK", "qk", "qs")), rec)
        idleUntil { sdk.isStarted }
        val account = sdk.config.accountInfo
        assertEquals(listOf("dev-q", "i208", KeyType.QXWZ_SDK_KEY_TYPE_DSK, "qk", "qs"),
            listOf(account.deviceId, account.deviceType, account.keyType, account.key, account.secret))
        assertTrue(rec.statuses.contains(RtcmSDKManager.AUTH_OK))
        // The forwarded sentence gains a trailing CRLF.
        assertEquals("$gga\r\n", forwardedGga { sdk.takeSentGga() })
        sdk.feedRtcm(byteArrayOf(1, 2, 3))
        assertEquals(listOf(RtkType.QX to listOf<Byte>(1, 2, 3)), rec.data)
        RtkManager2.getInstance().stop()
        mainLooper.idle()
    }

    @Test
    fun cmccSourceSetsUpStartsForwardsGgaAndDeliversData() {
        val rec = RtkRecorder()
        // CGCS2000 and CMCC_ETPR here must become CMCC_PORT_A and UserInfoKind.ETPR in JniLib.
        val config = withAuto(builder.buildCmccRtk("dev-c", "cmcc.host", "CGCS2000", "NODE5", "cu", "cp", "CMCC_ETPR"))
        RtkManager2.getInstance().startConnect(config, rec)
        idleUntil { rec.statuses.contains(JniLib.STATUS_OK) }
        assertEquals(listOf(ServerPortEnum.CMCC_PORT_A, SourceNodeEnum.NODE5, JniLib.UserInfoKind.ETPR, "cu", "cp", "dev-c"),
            listOf(JniLib.getServerPort(), JniLib.getSourceNode(), JniLib.getUserInfoKind(),
                JniLib.getUser(), JniLib.getPassword(), JniLib.getDeviceId()))
        assertEquals("$gga\r\n", forwardedGga { JniLib.takeSentGga() })
        JniLib.feedRtcm(byteArrayOf(4, 5))
        assertEquals(listOf(RtkType.CMCC to listOf<Byte>(4, 5)), rec.data)
        RtkManager2.getInstance().stop()
        mainLooper.idle()
        // The same config starts it again after a stop.
        RtkManager2.getInstance().startConnect(config, rec)
        mainLooper.idle()
        assertEquals(JniLib.STATUS_OK, JniLib.getRtcmStatus())
        RtkManager2.getInstance().stop()
        mainLooper.idle()
    }

    @Test
    fun cmccPortNamesAndAuthType() {
        fun cmcc(port: String, authType: String?) =
            builder.buildCmccRtk("d", "h", port, "NODE1", "u", "p", authType).cmccConfigInfo
        // Names map case-sensitively: lowercase wgs84 and the unknown ITRF both fall back to
        // CMCC_PORT_A, while the exact names and the CMCC_PORT_* forms map to their own port.
        assertEquals(
            listOf("A", "A", "B", "B", "C", "C", "A", "A").map { ServerPortEnum.valueOf("CMCC_PORT_$it") },
            listOf("CGCS2000", "CMCC_PORT_A", "WGS84", "CMCC_PORT_B", "ITRF2008", "CMCC_PORT_C", "wgs84", "ITRF")
                .map { cmcc(it, "cmcc_etpr").serverPort })
        // The five-argument builder takes no port or auth type and defaults to CMCC_PORT_C and
        // cmcc_time_pool.
        val fiveArgs = builder.buildCmccRtk("d", "h", "NODE1", "u", "p").cmccConfigInfo
        assertEquals(ServerPortEnum.CMCC_PORT_C, fiveArgs.serverPort)
        assertEquals("cmcc_time_pool", fiveArgs.authType)
        // Null, empty and blank auth types all fall back to cmcc_time_pool.
        assertEquals(List(3) { "cmcc_time_pool" }, listOf(null, "", "  ").map { cmcc("CGCS2000", it).authType })
        val locale = Locale.getDefault()
        try {
            Locale.setDefault(Locale.forLanguageTag("tr"))
            assertEquals("cmcc_device_id", cmcc("CGCS2000", "CMCC_DEVICE_ID").authType)
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun cmccReceiverSetsNodeAndUserInfoPerAuthType() {
        val rec = RtkRecorder()
        // startReceive runs again for each type without a stop in between, so each call must
        // replace the earlier settings. rtcm_ap sets user and password but no device id, and
        // device_id sets only the device id. time_pool sets all three and uses NODE1 even though
        // the mount is NODE9.
        for ((authType, mount, expected) in listOf(
            Triple("cmcc_rtcm_ap", "NODE1", listOf(SourceNodeEnum.NODE1, JniLib.UserInfoKind.RTCM, "u", "p", null)),
            Triple("cmcc_device_id", "NODE6", listOf(SourceNodeEnum.NODE6, JniLib.UserInfoKind.DEVICE_ID, null, null, "d")),
            Triple("cmcc_time_pool", "NODE9", listOf(SourceNodeEnum.NODE1, JniLib.UserInfoKind.TIME, "u", "p", "d")))) {
            CmccRtkReceiver.getInstance().startReceive(builder.buildCmccRtk("d", "h", "WGS84", mount, "u", "p", authType), rec)
            mainLooper.idle()
            assertEquals(authType, expected, listOf(JniLib.getSourceNode(), JniLib.getUserInfoKind(),
                JniLib.getUser(), JniLib.getPassword(), JniLib.getDeviceId()))
        }
        CmccRtkReceiver.getInstance().stopReceive()
        mainLooper.idle()
    }

    @Test
    fun qxRestartIsSkippedForTheSameAccountWithin5s() {
        val rec = RtkRecorder()
        // Each start waits until the SDK reports started, so the comparisons see the config that
        // is in effect.
        fun start(key: String) {
            QxRtkReceiver.getInstance().startReceive(builder.buildQxRtk("dev-s", "i208", "AK", key, "sec"), rec)
            mainLooper.idle()
            idleUntil { sdk.isStarted }
        }
        start("k1")
        val first = sdk.config
        sdk.feedRtcm(byteArrayOf(9))
        Thread.sleep(50)
        start("k1")
        // Within 5 s, the same key must not restart, so the SDK keeps the very same config object.
        assertSame(first, sdk.config)
        // After 5100 ms virtual, the same key restarts and a new config object appears; a
        // different key restarts at once.
        advance(5100)
        start("k1")
        val second = sdk.config
        assertNotSame(first, second)
        start("k2")
        assertNotSame(second, sdk.config)
        assertEquals("k2", sdk.config.accountInfo.key)
        QxRtkReceiver.getInstance().stopReceive()
        mainLooper.idle()
    }
}
