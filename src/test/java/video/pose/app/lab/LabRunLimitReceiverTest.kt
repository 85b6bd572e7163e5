/*
 * Checks the run-limit lab broadcast against RiderControl's shared limits for new runs. Set and
 * countdown commands change them, an out-of-range value is refused, and the clear commands bring
 * back the default maximum and remove the countdown. Each broadcast idles the main looper so the
 * receiver has acted before the next assertion.
 */
package video.pose.app.lab

import android.app.Application
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import video.pose.app.rider.RiderControl

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LabRunLimitReceiverTest {
    /**
     * The limits live on RiderControl itself rather than on this test instance, so they are reset
     * after every test, even a failing one, so that later tests don't see them.
     */
    @After fun reset() {
        RiderControl.labMaxDuration(null)
        RiderControl.labCountdown(null)
    }

    private fun broadcast(cmd: String, seconds: Int? = null) {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(LabRunLimitReceiver.ACTION).setPackage(app.packageName).putExtra("cmd", cmd)
        // seconds is an Int extra and is added only when given, so the clear commands carry just
        // cmd.
        seconds?.let { intent.putExtra("seconds", it) }
        app.sendBroadcast(intent)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test fun theRunLimitBroadcastSetsAndClearsTheLimitsOfNewRuns() {
        broadcast("set", 30)
        broadcast("countdown", 3)
        assertEquals(30, RiderControl.newRunMaxDurationSeconds)
        assertEquals(3, RiderControl.labCountdownSelected)
        // A value outside the range is refused and leaves the limit as it was.
        broadcast("set", 2)
        assertEquals(30, RiderControl.newRunMaxDurationSeconds)
        broadcast("clear")
        broadcast("countdown_clear")
        // Clearing the maximum falls back to DEFAULT_MAX_DURATION_SECONDS, while clearing the
        // countdown leaves no selection at all.
        assertEquals(RiderControl.DEFAULT_MAX_DURATION_SECONDS, RiderControl.newRunMaxDurationSeconds)
        assertNull(RiderControl.labCountdownSelected)
    }
}
