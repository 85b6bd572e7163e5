package video.pose.app

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowSpeechRecognizer
import video.pose.app.album.ClipKey
import video.pose.app.album.demos.DemoCopyStatus
import video.pose.app.album.demos.DemoRunSource
import video.pose.app.ui.media.publishRunToPublic
import video.pose.app.album.library.DemoItemRow
import video.pose.app.ui.media.MediaNav

/** The Media tab: its Public cell opens the public library, and the library's search takes a dictated query. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PoseApp::class, qualifiers = "w411dp-h891dp", shadows = [DirectoryOpenShadow::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class MediaTabTest {
    private val run = AppRun()

    @After fun stop() { MediaNav.inPublic = false; run.stop() }

    @Test fun thePublicCellOpensThePublicLibrary() {
        val activity = openPublic {
            it.db.libraryDao().putItems(listOf(
                DemoItemRow("d1", "Warm-up demo", "u1", "Coach", null, 65_000_000, 1_000, "cam1", "s1", 1, 1_000, null)))
        }
        step(activity) { "Warm-up demo" in run.text() && "1:05" in run.text() }
        activity.onBackPressedDispatcher.onBackPressed()
        step(activity) { "Warm-up demo" !in run.text() && "Your recordings will appear here after you press REC." in run.text() }
    }

    @Test fun dictationFillsTheMediaSearch() {
        val recogniser = ComponentName("com.example.speech", "com.example.speech.Recogniser")
        shadowOf(run.app.packageManager).apply {
            addServiceIfNotPresent(recogniser)
            addIntentFilterForService(recogniser, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        shadowOf(run.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = openPublic {}
        step(activity) { described(activity).any { it == "Search" } }
        clickDescribed(activity, "Search")
        step(activity) { described(activity).any { it == "Voice search" } }
        clickDescribed(activity, "Voice search")
        step(activity) { ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it).lastRecognizerIntent } != null }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("warm-up drill")) })
        step(activity) { nodes(activity).any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "warm-up drill" } }
    }

    @Test fun aSearchResultOpensTheTakeInThePlayer() {
        // A signed-in rider whose run r1 on cam1 is copied to this phone; the public library's search finds it by name.
        run.riderRun(copied = true)
        val clips = run.graph.albumParts!!.clips.clips
        run.until { clips.value.any { it.key == ClipKey("s1", "r1") } }
        val activity = openPublic {}
        step(activity) { described(activity).any { it == "Search" } }
        clickDescribed(activity, "Search")
        step(activity) { nodes(activity).any { SemanticsActions.SetText in it.config } }
        // The take's title as the album names it: its first name (the copy kept here) gives way once its run is read, and
        // a name typed before that is typed again.
        var title = ""
        step(activity) {
            clips.value.single { it.key == ClipKey("s1", "r1") }.title.let { now -> if (now != title) run.type(now.also { title = it }) }
            title in run.text()
        }
        run.click(title)
        step(activity) { "Share & export" in run.text() }
    }

    @Test fun aKeptTakeCopiedToDemosShowsInThePublicLibrary() {
        // The rider's take r1, uploaded by cam1 and copied to this phone, opened from the Media tab's album.
        run.riderRun(copied = true)
        val clips = run.graph.albumParts!!.clips.clips
        run.until { clips.value.any { it.key == ClipKey("s1", "r1") } }
        val title = clips.value.single { it.key == ClipKey("s1", "r1") }.title
        run.until { "Media" in run.text() }
        run.click("Media")
        run.until { run.text().any { it.endsWith(" · Recorded") } }
        run.click(run.text().first { it.endsWith(" · Recorded") })
        run.until { "Share & export" in run.text() }

        // Share & export, Copy to Demos…: the take is published to the public library, which lists it under its title.
        run.click("Share & export")
        // The sheet asks for frames without end, so the looper is turned a task at a time from here on.
        run.turning { "Copy to Demos…" in run.text() }
        run.click("Copy to Demos…")
        run.turning { "Copied to Public" in run.text() }
        val activity = openPublic {}
        step(activity) { title in run.text() }
    }

    @Test fun twoPublicVideosTappedInThePublicLibraryEachPlayInTheClipPlayer() {
        val activity = twoPublicVideos()
        for (title in listOf("Jump", "Spin")) {
            step(activity) { title in run.text() && "Add mark" !in run.text() }
            run.click(title)
            // The player opens it from the demos' browser, under its title, streamed while its copy comes.
            step(activity) { title in run.text() && "Share & export" in run.text() }
            activity.onBackPressedDispatcher.onBackPressed()
            step(activity) { "Add mark" !in run.text() }
        }
    }

    @Test fun aPublicVideoMadeAFavouriteInThePlayerShowsItsStarOnItsTile() {
        val activity = twoPublicVideos()
        step(activity) { "Jump" in run.text() }
        check(described(activity).none { it == "Favourite" })
        run.click("Jump")
        step(activity) { described(activity).any { it == "Favourite" } }
        clickDescribed(activity, "Favourite")
        step(activity) { nodes(activity).any { it.config.getOrNull(SemanticsProperties.StateDescription) == "On" } }
        activity.onBackPressedDispatcher.onBackPressed()
        step(activity) { "Add mark" !in run.text() && described(activity).count { it == "Favourite" } == 1 }
    }

    @Test fun twoPublicVideosOpenedInThePlayerAreEachCopiedToThePhone() {
        val activity = twoPublicVideos()
        val copies = run.graph.demoClipSource(run.graph.existingMount()!!.deviceId)!!.copyStates
        for ((opened, title) in listOf("Jump", "Spin").withIndex()) {
            step(activity) { title in run.text() && "Add mark" !in run.text() }
            run.click(title)
            // The player's copy chip follows the copy, which reaches the phone: its row offline, the chip gone.
            step(activity) { "Share & export" in run.text() && copies.value.values.count { it == DemoCopyStatus.OFFLINE } == opened + 1 }
            step(activity) { run.text().none { it.startsWith("Downloading") || it == "Copy failed — retry" } }
            activity.onBackPressedDispatcher.onBackPressed()
            step(activity) { "Add mark" !in run.text() }
        }
    }

    /** cam1's take of the rider's run, published twice as the public videos Jump and Spin; the public library shown. */
    private fun twoPublicVideos(): MainActivity {
        val (_, cam) = run.riderRun()
        run.uploadTake(cam, "cam1", "st1", decodable = false)
        val mount = run.graph.existingMount()!!
        for (title in listOf("Jump", "Spin")) run.call { publishRunToPublic(run.graph, DemoRunSource(mount.deviceId, "s1", "r1", "cam1"), title) }
        return openPublic {}
    }

    /** Media, then its Public cell, with [seed] written to the mounted album first. */
    private fun openPublic(seed: suspend (video.pose.app.media.originals.OriginalsMount) -> Unit): MainActivity {
        val activity = run.launch()
        run.until { run.graph.existingMount() != null }
        run.call { seed(run.graph.existingMount()!!) }
        run.until { "Media" in run.text() }
        // The tab's label (the Record page may show the word too, above the tab bar).
        val tab = run.nodes().last { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Media" } }
        checkNotNull(generateSequence(tab) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action).invoke()
        step(activity) { "Public" in run.text() }
        run.click("Public")
        step(activity) { "Your recordings will appear here after you press REC." !in run.text() }
        return activity
    }

    // As HomeTabsTest does for the Media tab: a few main-looper tasks at a time.
    private fun step(activity: android.app.Activity, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; the screen shows ${run.text()} ${described(activity)}" }
            Snapshot.sendApplyNotifications()
            repeat(20) { shadowOf(Looper.getMainLooper()).runOneTask() }
            roots(activity).forEach { it.measureAndLayoutForTest() }
        }
    }

    private fun roots(activity: android.app.Activity) = generateSequence(listOf<View>(activity.window.decorView)) { level ->
        level.flatMap { (it as? ViewGroup)?.children?.toList().orEmpty() }.ifEmpty { null }
    }.flatten().filterIsInstance<ViewRootForTest>().toList()

    private fun nodes(activity: android.app.Activity): List<SemanticsNode> = roots(activity).flatMap { it.semanticsOwner.getAllSemanticsNodes(false) }

    private fun described(activity: android.app.Activity) = nodes(activity).flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    private fun clickDescribed(activity: android.app.Activity, description: String) {
        val node = nodes(activity).first { n -> n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it == description } }
        checkNotNull(generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action).invoke()
    }
}
