package cn.hd.hd_ags2

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import kotlin.jvm.internal.Ref

/**
 * Caches the latest accelerometer and magnetometer vectors in the shared refs and recomputes
 * activity.bearing on every event that gives a rotation matrix.
 */
class NavigationSensorListener(
    private val accelerometerValues: Ref.ObjectRef<FloatArray>,
    private val magneticValues: Ref.ObjectRef<FloatArray>,
    private val activity: MainActivity
) :
    SensorEventListener {
    override fun onSensorChanged(event: SensorEvent?) {
        if (event != null && event.sensor?.type == Sensor.TYPE_ACCELEROMETER) {
            // Copied because the framework may reuse the event's values array.
            accelerometerValues.element = event.values.clone()
        } else if (event != null && event.sensor?.type == Sensor.TYPE_MAGNETIC_FIELD) {
            magneticValues.element = event.values.clone()
        }
        // Azimuth in degrees from the latest accelerometer and magnetometer readings
        val r = FloatArray(9)
        val values = FloatArray(3)
        // Until both sensors have reported (or in free fall) there is no matrix, and the last
        // bearing stands.
        if (!SensorManager.getRotationMatrix(r, null, accelerometerValues.element, magneticValues.element)) {
            return
        }
        SensorManager.getOrientation(r, values)
        // Azimuth radians become degrees in -180..180; 1.5708 rad gives 90.
        activity.bearing = Math.toDegrees(values[0].toDouble()).toFloat()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}
