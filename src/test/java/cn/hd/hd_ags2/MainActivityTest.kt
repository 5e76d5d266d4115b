package cn.hd.hd_ags2

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun flutterMessageIsAnsweredOnTheChannel() {
        val host = AppHost()
        host.fromFlutter(MainActivity.BEARING)
        assertEquals(listOf("0X15、0.0"), host.toFlutter)
        host.close()
    }
}
