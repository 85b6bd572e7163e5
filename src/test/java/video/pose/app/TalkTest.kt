package video.pose.app

import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import video.pose.app.chat.createChannel

/** Talk as AppGraph starts it at the mount: a channel created on this phone is made at the server and selected here. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class TalkTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    @Test fun aChannelCreatedInTalkIsMadeAtTheServerAndSelected() {
        run.enrolled()
        run.call { run.graph.refreshAccount() }
        val chat = run.graph.chat.value!!
        val talk = chat.openTalk()
        run.call { createChannel(chat, talk, "Court 1", chat.creationIdentity()!!) }
        val group = run.call { chat.selectedGroup() }!!
        val c = URL(run.server.url + "/media/v4/chat/group?group=$group").openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer " + run.graph.existingMount()!!.namespace.records.value!!.credential)
        assertTrue("\"name\":\"Court 1\"" in c.inputStream.readBytes().decodeToString())
    }
}
