package video.pose.app.ui

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlin.math.atan2

// A `LevelSource` backed by the gravity sensor, falling back to the accelerometer. Emits the roll in
// degrees, adjusted for the display rotation when the context is an Activity. If neither sensor
// exists, `start` returns a no-op and emits nothing.
class SensorLevelSource(private val context: Context) : LevelSource {
    override fun start(onRoll: (Float) -> Unit): () -> Unit {
        val manager = context.getSystemService(SensorManager::class.java) ?: return {}
        val sensor = manager.getDefaultSensor(Sensor.TYPE_GRAVITY)
            ?: manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            ?: return {} // no attitude sensor — emit nothing
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // Rotation is read on every event so device turns are reflected; a non-Activity
                // context assumes rotation 0.
                val display = (context as? Activity)?.windowManager?.defaultDisplay?.rotation ?: 0
                onRoll(rollDegrees(event.values[0], event.values[1], display))
            }
            override fun onAccuracyChanged(s: Sensor?, accuracy: Int) = Unit
        }
        // SENSOR_DELAY_UI gives a rate suited to on-screen updates.
        manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        // Callers must invoke this to unregister, or the listener keeps receiving events.
        return { manager.unregisterListener(listener) }
    }
}

/**
 * The roll in degrees (-180..180, 0 = upright) from gravity's [x] and [y] on the sensor axes, for a
 * display turned by [displayRotation] (a `Surface.ROTATION_*` quarter turn).
 */
fun rollDegrees(x: Float, y: Float, displayRotation: Int): Float {
    val raw = Math.toDegrees(atan2(x.toDouble(), y.toDouble())).toFloat() - displayRotation * 90f
    return ((raw + 540f) % 360f) - 180f
}

/** The gravity-sensor level source of this screen's context. */
@Composable
fun rememberLevelSource(): LevelSource {
    val context = LocalContext.current
    return remember(context) { SensorLevelSource(context) }
}
