package com.tortavik.lens.helpers

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.acos
import kotlin.math.sqrt

/**
 * Tilt of the device from the accelerometer: the angle in degrees between the screen's normal and
 * gravity, 0 when the device lies flat facing up and 90 when it stands upright.
 */
class DeviceAngleHelper(context: Context) : SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private var angle = 0f

    fun startListening() {
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    fun stopListening() {
        sensorManager.unregisterListener(this)
    }

    fun getAngle(): Float = angle

    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = event.values
        val gravity = sqrt(x * x + y * y + z * z)
        if (gravity > 0f) {
            angle = Math.toDegrees(acos((z / gravity).coerceIn(-1f, 1f).toDouble())).toFloat()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
