package video.pose.app

import java.net.HttpURLConnection
import java.net.URL
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowChoreographer
import kotlinx.serialization.json.JsonNull
import video.pose.app.album.ClipKey
import video.pose.app.album.WatchSyncJson
import video.pose.app.album.WatchSync
import video.pose.app.album.WatchScene
import video.pose.app.album.WatchPicture
import video.pose.app.album.WatchJson
import video.pose.app.album.WatchAnchor
import video.pose.app.album.SyncReason
import video.pose.app.album.SyncPhase
import video.pose.app.album.SceneMode
import video.pose.app.album.SceneItem
import video.pose.app.album.MediaRef
import androidx.media3.ui.PlayerView
import android.view.ViewGroup
import android.view.View
import video.pose.app.album.OfflineAlbumClips
import video.pose.app.album.WatchNavTab
import video.pose.app.album.WatchRole
import video.pose.app.chat.ChatEnvelope
import video.pose.app.chat.join
import video.pose.app.ui.media.MediaNav
import video.pose.core.crypto.Crypto
import video.pose.core.util.toBase64

/** Watch together as AppGraph creates the room, in the channel open in talk, with another member driven by server calls. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class WatchTogetherTest {
    private val run = AppRun()

    @After fun stop() { MediaNav.inPublic = false; run.stop() }

    private fun other(method: String, path: String, body: String?, token: String?): String {
        val c = URL(run.server.url + "/media/v4" + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.encodeToByteArray()) }
        }
        return c.inputStream.use { it.readBytes().decodeToString() }
    }

    private fun String.json(): JsonObject = Json.parseToJsonElement(this).jsonObject

    /** Bob's channel Court 1 (Bob's phone named so), joined and open in talk; answers the channel and Bob's token. */
    private fun inBobsChannel(): Pair<String, String> {
        val bob = "dev_" + "b2".repeat(16)
        val key = Crypto.generateP256KeyPair()
        val token = other("POST", "/devices", """{"owner":"$bob","publicKeySpki":"${key.publicSpki.toBase64()}"}""", null).json()["token"]!!.jsonPrimitive.content
        other("POST", "/chat/phone", """{"name":"Bob's phone"}""", token)
        val group = other("POST", "/chat/groups", """{"name":"Court 1","requestId":"r1"}""", token).json()["group"]!!.jsonPrimitive.content
        val code = other("POST", "/chat/invite", """{"group":"$group"}""", token).json()["invite"]!!.jsonObject["code"]!!.jsonPrimitive.content

        run.enrolled()
        run.call { run.graph.refreshAccount() }
        val talk = run.graph.chat.value!!.openTalk()
        run.call { join(talk, code) }
        run.until { talk.model.value.groups.any { it.id == group && it.selected } }
        return group to token
    }

    @Test fun aRoomStartedHereIsLedByThisPhoneUntilAnotherMemberTakesItOver() {
        val bob = "dev_" + "b2".repeat(16)
        val (group, token) = inBobsChannel()

        run.until { run.graph.albumParts != null }
        val room = run.graph.albumParts!!.watch
        assertTrue(run.call { room.start() })
        run.until { room.view.value.presenting }
        val session = other("GET", "/recordings/watch?group=$group", null, token).json()["session"]!!.jsonObject
        assertEquals(run.graph.existingMount()!!.deviceId, session["leader"]!!.jsonPrimitive.content)

        val id = session["id"]!!.jsonPrimitive.content
        other("POST", "/recordings/watch/$id/claim", """{"v":"watch-v3","expectedPresenterEpoch":${session["presenterEpoch"]!!.jsonPrimitive.content}}""", token)
        run.until { room.view.value.let { it.role == WatchRole.FOLLOWER && it.leader == bob } }
    }

    /** The player on a take of this phone's album starts watching together with the take as the room's scene, and Stop presenting ends the room. */
    @Test fun thePlayerStartsAndStopsWatchingTogetherOnItsTake() {
        val (group, token) = inBobsChannel()
        // Run r1 of the paired cam1, copied to this phone.
        run.cameraRun(copied = true)
        val mount = run.graph.existingMount()!!
        val clips = run.graph.albumParts!!.clips
        run.until { clips.clips.value.any { it.key == ClipKey("s1", "r1") } }

        val session = presentedTake(group, token)
        assertEquals(mount.deviceId, session["leader"]!!.jsonPrimitive.content)
        assertTrue("st1" in session.toString())

        run.click("Stop presenting")
        run.until { "Watch together" in run.text() }
        run.until { other("GET", "/recordings/watch?group=$group", null, token).json()["session"] is JsonNull }
    }

    /** Presenting, a switch of the Talk channel (this phone joins Bob's Court 2) ends the room here, and Bob sees it away. */
    @Test fun aSwitchOfTheTalkChannelEndsTheRoomPresentedHere() {
        val (group, token) = inBobsChannel()
        run.cameraRun(copied = true)
        run.until { run.graph.albumParts!!.clips.clips.value.any { it.key == ClipKey("s1", "r1") } }
        presentedTake(group, token)

        val court2 = other("POST", "/chat/groups", """{"name":"Court 2","requestId":"r2"}""", token).json()["group"]!!.jsonPrimitive.content
        val code = other("POST", "/chat/invite", """{"group":"$court2"}""", token).json()["invite"]!!.jsonObject["code"]!!.jsonPrimitive.content
        val talk = run.graph.chat.value!!.openTalk()
        run.call { join(talk, code) }
        run.until { talk.model.value.groups.any { it.id == court2 && it.selected } }
        run.until { "Watch together" in run.text() }
        run.until { other("GET", "/recordings/watch?group=$group", null, token).json()["session"]!!.jsonObject["away"]!!.jsonPrimitive.content == "true" }
    }

    /**
     * Presenting, Compare opened from the player over two takes is the room's scene, its load reported to the room, and the
     * room's sync armed once Bob, following, is ready.
     */
    @Test fun aCompareOpenedWhilePresentingIsTheRoomsScene() {
        val (group, token) = inBobsChannel()
        val id = presentedTwoAngles(group, token)["id"]!!.jsonPrimitive.content
        fun room() = other("GET", "/recordings/watch?group=$group", null, token).json()["session"]!!.jsonObject
        other("POST", "/recordings/watch/$id/ready", """{"v":"watch-v3","syncEpoch":0,"reportSeq":1,"state":"ready","progressPct":null}""", token)

        compareBeside()
        val me = run.graph.existingMount()!!.deviceId
        run.turning { room().let { r -> r["target"].toString().let { "\"compare\"" in it && "st-cam2" in it } && r["sync"] is JsonObject && "\"$me\"" in r["participants"].toString() } }

        // Compare's Play goes out as the room's play (Bob ready at its epoch, the panes play); its Pause as the room's pause.
        fun sync() = room()["sync"]!!.jsonObject
        run.click("Play")
        run.turning { sync()["desiredPlaying"]!!.jsonPrimitive.content == "true" }
        other("POST", "/recordings/watch/$id/ready", """{"v":"watch-v3","syncEpoch":${sync()["epoch"]!!.jsonPrimitive.content},"reportSeq":2,"state":"ready","progressPct":null}""", token)
        run.turning { "Pause" in run.text() }
        run.click("Pause")
        run.turning { sync().let { it["desiredPlaying"]!!.jsonPrimitive.content == "false" && it["phase"]!!.jsonPrimitive.content == "paused" } }
    }

    /** Run r1 filmed by cam1 and cam2, both copied here, presented from the player on cam1's take; answers the room. */
    private fun presentedTwoAngles(group: String, token: String): JsonObject {
        run.cameraRun(true, "cam1", decodable = true)
        run.cameraRun(true, "cam2", decodable = true)
        val clips = run.graph.albumParts!!.clips as OfflineAlbumClips
        run.until { run.call { clips.reload() }; clips.clips.value.any { it.key == ClipKey("s1", "r1") && it.angles.size == 2 } }
        return presentedTake(group, token)
    }

    /** The player's Compare with cam2's take picked beside the open one. */
    private fun compareBeside() {
        run.click("Compare")
        run.turning { run.nodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == "compare-option-1" } }
        run.nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == "compare-option-1" }.config[SemanticsActions.OnClick].action!!.invoke()
        run.turning { "Selected" in run.text() }
        run.clickLast("Compare")
    }

    /** Presenting, Compare opened from the player and closed with Back: the room shows the player's take again, as Bob sees it. */
    @Test fun aPresenterBackFromCompareHasTheRoomShowItsTakeAgain() {
        val (group, token) = inBobsChannel()
        presentedTwoAngles(group, token)
        fun target() = other("GET", "/recordings/watch?group=$group", null, token).json()["session"]!!.jsonObject["target"].toString()

        compareBeside()
        run.turning { "\"compare\"" in target() }

        // Back on the player, still presenting: the room's scene is its take at cam1's stream once more.
        run.click("Back")
        run.turning { "Stop presenting" in run.text() && target().let { "\"single\"" in it && "st1" in it } }
    }

    /** Following Bob, the Compare Bob opens over two takes opens here, and it plays and seeks as Bob's sync says. */
    @Test fun aCompareThePresenterOpensOpensHereAndFollowsItsPlayAndSeek() {
        val (group, token) = inBobsChannel()
        run.cameraRun(true, "cam1", decodable = true)
        run.cameraRun(true, "cam2", decodable = true)
        val clips = run.graph.albumParts!!.clips as OfflineAlbumClips
        run.until { run.call { clips.reload() }; clips.clips.value.any { it.key == ClipKey("s1", "r1") && it.angles.size == 2 } }
        val starts = listOf("cam1", "cam2").map { cam -> run.call { clips.open(ClipKey("s1", "r1"), cam) }!!.use { it.sources.single()!!.startUs } }
        val session = presentedTake(group, token)
        val id = session["id"]!!.jsonPrimitive.content
        other("POST", "/recordings/watch/$id/claim", """{"v":"watch-v3","expectedPresenterEpoch":${session["presenterEpoch"]!!.jsonPrimitive.content}}""", token)
        run.turning { "Following Bob's phone" in run.text() }

        // Bob opens Compare over cam1's and cam2's takes of r1, paused at their start: it opens here.
        val now = System.currentTimeMillis()
        val scene = WatchScene(SceneMode.COMPARE, listOf("cam1" to "st1", "cam2" to "st-cam2").mapIndexed { i, (cam, stream) ->
            SceneItem(MediaRef.Run(run.graph.existingMount()!!.deviceId, "s1", "r1"), WatchAnchor(cam, stream, starts[i], false, 1f, now))
        }, 0, 0L, WatchPicture())
        fun bob(sync: WatchSync?, expected: Long) = other("PUT", "/recordings/watch/$id", """{"v":"watch-v3","presenterEpoch":2,"contentEpoch":2,""" +
            """"target":${WatchJson.sceneJson(scene)},"away":false""" + (sync?.let { ""","sync":${WatchSyncJson.syncJson(it)},"expectedSyncEpoch":$expected""" } ?: "") + "}", token)
        bob(null, 0)
        run.turning { run.text().count { it == "Run" } == 2 && "Preparing" !in run.text() && "Play" in run.text() }

        // Bob plays from the start: this phone's panes play; Bob seeks to the second frame, paused: they stand there.
        bob(WatchSync(1, SyncPhase.SCHEDULED, true, 0L, 1f, System.currentTimeMillis() + 300, System.currentTimeMillis(), emptyList(), emptyList(), SyncReason.PLAY), 0)
        run.turning { "Pause" in run.text() }
        bob(WatchSync(2, SyncPhase.PAUSED, false, 33_333L, 1f, null, System.currentTimeMillis(), emptyList(), emptyList(), SyncReason.SEEK), 1)
        run.turning { "Play" in run.text() && shownMs().let { it.size == 2 && it.all { ms -> ms in 20L..50L } } }
    }

    /** Where each player on screen is, in ms. */
    private fun shownMs(): List<Long> = run.roots.flatMap { players(it.view) }.mapNotNull { it.player?.currentPosition }

    private fun players(view: View): List<PlayerView> = (view as? PlayerView)?.let(::listOf)
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { players(g.getChildAt(it)) } }.orEmpty()

    /** Outside a call, the take Bob takes over is followed by the clip player alone (one Leave), its strip naming Bob. */
    @Test fun aTakeAnotherMemberTakesOverIsFollowedByTheClipPlayerAloneUnderThePresentersName() {
        val (group, token) = inBobsChannel()
        run.cameraRun(copied = true)
        run.until { run.graph.albumParts!!.clips.clips.value.any { it.key == ClipKey("s1", "r1") } }
        val session = presentedTake(group, token)

        other("POST", "/recordings/watch/${session["id"]!!.jsonPrimitive.content}/claim",
            """{"v":"watch-v3","expectedPresenterEpoch":${session["presenterEpoch"]!!.jsonPrimitive.content}}""", token)
        run.until { "Following Bob's phone" in run.text() }
        assertEquals(1, run.text().count { it == "Leave" })
    }

    /**
     * The review's and Public's folders are the room's navigation: those this phone opens while it presents reach the room,
     * and once Bob takes over, those Bob opens (in its review, then in Public) open here under the chip naming Bob; Detach
     * stays where it is, Follow returns to Bob's place.
     */
    @Test fun theLibraryPresentsItsFoldersAndFollowsThePresentersUnderTheChip() {
        val (group, token) = inBobsChannel()
        // Court 1's library holds Bob's folder Drills, this phone's Public its folder Serves.
        fun folder(id: String, name: String) = """{"v":"library-v1","ops":[{"kind":"folder.create","opId":"o-$id","id":"$id","parentId":null,"name":"$name"}]}"""
        other("POST", "/library/$group/ops", folder("fld_00000000000000d1", "Drills"), token)
        run.send("POST", "/media/v4/library/demos/ops", run.graph.existingMount()!!.namespace.records.value!!.credential!!,
            folder("fld_00000000000000e1", "Serves").encodeToByteArray())
        run.call { run.graph.library(false)!!.prefetch(listOf(group, "demos")) { true } }
        val room = run.graph.albumParts!!.watch
        assertTrue(run.call { room.start() })
        launched()
        val media = run.nodes().last { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Media" } }
        generateSequence(media) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()

        // Presenting, the folder opened and the review's root are the room's nav.
        run.until { "Drills" in run.text() }
        run.click("Drills")
        run.until { nav(group, token) == """{"tab":"review","path":["fld_00000000000000d1"]}""" }
        run.click("All")
        run.until { nav(group, token) == """{"tab":"review","path":[]}""" }

        // Bob takes over and opens Drills, then Public's Serves: this phone's library follows, the chip naming Bob.
        val session = other("GET", "/recordings/watch?group=$group", null, token).json()["session"]!!.jsonObject
        val id = session["id"]!!.jsonPrimitive.content
        other("POST", "/recordings/watch/$id/claim", """{"v":"watch-v3","expectedPresenterEpoch":${session["presenterEpoch"]!!.jsonPrimitive.content}}""", token)
        fun bobOpens(tab: String, path: String) = other("PUT", "/recordings/watch/$id",
            """{"v":"watch-v3","presenterEpoch":2,"contentEpoch":1,"target":null,"away":false,"nav":{"tab":"$tab","path":[$path]}}""", token)
        bobOpens("review", "\"fld_00000000000000d1\"")
        run.until { "All" in run.text() && "Following " in run.text() && "Bob's phone" in run.text() }
        bobOpens("demos", "\"fld_00000000000000e1\"")
        run.until { "Nothing here yet" in run.text() && "Serves" in run.text() && "Bob's phone" in run.text() }

        // Detached, this phone stays in Serves as Bob goes back to the review's root; Follow goes there too.
        run.click("Detach")
        run.until { "Not following " in run.text() }
        bobOpens("review", "")
        // The looper turned a few times once the room has Bob's move, as following it would take.
        var turns = 0
        run.until { room.view.value.nav?.tab == WatchNavTab.REVIEW && ++turns > 5 }
        assertTrue("Nothing here yet" in run.text())
        run.click("Follow")
        run.until { "Public" in run.text() && "Drills" in run.text() && "Following " in run.text() }
    }

    /** The app from its start past the sign-in gate. */
    private fun launched() {
        // Frames come as the looper's clock is idled, not at once: the sign-in gate animates without end.
        ShadowChoreographer.setPaused(true)
        run.launch()
        run.until { "Record" in run.text() || "Continue without an account" in run.text() }
        if ("Record" !in run.text()) run.click("Continue without an account")
        run.until { "Record" in run.text() }
    }

    /** The app from its start, with take r1 opened from Talk and presented by its Watch together; answers the room Bob sees. */
    private fun presentedTake(group: String, token: String): JsonObject {
        launched()
        run.graph.chat.value!!.openTalk().actions.openRun(ChatEnvelope.Run("s1", "r1", "cam1"))
        run.until { "Watch together" in run.text() }
        run.click("Watch together")
        run.until { "Watching together" in run.text() && "Stop presenting" in run.text() }
        // The room Bob sees is led by this phone and shows the take at cam1's stream.
        run.until { other("GET", "/recordings/watch?group=$group", null, token).json()["session"].let { it is JsonObject && "\"r1\"" in it.toString() } }
        return other("GET", "/recordings/watch?group=$group", null, token).json()["session"]!!.jsonObject
    }

    /** The room's nav as Bob reads it. */
    private fun nav(group: String, token: String): String =
        other("GET", "/recordings/watch?group=$group", null, token).json()["session"]!!.jsonObject["nav"].toString()
}
