/*
 * Sends commands through the sensor-clock lab broadcast while no run is going and reads the last
 * line the clock lab logs for each. A cancel with nothing to cancel and an unknown cmd each get a
 * fixed answer line.
 */
package video.pose.app.lab

import android.app.Application
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** The sensor-clock broadcast hands its extras to the clock lab and logs its answer: refusals for bad extras, a cancel with no run. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LabSensorClockReceiverTest {
    @Test fun theBroadcastIsAnsweredByTheClockLab() {
        val app = RuntimeEnvironment.getApplication()
        // Clears the log before each send and returns the newest PoseClockLab line, or null when
        // nothing was logged, so each answer is read alone.
        fun send(vararg extras: Pair<String, String>): String? {
            ShadowLog.clear()
            val intent = Intent(LabSensorClockReceiver.ACTION).setPackage(app.packageName)
            extras.forEach { (k, v) -> intent.putExtra(k, v) }
            app.sendBroadcast(intent)
            // Idling the main looper delivers the broadcast before the log is read.
            shadowOf(Looper.getMainLooper()).idle()
            return ShadowLog.getLogsForTag("PoseClockLab").lastOrNull()?.msg
        }
        assertEquals("request nothing to cancel", send("cmd" to "cancel"))
        // The refusal quotes the unknown cmd back inside its message.
        assertEquals("request refused: unknown cmd 'focus'", send("cmd" to "focus"))
    }
}
