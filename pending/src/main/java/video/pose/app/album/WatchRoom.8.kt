package video.pose.app.album

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.math.abs

class WatchRoom(
    private val scope: CoroutineScope,
    internal val localClock: () -> Long,
    internal val report: (String) -> Unit,
) {
    internal val state = MutableStateFlow(WatchRoomView())
    internal val lock = Any()
    private val presentationLock = Any()
    private val clock = ClockOffset()
    /**
     * Conflated, so several kicks before a receive collapse into one wake.
     */
    internal val kick = Channel<Unit>(Channel.CONFLATED)
    internal val syncKick = Channel<Unit>(Channel.CONFLATED)
    internal val readyKick = Channel<Unit>(Channel.CONFLATED)
    private val throttle = ReportThrottle()

    private var intent: WatchScene? = null
    private var intentKnown = false
    private var written: WatchScene? = null
    private var writtenKnown = false
    private var writtenPicture: WatchPicture? = null
    private var lastWriteAtMs: Long? = null
    private var loggedWrite: Any? = null
    private var pictureSource: (() -> WatchPicture)? = null
    private var lastLoad: Pair<LocalLoad, Boolean>? = null
    private var stateOut: ReadyReport? = null

    internal var lifetimeBound: WatchLifetime? = null
    internal var syncOp: PendingOp? = null
    internal var playAnywayAsked = false

    @Volatile
    var selfEndpoint: String? = null

    /** Reports the outcome of a scene write, once per distinct stored binding (or line). */
    private fun logSceneWrite(outgoing: WatchScene?, wire: WatchSessionWire, owner: String?) {
        val stored = wire.target
        val line = when {
            wire.leader != owner -> "event=watch scene write superseded"
            outgoing == null -> "event=watch scene write empty ce=${wire.contentEpoch}"
            stored == null -> "event=watch scene write not_stored mode=${outgoing.mode.key} items=" +
                "${outgoing.items.size} ce=${wire.contentEpoch} content=${wire.contentStatus.key}"
            else -> "event=watch scene write accepted mode=${stored.mode.key} items=" +
                "${stored.items.size} ce=${wire.contentEpoch}"
        }
        // Dedup key is the stored scene's binding, or the line itself when nothing was stored, so
        // a repeated outcome is reported only once.
        val key: Any = stored?.binding() ?: line
        if (key == loggedWrite) return
        loggedWrite = key
        report(line)
    }

    fun note(line: String) = report(line)

    /** The written scene with every item re-anchored at the current server time. */
    private fun heldScene(): WatchScene? {
        val held = synchronized(lock) { written } ?: return null
        val now = serverNow()
        return held.copy(
            items = held.items.map { it.copy(state = it.state.copy(atServerMs = now)) },
        )
    }

    /** The scene to write next, re-anchored at the current server time, with the live picture. */
    internal fun outgoingScene(): WatchScene? {
        // A known intent wins, even when null; otherwise the written scene is sent again.
        val desired = synchronized(lock) { if (intentKnown) intent else written } ?: return null
        val now = serverNow()
        val taken = takePicture(desired.view)
        return desired.copy(
            items = desired.items.map { it.copy(state = it.state.copy(atServerMs = now)) },
            view = taken,
        )
    }

    /** The live picture when valid, else the fallback when valid, else PLAIN. */
    private fun takePicture(fallback: WatchPicture): WatchPicture {
        val source = synchronized(presentationLock) { pictureSource }
        // A source that throws counts as no picture.
        val picture = source?.let { runCatching { it() }.getOrNull() }
        return when {
            picture != null && picture.valid -> picture
            fallback.valid -> fallback
            else -> WatchPicture.PLAIN
        }
    }

    private fun writeDueAtMs(nowMs: Long): Long {
        val lastWriteAt = lastWriteAtMs ?: return nowMs
        val playing = synchronized(lock) {
            (if (intentKnown) intent else written)?.items?.firstOrNull()?.state?.playing
        } == true
        // Example: last write at 10_000 while playing and unchanged, so the next write is due at
        // 15_000. With no prior write it is due immediately.
        return lastWriteAt + if (commandChanged() || navPending()) {
            100L
        } else if (viewChanged()) {
            125L
        } else if (playing) {
            5_000L
        } else {
            30_000L
        }
    }

    /** Whether the desired scene differs from the written one beyond up to a second of playback drift. */
    private fun commandChanged(): Boolean {
        val desired = synchronized(lock) { if (intentKnown) intent else written }
        // Until a write has been recorded, always treat the command as changed.
        if (!writtenKnown) return true
        // A cleared intent still needs a write while a scene remains stored.
        if (desired == null) return written != null
        val current = written ?: return true
        if (desired.binding() != current.binding()) return true
        val desiredItem = desired.items.first().state
        val currentItem = current.items.first().state
        if (
            desiredItem.playing != currentItem.playing ||
            desiredItem.speed != currentItem.speed
        ) return true
        // Drift check in microseconds. Example: written at 10_000_000 us, 2_000 ms later at speed
        // 1.0 extrapolates to 12_000_000; a desired 12_500_000 is within a second, so no rewrite.
        if (desired.positionUs == current.positionUs) return false
        // While paused, any position difference counts as a change.
        if (!desiredItem.playing) return true
        val writeAt = lastWriteAtMs ?: return true
        val elapsedUs = (localClock() - writeAt) * 1_000L
        val extrapolated = current.positionUs +
            (elapsedUs * desiredItem.speed).toLong()
        return abs(desired.positionUs - extrapolated) > 1_000_000L
    }

    private fun viewChanged(): Boolean {
        // Before the first write, the command check already forces one, so the picture is not
        // compared.
        if (!writtenKnown) return false
        val desired = synchronized(lock) { if (intentKnown) intent else written }
        return takePicture(desired?.view ?: WatchPicture.PLAIN) != writtenPicture
    }

    /**
     * Waits at most one second, so due times are re-checked without a kick; the result is null on
     * timeout.
     */
    private suspend fun awaitKick() =
        withTimeoutOrNull(1000L) { kick.receive() }

    internal fun sampleClock(
        clientSentMs: Long, clientReceivedMs: Long, serverNowMs: Long,
        stamps: ServerClock?,
    ) {
        if (stamps != null) clock.sampleServer(clientSentMs, clientReceivedMs, stamps)
        else clock.sample(clientSentMs, clientReceivedMs, serverNowMs)
    }

    /** Queues a one-shot sync op and wakes the sync loop. */
    fun syncOp(op: SyncOp) {
        synchronized(lock) {
            syncOp = PendingOp(op, serverNow())
            // A pause cancels any earlier play-anyway request.
            if (op is SyncOp.Pause) playAnywayAsked = false
        }
        syncKick.trySend(Unit)
    }

    fun myAccount(): String? = lifetimeBound?.account

    fun playAnyway() {
        synchronized(lock) {
            playAnywayAsked = true
        }
        syncKick.trySend(Unit)
    }

    fun offerLoad(load: LocalLoad, download: Boolean) {
        val v = state.value
        val out = synchronized(lock) {
            lastLoad = load to download
            throttle.epoch(v.contentEpoch, v.sync.sync?.epoch ?: 0L)
            throttle.offer(ReadyGauge.report(load, download), localClock())?.also {
                // Only reports without progress are kept as the last state.
                if (!it.withProgress) stateOut = it
            }
        }
        // When the throttle holds the report and has no later due time, the ready loop is not
        // woken.
        if (out == null) {
            val dueAt = synchronized(lock) { throttle.dueAtMs(localClock()) }
            if (dueAt == null) return
        }
        readyKick.trySend(Unit)
    }

    private fun syncKey(v: WatchRoomView): Pair<Long, Long> =
        v.contentEpoch to (v.sync.sync?.epoch ?: 0L)

    /** Clears the throttle and offers the last local load again. */
    private fun reofferLatest() {
        val latest = synchronized(lock) {
            // The throttle is cleared first so it does not suppress the same report again.
            throttle.reset()
            stateOut = null
            lastLoad
        } ?: return
        offerLoad(latest.first, latest.second)
    }

    companion object {
    }
}
