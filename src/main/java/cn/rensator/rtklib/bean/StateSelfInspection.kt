/*
 * Singleton that keeps the latest RTCM bytes and GGA sentence with their arrival times, checks
 * each against a simple format test, and holds the last ten reported integer states. Writing
 * rtcmStr or ggaStr stamps the matching time through its private setter, and toString joins
 * everything into one diagnostic line.
 */
package cn.rensator.rtklib.bean

import cn.rensator.rtklib.utils.getFormTime
import com.blankj.utilcode.util.GsonUtils
import java.util.Queue
import java.util.concurrent.ArrayBlockingQueue

object StateSelfInspection {

    val initState = 0
    val successState = 1
    val failState = 2



    var lastRTCMTime: Long = 0
        private set(value) {
            // The first sample only stores the time, since zero means none seen yet; later ones
            // take (gap + old average) / 2, so 1000 then 1600 gives (600 + 0) / 2 = 300.
            if (field != 0L) averageRTCMTime = (value - field + averageRTCMTime) / 2
            field = value
        }
    var lastGgaTime: Long = 0
        private set(value) {
            if (field != 0L) averageGgaTime = (value - field + averageGgaTime) / 2
            field = value
        }

    // The computed averages are discarded; these setters keep no value.
    private var averageRTCMTime: Long = 0
        set(value) {}
    private var averageGgaTime: Long = 0
        set(value) {}

    var rtcmStr: String = ""
        set(value) {
            lastRTCMTime = System.currentTimeMillis()
            field = value
        }
    var ggaStr: String = ""
        set(value) {
            lastGgaTime = System.currentTimeMillis()
            field = value
        }
    var accountInfo = ""
    /**
     * Fixed capacity of ten: once full, the oldest state makes room for the new one.
     */
    private val last10CorsState: Queue<Int> = ArrayBlockingQueue<Int>(10)

    var isFormRtcm: Int
        get() = if (rtcmStr.startsWith("[-45")) successState else failState
        private set(value) {}
    var isFormGGA: Int
        get() = if (ggaStr.endsWith("\r\n")) successState else failState
        private set(value) {}


    init {
        isFormGGA = initState
        isFormRtcm = initState
    }

    /**
     * Set once, when the object is first accessed, and never updated here.
     */
    var lastLogin = System.currentTimeMillis()

    fun setRtcmByte(byteArray: ByteArray) {
        rtcmStr = GsonUtils.toJson(byteArray)
    }
    fun offerState(state:Int) {
        if (!last10CorsState.offer(state)) {
            last10CorsState.poll()
            last10CorsState.offer(state)
        }
    }

    override fun toString(): String {
        return "lastRTCMTime:${lastRTCMTime.getFormTime()}, averageRTCMTime:${averageRTCMTime},isFormRtcm ${isFormRtcm}, rtcmStr ${rtcmStr}," +
                "lastggaTime:${lastGgaTime.getFormTime()}, averageGgaTime:${averageGgaTime}, isFormGga ${isFormGGA}, ggaStr ${ggaStr}," +
                "${GsonUtils.toJson(last10CorsState)},${accountInfo}"
    }


}
