/*
 * Drives MainActivity's NTRIP commands through AppHost against the str2str Caster, reading each
 * status as a "0X20、status" message sent to Flutter. With no stored source, the connection falls
 * back to AUTO. Switching the source stores it and reconnects. A mount-point request sends the
 * caster's table both to Flutter and to a callback handed to RtkManager2.
 */
package cn.rensator.rtklib.ntrip

import cn.hd.hd_ags2.AppHost
import cn.hd.hd_ags2.MainActivity
import cn.hd.hd_ags2.R
import cn.rensator.rtklib.RtkManager2
import cn.rensator.rtklib.bean.MountPoint
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SPUtils
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NtripSourceTest {
    companion object {
        init {
            // AUTO asks the account API here, where nothing listens.
            System.setProperty("rtk.api.baseUrl", "http://127.0.0.1:${freePort()}")
        }
    }

    private val caster = Caster()
    private val host = AppHost()

    @After
    fun tearDown() {
        RtkManager2.getInstance().stop()
        host.close()
        caster.close()
    }

    @Test
    fun noStoredSourceStartsAuto() {
        val mac = "C0:FF:EE:00:05:02"
        // With no stored source, the connection is made in AUTO mode.
        SPUtils.getInstance().remove("rtkConfigInfo")
        host.connect("BR260-0005", mac)
        // The account API is not reachable here: AUTO reports it.
        assertTrue(host.locationsUntil(mac) { "0X20、-101" in host.toFlutter })
    }

    @Test
    fun switchingTheSourceStoresItAndReconnects() {
        // A wrong password makes the caster answer 401, reported as -301, yet the switch is still
        // toasted as successful.
        host.fromFlutter("${MainActivity.SWITCH_NTRIP}、${caster.source("bad")}")
        assertTrue(host.idleUntil { "0X20、-301" in host.toFlutter }) // the caster's 401
        assertEquals(host.app.getString(R.string.switchDataSourceSuccessful), ShadowToast.getTextOfLatestToast())
        host.fromFlutter("${MainActivity.SWITCH_NTRIP}、${caster.source()}")
        assertTrue(host.idleUntil { "0X20、201" in host.toFlutter })
        // The source is stored as the exact JSON that was sent.
        assertEquals(caster.source(), SPUtils.getInstance().getString("rtkConfigInfo"))
    }

    @Test
    fun mountPointListOfTheCasterGoesToFlutter() {
        // The expected point mirrors the ntripc line the Caster is started with.
        val point = MountPoint("STR", "MNT", "ident", "RTCM 3.2", "1004(1)", 2, "GPS", "NET", "CHN",
            31.0, 121.0, 1, 0, "sw", "none", "B", "N", 9600)
        host.fromFlutter("${MainActivity.MOUNT_POINTS}、127.0.0.1、${caster.port}")
        assertTrue(host.idleUntil { host.toFlutter.any { it.startsWith("${MainActivity.MOUNT_POINT_LIST}、") } })
        // Exactly one list message reaches Flutter, holding status 200 and the one point as JSON.
        assertEquals(listOf("${MainActivity.MOUNT_POINT_LIST}、" + GsonUtils.toJson(Response(200, listOf(point)))),
            host.toFlutter.filter { it.startsWith("${MainActivity.MOUNT_POINT_LIST}、") })

        // RtkManager2 hands the answer to its caller's callback.
        val answers = LinkedBlockingQueue<Response<List<MountPoint>>>()
        // The request runs on a worker thread, and its answer is awaited for at most ten seconds.
        thread {
            RtkManager2.getInstance().getNtripMountPoint(NtripRequestBean("127.0.0.1", caster.port),
                object : NtripInfoRequest.MountPointListCallBack {
                    override fun onPointList(list: Response<List<MountPoint>>) { answers += list }
                })
        }
        assertEquals(Response(200, listOf(point)), answers.poll(10, TimeUnit.SECONDS))
    }
}
