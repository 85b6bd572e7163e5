package video.pose.app.rider

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import androidx.media3.exoplayer.RenderersFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import video.pose.app.media.playback.IndexedPlaybackOwner
import video.pose.app.media.playback.ReplayOutputFence
import video.pose.app.media.playback.VerifiedOriginalByteReader
import video.pose.core.media.IndexedPlaybackCursor
import video.pose.core.media.IndexedPlaybackSelection

/**
 * Indexed replay for the rider's phone. Drives an [IndexedPlaybackOwner] and its
 * [IndexedPlaybackCursor] from the main thread, and fences the picture and the
 * sound before a session is rebuilt or ended.
 */
class RiderReplay(
    private val context: Context,
    parent: CoroutineScope,
    internal val ports: Ports,
    /** Where diagnostic lines go. */
    private val log: (String) -> Unit = { Log.i(TAG, it) },
    /** The one clock the fences measure with. */
    private val elapsedMs: () -> Long = { SystemClock.elapsedRealtime() },
    /** Builds the renderers the playback engine gets for a given output fence. */
    private val renderers: (Context, ReplayOutputFence) -> RenderersFactory =
        { c, fence -> DefaultIndexedPlaybackRenderersFactory(c, fence) },
    /** How long a fence's teardown is waited for. */
    private val fenceTimeoutMs: Long = 3_000,
) : AutoCloseable {

    /** Where the replay session stands. */
    enum class Outcome {
        CLOSED,
        LOOKING,
        WAITING_UPLOAD,
        WAITING_MEDIA,
        SERVER_UNREACHABLE,
        BUFFERING,
        BUFFERING_INCOMPLETE,
        BUFFERING_UNREACHABLE,
        LOADED,
        FIRST_FRAME,
        PLAYING,
        ENDED,
        TRUNCATED,
        REST_NOT_SHOWN,
        UNAVAILABLE,
        TIMING_UNTRUSTED,
        REST_TIMING_UNTRUSTED,
        TIMING_PENDING,
        CANNOT_BE_SHOWN,
        PAIRING_ENDED,
        AUTHORITY_CHANGED,
        PLAYER_ERROR,
    }

    companion object {
        const val TAG = "PoseReplay"

        const val LIVE_POLL_MS = 500L

        const val BEHIND_TICK_MS = 1_000L
        const val POLL_MIN_MS = 1_000L
        const val POLL_MAX_MS = 5_000L

        const val BLANK_TIMEOUT_MS = 5_000L

        const val NEGATIVE_TOLERANCE_US = 500_000L
        const val MAX_MAPPING_UNCERTAINTY_US = 1_000_000L

        const val SHARED_PAGE_WAIT_MS = 3_000L

        private val FAILURE_PAUSES_MS = listOf(1_000L, 2_000L, 5_000L)

        private val LIVE_LABELLED = setOf(
            Outcome.FIRST_FRAME,
            Outcome.PLAYING,
            Outcome.BUFFERING,
            Outcome.BUFFERING_INCOMPLETE,
            Outcome.BUFFERING_UNREACHABLE,
            Outcome.LOADED,
            Outcome.TIMING_PENDING,
        )
        private val SHOWING = setOf(
            Outcome.LOADED,
            Outcome.FIRST_FRAME,
            Outcome.PLAYING,
            Outcome.BUFFERING,
            Outcome.BUFFERING_INCOMPLETE,
            Outcome.BUFFERING_UNREACHABLE,
            Outcome.ENDED,
            Outcome.TRUNCATED,
            Outcome.REST_NOT_SHOWN,
            Outcome.REST_TIMING_UNTRUSTED,
        )
        private val CLOCKED = setOf(
            Outcome.PLAYING,
            Outcome.BUFFERING,
            Outcome.BUFFERING_INCOMPLETE,
            Outcome.BUFFERING_UNREACHABLE,
            Outcome.TIMING_PENDING,
        )

        private val NOT_SAVED = setOf(
            "not_indexed",
            "source_missing",
            "source_corrupt",
            "init_source_missing",
            "init_source_corrupt",
            "stream_ended_early",
        )
    }

    @Volatile private var closed = false
    private var generations = 0L
    private var live: Surface? = null
    private var pictures = 0L
    private var presses = 0L

    @Volatile internal var rebuilds = 0L
        private set

    @Volatile private var session: Session? = null
    private var surface: Surface? = null

    // The SupervisorJob is a child of the parent's Job, so it is cancelled with the parent, and
    // one failed launch does not cancel the others. Main.immediate runs at once when already on
    // the main thread.
    private val root: CoroutineScope =
        CoroutineScope(SupervisorJob(parent.coroutineContext[Job]) + Dispatchers.Main.immediate)

    private val state = MutableStateFlow(View())

    /** What reaches the floor. */
    val view: StateFlow<View> = state

    private val tainted = HashSet<Surface>()
    private val destroyed = HashSet<Surface>()
    private val shown = MutableStateFlow(true)

    fun setShown(value: Boolean) {
        shown.value = value
    }

    internal val owner: IndexedPlaybackOwner? get() = session?.owner
    internal val reader: VerifiedOriginalByteReader? get() = session?.reader
    internal val selection: IndexedPlaybackSelection? get() = session?.selected
    internal val cursor: IndexedPlaybackCursor? get() = session?.cursor

    private fun main() {
        // Session state and counters are only touched from the main thread.
        check(Looper.myLooper() == Looper.getMainLooper()) { "replay requires Main" }
    }

    fun seek(window: Seek, timeUs: Long) {
        main()
        val current = session ?: return
        // Ignored when the window came from an older generation, or when the session is stopped,
        // fencing or has no selection.
        if (current.generation != window.generation || current.stopped != null ||
            current.fencing.get() || current.selected == null
        ) {
            return
        }
        current.owner?.seek(window.segment, timeUs)
    }

    /** Seeks to just behind the newest end of the current region. */
    fun latest() {
        main()
        val window = state.value.seek ?: return
        // 500_000 µs is half a second behind the end; with endUs 12_000_000 the seek goes to
        // 11_500_000.
        seek(window, window.endUs - 500_000L)
    }

    fun delayPane(): DelayPane = object : DelayPane {
        // The owner and rate last applied, so an unchanged rate is not re-sent.
        private var applied: Pair<IndexedPlaybackOwner, Double>? = null

        private fun progress(): IndexedPlaybackOwner.Progress? = owner?.progress?.value

        override fun segment(): Int? =
            progress()?.takeIf { it.seekStartUs != null }?.segment

        override fun startS(): Double? = progress()?.seekStartUs?.let { it / 1e6 }

        override fun newestS(): Double? = progress()?.seekEndUs?.let { it / 1e6 }

        override fun playheadS(): Double? = owner?.playheadUs()?.let { it / 1e6 }

        override fun growing(): Boolean =
            cursor?.let { it.runActive && !it.hasNextSegment } ?: true

        override fun stalls(): Int = owner?.stallCount ?: 0

        // At the end of the window, or at the end of a segment once the run has ended.
        override fun atEnd(): Boolean {
            val stage = progress()?.stage
            return stage == IndexedPlaybackOwner.Stage.WINDOW_END ||
                (stage == IndexedPlaybackOwner.Stage.SEGMENT_END && cursor?.runEnded == true)
        }

        override fun seekTo(s: Double) {
            val window = state.value.seek ?: return
            // Seconds to microseconds: 2.5 becomes 2_500_000.
            this@RiderReplay.seek(window, (1e6 * s).toLong())
        }

        override fun setRate(rate: Double) {
            val target = owner ?: return
            // The owner is compared by identity, so a new owner after a rebuild gets the rate
            // again even when the value is unchanged.
            if (applied?.first === target && applied?.second == rate) return
            applied = target to rate
            target.setDelayRate(rate.toFloat())
        }

        override fun release() {
            applied = null
            owner?.clearDelayRate()
        }
    }

    fun start(selection: IndexedPlaybackSelection) {
        main()
        check(!closed)
        presses += 1
        open(selection, null, pressed = true)
    }

    private fun fence(current: Session, cause: String = "bounds") {
        // Only the first fence of a session goes on; later calls keep the first cause and
        // detection time.
        if (!current.fencing.compareAndSet(false, true)) return
        current.cause = cause
        current.detectedMs = elapsedMs()
        // With no owner there is nothing to tear down, and no blank is asked for either.
        val owner = current.owner ?: return
        owner.fence { teardown ->
            root.launch { tornDown(current, teardown) }
        }
        root.launch { blank(current) }
    }

    private fun cut(current: Session, cause: String) {
        // Set before fencing so the teardown and blank callbacks route to ended instead of a
        // rebuild. Clearing the selection makes seek ignore this session.
        current.terminal = true
        current.selected = null
        current.cursor.fence()
        current.feed.close()
        fence(current, cause)
    }

    private fun tornDown(current: Session, teardown: IndexedPlaybackOwner.Teardown) {
        // A callback from a replaced session is dropped.
        if (session !== current) return
        current.teardown = teardown
        if (current.terminal) ended(current) else fenced(current)
    }

    private fun ended(current: Session) {
        if (session !== current) return
        val teardown = current.teardown ?: return
        // An unacknowledged teardown is logged as failed and the owner is closed. An acknowledged
        // one is logged as ok only once the blank has landed too.
        if (!teardown.acknowledged) {
            fenceLine(current, teardown.status)
            retire(current)
        } else if (current.blankedMs != null) {
            fenceLine(current, "ok")
        }
    }

    private fun retire(current: Session) {
        current.owner?.close(released(current))
    }

    private fun released(old: Session): (String, ReplayOutputFence.After) -> Unit = { status, after ->
        log(
            "fence-release generation=${old.generation}" +
                " releasedMs=${elapsedMs() - old.detectedMs}" +
                " framesAfterAck=${after.frames}" +
                " lastFrameAfterAckMs=${after.lastFrameMs}" +
                " audioBuffersAfterAck=${after.audioBuffers}" +
                " status=$status"
        )
    }

    private fun blank(current: Session) {
        if (session !== current) return
        val shown = live
        current.blankAskedMs = elapsedMs()
        // With nothing on screen there is nothing to blank, so the blank counts as done at once.
        if (shown == null) {
            current.blankedMs = elapsedMs()
            if (current.terminal) ended(current) else fenced(current)
            return
        }
        // The surface on screen is marked and a new picture is asked for on it.
        tainted.add(shown)
        // The session remembers which surface and which picture number it waits for. Bumping the
        // counter makes the next render a new picture.
        current.awaitingBlank = shown
        current.awaitingPicture = pictures
        // The marked surface is no longer used as the output.
        if (surface === shown) surface = null
        pictures += 1
        render(current)
        // If no blank arrives within BLANK_TIMEOUT_MS (5 s), the fence fails.
        current.scope.launch {
            delay(BLANK_TIMEOUT_MS)
            if (current.blankedMs == null) failed(current, "blank_timeout")
        }
    }

    // Rebuild needs both the acknowledged teardown and the blanked picture. tornDown and blank
    // each call here, so whichever arrives second triggers it.
    private fun fenced(current: Session) {
        if (session !== current || closed || current.stopped != null) return
        val teardown = current.teardown ?: return
        if (!teardown.acknowledged) {
            failed(current, teardown.status)
            return
        }
        // Still waiting for the blank; blank calls back here once it has one.
        if (current.blankedMs == null) return
        rebuild(current)
    }

    private fun failed(current: Session, status: String) {
        // Runs once per session, because stop sets stopped.
        if (session !== current || current.stopped != null) return
        fenceLine(current, status)
        stop(current, "FENCE_FAILED", fenceFailure(current.cause), Outcome.PLAYER_ERROR)
        retire(current)
    }

    /** Logs how a fence went, once per session; times are relative to detection. */
    private fun fenceLine(current: Session, status: String) {
        if (current.fenceLogged) return
        current.fenceLogged = true
        val detected = current.detectedMs
        val after = current.owner?.outputAfterFence()
        // -1 marks a step that never happened; other times are milliseconds after detection.
        val ownerStartMs = current.teardown?.let { it.startedMs - detected } ?: -1L
        val teardownAckMs = current.teardown?.takeIf { it.acknowledged }?.let { it.atMs - detected } ?: -1L
        val blankAskedMs = current.blankAskedMs?.let { it - detected } ?: -1L
        val blankAckMs = current.blankedMs?.let { it - detected } ?: -1L
        // Only set when the fence succeeded and a rebuild follows.
        val mainRebuildMs = if (status == "ok" && !current.terminal) elapsedMs() - detected else -1L
        log(
            "fence generation=${current.generation}" +
                " cause=${current.cause}" +
                " detectedMs=$detected" +
                " ownerStartMs=$ownerStartMs" +
                " teardownAckMs=$teardownAckMs" +
                " blankAskedMs=$blankAskedMs" +
                " blankAckMs=$blankAckMs" +
                " framesAfterAck=${after?.frames ?: 0}" +
                " lastFrameAfterAckMs=${after?.lastFrameMs ?: -1L}" +
                " audioBuffersAfterAck=${after?.audioBuffers ?: 0}" +
                " mainRebuildMs=$mainRebuildMs" +
                " status=$status"
        )
    }
}
