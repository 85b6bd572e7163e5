package video.pose.app

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.core.content.FileProvider
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import libcore.io.Libcore
import libcore.io.Os
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemClock
import video.pose.app.account.AccountState
import video.pose.app.album.AlbumCopyWorker
import video.pose.app.album.ClipKey
import video.pose.app.calls.CallService
import video.pose.app.calls.CallsProcess
import video.pose.app.calls.UnavailableCallEngine
import video.pose.app.camera.CameraComposition
import video.pose.app.chat.join
import video.pose.app.command.AgoraRealtimeChannel
import video.pose.app.control.CameraControlGraph
import video.pose.app.control.ControlStateGraph
import video.pose.app.interval.TrustedPeerRow
import video.pose.app.interval.V2Http
import video.pose.app.media.originals.OriginalsMount
import video.pose.app.nearby.lan.SocketByteStream
import video.pose.core.media.Fmp4
import video.pose.core.transfer.ByteStream
import video.pose.stubs.server.PoseBackend

/**
 * The app as the tests run it: PoseApp (with its AppGraph) pointed at the replacement server through
 * the pose.origin setting, diagnostics off through the user's own switch, and MainActivity launched
 * as the host launches it. Make it before anything reads the application (tests use LazyApplication).
 */
internal class AppRun {
    val server = PoseBackend.start(0)
    internal val roots = mutableListOf<ViewRootForTest>()
    private var activity: ActivityController<MainActivity>? = null
    private val os = Libcore.os

    init {
        System.setProperty("pose.origin", server.url)
        val prefs = RuntimeEnvironment.getTempDirectory().createIfNotExists("video.pose.app-dataDir").resolve("shared_prefs")
        Files.createDirectories(prefs)
        Files.writeString(prefs.resolve("diagnostics.xml"), """<map><boolean name="enabled" value="false" /></map>""")
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        // The host's Os outlives a test with the shadow of the test that made it; this run's (with
        // DirectoryOpenShadow) is made now.
        Libcore.os = Class.forName("libcore.io.Linux").getDeclaredConstructor().apply { isAccessible = true }.newInstance() as Os
        newProcess()
    }

    /**
     * One class loader serves the whole run, so what a new process starts without is let go before and after each
     * run: the mount, the camera composition, the control graphs, the RTM SDK claim and the picture-angle store an earlier app kept, and the frame or dispatch that Compose's main-thread
     * dispatcher and its Choreographer (statics) scheduled as a test ended, which never comes.
     */
    private fun newProcess() {
        OriginalsMount.closeForTest()
        CameraComposition.closeForTest()
        CameraControlGraph.existing()?.close()
        ControlStateGraph::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The process's one RTM SDK claim, which an earlier app's channel took and never released.
        (AgoraRealtimeChannel::class.java.getDeclaredField("processClaim").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
        // The process's one picture-angle store, which an earlier app made over its own preferences.
        Class.forName("video.pose.app.album.CameraPictureAnglesKt").getDeclaredField("remembered").apply { isAccessible = true }.set(null, null)
        // FileProvider keeps each authority's roots (under the data directory of the app that first asked) for the process.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        freshComposeFrames()
    }

    companion object {
        /**
         * Lets go of the frame or dispatch that Compose's main-thread dispatcher and its Choreographer (statics of the
         * class loader every test shares) scheduled as an earlier test ended, which never comes: left set, no later
         * composition recomposes. Tests that show Compose without AppRun call it first.
         */
        fun freshComposeFrames() {
            val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
                AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(main, false)
            }
            Choreographer::class.java.getDeclaredField("mFrameScheduled").apply { isAccessible = true }.setBoolean(main.choreographer, false)
        }
    }

    val app: PoseApp get() = RuntimeEnvironment.getApplication() as PoseApp
    val graph: AppGraph get() = app.graph

    fun stop() {
        lans.forEach { runCatching { it.close() } }
        activity?.pause()?.stop()?.destroy()
        callService?.destroy()
        CallService.engineFactory = { UnavailableCallEngine }
        // The process ends with the run: the app's coroutines (talk's long polls, the mount's passes) would otherwise
        // go on calling through the HTTP lanes every later test shares.
        graph.appScope.cancel()
        // The cancelled coroutines that wait on the main looper run their finally blocks (the shared lanes' locks) now.
        shadowOf(Looper.getMainLooper()).idle()
        // A cancelled coroutine leaves its blocking long poll running on the shared HTTP lanes (four threads each),
        // where it would refuse a later test's calls: the process's end disconnects them.
        V2Http.cancelLongPolls()
        ViewRootForTest.onViewCreatedCallback = null
        Libcore.os = os
        System.clearProperty("pose.origin")
        server.stop()
        newProcess()
    }

    private val lans = mutableListOf<ServerSocket>()

    /**
     * A phone's LAN listener, on loopback: each connection it accepts goes to [onStream], as LanLink hands its accepted
     * streams on. It closes with the run.
     */
    fun loopbackLan(onStream: (ByteStream) -> Unit): ServerSocket =
        ServerSocket(0, 4, InetAddress.getLoopbackAddress()).also { listener ->
            lans += listener
            thread(isDaemon = true) { while (true) onStream(SocketByteStream(runCatching { listener.accept() }.getOrNull() ?: break)) }
        }

    /** Starts MainActivity (with [intent]), after the one shown before is closed. */
    fun launch(intent: Intent? = null): MainActivity {
        activity?.pause()?.stop()?.destroy()
        roots.clear()
        return (if (intent == null) Robolectric.buildActivity(MainActivity::class.java) else Robolectric.buildActivity(MainActivity::class.java, intent))
            .setup().also { activity = it }.get()
    }

    /**
     * Stands in for the app's `:calls` process, which Robolectric doesn't start: its start installs the call engine and its
     * CallService answers this process's binding, so a call here connects (over the RTC stand-in).
     */
    fun callsProcess() {
        CallsProcess.onCreate(app)
        val service = Robolectric.buildService(CallService::class.java).create().also { callService = it }.get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, CallService::class.java), service.onBind(Intent()))
    }

    private var callService: ServiceController<CallService>? = null

    /** Gives the shown MainActivity's window the focus, as the host does once it is shown. */
    fun focus() {
        activity?.windowFocusChanged(true)
    }

    /** Sends the shown MainActivity to the background, as the user leaving the app does. */
    fun background() {
        activity?.pause()?.stop()
    }

    /** A first start, then the media pass (as OriginalsWorker runs it) that enrolls the phone with the server. */
    fun enrolled() {
        launch()
        until { graph.existingMount() != null }
        val mount = graph.existingMount()!!
        call { graph.periodicOpportunity(mount) }
        until { mount.namespace.records.value?.credential != null }
    }

    /** An enrolled phone that the server knows without a sign-in, started again. */
    fun signedOut(intent: Intent? = null): MainActivity {
        enrolled()
        call { graph.refreshAccount() }
        check(graph.account.state.value != AccountState.Unknown)
        return launch(intent)
    }

    /** Sends a request to the replacement server as the device holding [token]; answers the reply's text. */
    fun send(method: String, path: String, token: String?, body: ByteArray? = null, json: Boolean = true): String {
        val c = URL(server.url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", if (json) "application/json" else "application/octet-stream")
            c.outputStream.use { it.write(body) }
        }
        return c.inputStream.use { it.readBytes().decodeToString() }
    }

    /** An enrolled phone signed in on the login gate as [email], with the code the server mailed. */
    fun signedIn(email: String = "ann@example.com"): MainActivity {
        val activity = signedOut()
        until { "Continue without an account" in text() }
        type(email)
        click("Send code")
        until { "Change email" in text() }
        type(server.lastCode(email)!!)
        click("Sign in")
        until { graph.account.state.value is AccountState.Bound }
        return activity
    }

    /** A rider signed in on the login gate (ann@example.com) who starts [cameraRun]. */
    fun riderRun(copied: Boolean = false): Pair<String, String> = riderRun(copied, decodable = false)

    /** As [riderRun], with [decodable] as [cameraRun] says. */
    fun riderRun(copied: Boolean, decodable: Boolean): Pair<String, String> {
        signedIn()
        call { graph.opportunitySecond() }
        return cameraRun(copied, "cam1", decodable)
    }

    /**
     * This phone starts run s1/r1 on cam1, a camera the server knows, which reports its stream st1 for the run. With
     * [copied], cam1 uploads a take of the run (two verified parts), the two are paired here and on the server (each
     * side's proof), as pairing leaves them, and the take is copied to this phone. Answers the phone's and cam1's tokens.
     */
    fun cameraRun(copied: Boolean): Pair<String, String> = cameraRun(copied, "cam1")

    /** As [cameraRun] by [camera] (its own stream), so a second camera's take of run s1/r1 is copied beside cam1's. */
    fun cameraRun(copied: Boolean, camera: String): Pair<String, String> = cameraRun(copied, camera, decodable = false)

    /**
     * As [cameraRun] by [camera]. The stream's SPS is cut short, so a player stops at it (ExoPlayer's 3001); [decodable]
     * gives it a whole one (baseline, 64x64) that the player's extractor parses, so the take gets ready.
     */
    fun cameraRun(copied: Boolean, camera: String, decodable: Boolean): Pair<String, String> {
        val stream = if (camera == "cam1") "st1" else "st-$camera"
        val mount = graph.existingMount()!!
        val me = mount.namespace.records.value!!.credential!!
        val cam = Json.parseToJsonElement(send("POST", "/media/v4/devices", null, """{"owner":"$camera","publicKeySpki":"spki-$camera"}""".encodeToByteArray()))
            .jsonObject["token"]!!.jsonPrimitive.content
        val command = """{"issuerDeviceId":"${mount.deviceId}","cameraId":"$camera","commandType":"BEGIN_INTERVAL","sessionId":"s1","runId":"r1","commandId":"c-$camera"}"""
        send("PUT", "/control/v4/commands", me, """{"proof":{"canonicalCommand":${Json.encodeToString(command)},"signatureBase64":"c2ln"}}""".encodeToByteArray())
        send("PUT", "/control/v4/state/objects", cam,
            """{"key":{"writerDeviceId":"$camera","kind":"interval","objectId":"r1"},"version":1,"content":${Json.encodeToString("""{"runId":"r1","streamId":"$stream"}""")}}""".encodeToByteArray())
        if (!copied) return me to cam
        uploaded(me, cam, camera, decodable)
        graph.albumParts!!.clips.download(ClipKey("s1", "r1"), camera)
        until { call { mount.db.albumDao().copy(mount.deviceId, "s1", "r1", camera) } != null }
        call { AlbumCopyWorker.slice { graph.albumEngineHeadless() } }
        return me to cam
    }

    /**
     * [camera] (its token [cam]) uploads its take of the run [cameraRun] began (on its stream, its SPS as [cameraRun] says),
     * and the two are paired here and on the server (each side's proof), as pairing leaves them; this phone's token is [me].
     */
    fun uploaded(me: String, cam: String, camera: String, decodable: Boolean) {
        val mount = graph.existingMount()!!
        uploadTake(cam, camera, if (camera == "cam1") "st1" else "st-$camera", decodable)
        call { mount.db.trustedPeerDao().insert(TrustedPeerRow(camera, "spki", "ltk", "android", if (camera == "cam1") "Garage phone" else "Shed phone", "ex-$camera", 1L)) }
        send("PUT", "/media/v4/sync/pairings/$camera", me, """{"proof":"p1"}""".encodeToByteArray())
        send("PUT", "/media/v4/sync/pairings/${mount.deviceId}", cam, """{"proof":"p1"}""".encodeToByteArray())
    }

    /** [camera] (its token [cam]) uploads a take on [stream]: an init and two verified parts, its SPS as [cameraRun] says. */
    fun uploadTake(cam: String, camera: String, stream: String, decodable: Boolean) {
        fun upload(id: String, bytes: ByteArray, codecs: String, seq: Long?, start: Long = 0, duration: Long = 0) {
            val sha = MessageDigest.getInstance("SHA-256").digest(bytes).toHexString()
            val timing = if (seq == null) """"kind":"INIT"""" else
                """"kind":"PART","partSequence":"$seq","decodeStartTicks":$start,"durationTicks":$duration,"independent":true"""
            send("PUT", "/media/v4/originals/$id", cam, ("""{"descriptor":{"assetId":"$id","streamId":"$stream","trackId":1,"trackKind":"VIDEO",""" +
                """"codecs":"$codecs","timescale":90000,"sizeBytes":"${bytes.size}","sha256Hex":"$sha",$timing},"expectedCrc64":"0"}""").encodeToByteArray())
            send("PUT", "/media/v4/pose/$camera/$stream/1/" + (seq?.toString()?.padStart(8, '0')?.plus(".m4s") ?: "init.mp4"), cam, bytes, json = false)
            send("POST", "/media/v4/originals/$id/verify", cam, ByteArray(0))
        }
        val sps = if (decodable) byteArrayOf(0x67, 0x42, 0xc0.toByte(), 0x0a, 0xf4.toByte(), 0x21, 0x32) else byteArrayOf(0x67, 0x42, 0, 0x1e)
        val init = Fmp4.avcInit(sps, byteArrayOf(0x68, 0xce.toByte(), 0x38, 0x80.toByte()), 64, 64)
        // A decodable frame is one NAL unit behind its 4-byte length (an IDR slice), as the extractor reads it.
        val frame = if (decodable) byteArrayOf(0, 0, 0, 8, 0x65, 0x88.toByte(), 0x84.toByte(), 0, 0x33, 1, 1, 1) else ByteArray(12) { 1 }
        upload("$stream.1.init", init.bytes, init.codecString, null)
        upload("$stream.1.1", Fmp4.part(1, 1, listOf(Fmp4.Sample(0, true, frame), Fmp4.Sample(33_333, false, frame)), 66_667, 0, 90_000),
            init.codecString, 1, 0, 6_000)
        upload("$stream.1.2", Fmp4.part(2, 1, listOf(Fmp4.Sample(66_667, true, frame)), 100_000, 0, 90_000), init.codecString, 2, 6_000, 3_000)
    }

    /** Channel "Court 1", made by [cam]'s account, which this phone joins by its invite code and opens in talk; answers its id. */
    fun inCamChannel(cam: String): String {
        fun json(text: String) = Json.parseToJsonElement(text).jsonObject
        val group = json(send("POST", "/media/v4/chat/groups", cam, """{"name":"Court 1","requestId":"g1"}""".encodeToByteArray()))["group"]!!
            .jsonPrimitive.content
        val code = json(send("POST", "/media/v4/chat/invite", cam, """{"group":"$group"}""".encodeToByteArray()))["invite"]!!
            .jsonObject["code"]!!.jsonPrimitive.content
        val talk = graph.chat.value!!.openTalk()
        call { join(talk, code) }
        until { talk.model.value.groups.any { it.id == group && it.selected } }
        return group
    }

    /**
     * [cam]'s account calls channel [group] (joined here, as [inCamChannel] leaves it) and records a span of the call;
     * answers the call's id and the span's.
     */
    fun recordedCall(cam: String, group: String): Pair<String, String> {
        val generation = graph.chat.value!!.openTalk().model.value.groups.single { it.id == group }.generation
        fun asCam(method: String, path: String, body: String) =
            Json.parseToJsonElement(send(method, "/media/v4$path", cam, body.encodeToByteArray())).jsonObject
        val call = asCam("POST", "/calls/start", """{"group":"$group","generation":$generation,"initialMode":"voice","requestId":"k1"}""")
        val id = call["call"]!!.jsonObject["callId"]!!.jsonPrimitive.content
        asCam("POST", "/calls/$id/connected", """{"connectionGeneration":1}""")
        val span = asCam("PUT", "/calls/$id/recording", """{"expectedRevision":0,"enabled":true}""")["recording"]!!.jsonObject["spanId"]!!.jsonPrimitive.content
        asCam("PUT", "/calls/$id/recording", """{"expectedRevision":1,"enabled":false}""")
        return id to span
    }

    /** A phone signed in on the login gate that makes channel [name] from the Chat tab; answers its token and the channel. */
    fun ownChannel(name: String = "Court 1"): Pair<String, String> {
        // Frames come as the looper's clock is idled, not at once: the channels sheet animates without end.
        ShadowChoreographer.setPaused(true)
        signedIn()
        until { "Chat" in text() }
        click("Chat")
        until { "New Channel" in text() }
        click("New Channel")
        until { "Create" in text() }
        type(name)
        click("Create")
        val chat = graph.chat.value!!
        until { call { chat.selectedGroup() } != null }
        return graph.existingMount()!!.namespace.records.value!!.credential!! to call { chat.selectedGroup() }!!
    }

    /** Runs [block] off the main thread as the app's workers do, turning the main looper until it returns. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun <T> call(block: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        until { result.isCompleted }
        return result.getCompleted()
    }

    /**
     * Runs the main looper (and its clock) until [done] holds, for at most 15 s. The looper's clock moves on at least as
     * fast as the real one, so the app's timers (a countdown, a poll) keep pace with the test's own timeout on a slow machine.
     */
    fun until(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        var turned = System.currentTimeMillis()
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; the screen shows ${text()}" }
            // As Compose's own test rule does: writes made outside a composition reach it.
            Snapshot.sendApplyNotifications()
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(maxOf(20L, now - turned)))
            turned = now
            layOut()
            Thread.sleep(10)
        }
    }

    /** Runs the layout a draw would (Robolectric draws nothing), which composes lazy lists' rows. */
    fun layOut() = roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }

    /** As [until], turning the looper a task at a time: a screen that asks for frames without end never idles. */
    fun turning(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; the screen shows ${text()}" }
            turnDue()
        }
    }

    /**
     * Runs the main looper's tasks whose time has come, then moves its clock on as the real one moves. Run a task at a
     * time regardless, the clock would leap to each next frame, and the app's network deadlines (timed on the main
     * dispatcher) would end before the replies could come.
     */
    fun turnDue() {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(20) { if (looper.nextScheduledTaskTime.toMillis() <= SystemClock.uptimeMillis()) looper.runOneTask() }
        Thread.sleep(10)
        ShadowSystemClock.advanceBy(Duration.ofMillis(10))
    }

    internal fun nodes(): List<SemanticsNode> =
        roots.filter { it.view.isAttachedToWindow }.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }

    /** The merged node (a field with its label) that shows [label]. */
    internal fun labelled(label: String): SemanticsNode? =
        roots.filter { it.view.isAttachedToWindow }.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
            .firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }

    /** The text the screen's (first) field holds, as a composer's draft. */
    fun draft(): String? = nodes().firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.EditableText)?.text }

    /** The texts the screen (and any dialog over it) shows. */
    fun text(): List<String> = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Taps the control labelled [label] (its text, else its description, as an icon's). */
    fun click(label: String) {
        val node = (nodes().filter { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } } +
            nodes().filter { n -> label in n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() })
            .firstNotNullOf { n -> generateSequence(n) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } }
        checkNotNull(node.config[SemanticsActions.OnClick].action).invoke()
    }

    /** As [click], the last control labelled [label]: the one on top, as a sheet's over the screen under it. */
    fun clickLast(label: String) {
        val node = nodes().last { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } ||
                label in n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        }
        checkNotNull(generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action).invoke()
    }

    /** Long-presses the control labelled [label] (its text, else its description). */
    fun hold(label: String) {
        val node = (nodes().filter { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } } +
            nodes().filter { n -> label in n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() })
            .firstNotNullOf { n -> generateSequence(n) { it.parent }.firstOrNull { SemanticsActions.OnLongClick in it.config } }
        checkNotNull(node.config[SemanticsActions.OnLongClick].action).invoke()
    }

    /** Types [value] into the [index]th text field shown. */
    fun type(value: String, index: Int = 0) {
        val field = nodes().filter { SemanticsActions.SetText in it.config }[index]
        checkNotNull(field.config[SemanticsActions.SetText].action).invoke(AnnotatedString(value))
    }
}
