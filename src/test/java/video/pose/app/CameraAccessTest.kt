package video.pose.app

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.chat.createChannel

/** A channel made in talk has its roster's camera block read into the camera access cache when the app comes to the front. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class CameraAccessTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aNewChannelsRosterReachesTheAccessCache() {
        run.enrolled()
        run.call { run.graph.refreshAccount() }
        val chat = run.graph.chat.value!!
        val talk = chat.openTalk()
        run.call { createChannel(chat, talk, "Court 1", chat.creationIdentity()!!) }
        run.until { talk.model.value.groups.any { it.selected } }
        val group = run.call { chat.store.selection() }!!.groupId!!
        // Each return to the app sweeps this phone's channels at once.
        run.background()
        run.until { !run.graph.activityVisible.value }
        run.launch()
        run.until { run.graph.accessCache!!.snapshot().rosterOf(group) != null }
    }
}
