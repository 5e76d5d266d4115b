/*
 * Checks under Robolectric that RtkManager2 saves each RTK config type to its cache and reads it
 * back with its fields. It also checks that an AUTO entry comes back as the config of the type it
 * resolved to, and that cache text which fails to parse gives no config or mode.
 */
package cn.rensator.rtklib

import cn.rensator.rtklib.api.RtkType
import cn.rensator.rtklib.sp.RtkParamerSp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RtkCacheTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The cache path is set before caching is turned on; RtkCallersTest shows that without a path
     * nothing is read back.
     */
    private val manager = RtkManager2.getInstance().initCachePath(context).setCache(true)
    private val build = RtkConfigInfo.Builder()

    @Test
    fun eachTypeIsCachedAndAutoComesBackWithItsRealType() {
        val radio = RtkConfigInfo.RadioConfigInfo.Builder().setRadioChannel(9).setSerialPortPath("/dev/x").build()
        val configs = listOf(
            build.buildQxRtk("dev", "dtype", "ktype", "key", "secret"),
            build.buildCmccRtk("dev", "host", "WGS84", "mnt", "user", "pw", null),
            build.buildCorsRtk("127.0.0.1", 2101, "MNT", "user", "pw"),
            build.buildRadioRtk(radio),
        )
        for (config in configs) {
            // Each save also replaces the stored mode, so getRtkMode follows the type saved last.
            manager.saveCache(config.rtkType, config)
            assertEquals(config.rtkType, manager.getRtkMode())
        }

        assertEquals("secret", manager.cacheConfig(RtkType.QX).qxConfigInfo.secret)
        val cmcc = manager.cacheConfig(RtkType.CMCC).cmccConfigInfo
        // The port is compared by its enum name.
        assertEquals(listOf("host", "mnt", "CMCC_PORT_B"), listOf(cmcc.serverHost, cmcc.mountPoint, cmcc.serverPort.name))
        val ntrip = manager.cacheConfig(RtkType.NTRIP)
        assertEquals(RtkType.NTRIP to 2101, ntrip.rtkType to ntrip.ntripConfigInfo.serverPort)
        val cachedRadio = manager.cacheConfig(RtkType.RADIO).radioConfigInfo.builder
        assertEquals(9 to "/dev/x", cachedRadio.radioChannel to cachedRadio.serialPortPath)

        // AUTO is saved with an NTRIP config, so it reads back flagged isAutoMode but with rtkType
        // NTRIP and the NTRIP host.
        manager.saveCache(RtkType.AUTO, build.buildCorsRtk("10.0.0.2", 8002, "AUTO", "a", "b"))
        assertEquals(RtkType.AUTO, manager.getRtkMode())
        val auto = manager.cacheConfig(RtkType.AUTO)
        assertTrue(auto.isAutoMode)
        assertEquals(RtkType.NTRIP to "10.0.0.2", auto.rtkType to auto.ntripConfigInfo.serverHost)
        // Starting AUTO again keeps that account until a new one is fetched.
        manager.startConnect(build.buildAutoRtk("dev", 30.5, 120.5), RtkRecorder())
        manager.stop()
        assertEquals(RtkType.AUTO, manager.getRtkMode())
        assertEquals(RtkType.NTRIP, manager.cacheConfig(RtkType.AUTO).rtkType)
        // setRtkMode changes only the mode; no HD config is saved here.
        manager.setRtkMode(RtkType.HD)
        assertEquals(RtkType.HD, manager.getRtkMode())
    }

    @Test
    fun cacheThatDoesNotParseGivesNoConfig() {
        val sp = RtkParamerSp.getInstance(context)
        // Text that is not JSON under the NTRIP key still gives a config of type NTRIP, but with a
        // null ntripConfigInfo.
        sp.putString(RtkParamerSp.RTK_NTRIP_INFO, "not json")
        val ntrip = manager.cacheConfig(RtkType.NTRIP)
        assertEquals(RtkType.NTRIP, ntrip.rtkType)
        assertNull(ntrip.ntripConfigInfo)
        // A real type that names no RtkType makes the whole AUTO config null, even though its info
        // "{}" parses.
        sp.putString(RtkParamerSp.RTK_AUTO_REAL_TYPE, "\"NOPE\"")
        sp.putString(RtkParamerSp.RTK_AUTO_INFO, "{}")
        assertNull(manager.cacheConfig(RtkType.AUTO))
        // A mode that fails to parse reads as no mode at all.
        sp.putString(RtkParamerSp.RTK_MODE, "{")
        assertNull(manager.getRtkMode())
    }
}
