package video.pose.app.ui.album

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.room.Room
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import video.pose.app.AppRun
import video.pose.app.album.EmptyClipTrims
import video.pose.app.album.AlbumClips
import video.pose.app.album.Clip
import video.pose.app.album.ClipKey
import video.pose.app.album.ClipPlaybackSource
import video.pose.app.album.Playable
import video.pose.app.album.RoomRunMarks
import video.pose.app.album.RunKey
import video.pose.app.album.Shareable
import video.pose.app.interval.PoseV2Database

/** The clip player on a kept take: a mark typed at the frame on show is kept in the album's marks and listed under the player. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ClipPlayerScreenTest {
    init { AppRun.freshComposeFrames() }

    private val app: Application = RuntimeEnvironment.getApplication()
    private val db = Room.inMemoryDatabaseBuilder(app, PoseV2Database::class.java).build()
    private val scope = CoroutineScope(SupervisorJob())

    @After fun close() {
        scope.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        db.close()
    }

    @Test fun aTypedMarkIsKeptAtTheFrameOnShow() {
        val key = ClipKey("s1", "r1")
        val take = File.createTempFile("take", ".mp4")
        // One kept take of camera cam-a: stream st-1 from tick 90 000 (1 s) at 90 kHz, 10 s long.
        val source = object : AlbumClips {
            override val clips: StateFlow<List<Clip>> = MutableStateFlow(emptyList())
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
        val marks = RoomRunMarks(db, "dev-1", scope)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { ClipPlayerScreen(source, key, "cam-a", "dev-1", marks, EmptyClipTrims) {} }
        val decor = activity.window.decorView
        node(decor, "Play")!!
        node(decor, "Mark") { SemanticsActions.SetText in it.config }!!.config[SemanticsActions.SetText].action!!(AnnotatedString("Knee in"))
        node(decor, "Add mark") { SemanticsActions.OnClick in it.config }!!.click()
        until { marks.marks.value[RunKey("dev-1", key)].orEmpty().isNotEmpty() }
        val kept = marks.marks.value.getValue(RunKey("dev-1", key)).single()
        assertEquals(listOf("cam-a", "st-1", "Knee in"), listOf(kept.cameraId, kept.streamId, kept.text))
        assertEquals(1_000_000L, kept.sourcePtsUs)
        node(decor, "Knee in")!!
    }
}
