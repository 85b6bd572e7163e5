package video.pose.app.rider

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.AppRun
import video.pose.app.DirectoryOpenShadow
import video.pose.app.PoseApp
import video.pose.core.interval.IntervalEndReason
import video.pose.core.interval.IntervalStatus

/**
 * Interval recording as the app joins it: the rider AppGraph creates opens a session on a camera (this phone's own
 * camera graph, through the dispatcher and the camera's coordinator), begins a run the camera accepts, and ends it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class RiderSessionTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aRunBegunByTheRiderIsAcceptedByTheCameraAndEnded() {
        run.launch()
        run.until { run.graph.rider.value != null }
        val rider = run.graph.rider.value!!
        // Choosing the camera opens the session there.
        rider.choose(run.graph.existingMount()!!.deviceId)
        run.until { rider.view.value.canBegin }
        rider.begin()
        run.until(30_000) { rider.view.value.accepted && rider.view.value.runActive }
        rider.end()
        run.until(30_000) { !rider.view.value.runActive && rider.view.value.terminal != null }
        assertEquals(IntervalStatus.ENDED, rider.view.value.terminal)
        assertEquals(IntervalEndReason.RIDER_END, rider.view.value.endReason)
    }
}
