package video.pose.app.rider

import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import video.pose.app.ui.t
import video.pose.core.interval.ClosePreview
import video.pose.core.interval.OpenPreview
import video.pose.core.interval.PreviewCommand
import video.pose.core.interval.PreviewCommandReply
import video.pose.core.interval.PreviewControlState
import video.pose.core.interval.PreviewKey
import video.pose.core.interval.RenewPreview
import video.pose.core.media.IndexedPlaybackSelection
import video.pose.core.media.PlaybackTarget
import video.pose.core.media.ReceiverCapabilities

/**
 * The rider's live preview of one camera: opens a preview lease, plays it, renews it while it
 * plays, hands playback over to a Run of the same camera, and closes its own lease.
 *
 * Everything that reaches the receiver or the player goes through [Ports], so the open, retry,
 * renew and revision logic stays independent of the transport and the player.
 */
class RiderPreview(
    internal val self: String,
    private val scope: CoroutineScope,
    internal val ports: Ports,
    internal val newId: () -> String = { UUID.randomUUID().toString() },
) {
    /**
     * @param context the current camera and its revision.
     * @param receiver discover the receiver's capabilities; null when they can't be read.
     * @param exchange resolve the pairing exchange of a camera, null when not paired.
     * @param pairing observe the pairing of one camera.
     * @param command issue one preview command.
     * @param play start playback of a selection (a preview or a Run).
     * @param stopPlayback stop the player.
     * @param trace receive diagnostic trace lines.
     * @param contextFor the camera and its revision for a chosen camera.
     * @param now the clock.
     * @param unarmed whether the camera is known not to be armed.
     */
    class Ports internal constructor(
        val context: suspend () -> Pair<String, Long>,
        val receiver: suspend () -> ReceiverCapabilities?,
        val exchange: suspend (String) -> String?,
        val pairing: (String) -> Flow<String>,
        val command: suspend (PreviewCommand) -> PreviewCommandReply,
        internal val play: (IndexedPlaybackSelection) -> Unit,
        val stopPlayback: () -> Unit,
        val trace: (String) -> Unit = {},
        val contextFor: suspend (String) -> Pair<String, Long> = { camera ->
            camera to (context().takeIf { it.first == camera }?.second ?: 0L)
        },
        val now: () -> Long = { System.currentTimeMillis() },
        val unarmed: suspend (String) -> Boolean = { false },
    )

    /** The whole state of the preview as the UI renders it. */
    data class View(
        val open: Boolean = false,
        val cameraId: String? = null,
        val control: PreviewControlState? = null,
        val notice: String? = null,
        val unsupported: Boolean = false,
        val transferredToRun: Boolean = false,
        // Playback paused for a lifecycle stop; the lease data is kept for resume.
        val suspended: Boolean = false,
        // The last renew got no answer.
        val waiting: Boolean = false,
        val retryable: Boolean = false,
        // SHA-256 of exchange and camera id, first 16 bytes as lowercase hex.
        val posterKey: String? = null,
        // Counts resumes so that each resume emits a distinct view.
        val resumes: Long = 0L,
        // The camera reported itself as not armed.
        val stale: Boolean = false,
    )

    internal val state = MutableStateFlow(View())
    val view: StateFlow<View> = state
    private var job: Job? = null
    private var authority: Job? = null
    private var closing: Job? = null
    // Latched when the preview may not be reopened by a resume.
    internal var fenced = false
    private var paired: String? = null
    // Bumped by every open, resume and release. A coroutine that captured an older value stops at
    // its next check, so replies from a superseded attempt never reach the view.
    internal var generation = 0L
    private var pressed: String? = null
    // The camera and revision of the last open, reused by resume.
    internal var intent: Pair<String, Long>? = null
    internal var opening: OpenPreview? = null
    // The Run that playback was handed over to.
    private var run: IndexedPlaybackSelection? = null
    // Highest camera revision seen per camera.
    internal val revisions = HashMap<String, Long>()

    fun open(cameraId: String? = null) {
        // Closes the previous lease and bumps the generation before this press takes its own.
        close()
        pressed = cameraId
        generation += 1
        val mine = generation
        ports.trace("event=preview_open stage=press generation=$mine")
        state.value = View(open = true, cameraId = cameraId)
        job = scope.launch {
            val (camera, known) = if (cameraId == null) ports.context() else ports.contextFor(cameraId)
            // The context lookup suspends, and an open or close in the meantime makes this press
            // obsolete.
            if (mine != generation) return@launch
            // Never opens below the highest revision a reply has reported for this camera. A lower
            // context revision would otherwise be refused as stale again.
            val revision = maxOf(known, revisions[camera] ?: 0L)
            intent = camera to revision
            attempt(mine, camera, revision)
        }
    }

    /** Re-open the last chosen camera. */
    fun retry() = open(pressed)

    /** Stop playback for a lifecycle stop while keeping what resume needs. */
    fun suspend() {
        val current = state.value
        if (!current.open || current.suspended) return
        ports.trace("event=preview_suspend generation=$generation")
        // Closes the lease too. Only intent, pairing and fence survive for resume.
        release(true)
        state.value = current.copy(suspended = true, waiting = false)
    }

    /** Resume after [suspend]: replay the Run it was handed over to, or open the preview again. */
    fun resume() {
        val current = state.value
        if (!current.open || !current.suspended) return
        // The counter changes even when fenced, so the view always leaves the suspended state with
        // a distinct value.
        state.value = current.copy(suspended = false, resumes = current.resumes + 1)
        if (fenced) return
        val toRun = run
        // A handed-over preview has no lease of its own; only the Run is replayed.
        if (current.transferredToRun) {
            if (toRun != null) {
                ports.trace("event=preview_resume target=run")
                ports.play(toRun)
            }
            return
        }
        val window = intent
        // No intent means the first open never resolved its camera, so the whole open runs again.
        if (window == null) {
            open(pressed)
            return
        }
        val (cameraId, revision) = window
        generation += 1
        val mine = generation
        ports.trace("event=preview_resume target=preview generation=$mine")
        state.value = state.value.copy(control = null, notice = null, unsupported = false, retryable = false)
        // Let the previous lease's close finish first, for a bounded time.
        val pendingClose = closing
        job = scope.launch {
            // Waits at most 1.5 s. A close that takes longer is left running and the open goes
            // ahead.
            withTimeoutOrNull(CLOSE_WAIT_MS) { pendingClose?.join() }
            if (mine != generation) return@launch
            attempt(mine, cameraId, revision)
        }
    }

    /**
     * One open of the preview lease for [camera], followed by playback and the renew loop until the
     * generation changes or a renew is refused.
     */
    internal suspend fun attempt(
        mine: Long,
        camera: String,
        revision: Long,
    ) {
        val receiver = ports.receiver()
        if (receiver == null) {
            failed(
                mine,
                t("This phone could not check video playback.", "本机无法检查视频播放。"),
            )
            return
        }
        val exchange = ports.exchange(camera)
        if (mine != generation) return
        // Not paired, or paired to a different receiver than before.
        if (exchange == null || (paired != null && exchange != paired)) {
            // Fences only when an earlier pairing in this session differed. A first open that
            // finds no pairing can still be resumed.
            fenced = paired != null
            failed(
                mine,
                if (exchange == null) t(
                    "That phone is no longer paired.",
                    "那台手机已取消配对。",
                ) else t("Pairing ended", "配对已结束"),
            )
            return
        }
        paired = exchange
        state.value = state.value.copy(cameraId = camera, posterKey = posterKey(exchange, camera))
        // A failing check counts as not known to be unarmed, so the view is not marked stale.
        val unarmed = runCatching { ports.unarmed(camera) }.getOrNull()
        if (mine != generation) return
        val stale = unarmed == true
        state.value = state.value.copy(stale = stale)
        // A pairing change for this camera ends the preview.
        authority = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            ports.pairing(camera).collect { current ->
                if (mine != generation || current == exchange) return@collect
                fenced = true
                release(true)
                state.value = state.value.copy(
                    control = null,
                    notice = t("Pairing ended", "配对已结束"),
                    retryable = false,
                    waiting = false,
                )
            }
        }
        if (mine != generation) return
        var command: OpenPreview? = null
        var answer: PreviewCommandReply? = null
        // Each attempt sends fresh ids. Failed calls and transient refusals are retried after 500
        // ms, then every 1500 ms, until 10 s pass. Acceptance or any other refusal ends the loop
        // at once. If the budget runs out after a transient refusal, that refusal is still folded
        // by accept below.
        withTimeoutOrNull(OPEN_BUDGET_MS) {
            var retry = 0
            while (true) {
                val request = OpenPreview(newId(), self, camera, newId(), newId(), revision, receiver)
                command = request
                // Recorded on every attempt, so a release in the middle of opening closes the most
                // recent request's lease.
                opening = request
                val reply = try {
                    ports.command(request)
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    null
                }
                if (mine != generation) return@withTimeoutOrNull
                if (reply != null) {
                    answer = reply
                    // Only transient refusals are retried within the budget.
                    if (reply.accepted || reply.reason !in TRANSIENT) return@withTimeoutOrNull
                }
                delay(RETRY_MS[minOf(retry++, RETRY_MS.lastIndex)])
            }
        }
        if (mine != generation) return
        val reply = answer
        if (reply == null) {
            failed(mine, CANT_CONNECT, unsupported = true, retryable = true)
            return
        }
        if (!accept(mine, reply)) return
        // Safe because answer is only set after command was assigned in the same pass.
        val opened = command!!
        ports.trace("event=preview_open stage=play generation=$mine")
        ports.play(
            IndexedPlaybackSelection(
                PlaybackTarget.Preview(camera, PreviewKey(opened.sessionId, opened.previewId)),
                exchange,
            ),
        )
        var sequence = 0L
        // The first renew goes out 10 s after playback starts. A renew with no answer only marks
        // the view as waiting; playback and the loop go on.
        while (mine == generation) {
            delay(RENEW_MS)
            // The sequence is taken before the call, so a failed renew still uses up its number
            // and later renews stay strictly increasing.
            val renewal = try {
                val renew = RenewPreview(
                    newId(),
                    self,
                    camera,
                    opened.sessionId,
                    opened.previewId,
                    ++sequence,
                )
                ports.command(renew)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                null
            }
            if (mine != generation) return
            if (renewal != null) {
                if (!accept(mine, renewal)) return
            } else {
                state.value = state.value.copy(waiting = true)
            }
        }
    }

    /**
     * Fold one reply into the view. Returns true when the preview goes on; otherwise stops
     * playback and shows the refusal.
     */
    private fun accept(mine: Long, reply: PreviewCommandReply): Boolean {
        if (mine != generation) return false
        // Recorded even from refusals, so the next open carries the newer revision.
        reply.preview?.let { revisions[it.cameraId] = maxOf(revisions[it.cameraId] ?: 0L, it.cameraRevision) }
        // A reply marked accepted but in one of these states still counts as a refusal.
        val terminal = reply.preview?.state in setOf("CLOSED", "EXPIRED", "STOPPED", "FAILED", "REFUSED")
        if (reply.accepted && !terminal) {
            state.value = state.value.copy(
                control = reply.preview,
                waiting = false,
                retryable = false,
                stale = false,
            )
            return true
        }
        ports.stopPlayback()
        // A stopped camera or a stale revision is final. It is fenced, and the notice says the
        // camera stopped.
        val stopped = reply.preview?.state == "STOPPED" ||
            reply.reason == STALE_REVISION ||
            reply.preview?.reason == STALE_REVISION
        // A lapsed or transient refusal does not fence a later resume.
        val lapsed = !stopped && (
            reply.preview?.state in setOf("CLOSED", "EXPIRED") ||
                reply.reason in LAPSED ||
                reply.reason in TRANSIENT
            )
        if (!lapsed) fenced = true
        state.value = state.value.copy(
            control = reply.preview,
            notice = if (stopped) t("Camera stopped", "相机已停止") else CANT_CONNECT,
            waiting = false,
            retryable = true,
            stale = false,
        )
        return false
    }

    internal fun failed(mine: Long, text: String, unsupported: Boolean = false, retryable: Boolean = false) {
        if (mine != generation) return
        // For a camera that reported itself not armed, the failure text is hidden and only a retry
        // is offered.
        if (state.value.stale) {
            state.value = state.value.copy(
                control = null,
                notice = null,
                waiting = false,
                retryable = true,
            )
            return
        }
        state.value = state.value.copy(
            notice = text,
            unsupported = unsupported,
            waiting = false,
            retryable = retryable,
            stale = false,
        )
    }

    /** Hand playback over to a Run of the previewed camera when it carries the preview's execution. */
    internal fun transferToRun(selection: IndexedPlaybackSelection, executionId: Long): Boolean {
        val current = state.value
        if (!current.open || current.suspended || current.transferredToRun ||
            selection.target !is PlaybackTarget.Run ||
            selection.target.owner != current.cameraId ||
            current.control?.executionId != executionId
        ) return false
        // The Run starts before the release, and release is told not to stop playback, so the
        // player switches without a gap. The preview lease is still closed.
        ports.play(selection)
        release(false)
        run = selection
        state.value = state.value.copy(
            open = true,
            notice = null,
            transferredToRun = true,
            waiting = false,
            retryable = false,
        )
        return true
    }

    fun close() {
        release(true)
        intent = null
        paired = null
        run = null
        fenced = false
        state.value = View()
    }

    private fun release(stopPlayback: Boolean, closeLease: Boolean = true) {
        generation += 1
        job?.cancel()
        job = null
        authority?.cancel()
        authority = null
        if (stopPlayback) {
            ports.stopPlayback()
        }
        val previous = opening
        opening = null
        if (previous != null && closeLease) {
            // Not awaited here; resume joins it, with a bound, before reopening.
            closing = scope.launch {
                try {
                    val close = ClosePreview(
                        newId(),
                        self,
                        previous.cameraId,
                        previous.sessionId,
                        previous.previewId,
                    )
                    ports.command(close)
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    // A failed close is left to the lease's own expiry.
                }
            }
        }
    }

    companion object {
        /** How long a resume waits for the previous lease's close. */
        const val CLOSE_WAIT_MS = 1_500L
        /** The budget for opening a preview. */
        const val OPEN_BUDGET_MS = 10_000L
        /** The renew cadence. */
        const val RENEW_MS = 10_000L
        const val STALE_AFTER_MS = 60_000L
        private const val STALE_REVISION = "stale_camera_revision"
        /** Delays between open retries after transient refusals or failures. */
        val RETRY_MS = listOf(500L, 1_500L)
        /** Open refusals that are retried within the budget. */
        internal val TRANSIENT = setOf(
            "preview_busy", "camera_not_ready",
            "settings_not_ready", "start_fence_pending",
        )
        /** Refusals of a preview that has simply ended. */
        private val LAPSED = setOf("preview_ended", "unknown_preview")
        internal val CANT_CONNECT: String
            get() = t("Can't connect", "无法连接")

        internal fun posterKey(exchange: String, camera: String): String =
            MessageDigest.getInstance("SHA-256").digest("$exchange\n$camera".toByteArray(Charsets.UTF_8))
                .take(16).joinToString("") { byte -> "%02x".format(byte) }
    }
}
