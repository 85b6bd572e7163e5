package video.pose.app.album

import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The headset's watch room. Loops with the [WatchRemote] for one generation at a time and
 * emits named events through a report sink.
 */
class WatchRoom(
    internal val remote: WatchRemote,
    private val scope: CoroutineScope,
    internal val lifetime: () -> WatchLifetime?,
    internal val localClock: () -> Long,
    internal val backoffStartMs: Long,
    internal val backoffMaxMs: Long,
    internal val report: (String) -> Unit,
) {
    internal var lastTransport: Pair<String, WatchSync>? = null

    internal var lifetimeBound: WatchLifetime? = null

    internal var sceneEdit: SceneEdit? = null

    /** A report held back for the next ready attempt; taken before the throttle's due report. */
    private var stateOut: ReadyReport? = null

    internal val state = MutableStateFlow(WatchRoomView())

    internal val generation = AtomicLong()

    private val jobs = mutableListOf<Job>()

    // One synchronous lock guards the held report, the throttle and the ended-state write.
    internal val lock = Any()
    private val throttle = ReportThrottle()
    private var reportSeq = 0L
    internal val readyKick = Channel<Unit>(Channel.CONFLATED)

    private fun readyLoop(gen: Long, id: String) {
        launch(gen) {
            var backoff = backoffStartMs
            while (true) {
                if (!current(gen)) return@launch
                if (!lifeOk()) return@launch
                val next = synchronized(lock) {
                    // The held report is cleared as it is taken, so it goes out at most once,
                    // ahead of the throttle.
                    stateOut?.also { stateOut = null } ?: throttle.due(localClock())
                }
                if (next == null) {
                    val due = synchronized(lock) { throttle.dueAtMs(localClock()) }
                    if (due != null) {
                        // A due time already passed still waits at least 1 ms; a kick ends the
                        // wait early.
                        withTimeoutOrNull((due - localClock()).coerceAtLeast(1L)) { readyKick.receive() }
                    } else {
                        readyKick.receive()
                    }
                    continue
                }
                val view = state.value
                val epoch = view.sync.sync?.epoch
                if (view.generation != gen || view.phase != WatchPhase.LIVE || epoch == null) continue

                // Sequence numbers stay within 2^53 - 1.
                reportSeq = min(reportSeq + 1L, 9_007_199_254_740_991L)
                val answer = remote.ready(
                    id, view.presenterEpoch, view.contentEpoch, epoch, reportSeq, next,
                ) {
                    // The remote gets this check so it can tell whether the room still has this
                    // generation, id and lifetime.
                    state.value.generation == gen && state.value.id == id && lifetime() == lifetimeBound
                }
                // Generation and lifetime are checked again after the call; if either changed, the
                // loop ends without applying the answer.
                if (!current(gen) || !lifeOk()) return@launch

                when (answer) {
                    is WatchAnswer.Ok -> {
                        backoff = backoffStartMs
                        sampleClock(answer.sentLocalMs, answer.receivedLocalMs, answer.serverNowMs, answer.value.clock)
                        applyCanonical(gen, answer.value, false)
                        val ack = answer.value.report
                        // Back off on a throttled or stale refusal, or on an admitted report that
                        // carries a retry-after.
                        if (ack != null && (!ack.admitted && (ack.throttled || ack.reason == "stale") ||
                                ack.admitted && ack.retryAfterMs != null)) {
                            // A stale refusal that names the server's sequence lets us catch up to it.
                            val held = ack.reportSeq?.takeIf { ack.reason == "stale" }
                            if (held == null) {
                                if (ack.reason == "stale") {
                                    // A stale refusal without a server sequence jumps at least a
                                    // million ahead, or to the local clock if that is larger: from
                                    // 5 with the clock at 100 this gives 1_000_005.
                                    reportSeq = min(max(reportSeq + 1_000_000L, localClock()), 9_007_199_254_740_991L)
                                }
                                delay(ack.retryAfterMs ?: 1000L)
                                reofferLatest()
                            } else {
                                // Catch up to the server's sequence so the next increment goes
                                // past it, and drop the pending report.
                                reportSeq = min(max(reportSeq, held), 9_007_199_254_740_991L)
                                synchronized(lock) { throttle.dropPending() }
                            }
                        }
                    }
                    is WatchAnswer.Conflict -> {
                        answer.value?.let { applyCanonical(gen, it, false) }
                        reofferLatest()
                    }
                    is WatchAnswer.Terminal -> {
                        synchronized(lock) {
                            throttle.reset()
                            stateOut = null
                        }
                        report("event=watch ready refused code=${answer.code}")
                    }
                    is WatchAnswer.Rejected -> {
                        synchronized(lock) {
                            throttle.reset()
                            stateOut = null
                        }
                        report("event=watch ready refused code=${answer.code}")
                    }
                    WatchAnswer.Failed -> {
                        // Keep a report without progress so the retry re-sends it.
                        if (!next.withProgress) {
                            synchronized(lock) {
                                if (stateOut == null) stateOut = next
                            }
                        }
                        delay(backoff)
                        // Doubling is capped: a start of 500 and a max of 8000 give 500, 1000,
                        // 2000, 4000, 8000, 8000. An Ok answer resets it.
                        backoff = (2 * backoff).coerceAtMost(backoffMaxMs)
                    }
                }
            }
        }
    }

    private fun syncLoop(gen: Long, id: String) {
        launch(gen) {
            coroutineScope {
            }
        }
    }

    internal fun finish(gen: Long, reason: String) {
        val ended = synchronized(lock) {
            // Only a finish for the current generation ends the room; a repeated or stale finish
            // does nothing.
            if (state.value.generation != gen) {
                false
            } else {
                // Bumping the generation makes current(gen) false for every loop started under the
                // old one.
                generation.incrementAndGet()
                sceneEdit = null
                lastTransport = null
                cancelJobs()
                state.value = state.value.copy(
                    phase = WatchPhase.ENDED,
                    reason = reason,
                    generation = generation.get(),
                )
                true
            }
        }
        if (ended) {
            // Released outside the lock, and only by the call that ended the room.
            releasePresentation()
        }
    }

    internal fun current(gen: Long): Boolean = generation.get() == gen

    internal fun lifeOk(): Boolean = lifetime() == lifetimeBound

    /** Starts [block] in the room's scope only while [gen] is still current, tracking the job for cancellation. */
    private fun launch(gen: Long, block: suspend CoroutineScope.() -> Unit) {
        val job = scope.launch {
            // The generation is checked again when the job starts, since a finish may have run in
            // between.
            if (current(gen)) block()
        }
        synchronized(jobs) {
            jobs.add(job)
        }
    }

    private fun cancelJobs() {
        val running = synchronized(jobs) {
            // The list is copied and cleared under its lock; cancelling happens outside it.
            jobs.toList().also { jobs.clear() }
        }
        for (job in running) {
            job.cancel()
        }
    }

    companion object
}
