/*
 * Plays both hosts of the app from a script: each line names a command, and the when dispatches it
 * to the Flutter side, the BLE manager, the sensor shadow, the plugin channel or the camera
 * factory. After each line, runFor idles 100 ms and prints what is new. printed and logged are
 * cursors, so each Flutter message and plugin log is printed once, and macs limits write dumps to
 * receivers added by "range" lines.
 */
package cn.hd.hd_ags2

import android.hardware.Sensor
import android.hardware.SensorManager
import cn.rensator.blertk.msg.BleRtkMessage
import cn.rensator.blertk.msg.BleRtkPacket
import cn.rensator.blertk.msg.BleRtkPayload
import cn.rensator.blertk.msg.msg_gnss
import com.clj.fastble.BleManager
import com.ixvolin.mlkit_scanner.CameraViewFactory
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.lang.reflect.Modifier
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSensor

/**
 * Starts the app under Robolectric and plays its hosts: the Flutter side and the BLE receiver.
 * Reads the script named by -Dstart.input, one line each (see README.md), and prints every message
 * the app sends to Flutter ("flutter <- ...") and every packet it writes to a receiver ("mac <- ...").
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    private val sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
    /**
     * Registers shadow accelerometer and magnetic sensors on the manager, keyed by the names that
     * "sensor" lines use.
     */
    private val sensors = mapOf("accelerometer" to Sensor.TYPE_ACCELEROMETER, "magnetic" to Sensor.TYPE_MAGNETIC_FIELD)
        .mapValues { ShadowSensor.newInstance(it.value).also { sensor -> shadowOf(sensorManager).addSensor(sensor) } }
    private val ble = BleManager.getInstance()
    /**
     * Filled by "range" lines; runFor dumps writes only for these addresses.
     */
    private val macs = mutableSetOf<String>()

    /**
     * msg_gnss prints as text. Other messages list their instance fields by reflection, with byte
     * arrays shown as text.
     */
    private fun describe(message: BleRtkMessage): String = if (message is msg_gnss) {
        "msg_gnss ${String(message.gnssData!!)}"
    } else {
        message.javaClass.simpleName + message.javaClass.declaredFields.filter { !Modifier.isStatic(it.modifiers) }
            .joinToString(", ", " ") { field ->
                field.isAccessible = true
                "${field.name}=${field.get(message).let { if (it is ByteArray) String(it) else it }}"
            }
    }

    @Test
    fun run() {
        val host = AppHost()
        // Index of the next Flutter message to print.
        var printed = 0
        // How many plugin log entries have been printed already.
        var logged = 0
        // A channel on the Dart side, so invokeMethod reaches the app's native handler as a call
        // from Flutter would.
        val plugin = MethodChannel(host.activity.flutterEngine.dartExecutor.dartSide, "cn.hd.hd_ags2.flutter.call.native")
        val answer = object : MethodChannel.Result {
            override fun success(result: Any?) = println("plugin -> ok")
            override fun error(code: String?, message: String?, details: Any?) = println("plugin -> $code $message")
            override fun notImplemented() = println("plugin -> not implemented")
        }
        fun runFor(millis: Long) {
            // The condition is always false, so this idles for the full time given.
            host.idleUntil(millis) { false }
            while (printed < host.toFlutter.size) println("flutter <- ${host.toFlutter[printed++]}")
            // Prints the writes the host returns for each known address.
            for (mac in macs) host.written(mac).forEach { println("$mac <- ${describe(it)}") }
        }
        for (line in File(System.getProperty("start.input")).readLines().map { it.trim() }) {
            // Blank lines and lines starting with # are skipped.
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            // At most three words: the command, its target, and everything after as one argument.
            // In "nmea MAC $GPGGA,..." the whole sentence is words[2].
            val words = line.split(Regex("\\s+"), limit = 3)
            when (words[0]) {
                "flutter" -> host.fromFlutter(line.substringAfter(" ").trim())
                "range" -> ble.putInRange(words[1], words[2]).also { macs += words[2] }
                "refuse" -> ble.setConnectable(words[1], false)
                "lose" -> ble.breakLink(words[1])
                "nmea" -> host.receiverSends(words[1], msg_gnss().apply {
                    // The script writes CR and LF as the two-character escapes \r and \n; here
                    // they become real control bytes.
                    gnssData = words[2].replace("\\r", "\r").replace("\\n", "\n").toByteArray()
                })
                "packet" -> {
                    // The first field is the decimal message id, and the rest are hex payload
                    // bytes: "3 0A FF" gives id 3 with payload 0x0A, 0xFF.
                    val fields = words[2].split(" ")
                    val payload = fields.drop(1).map { it.toInt(16).toByte() }
                    val packet = BleRtkPacket().apply {
                        msgId = fields[0].toInt()
                        this.payload = BleRtkPayload(payload.size).also { p -> payload.forEach(p::add) }
                    }
                    // The encoded packet is delivered to the app as data notified from that
                    // address.
                    ble.notifyData(words[1], packet.encodePacket())
                }
                "sensor" -> shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(sensors.getValue(words[1])).setTimestamp(1)
                        .setValues(words[2].split(" ").map { it.toFloat() }.toFloatArray()).build()
                )
                "plugin" -> {
                    // As on a phone, the APK to install lies in the app's own storage.
                    val argument = if (words[1] != "installApk") words.getOrNull(2) else words.getOrNull(2)?.let {
                        // The APK is copied into filesDir, overwriting any file of the same name,
                        // and the copy's path is passed.
                        File(it).copyTo(File(host.app.filesDir, File(it).name), true).absolutePath
                    }
                    plugin.invokeMethod(words[1], argument, answer)
                    // Prints only the plugin log entries added since the last command.
                    ShadowLog.getLogsForTag(MyFlutterPlugins.TAG).drop(logged).forEach { println("log <- ${it.msg}"); logged++ }
                    shadowOf(host.app).nextStartedActivity?.let { println("android <- ${it.action} ${it.type} ${it.data}") }
                }
                "camera" -> host.activity.flutterEngine.platformViewsController.registry
                    .getFactory(CameraViewFactory.VIEW_TYPE).create(host.activity, 1, null).let {
                        println("camera -> ${it.view.javaClass.simpleName}")
                        it.dispose()
                    }
                "wait" -> runFor(words[1].toLong())
                else -> println("unknown command")
            }
            // Every command is followed by 100 ms of idling and a print of what it produced.
            runFor(100)
        }
        host.close()
    }
}
