package video.pose.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.exit.ExitResult

/** Quitting the app (About > Quit) through AppGraph's AppExit and its ports. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class ExitTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun quittingAnIdleAppTurnsListeningOffAndFinishesTheTask() {
        val activity = run.launch()
        run.until { run.graph.chat.value != null }
        run.graph.appSettings.setTalkListen(true)
        assertEquals(ExitResult.Admitted, run.call { run.graph.exit(stopConfirmed = false) })
        assertTrue(activity.isFinishing)
        assertFalse(run.graph.appSettings.talkListen.value)
        // The admitted exit keeps its leases: a second quit finds nothing to take.
        assertTrue(run.graph.exitInFlight())
        assertEquals(ExitResult.TryAgain, run.call { run.graph.exit(stopConfirmed = false) })
    }
}
