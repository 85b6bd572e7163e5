package video.pose.app

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/** A video's comment thread from its card in the Chat tab's conversation: the card opens the take in the player at its thread. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class VideoThreadCardTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    // A tall screen, so the thread's rows show under the player.
    @Config(qualifiers = "w400dp-h1600dp")
    @Test fun aThreadsCardOpensTheTakeAtItsThreadWhereACommentIsAdded() {
        val (_, cam) = run.riderRun(copied = true)
        val rider = run.graph.existingMount()!!.deviceId
        val group = run.inCamChannel(cam)
        // The run filed in the channel, as the rider's plan files a run recorded while the channel is open.
        run.server.control.runPlaces["s1" to "r1"] = mapOf("channel" to group, "rider" to rider)
        // cam1's account comments on the take; the channel's video threads list its card.
        run.send("POST", "/media/v4/recordings/marks", cam, """{"v":"run-marks-v1","ops":[{"op":"create","riderId":"$rider","sessionId":"s1",
            "runId":"r1","id":"m2","cameraId":"cam1","streamId":"st1","sourcePtsUs":0,"text":"Heels down"}]}""".encodeToByteArray())
        run.until { "Chat" in run.text() }
        run.click("Chat")
        run.until(30_000) { "1 comments" in run.text() }
        run.click("1 comments")
        // The player opens on the take with its thread at the card's comment.
        run.until(30_000) { "Write a comment" in run.text() && "Heels down" in run.text() }
        run.click("Write a comment")
        var field = 0
        do run.type("Hips up", field++) while (runCatching { run.until(3_000) { "Send" in run.text() } }.isFailure)
        run.click("Send")
        run.until(30_000) { "Hips up" in run.text() && "Sending…" !in run.text() && "Comments · 2" in run.text() }
    }
}
