package video.pose.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.support.SupportRole
import video.pose.app.support.SupportTurnState

/** Support as AppGraph builds it: a question is answered by the server's stream. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class SupportTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aQuestionGetsTheServersStreamedAnswer() {
        run.enrolled()
        val support = run.graph.support.controller
        support.open()
        run.until { support.state.value.loaded }
        support.send("How do I pair a second camera?")
        run.until { support.state.value.turns.lastOrNull()?.state == SupportTurnState.COMPLETED }
        assertEquals(SupportRole.ASSISTANT, support.state.value.turns.last().role)
    }
}
