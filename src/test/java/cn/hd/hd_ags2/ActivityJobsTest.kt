package cn.hd.hd_ags2

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import com.ixvolin.mlkit_scanner.CameraPlatformView
import com.ixvolin.mlkit_scanner.CameraViewFactory
import com.otaliastudios.cameraview.CameraException
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.controls.Audio
import com.otaliastudios.cameraview.controls.Preview
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ActivityJobsTest {
    private val sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
    private val sensors = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD).map { type ->
        ShadowSensor.newInstance(type).also { shadowOf(sensorManager).addSensor(it) }
    }
    private val host = AppHost()

    @After
    fun tearDown() = host.close()

    @Test
    fun pluginLogsAndInstallsAnApk() {
        val answers = mutableListOf<Any?>()
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { answers += "ok" }
            override fun error(code: String?, message: String?, details: Any?) { answers += code }
            override fun notImplemented() { answers += "none" }
        }
        val channel = MethodChannel(host.activity.flutterEngine.dartExecutor.dartSide, "cn.hd.hd_ags2.flutter.call.native")
        channel.invokeMethod("printLog", "upload done", result)
        assertTrue(ShadowLog.getLogsForTag(MyFlutterPlugins.TAG).any { it.msg == "upload done" })

        val apk = File(host.app.filesDir, "update.apk").apply { writeText("apk") }
        channel.invokeMethod("installApk", apk.absolutePath, result)
        val intent = shadowOf(host.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://cn.hd.hd_ags2.fileprovider/files/update.apk", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        channel.invokeMethod("reboot", null, result)
        assertEquals(listOf("ok", "ok", "none"), answers)
    }

    @Test
    fun bearingComesFromTheSensors() {
        // Lying flat, magnetic north along the device's x axis: its top points west.
        for ((sensor, values) in sensors.zip(listOf(floatArrayOf(0f, 0f, 9.81f), floatArrayOf(22f, 0f, -40f)))) {
            shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1).build()
            )
        }
        host.fromFlutter(MainActivity.BEARING)
        assertEquals(-90.0, host.toFlutter.single().substringAfter("0X15、").toDouble(), 0.01)
    }

    @Test
    fun cameraViewIsCreatedOpenedByItsLifecycleAndDisposed() {
        shadowOf(host.app).grantPermissions(android.Manifest.permission.CAMERA)
        val factory = host.activity.flutterEngine.platformViewsController.registry.getFactory(CameraViewFactory.VIEW_TYPE)
        val platformView = factory.create(host.activity, 7, mapOf<String, Any>())
        val view = platformView.view as CameraView
        assertEquals(listOf(Preview.TEXTURE, Audio.OFF), listOf(view.preview, view.audio))
        val errors = AtomicInteger()
        view.addCameraListener(object : CameraListener() {
            override fun onCameraError(exception: CameraException) {
                errors.incrementAndGet()
            }
        })
        host.activity.setContentView(view)
        // The lifecycle resumed the view, so it tried to open a camera; the host has none.
        assertTrue(host.idleUntil(5_000) { errors.get() == 1 })

        var destroyed = false
        val view2 = object : CameraView(host.activity) {
            override fun destroy() {
                destroyed = true
                super.destroy()
            }
        }
        CameraPlatformView(view2, 8, null).dispose()
        assertTrue(destroyed)
    }
}
