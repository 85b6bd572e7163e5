package video.pose.app

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.robolectric.shadows.ShadowChoreographer
import video.pose.app.chat.createChannel

/**
 * A channel made in talk has its roster's camera block read into the camera access cache when the app comes to the
 * front; this phone's own access is seen in Settings and edited on the People tab's sheet, and reaches the channel.
 */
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

    @Test fun thisPhonesCameraAccessIsSeenInSettingsAndEditedOnThePeopleTab() {
        ShadowChoreographer.setPaused(true)
        // A signed-in phone in cam1's channel, whose roster the app has read.
        val (_, cam) = run.riderRun()
        val group = run.inCamChannel(cam)
        fun json(text: String) = Json.parseToJsonElement(text).jsonObject
        run.background()
        run.until { !run.graph.activityVisible.value }
        run.launch()
        run.until { run.graph.accessCache!!.snapshot().rosterOf(group)?.members?.containsKey("cam1") == true && "Devices" in run.text() }

        run.click("Devices")
        run.until { runCatching { run.click("Settings") }.isSuccess }
        run.until { "Recording" in run.text() }
        run.click("Recording")
        run.until { "Who can use this phone as a camera ›" in run.text() && "Everyone" in run.text() }
        run.click("Who can use this phone as a camera ›")
        // The sheet lists cam1 under its channel name; switching it off leaves the others (none) allowed.
        run.until { "Who can use this phone as a camera" in run.text() && "Mole" in run.text() }
        // The server is away as the choice is made: it is kept, and the sheet says it isn't sent yet.
        run.server.down()
        run.click("Mole")
        run.until { run.graph.accessStore!!.let { store -> run.call { store.current() } }?.mode == "SELECTED" }
        run.until { "Not yet sent to your channels." in run.text() }
        run.server.up()
        // The store's own pass publishes it once the server is back, and the sheet's notice clears as the roster holds it.
        run.until(60_000) { "Not yet sent to your channels." !in run.text() &&
            json(run.send("GET", "/media/v4/chat/group?group=$group", cam))["members"].toString().contains("\"mode\":\"SELECTED\"") }
        run.click("Done")
        run.until { runCatching { run.click("Settings") }.isSuccess }
        run.until { "Recording" in run.text() }
        run.click("Recording")
        run.until { "Selected members only · 0" in run.text() }
        // The channel's roster carries it once published.
        run.until { json(run.send("GET", "/media/v4/chat/group?group=$group", cam))["members"].toString().contains("\"mode\":\"SELECTED\"") }
    }
}
