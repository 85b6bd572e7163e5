package video.pose.app

import kotlinx.serialization.json.jsonPrimitive
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import kotlinx.serialization.json.JsonObject
import video.pose.app.ui.talk.talkMemberName
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.semantics.SemanticsNode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import video.pose.app.album.MarkDrawing

/** A comment written in the player's Comments on a take of this phone's album, through AppGraph's comment store and marks' sync to the server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class AlbumCommentTest {
    private val run = AppRun()

    @After fun stop() = run.stop()

    /** Opens the player on the take from its card in the Media tab's album, and its Comments. */
    private fun openComments() {
        run.until { "Media" in run.text() }
        run.click("Media")
        run.until { run.text().any { it.endsWith(" · Recorded") } }
        run.click(run.text().first { it.endsWith(" · Recorded") })
        run.until { "Comments" in run.text() }
        run.click("Comments")
    }

    @Test fun aCommentSentFromThePlayerWithNoChannelReachesTheServerWithItsThreadPartAndSettles() {
        run.riderRun(copied = true)
        // The player on the take, opened from its card in the Media tab's album (the server reports cam1's run recorded).
        openComments()
        run.until { "Write a comment" in run.text() }
        run.click("Write a comment")
        run.until { "Comment" in run.text() }
        // The composer's Comment field: the text field whose text turns its pill from Mark to Send.
        var field = 0
        do run.type("Hips up", field++) while (runCatching { run.until(3_000) { "Send" in run.text() } }.isFailure)
        run.click("Send")
        // The composer closes and the thread lists the comment.
        run.until { "Write a comment" in run.text() && "Hips up" in run.text() }

        // The marks' push carries the comment's thread part (its operation and anchor) to the server.
        // What the server keeps of each mark (its stand-in holds them privately): text and thread part.
        fun field(o: Any, name: String): Any? = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)
        val stored = { (field(field(run.server, "notes")!!, "marks") as List<*>).map { m ->
            m!!.javaClass.getMethod("getText").invoke(m) to m.javaClass.getMethod("getThread").invoke(m) as JsonObject? } }
        run.until(30_000) { stored().isNotEmpty() }
        val (text, thread) = stored().single()
        assertEquals("Hips up", text)
        assertEquals("moment", thread?.get("anchorScope")?.jsonPrimitive?.content)
        // No channel is open in talk: the take's own thread settles the comment, and the header counts it.
        run.until(30_000) { "Comments · 1" in run.text() && "Sending…" !in run.text() }
    }

    @Test fun aCommentHalfWrittenInThePlayerIsThereAgainWhenThePlayerOpensAgain() {
        run.riderRun(copied = true)
        openComments()
        run.until { "Write a comment" in run.text() }
        run.click("Write a comment")
        run.until { "Comment" in run.text() }
        var field = 0
        do run.type("Hips up", field++) while (runCatching { run.until(3_000) { "Send" in run.text() } }.isFailure)
        // The player closes with the comment unsent; opened again on the take, its composer holds the words.
        run.click("Back")
        run.until { "Comments" !in run.text() }
        openComments()
        run.until { "Write a comment" in run.text() }
        run.click("Write a comment")
        run.until { run.nodes().any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "Hips up" } }
    }

    /**
     * A comment another account left on cam2's angle of the run, tapped in the thread of cam1's take, switches the player to cam2's
     * take at the comment's frame (its last, 66 ms in).
     */
    @Config(qualifiers = "w400dp-h1600dp")
    @Test fun aCommentOnTheOtherCamerasAngleTappedSwitchesToThatAngleAtItsTime() {
        val (_, cam) = run.riderRun(copied = true, decodable = true)
        run.cameraRun(true, "cam2", decodable = true)
        val rider = run.graph.existingMount()!!.deviceId
        run.inCamChannel(cam)
        run.send("POST", "/media/v4/recordings/marks", cam, """{"v":"run-marks-v1","ops":[{"op":"create","riderId":"$rider","sessionId":"s1",
            "runId":"r1","id":"m2","cameraId":"cam2","streamId":"st-cam2","sourcePtsUs":66667,"text":"Heels down"}]}""".encodeToByteArray())
        openComments()
        run.until(30_000) { "Heels down" in run.text() && position() == 0f }
        run.click("Heels down")
        // Only cam2's take holds the comment's stream: cam1's can't be sought to it. The comments stay open.
        run.until(30_000) { position()?.let { it in 60f..70f } == true }
        assertTrue("Heels down" in run.text())
    }

    /** The take's seek bar's position, in ms; null while no take plays. */
    private fun position(): Float? = run.nodes().firstOrNull { "Seek" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        ?.config?.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.current

    // A tall screen, so the thread's rows show under the player.
    @Config(qualifiers = "w400dp-h1600dp")
    @Test fun anotherAccountsCommentOnTheTakeShowsInThePlayersThreadUnderItsMembersName() {
        val (_, cam) = run.riderRun(copied = true)
        val rider = run.graph.existingMount()!!.deviceId
        // cam1 has published its phone's name; the thread's lane: the channel open in talk, made by cam1's account, which
        // this phone joins.
        run.send("POST", "/media/v4/chat/phone", cam, """{"name":"Barn phone"}""".encodeToByteArray())
        val group = run.inCamChannel(cam)
        // The name the channel's Members sheet gives cam1.
        val talk = run.graph.chat.value!!.openTalk()
        run.until { talk.model.value.members.any { it.device == "cam1" && it.rosterName != null } }
        val name = talkMemberName(talk.model.value.members.first { it.device == "cam1" })
        // cam1's account comments on the take through the server's API; the player's thread fetches it on the lane.
        run.send("POST", "/media/v4/recordings/marks", cam, """{"v":"run-marks-v1","ops":[{"op":"create","riderId":"$rider","sessionId":"s1",
            "runId":"r1","id":"m2","cameraId":"cam1","streamId":"st1","sourcePtsUs":0,"text":"Heels down"}]}""".encodeToByteArray())
        openComments()
        run.until(30_000) { "Heels down" in run.text() && name in run.text() }
        check("cam1" !in run.text()) { run.text() }
        // This phone comments on the lane: once the server's thread holds it, the row settles and its author may edit it.
        run.click("Write a comment")
        var field = 0
        do run.type("Hips up", field++) while (runCatching { run.until(3_000) { "Send" in run.text() } }.isFailure)
        run.click("Send")
        run.until(30_000) { "Hips up" in run.text() && "Sending…" !in run.text() }
        val more = run.nodes().filter { "More" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        val button = generateSequence(more.last()) { it.parent }.first { SemanticsActions.OnClick in it.config }
        checkNotNull(button.config[SemanticsActions.OnClick].action).invoke()
        run.until { "Edit" in run.text() }
    }

    /** Taps the More of the thread's row showing [text], opening its menu. */
    private fun more(text: String) {
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        val more = { n: SemanticsNode -> "More" in n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        val shown = run.nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        val button = generateSequence(shown) { it.parent }.first { row -> row.all().any(more) }.all().first(more)
        checkNotNull(generateSequence(button) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action).invoke()
    }

    /**
     * Two members' comments on the take, cam1's on its angle and cam2's drawing on cam2's: Reply in each row's menu names its
     * author over the composer, and the drawing's menu, seen on cam1's take, offers Move here under cam2's angle's name.
     */
    @Config(qualifiers = "w400dp-h1600dp")
    @Test fun aReplyNamesEachMembersCommentsAuthorAndMoveHereNamesTheCamera() {
        val (_, cam) = run.riderRun(copied = true, decodable = true)
        val (_, shed) = run.cameraRun(true, "cam2", decodable = true)
        val rider = run.graph.existingMount()!!.deviceId
        run.send("POST", "/media/v4/chat/phone", cam, """{"name":"Barn phone"}""".encodeToByteArray())
        run.send("POST", "/media/v4/chat/phone", shed, """{"name":"Shed phone"}""".encodeToByteArray())
        val group = run.inCamChannel(cam)
        val code = Json.parseToJsonElement(run.send("POST", "/media/v4/chat/invite", cam, """{"group":"$group"}""".encodeToByteArray()))
            .jsonObject["invite"]!!.jsonObject["code"]!!.jsonPrimitive.content
        run.send("POST", "/media/v4/chat/join", shed, """{"code":"$code"}""".encodeToByteArray())
        val talk = run.graph.chat.value!!.openTalk()
        run.until(30_000) { talk.model.value.members.count { it.device in setOf("cam1", "cam2") && it.rosterName != null } == 2 }
        val (barn, shedName) = listOf("cam1", "cam2").map { d -> talkMemberName(talk.model.value.members.first { it.device == d }) }
        run.send("POST", "/media/v4/recordings/marks", cam, """{"v":"run-marks-v1","ops":[{"op":"create","riderId":"$rider","sessionId":"s1",
            "runId":"r1","id":"m2","cameraId":"cam1","streamId":"st1","sourcePtsUs":0,"text":"Heels down"}]}""".encodeToByteArray())
        val drawing = MarkDrawing(listOf(MarkDrawing.Shape.Arrow(100, 100, 500, 500))).encode()
        run.send("POST", "/media/v4/recordings/marks", shed, """{"v":"run-marks-v1","ops":[{"op":"create","riderId":"$rider","sessionId":"s1",
            "runId":"r1","id":"m3","cameraId":"cam2","streamId":"st-cam2","sourcePtsUs":0,"text":"Chin up","drawing":$drawing}]}""".encodeToByteArray())
        openComments()
        run.until(30_000) { listOf("Heels down", "Chin up", barn, shedName).all { it in run.text() } }

        more("Heels down")
        run.until { run.text().any { it.startsWith("Move here") } }
        run.clickLast("Reply")
        run.until { "Replying to $barn" in run.text() }
        more("Chin up")
        run.until { run.text().any { it.startsWith("Move here") } }
        // cam2's angle goes by its phone's generated name (PhoneNames).
        check("Move here (Swan)" in run.text()) { run.text() }
        run.clickLast("Reply")
        run.until { "Replying to $shedName" in run.text() }
    }

    // A tall screen, so the thread's rows show under the player.
    @Config(qualifiers = "w400dp-h1600dp")
    @Test fun anotherMembersCommentAddedWhileThePlayerIsOpenShowsThere() {
        val (me, cam) = run.riderRun(copied = true)
        val rider = run.graph.existingMount()!!.deviceId
        // The channel open in talk, made by cam1's account; the rider's plan filed run r1 in it.
        val group = run.inCamChannel(cam)
        val plan = URL(run.server.url + "/control/v4/state/objects").openConnection() as HttpURLConnection
        plan.requestMethod = "PUT"
        plan.doOutput = true
        plan.setRequestProperty("Authorization", "Bearer $me")
        plan.setRequestProperty("Content-Type", "application/json")
        plan.setRequestProperty("X-Pose-Run-Channel", group)
        plan.outputStream.use { it.write(("""{"key":{"writerDeviceId":"$rider","kind":"rider_plan","objectId":"{\"sessionId\":\"s1\",\"runId\":\"r1\"}"},""" +
            """"version":1,"content":"{}"}""").encodeToByteArray()) }
        check(plan.responseCode == 200) { plan.responseCode }
        openComments()
        run.until { "Write a comment" in run.text() }
        // cam1's account comments on the take while the player is open: the channel's feed brings it to the thread.
        run.send("POST", "/media/v4/recordings/marks", cam, """{"v":"run-marks-v1","ops":[{"op":"create","riderId":"$rider","sessionId":"s1",
            "runId":"r1","id":"m2","cameraId":"cam1","streamId":"st1","sourcePtsUs":0,"text":"Heels down"}]}""".encodeToByteArray())
        run.until { "Heels down" in run.text() }
    }
}
