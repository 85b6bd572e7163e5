package video.pose.app

import android.media.AudioManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.ui.PlayerView
import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.RtcEngineConfig
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowChoreographer
import video.pose.app.album.AlbumCopyWorker
import video.pose.app.album.ClipKey
import video.pose.app.album.Copy
import video.pose.app.album.CopyKey
import video.pose.app.album.OfflineAlbumClips
import video.pose.app.album.MediaRef
import video.pose.app.album.SceneItem
import video.pose.app.album.SceneMode
import video.pose.app.album.WatchAnchor
import video.pose.app.album.WatchJson
import video.pose.app.album.WatchPicture
import video.pose.app.album.WatchScene
import video.pose.app.album.WatchSyncJson
import video.pose.app.album.PresenterSync
import video.pose.app.album.demos.DemoCopyStatus
import video.pose.app.album.demos.DemoRunSource
import video.pose.app.ui.media.publishRunToPublic
import video.pose.app.calls.CallActivity
import video.pose.app.calls.SessionPhase
import video.pose.app.media.playback.PlayerSound
import video.pose.app.media.playback.WATCH_IN_CALL_GAIN

/**
 * Watching together inside the call of a channel, cam1's (its phone stood in by requests to the replacement server): a
 * take cam1 presents is followed here (its sound at the call's gain), and Present > Video presents a take of this phone's on the call's stage.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class CallWatchTest {
    private val run = AppRun()
    private lateinit var cam: String
    private lateinit var group: String

    @After fun stop() = run.stop()

    private fun cam(method: String, path: String, body: String? = null): JsonObject =
        Json.parseToJsonElement(run.send(method, "/media/v4$path", cam, body?.encodeToByteArray())).jsonObject

    /**
     * cam1's take of this phone's run r1 (decodable, kept here), in channel Court 1, open in Talk: cam1's, joined here, or
     * with [made], made here from the Chat tab, which cam1's account then joins.
     */
    private fun inCamChannel(made: Boolean = false) {
        run.callsProcess()
        val (me, token) = run.riderRun(copied = true, decodable = true)
        cam = token
        if (!made) group = run.inCamChannel(cam)
        // Frames come as the looper's clock is idled, not at once: Home and the Chat tab ask for them without end.
        ShadowChoreographer.setPaused(true)
        run.launch()
        run.until { "Chat" in run.text() }
        if (!made) return
        run.click("Chat")
        run.until { "New Channel" in run.text() }
        run.click("New Channel")
        run.until { "Create" in run.text() }
        run.type("Court 1")
        run.click("Create")
        run.until { run.call { run.graph.chat.value!!.selectedGroup() } != null }
        group = run.call { run.graph.chat.value!!.selectedGroup() }!!
        val code = Json.parseToJsonElement(run.send("POST", "/media/v4/chat/invite", me, """{"group":"$group"}""".encodeToByteArray()))
            .jsonObject["invite"]!!.jsonObject["code"]!!.jsonPrimitive.content
        cam("POST", "/chat/join", """{"code":"$code"}""")
    }

    /** This phone starts the channel's video call from the Chat tab's bar, connected over the calls process. */
    private fun inCall() {
        run.click("Chat")
        run.until { run.nodes().any { "Video call" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } }
        run.click("Video call")
        run.until(30_000) { run.graph.calls.controller.session.value?.phase == SessionPhase.CONNECTED }
    }

    @Test fun aTakeAnotherMemberPresentsIsFollowedInTheCallAtItsScene() {
        inCamChannel()
        val key = ClipKey("s1", "r1")
        val mount = run.graph.existingMount()!!
        // Where the take's middle frame is on its stream, as the album plays it.
        val source = run.call { run.graph.albumParts!!.clips.open(key, "cam1") }!!.use { it.sources.single()!! }
        val middleUs = source.durationUs / 2
        // The take's copy is removed here (Settings > Storage's remove), so the follower fetches its camera.
        run.call { run.graph.removeOfflineCopy(CopyKey(mount.deviceId, "s1", "r1", "cam1")) }
        // cam1 leads the channel's room on the take, paused at its middle frame.
        val room = cam("POST", "/recordings/watch", """{"v":"watch-v3","group":"$group"}""")["session"]!!.jsonObject
        val scene = WatchScene(SceneMode.SINGLE, listOf(SceneItem(MediaRef.Run(mount.deviceId, "s1", "r1"),
            WatchAnchor("cam1", "st1", source.startUs + middleUs, false, 1f, System.currentTimeMillis()))), 0, middleUs, WatchPicture())
        cam("PUT", "/recordings/watch/${room["id"]!!.jsonPrimitive.content}",
            """{"v":"watch-v3","presenterEpoch":1,"contentEpoch":1,"target":${WatchJson.sceneJson(scene)},"away":false}""")

        // In the call (its audio in communication mode, as the call's engine sets it), this phone follows: the follow bar
        // while cam1's camera is fetched, then the take at cam1's frame, its sound ducked to the call's gain.
        inCall()
        run.app.getSystemService(AudioManager::class.java)!!.mode = AudioManager.MODE_IN_COMMUNICATION
        run.until(30_000) { run.text().any { it.startsWith("Getting the cameras") && " · " in it } }
        run.until { run.call { mount.db.albumDao().copy(mount.deviceId, "s1", "r1", "cam1") } != null }
        run.call { AlbumCopyWorker.slice { run.graph.albumEngineHeadless() } }
        run.until(30_000) { run.text().any { it.startsWith("Following ") } && shownMs()?.let { it in (middleUs / 1000 - 100)..(middleUs / 1000 + 100) } == true }
        val level = PlayerSound.level(PlayerSound.of(run.app).setting.value.volume)
        run.until { run.roots.firstNotNullOfOrNull { playerView(it.view)?.player?.volume } == WATCH_IN_CALL_GAIN * level }

        // The strip's Leave (above the call's own) ends following; the call goes on.
        leave { it.minBy { n -> n.boundsInRoot.top } }
        run.until { !run.graph.albumParts!!.watch.view.value.owns && run.text().none { it.startsWith("Following ") } }
        check(run.graph.calls.controller.session.value != null)
    }

    @Test fun aFollowersUnfinishedFetchIsCancelledWhenItStopsFollowing() {
        inCamChannel()
        val mount = run.graph.existingMount()!!
        val key = ClipKey("s1", "r1")
        // With Media open the album lists the server's runs, so the take stays listed once its copy is removed here.
        run.clickLast("Media")
        run.until { run.text().any { it.endsWith(" · Recorded") } }
        run.call { run.graph.removeOfflineCopy(CopyKey(mount.deviceId, "s1", "r1", "cam1")) }
        val clips = run.graph.albumParts!!.clips as OfflineAlbumClips
        run.until(30_000) { run.call { clips.reload() }; clips.clips.value.firstOrNull { it.key == key }?.angles?.any { it.cameraId == "cam1" && it.copy == Copy.None } == true }
        presented(MediaRef.Run(mount.deviceId, "s1", "r1"), "cam1", "st1")

        // In the call this phone follows, and cam1's camera is queued here (the copy worker not yet let run); the strip's
        // Leave ends following before it lands, and its download is cancelled: the copy is no longer wanted.
        inCall()
        fun copy() = run.call { mount.db.albumDao().copy(mount.deviceId, "s1", "r1", "cam1") }
        run.until(30_000) { run.text().any { it.startsWith("Getting the cameras") } && copy()?.wanted == true }
        leave { it.minBy { n -> n.boundsInRoot.top } }
        run.until { run.text().none { it.startsWith("Getting the cameras") } && copy()?.wanted != true }
    }

    @Test fun presentVideoPlaysAPickedTakeOnTheCallsStageAndHangingUpEndsIt() {
        inCamChannel(made = true)
        inCall()
        // The video call's own screen (CallActivity, as the call's notice opens it while video is in use): Present > Video
        // hands the choice to the app.
        val generation = run.graph.calls.host.state.value.generation!!
        Robolectric.buildActivity(CallActivity::class.java, CallActivity.intent(run.app, generation)).setup()
        run.until { run.nodes().any { "Present" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } }
        run.click("Present")
        run.until { "Video" in run.text() }
        run.clickLast("Video")

        // The picker lists the album's takes once the channel's library is read; the one picked plays on the call's stage,
        // presented to the channel's room.
        run.until { "Present video" in run.text() && "Mole" in run.text() }
        run.clickLast("Mole")
        run.until { "Watching together" in run.text() && "Stop presenting" in run.text() }
        run.until { cam("GET", "/recordings/watch?group=$group")["session"].let { it is JsonObject && "\"r1\"" in it.toString() } }

        // Hanging up ends the room presented here.
        leave { it.last() }
        run.until { run.graph.calls.controller.session.value == null }
        run.until { cam("GET", "/recordings/watch?group=$group")["session"] is JsonNull }
    }

    @Test fun aFollowersLoadReachesTheRoomUnderItsCallParticipantUntilItsCopyIsHere() {
        inCamChannel()
        val mount = run.graph.existingMount()!!
        // The take's copy is removed here, so the follower fetches cam1's camera, and cam1 presents it, asking the room to get ready.
        run.call { run.graph.removeOfflineCopy(CopyKey(mount.deviceId, "s1", "r1", "cam1")) }
        val id = presented(MediaRef.Run(mount.deviceId, "s1", "r1"), "cam1", "st1")
        inCall()
        val me = run.graph.calls.controller.session.value!!.participantId
        fun mine() = (cam("GET", "/recordings/watch/$id")["session"]!!.jsonObject["participants"] as JsonArray)
            .map { it.jsonObject }.singleOrNull { it["id"]!!.jsonPrimitive.content == me }
        // While the camera is fetched, the room holds this phone loading it under its call participant, the id of its tile
        // on the presenter's stage, which the presenter's rings read.
        run.until(30_000) { mine()?.get("state")?.jsonPrimitive?.content == "loading" }
        // The copy lands: the room holds this phone ready, and its ring goes.
        run.until { run.call { mount.db.albumDao().copy(mount.deviceId, "s1", "r1", "cam1") } != null }
        run.call { AlbumCopyWorker.slice { run.graph.albumEngineHeadless() } }
        run.until(30_000) { mine()?.get("state")?.jsonPrimitive?.content == "ready" }
    }

    @Test fun aPublicVideoAnotherMemberPresentsOpensOnTheCallsStageOnceCopiedHere() {
        inCamChannel()
        val mount = run.graph.existingMount()!!
        // The take published as the public video Jump; cam1 presents it in the channel's room.
        run.call { publishRunToPublic(run.graph, DemoRunSource(mount.deviceId, "s1", "r1", "cam1"), "Jump") }
        val demo = run.call { run.graph.library(false)!!.view("demos", run.graph.libraryAccountFlow(mount.deviceId)).first { it.liveItems().isNotEmpty() } }
            .liveItems().single()
        presented(MediaRef.Demo(demo.id), demo.cameraId, demo.streamId)

        // In the call, this phone follows: the public video is copied here and opens on the stage under its title.
        inCall()
        val copies = run.graph.demoClipSource(mount.deviceId)!!.copyStates
        run.until(30_000) { copies.value[demo.id] == DemoCopyStatus.OFFLINE }
        run.until(30_000) { "Jump" in run.text() && run.roots.any { playerView(it.view)?.player?.mediaItemCount?.let { n -> n > 0 } == true } }
    }

    /** cam1 leads the channel's room on [ref] (its [camera]'s [stream]) at its start, asking the room to get ready; answers the room. */
    private fun presented(ref: MediaRef, camera: String, stream: String): String {
        val id = cam("POST", "/recordings/watch", """{"v":"watch-v3","group":"$group"}""")["session"]!!.jsonObject["id"]!!.jsonPrimitive.content
        val now = System.currentTimeMillis()
        val scene = WatchScene(SceneMode.SINGLE, listOf(SceneItem(ref, WatchAnchor(camera, stream, 0, false, 1f, now))), 0, 0, WatchPicture())
        cam("PUT", "/recordings/watch/$id", """{"v":"watch-v3","presenterEpoch":1,"contentEpoch":1,"target":${WatchJson.sceneJson(scene)},""" +
            """"away":false,"expectedSyncEpoch":0,"sync":${WatchSyncJson.syncJson(PresenterSync.present(null, 0, 1f, now, emptyList()))}}""")
        return id
    }

    /** Clicks the control of the Leave chosen by [pick] among those on screen that can be clicked. */
    @Config(qualifiers = "w640dp-h360dp-land")
    @Test fun inALandscapeCallWithCam1sCameraTheControlsHideAndATapOnTheStageBringsThemBack() {
        inCamChannel()
        inCall()
        val generation = run.graph.calls.host.state.value.generation!!
        val callId = run.graph.calls.controller.session.value!!.callId
        // cam1 joins the call with its camera on, its engine over the RTC stand-in.
        cam("POST", "/calls/$callId/join", "{}")
        val uid = cam("POST", "/calls/$callId/credentials", """{"connectionGeneration":1}""")["uid"]!!.jsonPrimitive.int
        cam("POST", "/calls/$callId/connected", """{"connectionGeneration":1}""")
        val engine = RtcEngine.create(RtcEngineConfig().apply { mEventHandler = object : IRtcEngineEventHandler() {} })
        engine.joinChannel(null, callId, uid, ChannelMediaOptions().apply { publishCameraTrack = true })
        try {
            // The video call's own screen, as the call's notice opens it: its controls show, then hide around cam1's picture.
            val activity = Robolectric.buildActivity(CallActivity::class.java, CallActivity.intent(run.app, generation)).setup().get()
            fun shown() = run.roots.filter { it.view.rootView === activity.window.decorView }
                .flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }
                .any { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Leave" } }
            run.until { shown() }
            run.until { !shown() }
            // A tap on the stage brings them back.
            val decor = activity.window.decorView
            val at = SystemClock.uptimeMillis()
            decor.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, decor.width / 2f, decor.height / 2f, 0))
            decor.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, decor.width / 2f, decor.height / 2f, 0))
            run.until { shown() }
        } finally {
            engine.leaveChannel()
            RtcEngine.destroy()
        }
    }

    private fun leave(pick: (List<SemanticsNode>) -> SemanticsNode) {
        fun click(n: SemanticsNode) = generateSequence(n) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config }
        val leaves = run.nodes().filter { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Leave" } ||
            "Leave" in n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }.filter { click(it) != null }
        click(pick(leaves))!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Where the player on screen is, in ms. */
    private fun shownMs(): Long? = run.roots.firstNotNullOfOrNull { playerView(it.view)?.player?.currentPosition }

    private fun playerView(view: View): PlayerView? = view as? PlayerView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { playerView(g.getChildAt(it)) } }
}
