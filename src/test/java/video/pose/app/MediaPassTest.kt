package video.pose.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.control.PassResult

/** The media pass that the start and OriginalsWorker run over the mount: enrollment, control sync, uploads. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class MediaPassTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aPassEnrollsThePhoneAndTheNextSyncsControlWithTheServer() {
        run.enrolled()
        run.until { run.graph.view.value.setup == AppGraph.Setup.READY }
        // OriginalsWorker's pass runs with the app in the background, where the foreground's live lanes have stopped.
        run.background()
        run.until { !run.graph.existingControlBindings()!!.sync.running.get() }
        assertEquals(PassResult.Complete, run.call { run.graph.periodicOpportunity(run.graph.existingMount()!!) })
    }
}
