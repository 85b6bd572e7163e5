package video.pose.app.lab

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import video.pose.app.lab.clock.SensorClockLab

/**
 * Lab receiver for the sensor-clock checks. It snapshots the intent's extras, passes them to
 * [SensorClockLab.request] and logs the result.
 */
class LabSensorClockReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION) return
        val extras = intent.extras
        // Null extras give an empty map, so the lab always receives a map.
        val snapshot = extras?.keySet().orEmpty().associateWith { key -> extras?.get(key) }
        val acceptance = SensorClockLab.request(context, snapshot)
        Log.i("PoseClockLab", "request $acceptance")
    }

    companion object {
        const val ACTION: String = "video.pose.app.lab.SENSOR_CLOCK"
    }
}
