package cn.hd.hd_ags2

import android.os.Looper
import cn.rensator.blertk.BleRtkConnectionManager
import cn.rensator.blertk.BleRtkConnectionService
import cn.rensator.blertk.msg.BleRtkMessage
import cn.rensator.blertk.msg.BleRtkParse
import com.clj.fastble.BleManager
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.StringCodec
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The hosts' part, as Android and Flutter would do it: starts MainActivity (Robolectric binds its
 * services for real, robolectric.bindRealServices), plays the Dart side of the channel and the BLE receiver.
 */
class AppHost {
    val app = RuntimeEnvironment.getApplication().also {
        // AUTO mode asks the account API: point it at this machine, where nothing answers unless a
        // test starts the stand-in server.
        if (System.getProperty("rtk.api.baseUrl") == null) {
            System.setProperty("rtk.api.baseUrl", "http://127.0.0.1:${ServerSocket(0).use { s -> s.localPort }}")
        }
    }
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()

    /** Every message the app sent to Flutter, in order. */
    val toFlutter = CopyOnWriteArrayList<String>()
    private val dart = BasicMessageChannel(
        activity.flutterEngine.dartExecutor.dartSide, MainActivity.CHANNEL, StringCodec.INSTANCE
    ).also { it.setMessageHandler { message, _ -> toFlutter.add(message) } }

    init {
        idle()
    }

    /** The BLE service MainActivity bound. */
    val bleService: BleRtkConnectionService get() = BleRtkConnectionManager.bluetoothService!!

    fun fromFlutter(message: String) = dart.send(message)

    /** Runs the main looper for the given virtual time. */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS)

    /**
     * Runs the main looper until the condition holds, within the given time; virtual time keeps
     * pace with real time, which the app's background threads use.
     */
    fun idleUntil(millis: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (!condition() && System.currentTimeMillis() < end) {
            idle(20)
            Thread.sleep(20)
        }
        return condition()
    }

    /** A receiver comes into range and Flutter connects to it. */
    fun connect(name: String, mac: String) {
        BleManager.getInstance().putInRange(name, mac)
        fromFlutter("${MainActivity.CONNECT}、$mac")
        check(idleUntil { MainActivity.CONNECT_SUCCESS in toFlutter }) { "not connected" }
        idle(100)
    }

    /** Decodes what the app wrote to the receiver with the given MAC. */
    fun written(mac: String): List<BleRtkMessage> {
        val parse = BleRtkParse()
        return BleManager.getInstance().takeWritten(mac).flatMap { bytes ->
            bytes.toList().mapNotNull { parse.parse(it.toInt() and 0xFF)?.unPack() }
        }
    }

    fun receiverSends(mac: String, message: BleRtkMessage) =
        BleManager.getInstance().notifyData(mac, message.pack().encodePacket())

    /** Destroys the activity and lets the cancelled collectors finish, so the shared flows are free. */
    fun close() {
        controller.pause().stop().destroy()
        idle()
    }
}
