package video.pose.app

import android.content.Intent
import android.os.Looper
import android.view.Choreographer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import libcore.io.Libcore
import libcore.io.Os
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import video.pose.app.account.AccountState
import video.pose.app.camera.CameraComposition
import video.pose.app.command.AgoraRealtimeChannel
import video.pose.app.control.CameraControlGraph
import video.pose.app.control.ControlStateGraph
import video.pose.app.interval.V2Http
import video.pose.app.media.originals.OriginalsMount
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
     * run: the mount, the camera composition, the control graphs and the RTM SDK claim an earlier app kept, and the frame or dispatch that Compose's main-thread
     * dispatcher and its Choreographer (statics) scheduled as a test ended, which never comes.
     */
    private fun newProcess() {
        OriginalsMount.closeForTest()
        CameraComposition.closeForTest()
        CameraControlGraph.existing()?.close()
        ControlStateGraph::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The process's one RTM SDK claim, which an earlier app's channel took and never released.
        (AgoraRealtimeChannel::class.java.getDeclaredField("processClaim").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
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
        activity?.pause()?.stop()?.destroy()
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

    /** Starts MainActivity (with [intent]), after the one shown before is closed. */
    fun launch(intent: Intent? = null): MainActivity {
        activity?.pause()?.stop()?.destroy()
        roots.clear()
        return (if (intent == null) Robolectric.buildActivity(MainActivity::class.java) else Robolectric.buildActivity(MainActivity::class.java, intent))
            .setup().also { activity = it }.get()
    }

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

    /** Runs [block] off the main thread as the app's workers do, turning the main looper until it returns. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun <T> call(block: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        until { result.isCompleted }
        return result.getCompleted()
    }

    /** Runs the main looper (and its clock) until [done] holds, for at most 15 s. */
    fun until(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; the screen shows ${text()}" }
            // As Compose's own test rule does: writes made outside a composition reach it.
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Robolectric draws nothing, so the layout a draw would run (which composes lazy lists) is run here.
            roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
            Thread.sleep(10)
        }
    }

    internal fun nodes(): List<SemanticsNode> =
        roots.filter { it.view.isAttachedToWindow }.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }

    /** The texts the screen (and any dialog over it) shows. */
    fun text(): List<String> = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Taps the control labelled [label] (its text, else its description, as an icon's). */
    fun click(label: String) {
        val node = (nodes().filter { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } } +
            nodes().filter { n -> label in n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() })
            .firstNotNullOf { n -> generateSequence(n) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } }
        checkNotNull(node.config[SemanticsActions.OnClick].action).invoke()
    }

    /** Types [value] into the [index]th text field shown. */
    fun type(value: String, index: Int = 0) {
        val field = nodes().filter { SemanticsActions.SetText in it.config }[index]
        checkNotNull(field.config[SemanticsActions.SetText].action).invoke(AnnotatedString(value))
    }
}
