package video.pose.app.ui.album

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.room.Room
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import video.pose.app.AppRun
import video.pose.app.album.AlbumClips
import video.pose.app.album.AlbumReadKey
import video.pose.app.album.AlbumReadRequest
import video.pose.app.album.AlbumShareItem
import video.pose.app.album.AlbumShareOffer
import video.pose.app.album.AlbumShareResult
import video.pose.app.album.Clip
import video.pose.app.album.ClipAngle
import video.pose.app.album.ClipKey
import video.pose.app.album.ClipPlaybackSource
import video.pose.app.album.Copy
import video.pose.app.album.EmptyClipTrims
import video.pose.app.album.EmptyRunMarks
import video.pose.app.album.OwnLocalAlbumNamespace
import video.pose.app.album.Playable
import video.pose.app.album.RoomClipTrims
import video.pose.app.album.RoomRunMarks
import video.pose.app.album.RunKey
import video.pose.app.album.MarkDrawing
import video.pose.app.album.RunTrim
import video.pose.app.album.Shareable
import video.pose.app.interval.PoseV2Database

/**
 * The clip player on a kept take of camera cam-a (stream st-1 from tick 90 000, 1 s, at 90 kHz, 10 s long): a mark
 * typed at the frame on show is kept in the album's marks and listed under the player; a trim nudged and saved is kept
 * for the run; Share & export hands the take the album prepares to the system's share chooser, and Download saves it to
 * the gallery; Export as shown starts the background export.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ClipPlayerScreenTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val db = Room.inMemoryDatabaseBuilder(app, PoseV2Database::class.java).build()
    private val scope = CoroutineScope(SupervisorJob())
    private val key = ClipKey("s1", "r1")
    private val take = File.createTempFile("take", ".mp4").apply { writeBytes(ByteArray(10)) }
    private val clip = Clip(key, "Lap 3", 0L, recording = false, hidden = false,
        angles = listOf(ClipAngle("cam-a", "Camera A", Copy.None, null, 10_000)))
    private val roots = mutableListOf<ViewRootForTest>()

    init {
        AppRun.freshComposeFrames()
        ViewRootForTest.onViewCreatedCallback = { roots += it }
    }

    @After fun close() {
        ViewRootForTest.onViewCreatedCallback = null
        scope.cancel()
        repeat(20) { shadowOf(Looper.getMainLooper()).runOneTask() }
        db.close()
    }

    private open inner class TakeSource : AlbumClips {
        override val clips: StateFlow<List<Clip>> = MutableStateFlow(listOf(clip))
        override val loading: StateFlow<Boolean> = MutableStateFlow(false)
        override fun refresh() = Unit
        override fun download(clip: ClipKey, cameraId: String) = Unit
        override fun removeDownload(clip: ClipKey, cameraId: String) = Unit
        override fun deletePermanently(clips: List<ClipKey>) = Unit
        override fun emptyRecycleBin() = Unit
        override fun hide(clip: ClipKey) = Unit
        override fun unhide(clip: ClipKey) = Unit
        override suspend fun share(clip: ClipKey, cameraId: String): Shareable? = null
        override suspend fun open(clip: ClipKey, cameraId: String): Playable? =
            Playable(listOf(take), 10_000, MutableStateFlow(false), listOf(ClipPlaybackSource("st-1", 90_000, 90_000, 10_000_000)))
    }

    private fun show(content: @Composable () -> Unit) =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply { setContent(content = content) }

    @Test fun aTypedMarkIsKeptAtTheFrameOnShow() {
        val marks = RoomRunMarks(db, "dev-1", scope)
        show { ClipPlayerScreen(TakeSource(), key, "cam-a", "dev-1", marks, EmptyClipTrims) {} }
        find("Play")
        find("Add a description", SemanticsActions.SetText).config[SemanticsActions.SetText].action!!(AnnotatedString("Knee in"))
        find("Add mark").click()
        shown { marks.marks.value[RunKey("dev-1", key)]?.singleOrNull() }.let { kept ->
            assertEquals(listOf("cam-a", "st-1", "Knee in"), listOf(kept.cameraId, kept.streamId, kept.text))
            assertEquals(1_000_000L, kept.sourcePtsUs)
        }
        find("Knee in", null)
    }

    @Test fun aMarkDrawnOnThePausedClipShowsAgainAfterReopening() {
        val marks = RoomRunMarks(db, "dev-1", scope)
        val activity = show { ClipPlayerScreen(TakeSource(), key, "cam-a", "dev-1", marks, EmptyClipTrims) {} }
        find("Draw").click()
        // A pen stroke across the middle of the picture.
        val stage = shown {
            roots.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }
                .firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == "clip-stage" }
        }.boundsInWindow
        val y = stage.center.y
        val at = SystemClock.uptimeMillis()
        (0..10).forEach { i ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 10 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val x = stage.left + stage.width * (0.2f + 0.06f * i)
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(at, at + i * 16L, action, x, y, 0))
            repeat(5) { shadowOf(Looper.getMainLooper()).runOneTask() }
        }
        find("DONE").click()
        val kept = shown { marks.marks.value[RunKey("dev-1", key)]?.singleOrNull() }
        assertEquals(1_000_000L, kept.sourcePtsUs)
        assertEquals(1, kept.drawing?.shapes?.filterIsInstance<MarkDrawing.Shape.Pen>()?.size)
        // Opened again on the take, the frame shows the drawing and the list the drawn mark.
        roots.clear()
        show { ClipPlayerScreen(TakeSource(), key, "cam-a", "dev-1", marks, EmptyClipTrims) {} }
        find("Drawing on this frame", null)
        find("Drawing", null)
    }

    @Test fun aTrimNudgedAndSavedIsKeptForTheRun() {
        val trims = RoomClipTrims(db, "dev-1", scope)
        show { ClipPlayerScreen(TakeSource(), key, "cam-a", "dev-1", EmptyRunMarks, trims) {} }
        find("Trim").click()
        repeat(5) { find("Later 0.1 s").click() }
        find("Save").click()
        assertEquals(RunTrim(500, 10_000), shown { trims.runTrims.value[key] })
    }

    /** The own take as the album prepares it for sharing, saving and export: the take's file, once per read. */
    private inner class OwnTakeSource : TakeSource() {
        val namespace = OwnLocalAlbumNamespace("dev-1").apply { activate() }
        val prepared = mutableListOf<AlbumReadKey>()
        override fun captureOwnLocalRead(clip: Clip, cameraId: String) =
            AlbumReadRequest(AlbumReadKey("dev-1", clip.key.sessionId, clip.key.runId, cameraId), clip.title, this, namespace, namespace.capture()!!) { true }
        override suspend fun prepareOwnLocalOriginal(request: AlbumReadRequest, maxItems: Int): AlbumShareResult {
            prepared += request.key
            return AlbumShareResult.Ready(AlbumShareOffer(listOf(item), { true }, { it() }, {}))
        }
        override suspend fun prepareOwnLocalShare(request: AlbumReadRequest) = prepareOwnLocalOriginal(request, 32)
    }
    private val item = AlbumShareItem(Uri.fromFile(take), "Lap 3.mp4", 10, 10_000)

    @Test fun exportAsShownStartsTheBackgroundExportOfTheTake() {
        val mine = !WorkManager.isInitialized()
        if (mine) WorkManager.initialize(app, Configuration.Builder().build())
        BackgroundExports.clear()
        try {
            show { ClipPlayerScreen(OwnTakeSource(), key, "cam-a", "dev-1", EmptyRunMarks, EmptyClipTrims) {} }
            find("Share & export").click()
            find("Export as shown…").click()
            find("Start export").click()
            // The job is handed to ExportWorker under the take's title; a second start is refused while it runs.
            assertEquals(ExportState("Lap 3", ExportPhase.RUNNING), BackgroundExports.state.value)
        } finally {
            BackgroundExports.clear()
            // The WorkManager made for this test's application is let go, so a later test's application makes its own.
            if (mine) {
                WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
                WorkManagerImpl.setDelegate(null)
            }
        }
    }

    @Test fun downloadSavesTheTakeToTheGallery() {
        val activity = show { ClipPlayerScreen(OwnTakeSource(), key, "cam-a", "dev-1", EmptyRunMarks, EmptyClipTrims) {} }
        // The gallery row the save inserts is the resolver's first (id 1), written to a stream the test holds.
        val resolver = shadowOf(activity.contentResolver)
        val saved = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse("${MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)}/1"), saved)
        find("Share & export").click()
        find("Download").click()
        val published = shown { resolver.updateStatements.firstOrNull() }
        assertEquals(0, published.contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertEquals("Lap 3.mp4", resolver.insertStatements.single().contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertArrayEquals(take.readBytes(), saved.toByteArray())
    }

    @Test fun shareVideoHandsThePreparedTakeToTheChooser() {
        val source = OwnTakeSource()
        val prepared = source.prepared
        val activity = show { ClipPlayerScreen(source, key, "cam-a", "dev-1", EmptyRunMarks, EmptyClipTrims) {} }
        find("Share & export").click()
        // The sheet is a window of its own.
        find("Share video").click()
        val chooser = shown { shadowOf(activity).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Uri.fromFile(take), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertEquals(listOf(AlbumReadKey("dev-1", "s1", "r1", "cam-a")), prepared)
    }

    /** The node of any window whose text or description is [label] and that takes [action] (any, when null). */
    private fun find(label: String, action: Any? = SemanticsActions.OnClick): SemanticsNode = shown {
        roots.filter { it.view.isAttachedToWindow }.onEach { it.measureAndLayoutForTest() }
            .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
            .firstOrNull { n ->
                (n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } ||
                    label in n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()) &&
                    (action == null || n.config.any { it.key == action })
            }
    }

    /**
     * Runs the main looper a few tasks at a time until [find] gives something, for at most 20 s (a sheet's window
     * asks for frames without end here, so the looper never falls idle).
     */
    private fun <T : Any> shown(find: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        val looper = shadowOf(Looper.getMainLooper())
        while (true) {
            repeat(20) { looper.runOneTask() }
            find()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
        }
    }
}
