package video.pose.app.album.nearby

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import video.pose.app.album.AlbumNearby
import video.pose.core.media.PlaybackTarget
import video.pose.core.media.ReplayRun
import video.pose.core.transfer.ByteStream

class NearbyAlbumSource(
    private val riderId: String,
    private val ltk: suspend (cameraId: String) -> ByteArray?,
    private val pairingExchange: suspend (cameraId: String) -> String?,
    private val open: suspend (cameraId: String) -> ByteStream?,
    private val release: (cameraId: String) -> Unit = {},
    private val visible: () -> Boolean,
    private val scope: CoroutineScope,
    private val nowMs: () -> Long,
    private val mediaHost: String,
    private val demandChanged: () -> Unit = {},
    private val report: (String) -> Unit = {},
    private val engaged: (Boolean) -> Unit = {},
    private val lanUsable: () -> Boolean = { false },
    private val onStreamFailed: (cameraId: String, reason: String) -> Unit = { _, _ -> },
) : AlbumNearby {

    companion object {
        const val ACCEPTED_MS = 30_000L
        const val ACCEPT_MEMORY_MS = 120_000L
        const val ACQUIRE_MS = 9_000L
        const val BUDGET_STEP_MS = 500L
        const val BUSY_MS = 5_000L
        const val EXCHANGE_MS = 60_000L
        const val IDLE_MS = 10_000L
        const val LIVE_PAUSED = "nearby_live"
        const val LIVE_UNSUPPORTED = "nearby_live_unsupported"
        const val OPEN_RETRY_MS = 300L
        const val PATIENT_MS = 30_000L
        const val PREVIEW_UNSUPPORTED = "nearby_preview_unsupported"
        const val SESSION = "album"
        const val STAGED_MS = 30_000L
        const val STREAM_PROOF_MS = 5_000L
        const val SUPPRESS_MS = 30_000L
        private const val TOKEN = "lost"

        private val PREVIEW_DENIED = setOf("not_paired", "not_preview_viewer", "preview_ended")
        private val LIVE_DENIED = setOf("not_paired", "not_run_rider", "not_your_run")
    }

    @Volatile private var acquiring: Acquiring? = null
    @Volatile private var connection: Connection? = null

    @Volatile private var idle: Job? = null

    @Volatile private var patientAsked: Boolean = false

    /** How far nearby cameras may be used; [Mode.FORBID] stops all wanting. */
    enum class Mode { AUTO, PREFER, FORBID }

    @Volatile var mode: Mode = Mode.AUTO

    private val gate = Mutex()

    /** Per-camera suppression deadlines, cleared when a camera is sighted or retried. */
    private val suppressedUntil = ConcurrentHashMap<String, Long>()

    /** Per-camera busy deadlines, kept apart from [suppressedUntil]. */
    private val busyUntil = ConcurrentHashMap<String, Long>()

    // Far enough in the past that no window counts from it, without overflowing a subtraction.
    @Volatile private var askedAt: Long = Long.MIN_VALUE / 2

    private val liveHolders = AtomicInteger()
    private val albumWaiting = AtomicInteger()

    // Same starting value as [askedAt], for the same reason.
    @Volatile private var demandBeforeLive: Long = Long.MIN_VALUE / 2

    private val liveUnsupported = ConcurrentHashMap.newKeySet<String>()
    private val previewUnsupported = ConcurrentHashMap.newKeySet<String>()
    private val acceptedAt = ConcurrentHashMap<String, Long>()

    private fun recentlyAccepted(cameraId: String): Boolean {
        val at = acceptedAt[cameraId] ?: return false
        // Accepted at 1_000 ms: at 100_000 the gap is 99_000, under 120_000, so true; from 121_000
        // on it is false.
        return nowMs() - at < ACCEPT_MEMORY_MS
    }

    @Volatile var patience: Boolean = true

    // True only while visible and not [Mode.FORBID], and something holds demand: a live hold, a
    // connection, an acquisition, or an ask within IDLE_MS. With askedAt at its starting value,
    // the difference is far above 10_000, so the ask alone never counts.
    val wanting: Boolean
        get() = visible() && mode != Mode.FORBID &&
            (liveHolders.get() > 0 || connection != null || acquiring != null || nowMs() - askedAt < IDLE_MS)

    /** A camera was seen again: lift its suppression, but not its busy mark as [retry] does. */
    fun sighted(cameraId: String) { suppressedUntil.remove(cameraId) }

    fun accepted(cameraId: String) {
        acceptedAt[cameraId] = nowMs()
    }

    /** Radio availability changed: null means usable again, any reason tears down what the radio carried. */
    fun availability(reason: String?) {
        // Usable again clears only suppression; busy deadlines stay until they pass or [retry]
        // removes them.
        if (reason == null) {
            suppressedUntil.clear(); return
        }
        acceptedAt.clear()
        acquiring?.deferred?.cancel()
        // The drop is launched because it suspends and this function does not, so it may finish
        // after this returns.
        connection?.let { scope.launch { drop(it, "radio_lost") } }
    }

    override fun retry(cameraId: String) {
        suppressedUntil.remove(cameraId)
        busyUntil.remove(cameraId)
    }

    /** Marks the connection and acquisition built on this pairing exchange as no longer valid. */
    fun fencePairingAuthority(peer: String, exchange: String) {
        // Matches both peer and exchange, so a connection or acquisition built on a newer exchange
        // with the same camera stays valid.
        connection?.takeIf { it.cameraId == peer && it.exchangeId == exchange }?.invalid = true
        acquiring?.takeIf { it.cameraId == peer && it.exchangeId == exchange }?.invalid = true
    }

    /** The local pairing ended: fence and drop whatever was built on that exchange, and forget
     *  the peer's suppression, busy and accepted state. */
    suspend fun pairingEnded(peer: String, exchange: String) {
        // Fencing comes before cancel and drop, so work still in flight already reads as invalid
        // while it winds down.
        fencePairingAuthority(peer, exchange)
        acquiring?.takeIf { it.cameraId == peer && it.exchangeId == exchange }?.deferred?.cancel()
        connection?.takeIf { it.cameraId == peer && it.exchangeId == exchange }?.let { drop(it, "pairing_ended") }
        suppressedUntil.remove(peer); busyUntil.remove(peer); acceptedAt.remove(peer)
        // Called after teardown, so listeners see the dropped connection and cleared peer state.
        demandChanged()
    }

    /** Holds the nearby connection for a run shown live. */
    fun beginLive(run: ReplayRun): AutoCloseable = beginHold("run=${run.key.runId}")

    /** Holds the nearby connection for a camera's preview. */
    fun beginPreview(target: PlaybackTarget.Preview): AutoCloseable = beginHold("preview=${target.key.previewId}")

}
