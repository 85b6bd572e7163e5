package video.pose.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.exit.ExitResult
import video.pose.app.speech.SpeechSource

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

    @Test fun quittingStopsTheSpeechTranscripts() {
        run.launch()
        run.until { run.graph.chat.value != null && run.graph.existingMount() != null }
        val talk = run.graph.speechSurfaces()!!.talk
        val voice = SpeechSource.Chat("g1", 1, "m1")
        talk.setVisible(listOf(voice))
        assertEquals(ExitResult.Admitted, run.call { run.graph.exit(stopConfirmed = false) })
        // The stopped surface shows nothing any more, so a retry of the voice message asks nothing.
        talk.retry(voice)
        assertNull(talk.items.value[voice.key])
    }
}
