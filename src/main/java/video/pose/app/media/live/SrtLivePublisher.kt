/*
 * Publishes encoded video frames to a live endpoint, one session at a time, reconnecting with
 * capped exponential backoff until the session is closed or aborted, its target expires, or a
 * failure cannot be retried. Encoder callbacks put the newest video init and each video frame into
 * the current session's lock-free mailbox and wake its coroutine. The session's run loop waits for
 * usable parameter sets, connects through a client from the factory, and pumps frames to that
 * client, limited by a pacer, the library's item cap and the shared uplink scheduler. A close
 * flushes within a time bound; a lost connection attributes the frames in flight as loss and
 * retries. Loss is merged into spans that go to the sink, a bounded history and diagnostics, and
 * status() builds a snapshot from the session's counters.
 */
package video.pose.app.media.live

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.select
import video.pose.core.media.EncodedSample
import video.pose.core.media.InitResult
import video.pose.core.media.LiveProtocol
import video.pose.core.media.LivePublisher
import video.pose.core.media.LivePublisherState
import video.pose.core.media.LiveSendPacer
import video.pose.core.media.LiveSink
import video.pose.core.media.LiveTarget
import video.pose.core.media.LiveTransportLossSink
import video.pose.core.media.StreamPlan
import video.pose.core.media.TrackKind
import video.pose.core.media.UplinkClass
import video.pose.core.media.UplinkScheduler

/**
 * The publisher owns the coroutine scope that sessions run in. elapsedUs is the monotonic clock
 * for frame times, pacing and every millisecond interval. epochMs is the wall clock, compared only
 * with the target's expiry and with retry deadlines. Calls that carry a token are ignored unless
 * it matches the current session and that session is not finishing, so callbacks for a replaced or
 * ended session have no effect.
 */
class SrtLivePublisher(
    private val clients: LiveClientFactory,
    internal val uplink: UplinkScheduler,
    private val elapsedUs: () -> Long,
    private val epochMs: () -> Long,
    private val diagnostics: (String, Map<String, Any?>) -> Unit,
    dispatcher: CoroutineDispatcher,
    val config: Config = Config(),
) : LivePublisher {
    /**
     * The defaults are checked when a Config is built, so a bad combination throws
     * IllegalArgumentException at construction rather than during a session.
     */
    data class Config(
        val connectTimeoutMs: Long = 10_000L,
        val backoffMinMs: Long = 1_000L,
        val backoffMaxMs: Long = 30_000L,
        /** Upper bound for sending the remaining frames on close. */
        val closeFlushMs: Long = 2_000L,
        /** Frames the client library may hold before the pump waits. */
        val clientMaxItems: Int = 2,
        val libraryCacheSize: Int = 600,
        val srtLatencyMs: Int = 1000,
        val pacer: LiveSendPacer.Config = LiveSendPacer.Config(),
        val lossSpansKept: Int = 32,
        val backpressureAfterMs: Long = 1_000L,
        /** Handoff span at which the session counts as saturated. */
        val saturatedHandoffMs: Long = 1_000L,
        val statsIntervalMs: Long = 1_000L,
        val idleReportIntervalMs: Long = 250L,
        val pollMs: Long = 10L,
    ) {
        init {
            // clientMaxItems must be at least 1 and strictly below libraryCacheSize; the defaults
            // of 2 and 600 pass, while 600 and 600 would throw.
            require(clientMaxItems in 1 until libraryCacheSize) {
                "the library cache must exceed clientMaxItems"
            }
            // backoffMinMs must be positive because backoffMs doubles it by shifting, and a zero
            // minimum would never grow; it also may not exceed backoffMaxMs.
            require(backoffMinMs in 1..backoffMaxMs && closeFlushMs >= 0 && connectTimeoutMs > 0)
            require(srtLatencyMs in 20..8_000 && lossSpansKept in 1..1_000)
        }
    }

    /**
     * A failure that is not retryable ends the session with its reason. A retryable one goes
     * through retryAfter.
     */
    internal sealed interface ConnectOutcome {
        data object Connected : ConnectOutcome

        data class Failed(val reason: String, val retryable: Boolean) : ConnectOutcome
    }

    /**
     * atMs is the monotonic millisecond at hand-off. When the client cannot report unconfirmed
     * PTS, it is compared with the pacer's loss bound.
     */
    private class Handed(val ptsUs: Long, val atMs: Long) {
        /** Set when the send call for this frame threw. */
        var failed = false
    }

    /**
     * init is whatever video init was newest when the frame was offered. send compares it by
     * identity with the last applied init, so a new init object reconfigures the client once.
     */
    internal class Item(
        val ptsUs: Long,
        val sync: Boolean,
        val bytes: ByteArray,
        val init: InitResult?,
    )

    /**
     * Many encoder threads may offer, and only the session coroutine polls. Once closed, later
     * offers are refused, so close() returns every item that is still owed a decision.
     */
    internal class Mailbox {
        @Volatile
        private var closed = false
        private val queue = ConcurrentLinkedQueue<Item>()

        fun offer(item: Item): Boolean {
            // Offer returns true when the item either stays queued or was already returned by a
            // racing close(). It returns false only when this call removed the item itself, so
            // each item is accounted for exactly once.
            queue.add(item)
            // A close that raced the add takes the item back out, unless it already drained it.
            return !closed || !queue.remove(item)
        }

        /**
         * The flag is set before draining, so an offer that adds after this point sees closed and
         * tries to remove its own item. The items come back in FIFO order.
         */
        fun close(): List<Item> {
            closed = true
            return buildList {
                while (true) {
                    add(queue.poll() ?: break)
                }
            }
        }

        fun peek(): Item? = queue.peek()

        fun poll(): Item? = queue.poll()

        fun isNotEmpty(): Boolean = !queue.isEmpty()

        /**
         * ConcurrentLinkedQueue.size walks the queue, so the result is only an estimate while
         * other threads are offering.
         */
        val size: Int
            get() = queue.size
    }

    /**
     * Closing leads to a flush and a normal finish. Lost carries the scrubbed reason into loss
     * attribution and a retry.
     */
    private sealed interface PumpEnd {
        data object Closing : PumpEnd

        data class Lost(val reason: String) : PumpEnd
    }

    /**
     * SupervisorJob keeps one session's failure from cancelling the scope, so later open calls can
     * still launch.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcher)

    // One session at a time. `open` replaces the reference and hands the previous
    // session its abort.
    private val current = AtomicReference<Session?>(null)

    // Kept after the session ends so status() still answers.
    @Volatile
    private var lastSession: Session? = null

    /**
     * Replacing the reference and aborting the old session happen in one atomic swap, so two
     * racing opens each abort exactly the session they replaced.
     */
    override fun open(token: Long, target: LiveTarget, plan: StreamPlan, sink: LiveSink) {
        val next = Session(token, target, plan, sink)
        current.getAndSet(next)?.requestAbort()
        lastSession = next
        // ATOMIC start means the coroutine enters run() even if cancelled before it starts. Its
        // cancellation handler then still calls finish, so the sink always gets onClosed.
        next.job = scope.launch(start = CoroutineStart.ATOMIC) { next.run() }
        // An abort that raced the launch still has to cancel the job.
        if (next.isAborted) next.job?.cancel()
    }

    /**
     * Only video inits are kept. Storing the newest one and waking lets awaitParams continue, or
     * marks the next frames so send reconfigures the client.
     */
    override fun onInit(token: Long, kind: TrackKind, init: InitResult) {
        val s = current.get()?.takeIf { it.token == token && !it.finishing } ?: return
        if (kind != TrackKind.VIDEO) return
        s.latestInit = init
        s.wake()
    }

    /**
     * The encoder thread calls this. It only counts, builds an Item and posts it; all sending
     * happens on the session coroutine.
     */
    override fun onSample(token: Long, kind: TrackKind, s: EncodedSample) {
        val sess = current.get()?.takeIf { it.token == token && !it.finishing } ?: return
        if (kind == TrackKind.AUDIO) {
            // Audio is not published; it is only counted.
            sess.audioSkipped.incrementAndGet()
            return
        }
        // Received frames are counted and checked for gaps before the offer, so a frame refused by
        // a closed mailbox still counts as received.
        sess.noteReceived(s.ptsElapsedUs)
        val item = Item(
            ptsUs = s.ptsElapsedUs,
            sync = s.sync,
            bytes = s.bytes,
            init = sess.latestInit,
        )
        // A refused offer means the mailbox was already closed.
        if (!sess.handoff.offer(item)) return
        // tailPtsUs advances only for accepted frames; handoffSpanMs measures from the mailbox
        // head to this value.
        sess.tailPtsUs = s.ptsElapsedUs
        sess.wake()
    }

    /**
     * A close for another token, or after the session began finishing, is dropped. requestClose
     * also ignores sessions that were already aborted.
     */
    override fun close(token: Long, reason: String) {
        current.get()?.takeIf { it.token == token && !it.finishing }?.requestClose(reason)
    }

    override fun abort(token: Long) {
        session(token)?.requestAbort()
    }

    /**
     * lastSession is never cleared, so after a session ends its final counters and ENDED state are
     * still reported.
     */
    fun status(): Map<String, Any?> =
        lastSession?.status() ?: mapOf("state" to "IDLE")

    /**
     * Holds the send loop for [ms]. The start and end of the hold are reported as
     * `live_debug_pause`; a second request only moves the deadline.
     */
    fun debugPause(ms: Long): Map<String, Any?> {
        // An out-of-range length throws IllegalArgumentException before any session is looked up.
        require(ms in DEBUG_PAUSE_RANGE_MS) { "pause $ms ms outside $DEBUG_PAUSE_RANGE_MS" }
        // The debug calls ignore tokens and act on whichever session is current and not finishing.
        val s = current.get()?.takeIf { !it.finishing }
            ?: return mapOf("accepted" to false, "reason" to "no_live_session")
        return s.requestPause(ms)
    }

    /** Asks the current connection to fail, as a real socket death would. */
    fun debugDropConnection(): Map<String, Any?> {
        val s = current.get()?.takeIf { !it.finishing }
            ?: return mapOf("accepted" to false, "reason" to "no_live_session")
        return s.requestDrop()
    }

    /**
     * A network became available: a retrying or connecting session reconnects now
     * instead of waiting out the backoff.
     */
    fun kick(reason: String): Map<String, Any?> {
        val s = current.get()?.takeIf { !it.finishing }
            ?: return mapOf("accepted" to false, "reason" to "no_live_session")
        return s.requestKick(reason)
    }

    /**
     * Returns null for a stale token, so abort(oldToken) cannot end a newer session.
     */
    private fun session(token: Long): Session? =
        current.get()?.takeIf { it.token == token && !it.finishing }

    /**
     * One publishing session: connect, pump and retry until it ends. External
     * callers only flip atomics or post into the mailbox.
     */
    internal inner class Session(
        val token: Long,
        val target: LiveTarget,
        val plan: StreamPlan,
        val sink: LiveSink,
    ) {
        /**
         * Encoder threads offer frames here; only the session coroutine peeks and polls.
         */
        val handoff = Mailbox()

        // Conflated: a burst of wakes is one wake.
        val wakeChannel = Channel<Unit>(capacity = Channel.CONFLATED)
        /**
         * Incremented from encoder threads, so it is atomic rather than volatile.
         */
        val audioSkipped = AtomicLong()

        /**
         * Written on encoder threads and read by the session coroutine. Items capture it at offer
         * time, so each frame carries the init that preceded it.
         */
        @Volatile
        var latestInit: InitResult? = null

        @Volatile
        var job: Job? = null

        @Volatile
        var tailPtsUs = 0L

        @Volatile
        private var client: LiveClient? = null
        /**
         * Unbounded, so the client's listener never blocks or loses an event; it is replaced on
         * each connect.
         */
        private var events: Channel<LiveClientEvent>? = null

        /**
         * Updated by applyInit and reused by setVideoInfo after each reconnect, so a reconnect
         * uses the latest parameter sets, not only the first.
         */
        @Volatile
        private var params: LiveParameterSets? = null
        /**
         * Identity of the init last turned into parameter sets, including one that failed to
         * parse, so a bad init is not retried on every frame.
         */
        private var appliedInit: InitResult? = null
        /**
         * Frame duration in whole milliseconds: 30 fps gives 33 ms, and rates above 1000 fps give
         * 1 ms.
         */
        private val frameMs = (1000L / plan.spec.fps).coerceAtLeast(1L)
        /**
         * Frame duration in microseconds: 30 fps gives 33_333 µs. It is used to widen single-frame
         * loss spans and to detect PTS gaps.
         */
        private val frameUs = 1_000_000L / plan.spec.fps.coerceAtLeast(1)

        /**
         * The pacer starts with the planned bitrate and fps, each at least 1, before any
         * connection reports feedback.
         */
        private val pacer = LiveSendPacer(
            config = config.pacer,
            sourceBitrateBps = plan.spec.targetBitrateBps.toLong().coerceAtLeast(1L),
        ).also { it.setSourceBitrate(plan.spec.targetBitrateBps.toLong().coerceAtLeast(1L), plan.spec.fps.coerceAtLeast(1)) }

        // Recent frames handed to the client, kept to attribute loss after a disconnect.
        private val handed = ArrayDeque<Handed>()

        // Older log entries folded into one run [foldedFromUs, foldedToUs].
        private var foldedFromUs = Long.MIN_VALUE
        private var foldedToUs = Long.MIN_VALUE
        /**
         * Number of frames folded out of the handed log. Zero means the folded run is empty and
         * its bounds are Long.MIN_VALUE.
         */
        private var foldedFrames = 0
        /**
         * Emitted spans, trimmed to the last lossSpansKept. It is guarded by its own monitor
         * because status() may read it from another thread.
         */
        private val lossSpans = ArrayDeque<Map<String, Any?>>()
        /**
         * Bounds of the loss span still being gathered. Long.MIN_VALUE means no span is open.
         */
        private var lossFromUs = Long.MIN_VALUE
        private var lossToUs = Long.MIN_VALUE
        private var lossFrames = 0
        private var lossReason = ""
        /**
         * Makes finish run only once, whether it is reached by a normal end, a retry giving up, or
         * a cancellation handler.
         */
        private var ended = false
        /**
         * The queued and dropped figures last sent to onBackpressure, used to notice a change.
         */
        private var lastReported = -1L to -1L
        private var lastReportMs = Long.MIN_VALUE

        @Volatile
        var receivedFrames = 0L
        /**
         * The previous PTS seen by onSample, for gap detection; Long.MIN_VALUE means none yet.
         */
        private var receivedLastPts = Long.MIN_VALUE
        private var sentLastPts = Long.MIN_VALUE
        /**
         * Added to each elapsed PTS to form the protocol PTS. It is null from each connect until
         * the first key frame is sent.
         */
        private var ptsOffsetUs: Long? = null

        // One per connect attempt.
        @Volatile
        private var connectSeq = 0

        /**
         * The wall-clock time of the latest successful connect, reported in status and in the PTS
         * mapping.
         */
        @Volatile
        private var connectedAtEpochMs: Long? = null

        // Connect-completion latency.
        @Volatile
        private var lastConnectMs: Long? = null

        /**
         * Set from Bitrate events, both while connecting and while pumping.
         */
        @Volatile
        private var libraryBitrateBps: Long? = null

        // Set while the pacer holds back the head frame.
        private var pacingHolding = false

        /**
         * Total milliseconds the pump slept because the pacer held the head frame.
         */
        @Volatile
        private var pacingHeldMs = 0L

        /**
         * Total milliseconds uplink.awaitSend reported waiting, with yields counting the waits
         * that were longer than zero.
         */
        @Volatile
        private var yieldedMs = 0L

        @Volatile
        private var yields = 0L

        @Volatile
        private var droppedFrames = 0L

        /**
         * Sum of emitted span lengths in milliseconds, each span adding at least 1.
         */
        @Volatile
        private var droppedMs = 0L
        /**
         * The time saturation began, or null when the session is not saturated. The pump resets it
         * on each connection.
         */
        private var saturatedSinceMs: Long? = null

        @Volatile
        private var lastError: String? = null

        /**
         * Bytes sent by clients already disposed. status adds the live client's count.
         */
        @Volatile
        private var bytesBefore = 0L

        @Volatile
        private var sendRateBps = 0L

        @Volatile
        private var connects = 0

        @Volatile
        private var failures = 0

        @Volatile
        private var disconnects = 0

        @Volatile
        private var kicks = 0

        @Volatile
        private var framesSent = 0L

        /**
         * Backoff exponent. A successful connect and each honoured kick reset it to 0, so the next
         * failure waits only the minimum.
         */
        @Volatile
        private var attempt = 0

        // The debug hold's deadline and the start of the current hold.
        @Volatile
        private var pauseUntilMs = Long.MIN_VALUE

        /**
         * The requested length, reported when a hold starts. The deadline is pauseUntilMs.
         */
        @Volatile
        private var pauseRequestedMs = 0L
        /**
         * Long.MIN_VALUE while no hold is in progress; set when pausedForMs first sees time left.
         */
        private var pauseStartedMs = Long.MIN_VALUE
        private var pausedFramesAtStart = 0L
        /**
         * One-shot flags set by external callers and consumed with getAndSet on the session
         * coroutine.
         */
        private val dropRequested = AtomicBoolean(false)
        private val kickRequested = AtomicBoolean(false)

        /**
         * Wall-clock deadline of the pending retry, or null when no retry is waiting.
         */
        @Volatile
        private var nextRetryAtEpochMs: Long? = null

        private var lastStatsBytes = 0L
        /**
         * Start of the current stats interval; the pump sets it to the connect time so rates cover
         * only this connection.
         */
        private var lastStatsMs = Long.MIN_VALUE

        /**
         * Set on each stats tick, so status omits pacing details until the first tick.
         */
        @Volatile
        private var pacingSnapshot: LiveSendPacer.Snapshot? = null

        // One summary per stats interval instead of a line per frame.
        private var sumCount = 0
        /**
         * The first PTS and start time are set only when a new summary begins, so the reset in
         * flushSummary skips them.
         */
        private var sumFirstPts = 0L
        private var sumLastPts = 0L
        private var sumBytes = 0L
        private var sumKeys = 0
        private var sumStartMs = 0L

        /**
         * Never suspends, so encoder threads, client callbacks and debug calls can all use it. A
         * conflated channel keeps at most one pending wake.
         */
        fun wake() {
            wakeChannel.trySend(Unit)
        }

        val isAborted: Boolean
            get() = aborted.get()

        private val closing = AtomicBoolean(false)
        private val aborted = AtomicBoolean(false)

        /**
         * Set by abort or finish. Publisher callbacks then ignore this session, even before
         * current is cleared.
         */
        @Volatile
        var finishing = false

        /**
         * Also used when cancellation ends run without a close, so an abort finishes as "closed".
         */
        @Volatile
        private var closeReason = "closed"

        @Volatile
        private var state = LivePublisherState.IDLE

        @Volatile
        private var stateReason = "opened"

        /**
         * Flags a PTS that does not increase, or that jumps more than 1.5 frames. At 30 fps the
         * limit is 49_999 µs, so a step of 33_333 passes and one of 66_666 is logged.
         */
        fun noteReceived(pts: Long) {
            receivedFrames += 1L
            val prev = receivedLastPts
            receivedLastPts = pts
            if (prev != Long.MIN_VALUE && (pts <= prev || pts - prev > frameUs * 3 / 2)) {
                diag(
                    "live_publisher_received_gap",
                    mapOf("prevPtsUs" to prev, "ptsUs" to pts, "received" to receivedFrames),
                )
            }
        }

        /**
         * The deadline is on the monotonic clock. A second request overwrites it and the requested
         * length without restarting the start report, because pauseStartedMs stays set.
         */
        fun requestPause(ms: Long): Map<String, Any?> {
            val until = nowMs() + ms
            pauseRequestedMs = ms
            pauseUntilMs = until
            wake()
            return mapOf(
                "accepted" to true,
                "token" to token,
                "pauseMs" to ms,
                "untilElapsedMs" to until,
                "state" to state.name,
                "connectSeq" to connectSeq,
            )
        }

        /**
         * The flag is only consumed by the pump, so it acts on the next pump iteration.
         */
        fun requestDrop(): Map<String, Any?> {
            // A drop only means something against a connection that is serving.
            val connected = state == LivePublisherState.LIVE ||
                state == LivePublisherState.BACKPRESSURE
            if (!connected) {
                return mapOf("accepted" to false, "reason" to "not_connected", "state" to state.name)
            }
            dropRequested.set(true)
            wake()
            return mapOf("accepted" to true, "token" to token, "connectSeq" to connectSeq, "state" to state.name)
        }

        /**
         * Outside RETRYING and CONNECTING the kick is only logged, so no stale flag can cut a
         * later backoff short.
         */
        fun requestKick(reason: String): Map<String, Any?> {
            val currentState = state
            // A kick only helps a session that is retrying or connecting.
            val useful = currentState == LivePublisherState.RETRYING ||
                currentState == LivePublisherState.CONNECTING
            if (useful) {
                kickRequested.set(true)
                wake()
            }
            diag(
                "live_kick",
                mapOf("connectSeq" to connectSeq, "state" to currentState.name, "accepted" to useful, "reason" to reason),
            )
            return mapOf("accepted" to useful, "token" to token, "state" to currentState.name, "connectSeq" to connectSeq)
        }

        /**
         * The first close reason wins; the wake lets a waiting loop see the flag.
         */
        fun requestClose(reason: String) {
            if (aborted.get()) return
            if (closing.compareAndSet(false, true)) closeReason = reason
            wake()
        }

        /**
         * Only the first call acts. Cancelling the job interrupts run at its next suspension
         * point, and run's cancellation handler disposes the client and finishes.
         */
        fun requestAbort() {
            if (!aborted.compareAndSet(false, true)) return
            finishing = true
            // Unsent frames are not transmissions, so they owe no loss span.
            handoff.close()
            // Cuts a blocked connect or send.
            job?.cancel()
            wake()
        }

        /**
         * Drives the whole session: wait for parameter sets, then alternate between connecting,
         * pumping and backing off, until a branch returns through finish. Each exit path calls
         * finish, directly or through retryAfter.
         */
        @Suppress("CognitiveComplexMethod", "RethrowCaughtException")
        suspend fun run() {
            try {
                diag(
                    "live_session_open",
                    mapOf(
                        "target" to LivePushTargets.describe(target),
                        "protocol" to target.protocol.name,
                        "codec" to plan.codec.name,
                        "expiresAtEpochMs" to target.expiresAtEpochMs,
                    ),
                )
                if (aborted.get()) return finish("aborted")
                // Null means either a close arrived or the first init could not be parsed; the
                // close reason takes priority.
                val firstParams = awaitParams() ?: return finish(
                    if (closing.get()) closeReason else "init_unusable",
                )
                params = firstParams
                while (true) {
                    if (closing.get()) return finish(closeReason)
                    // Expiry is checked before every attempt, including the first, against the
                    // wall clock.
                    if (epochMs() >= target.expiresAtEpochMs) return finish("target_expired")
                    setState(
                        LivePublisherState.CONNECTING,
                        if (connectSeq == 0) "first_connect" else "reconnect",
                    )
                    when (val outcome = connect()) {
                        is ConnectOutcome.Failed -> {
                            failures++
                            lastError = outcome.reason
                            diag(
                                "live_connect_failed",
                                mapOf(
                                    "connectSeq" to connectSeq,
                                    "reason" to outcome.reason,
                                    "retryable" to outcome.retryable,
                                    "failures" to failures,
                                ),
                            )
                            // The client is disposed before anything else is decided, so a failed
                            // attempt never keeps a client alive through the backoff.
                            dispose()
                            if (closing.get()) return finish(closeReason)
                            if (!outcome.retryable) return finish(outcome.reason)
                            // False means retryAfter has already finished the session, either on
                            // expiry or on a close during the wait.
                            if (!retryAfter(outcome.reason)) return
                        }

                        ConnectOutcome.Connected -> {
                            // A working connection resets the backoff.
                            attempt = 0
                            kickRequested.set(false)
                            connects++
                            connectedAtEpochMs = epochMs()
                            // RTT feedback is only enabled for SRT, which is also the only
                            // protocol whose RTT the pump reads.
                            pacer.onConnected(
                                nowMs = nowMs(),
                                rttFeedback = target.protocol == LiveProtocol.SRT,
                            )
                            // The handed log belongs to the previous connection.
                            clearHanded()
                            // params may be newer than firstParams if an init was applied on an
                            // earlier connection.
                            client?.setVideoInfo(params ?: firstParams)
                            diag(
                                "live_connected",
                                mapOf(
                                    "connectSeq" to connectSeq,
                                    "connectMs" to lastConnectMs,
                                    "connectedAtEpochMs" to connectedAtEpochMs,
                                ),
                            )
                            callSink { sink.onConnected(token) }
                            setState(LivePublisherState.LIVE, "connected")
                            // The pump returns only when a close is seen or the connection is
                            // lost; a thrown exception goes to the Throwable handler below.
                            when (val end = pump()) {
                                PumpEnd.Closing -> {
                                    // On a close the remaining frames are sent within closeFlushMs
                                    // before the client is disposed.
                                    flush()
                                    dispose()
                                    return finish(closeReason)
                                }

                                is PumpEnd.Lost -> {
                                    lastError = end.reason
                                    disconnects++
                                    reportInFlightLoss()
                                    dispose()
                                    if (closing.get()) return finish(closeReason)
                                    if (!retryAfter(end.reason)) return
                                }
                            }
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Cleanup runs without cancellation so the client is disconnected and finish() can
                // still reach the sink. The exception is rethrown to complete the cancellation.
                withContext(NonCancellable) {
                    // finish returns at once if the session had already ended, so a cancellation
                    // after a normal finish does not report twice.
                    dispose()
                    finish(closeReason)
                }
                throw e
            } catch (t: Throwable) {
                // The message is scrubbed against the target before it is stored. This exception
                // is not rethrown, and the session ends as "failed".
                lastError = LivePushTargets.scrub("publisher: ${t.message ?: t.javaClass.simpleName}", target)
                withContext(NonCancellable) {
                    dispose()
                    finish("failed")
                }
            }
        }

        /**
         * Loops on wakes until an init is present, then parses only that init. A parse failure
         * returns null instead of waiting for a later init.
         */
        private suspend fun awaitParams(): LiveParameterSets? {
            while (true) {
                if (closing.get()) return null
                val init = latestInit
                if (init != null) {
                    appliedInit = init
                    return try {
                        LiveParameterSets.fromInit(plan.codec, init).also {
                            diag(
                                "live_init",
                                mapOf(
                                    "codec" to plan.codec.name,
                                    "codecString" to init.codecString,
                                    "vps" to it.vps?.size,
                                    "sps" to it.sps.size,
                                    "pps" to it.pps.size,
                                ),
                            )
                        }
                    } catch (e: IllegalArgumentException) {
                        lastError = "init: ${e.message}"
                        diag("live_init_unusable", mapOf("codec" to plan.codec.name, "error" to e.message))
                        null
                    }
                }
                // Suspends until onInit, a close or any other wake, then re-checks.
                wakeChannel.receive()
            }
        }

        /**
         * Each attempt gets a fresh client and event channel. Both are stored before connecting,
         * so dispose can disconnect them even after a timeout.
         */
        private suspend fun connect(): ConnectOutcome {
            connectSeq++
            val c = clients.create(target.protocol)
            client = c
            val ch = Channel<LiveClientEvent>(Channel.UNLIMITED)
            events = ch
            // Without parameter sets the attempt fails with no retry; run only calls connect once
            // params have been set.
            val p = params ?: return ConnectOutcome.Failed("no_parameter_sets", false)
            diag(
                "live_connect_attempt",
                mapOf(
                    "connectSeq" to connectSeq,
                    "attempt" to attempt,
                    "target" to LivePushTargets.describe(target),
                    "protocol" to target.protocol.name,
                ),
            )
            // Milliseconds on the monotonic clock, so connect latency does not depend on
            // wall-clock changes.
            val started = elapsedUs() / 1000
            c.connect(
                url = target.url,
                video = LiveVideoSetup(
                    codec = plan.codec,
                    params = p,
                    width = plan.spec.width,
                    height = plan.spec.height,
                    fps = plan.spec.fps,
                    srtLatencyMs = config.srtLatencyMs,
                    bitrateBps = plan.spec.targetBitrateBps,
                ),
                listener = { ch.trySend(it); wake() },
            )
            // A timeout becomes a retryable failure named after the limit, for example
            // connect_timeout_10000ms with the default.
            val outcome = withTimeoutOrNull(config.connectTimeoutMs) { awaitConnect(ch) }
                ?: ConnectOutcome.Failed("connect_timeout_${config.connectTimeoutMs}ms", retryable = true)
            // Latency is recorded for failed and timed-out attempts as well as successful ones.
            lastConnectMs = elapsedUs() / 1000 - started
            return outcome
        }

        /**
         * Waits for the first decisive client event. A Failed event marked auth is not retryable,
         * while a disconnect before connecting is retryable.
         */
        internal suspend fun awaitConnect(ch: Channel<LiveClientEvent>): ConnectOutcome {
            while (true) {
                if (closing.get()) return ConnectOutcome.Failed("closed_while_connecting", false)
                // A wake only re-checks the closing flag.
                val ev = select<LiveClientEvent?> {
                    ch.onReceive { it }
                    wakeChannel.onReceive { null }
                }
                when (ev) {
                    null -> Unit
                    LiveClientEvent.Connected -> return ConnectOutcome.Connected
                    is LiveClientEvent.Failed -> return ConnectOutcome.Failed(scrub(ev.reason), !ev.auth)
                    is LiveClientEvent.Disconnected -> return ConnectOutcome.Failed(scrub(ev.reason), true)
                    is LiveClientEvent.Bitrate -> libraryBitrateBps = ev.bps
                }
            }
        }

        /**
         * Returns true when the caller should connect again. Otherwise it has already finished the
         * session.
         */
        private suspend fun retryAfter(reason: String): Boolean {
            // A kick that is already pending retries at once with a reset backoff.
            val kickedEarly = kickRequested.getAndSet(false)
            if (kickedEarly) {
                attempt = 0
                kicks++
            }
            // A pending kick resets attempt to 0 and then raises it to 1, so it retries
            // immediately and a later failure restarts from the minimum.
            attempt++
            val delayMs = if (kickedEarly) {
                0L
            } else {
                backoffMs(attempt, config.backoffMinMs, config.backoffMaxMs)
            }
            // For example, the first retry of the defaults at wall time T waits 1000 ms; if T +
            // 1000 is at or after the expiry, the session ends instead of waiting.
            val until = epochMs() + delayMs
            // Give up when the retry would land past the target's expiry.
            if (until >= target.expiresAtEpochMs) {
                callSink { sink.onDisconnected(token, false, "target_expired") }
                // disconnectSent keeps finish from sending a second onDisconnected after the one
                // just sent.
                finish("target_expired", disconnectSent = true)
                return false
            }
            callSink { sink.onDisconnected(token, true, reason) }
            setState(LivePublisherState.RETRYING, "attempt $attempt in ${delayMs}ms: $reason")
            nextRetryAtEpochMs = until
            diag("live_backoff", mapOf("attempt" to attempt, "delayMs" to delayMs, "reason" to reason))
            // A kick arriving during the wait ends it early.
            while (!closing.get()) {
                if (kickRequested.getAndSet(false)) {
                    attempt = 0
                    kicks++
                    diag("live_backoff_reset", mapOf("reason" to "network_available", "leftMs" to until - epochMs()))
                } else {
                    val left = until - epochMs()
                    if (left > 0) {
                        withTimeoutOrNull(left) { wakeChannel.receive() }
                        continue
                    }
                }
                nextRetryAtEpochMs = null
                return true
            }
            // A close during the wait ends the session without another connect.
            finish(closeReason)
            return false
        }

        @Suppress("LoopWithTooManyJumpStatements", "CyclomaticComplexMethod")
        private suspend fun pump(): PumpEnd {
            val c = client ?: return PumpEnd.Lost("no_client")
            val ch = events ?: return PumpEnd.Lost("no_client")
            // The PTS mapping restarts at the first key frame sent on this connection.
            ptsOffsetUs = null
            saturatedSinceMs = null
            lastStatsMs = nowMs()
            // Baselines stats on this client's byte counter, so the first rate covers only this
            // connection.
            lastStatsBytes = c.bytesSent
            while (true) {
                if (closing.get()) return PumpEnd.Closing
                // Client events first: a disconnect must not wait behind queued frames.
                while (true) {
                    val ev = ch.tryReceive().getOrNull() ?: break
                    when (ev) {
                        is LiveClientEvent.Disconnected -> return PumpEnd.Lost(scrub(ev.reason))
                        is LiveClientEvent.Failed -> return PumpEnd.Lost(scrub(ev.reason))
                        is LiveClientEvent.Bitrate -> libraryBitrateBps = ev.bps
                        // A repeated Connected event has no effect during the pump.
                        LiveClientEvent.Connected -> Unit
                    }
                }
                // A requested drop ends the pump the way a dead socket would.
                if (dropRequested.getAndSet(false)) {
                    diag(
                        "live_debug_drop",
                        mapOf(
                            "connectSeq" to connectSeq,
                            "framesSent" to framesSent,
                            "handoffFrames" to handoff.size,
                            "libraryQueued" to c.itemsInCache,
                        ),
                    )
                    return PumpEnd.Lost(DEBUG_DROP_REASON)
                }
                tick(c)
                val now = nowMs()
                // runCatching turns a failing RTT read into no sample.
                pacer.observe(now, if (target.protocol == LiveProtocol.SRT) runCatching { c.rttUs }.getOrNull() else null)
                val paused = pausedForMs()
                if (paused > 0) {
                    // Held, but still reporting.
                    updateSaturation(c)
                    report(force = false)
                    // The wait is sliced so reports continue during the hold; a 5000 ms hold waits
                    // in slices of at most 250 ms with the defaults.
                    withTimeoutOrNull(minOf(paused, config.idleReportIntervalMs)) { wakeChannel.receive() }
                    continue
                }
                // The library is full: wait before taking the next frame.
                if (c.itemsInCache >= config.clientMaxItems) {
                    updateSaturation(c)
                    report(force = false)
                    withTimeoutOrNull(config.pollMs) { wakeChannel.receive() }
                    continue
                }
                // The head is only peeked here, so while the pump waits it stays in the mailbox,
                // where close and finish can still count it.
                val withheld = handoff.peek()
                if (withheld == null) {
                    updateSaturation(c)
                    report(force = false)
                    withTimeoutOrNull(config.idleReportIntervalMs) { wakeChannel.receive() }
                    continue
                }
                // The pacing wait is sliced by pollMs; for example, 35 ms of pacing with pollMs 10
                // sleeps 10 ms and asks again.
                val paceMs = pacer.waitMs(nowMs())
                if (paceMs > 0) {
                    pacingHolding = true
                    updateSaturation(c)
                    report(force = false)
                    val slept = nowMs()
                    withTimeoutOrNull(minOf(paceMs, config.pollMs)) { wakeChannel.receive() }
                    pacingHeldMs += nowMs() - slept
                    continue
                }
                // The frame's size is passed to the uplink scheduler, which returns how long it
                // waited.
                val waited = uplink.awaitSend(UplinkClass.LIVE, withheld.bytes.size)
                if (waited > 0) {
                    yieldedMs += waited
                    yields++
                }
                // A close can arrive during a long uplink wait; the frame then stays for flush.
                if (closing.get()) return PumpEnd.Closing
                // Null only if the mailbox was drained meanwhile, in which case the loop starts
                // over.
                val item = handoff.poll() ?: continue
                pacingHolding = false
                send(c, item)
                updateSaturation(c)
                // A forced report follows every send.
                report(force = true)
            }
        }

        /**
         * Long.MIN_VALUE means no hold was ever requested. A passed deadline gives 0.
         */
        private fun pauseLeftMs(now: Long): Long =
            if (pauseUntilMs != Long.MIN_VALUE) (pauseUntilMs - now).coerceAtLeast(0L) else 0L

        /**
         * Called once per pump turn. The first call with time left logs the start, and the first
         * call after the deadline logs the end with the backlog built up during the hold.
         */
        private fun pausedForMs(): Long {
            val now = nowMs()
            val left = pauseLeftMs(now)
            if (left > 0) {
                if (pauseStartedMs == Long.MIN_VALUE) {
                    pauseStartedMs = now
                    pausedFramesAtStart = framesSent
                    diag(
                        "live_debug_pause",
                        mapOf(
                            "phase" to "start",
                            "pauseMs" to pauseRequestedMs,
                            "connectSeq" to connectSeq,
                            "framesSent" to framesSent,
                            "handoffFrames" to handoff.size,
                            "headPtsUs" to handoff.peek()?.ptsUs,
                        ),
                    )
                }
                return left
            }
            if (pauseStartedMs != Long.MIN_VALUE) {
                diag(
                    "live_debug_pause",
                    mapOf(
                        "phase" to "end",
                        "pausedMs" to now - pauseStartedMs,
                        "connectSeq" to connectSeq,
                        "framesSent" to framesSent,
                        "handoffFrames" to handoff.size,
                        "headPtsUs" to handoff.peek()?.ptsUs,
                        "queuedMs" to queuedMs(),
                    ),
                )
                pauseStartedMs = Long.MIN_VALUE
            }
            return 0L
        }

        /**
         * Reconfigures on a new init, maps PTS on the first key frame, logs the hand-off, sends,
         * then updates gap checks, the pacer and the summary.
         */
        private fun send(c: LiveClient, item: Item) {
            // A new init reconfigures the client's parameter sets in place.
            item.init?.let { init -> if (init !== appliedInit) applyInit(c, init) }
            val offset = ptsOffsetUs ?: run {
                // After a connect, nothing is sent before the first key frame.
                if (!item.sync) {
                    // A delta frame before the first key frame is recorded as loss one frame long
                    // and is not sent.
                    noteLoss(item.ptsUs, item.ptsUs + frameUs, 1, "await_sync_after_connect")
                    return
                }
                // The key frame closes the open loss span, clipped at its own PTS so that span
                // does not overlap the frame being sent.
                flushLoss(item.ptsUs)
                (elapsedUs() - item.ptsUs).also {
                    ptsOffsetUs = it
                    val protocolPtsUs = item.ptsUs + it
                    diag(
                        "live_pts_map",
                        mapOf(
                            "connectSeq" to connectSeq,
                            "protocol" to target.protocol.name,
                            "elapsedUsAtZero" to item.ptsUs,
                            "protocolPtsUsAtZero" to protocolPtsUs,
                            "offsetUs" to it,
                            "tsPtsAtZero" to c.timestampRule.wireTimestamp(protocolPtsUs),
                            "tsPtsRule" to c.timestampRule.name,
                            "tsPtsDerivation" to c.timestampRule.description,
                            "pcrClock" to
                                if (target.protocol == LiveProtocol.SRT) "elapsedRealtimeNanos/1000 at packetisation" else null,
                            "connectedAtEpochMs" to connectedAtEpochMs,
                            "streamName" to target.streamName,
                        ),
                    )
                }
            }
            val now = nowMs()
            val entry = Handed(item.ptsUs, now)
            handed.addLast(entry)
            // The log keeps HANDED_KEPT entries. Older ones are folded into a single run that
            // reportInFlightLoss can still attribute.
            while (handed.size > HANDED_KEPT) fold(handed.removeFirst())
            try {
                c.sendVideo(item.bytes, item.ptsUs + offset, item.sync)
            } catch (t: Throwable) {
                // The entry stays in the log so the frame is attributed as send_failed.
                entry.failed = true
                throw t
            }
            // Uses the same 1.5-frame rule as noteReceived, applied to frames actually sent.
            if (sentLastPts != Long.MIN_VALUE &&
                (item.ptsUs <= sentLastPts || item.ptsUs - sentLastPts > frameUs * 3 / 2)
            ) {
                diag(
                    "live_publisher_sent_gap",
                    mapOf(
                        "prevPtsUs" to sentLastPts,
                        "ptsUs" to item.ptsUs,
                        "sent" to framesSent,
                    ),
                )
            }
            sentLastPts = item.ptsUs
            pacer.onSent(
                nowMs = now,
                bytes = item.bytes.size,
                ptsUs = item.ptsUs,
            )
            // The summary starts with the first frame sent after each flushSummary.
            framesSent++
            if (sumCount == 0) {
                sumFirstPts = item.ptsUs
                sumStartMs = nowMs()
            }
            sumCount++
            sumLastPts = item.ptsUs
            sumBytes += item.bytes.size.toLong()
            if (item.sync) sumKeys++
        }

        /**
         * appliedInit is set before parsing, so an init that cannot be used is tried only once and
         * later frames carrying it are sent unchanged.
         */
        private fun applyInit(c: LiveClient, init: InitResult) {
            appliedInit = init
            try {
                val p = LiveParameterSets.fromInit(plan.codec, init)
                params = p
                c.setVideoInfo(p)
                diag(
                    "live_init",
                    mapOf(
                        "codec" to plan.codec.name,
                        "codecString" to init.codecString,
                        "vps" to p.vps?.size,
                        "sps" to p.sps.size,
                        "pps" to p.pps.size,
                        "connectSeq" to connectSeq,
                    ),
                )
            } catch (e: IllegalArgumentException) {
                // The init seam has no error channel, so the condition is only logged.
                diag("live_init_unusable", mapOf("codec" to plan.codec.name, "error" to e.message))
            }
        }

        @Suppress("LoopWithTooManyJumpStatements")
        private suspend fun flush() {
            val c = client ?: return
            val ch = events ?: return
            val deadline = nowMs() + config.closeFlushMs
            var flushed = 0
            while (nowMs() < deadline && !aborted.get()) {
                val ev = ch.tryReceive().getOrNull()
                if (ev is LiveClientEvent.Disconnected || ev is LiveClientEvent.Failed) break
                val now = nowMs()
                pacer.observe(
                    now,
                    if (target.protocol == LiveProtocol.SRT) {
                        runCatching { c.rttUs }.getOrNull()
                    } else {
                        null
                    },
                )
                val paceMs = pacer.waitMs(nowMs())
                // A frame is sent only when the library has room and the pacer allows it;
                // otherwise the loop waits briefly below.
                if (c.itemsInCache < config.clientMaxItems && paceMs <= 0) {
                    val nextFrame = handoff.peek() ?: break
                    val left = deadline - nowMs()
                    if (left <= 0) break
                    // Past the deadline the remaining frames are close loss.
                    val waited = withTimeoutOrNull(left) {
                        uplink.awaitSend(UplinkClass.LIVE, nextFrame.bytes.size)
                    } ?: break
                    if (waited > 0) {
                        yieldedMs += waited
                        yields++
                    }
                    if (aborted.get() || nowMs() >= deadline) break
                    val item = handoff.poll() ?: break
                    send(c, item)
                    flushed++
                    continue
                }
                // The wait lasts at least 1 ms and at most pollMs. With pollMs 10, no pacing gives
                // 1 ms and 40 ms of pacing gives 10 ms.
                withTimeoutOrNull(maxOf(paceMs, 1L).coerceAtMost(config.pollMs)) { wakeChannel.receive() }
            }
            // Lets the library drain what it holds within the same bound.
            while (nowMs() < deadline && !aborted.get() && c.itemsInCache > 0) {
                withTimeoutOrNull(config.pollMs) { wakeChannel.receive() }
            }
            dropUnsent(reason = "close_flush_deadline")
            diag("live_flush", mapOf("flushedFrames" to flushed, "libraryQueued" to c.itemsInCache))
        }

        // Notes the frames still held by the library and the hand-off as lost.
        private fun dropUnsent(reason: String) {
            // The library holds the newest handed frames, so only the tail of the log counts.
            val count = runCatching { client?.itemsInCache ?: 0 }.getOrDefault(0)
                .coerceAtMost(handed.size)
            for (pending in handed.toList().takeLast(count)) {
                noteLoss(pending.ptsUs, pending.ptsUs + frameUs, 1, reason)
            }
            while (true) {
                val item = handoff.poll() ?: break
                noteLoss(item.ptsUs, item.ptsUs + frameUs, 1, reason)
            }
            // Any open span is emitted and the log is cleared, so nothing is attributed twice.
            flushLoss()
            clearHanded()
        }

        // Attributes the frames in flight at a disconnect. With a client that reports
        // its oldest unconfirmed PTS, everything from there on is lost; otherwise the
        // pacer's in-socket bound decides which handed frames count.
        internal fun reportInFlightLoss() {
            val offset = ptsOffsetUs
            // Without a PTS mapping on this connection, the client's answer cannot be converted
            // back, so the pacer fallback is used.
            val unconfirmedFrom = offset?.let {
                runCatching { client?.oldestUnconfirmedProtocolPtsUs() }.getOrNull()
            }
            val lost = if (offset != null && unconfirmedFrom != null) {
                // One summarized span for the folded part of the log.
                if (
                    unconfirmedFrom != Long.MAX_VALUE &&
                    foldedFrames > 0 &&
                    unconfirmedFrom - offset <= foldedToUs
                ) {
                    // The span runs from the later of the folded start and the unconfirmed point,
                    // in elapsed PTS, to the end of the folded run.
                    val from = maxOf(foldedFromUs, unconfirmedFrom - offset)
                    val frames = when (from) {
                        foldedFromUs -> foldedFrames
                        else -> ((foldedToUs - from) / frameUs + 1).toInt()
                    }
                    noteLoss(from, foldedToUs + frameUs, frames, "in_flight_at_disconnect")
                }
                // Long.MAX_VALUE: the client confirmed everything it was handed.
                handed.filter {
                    // Entries whose send threw are counted even if the client confirmed later PTS.
                    it.failed || (unconfirmedFrom != Long.MAX_VALUE && it.ptsUs + offset >= unconfirmedFrom)
                }
            } else {
                // Without client support, entries handed at or after the pacer's possibly-lost
                // time count. If the pacer has none, the window is the last in-socket bound in
                // milliseconds.
                val since = pacer.possiblyLostSinceMs() ?: (nowMs() - pacer.inSocketBoundMs())
                handed.filter { it.failed || it.atMs >= since }
            }
            for (pending in lost) {
                val reason = if (pending.failed) "send_failed" else "in_flight_at_disconnect"
                noteLoss(pending.ptsUs, pending.ptsUs + frameUs, 1, reason)
            }
            flushLoss()
            clearHanded()
        }

        /**
         * Only the bounds and the count are kept; the first fold fixes the start.
         */
        private fun fold(pending: Handed) {
            if (foldedFrames == 0) foldedFromUs = pending.ptsUs
            foldedToUs = pending.ptsUs
            foldedFrames++
        }

        private fun clearHanded() {
            handed.clear()
            foldedFromUs = Long.MIN_VALUE
            foldedToUs = Long.MIN_VALUE
            foldedFrames = 0
        }

        /**
         * A span grows while the reason matches and the next frame starts at most one frame after
         * the current end. For example, [1_000_000, 1_033_333] absorbs a frame at 1_033_333 and
         * becomes [1_000_000, 1_066_666] with 2 frames, while a frame at 1_200_000 flushes the
         * span and starts a new one.
         */
        private fun noteLoss(fromUs: Long, toUs: Long, frames: Int, reason: String) {
            if (lossFromUs != Long.MIN_VALUE &&
                (reason != lossReason || fromUs > lossToUs + frameUs)
            ) {
                flushLoss()
            }
            if (lossFromUs == Long.MIN_VALUE) {
                lossFromUs = fromUs
                lossToUs = toUs
                lossReason = reason
            } else {
                lossFromUs = minOf(lossFromUs, fromUs)
                lossToUs = maxOf(lossToUs, toUs)
            }
            lossFrames += frames
        }

        /**
         * endUs only clips the end. For example, an open span [1_000_000, 1_066_666] flushed with
         * endUs 1_050_000 is emitted as [1_000_000, 1_050_000].
         */
        private fun flushLoss(endUs: Long? = null) {
            if (lossFromUs == Long.MIN_VALUE) return
            // Every emitted interval is at least one microsecond long.
            val from = lossFromUs
            val to = maxOf(
                from + 1,
                endUs?.let { minOf(lossToUs, it) } ?: lossToUs,
            )
            val frames = lossFrames
            val reason = lossReason
            lossFromUs = Long.MIN_VALUE
            lossToUs = Long.MIN_VALUE
            lossFrames = 0
            droppedFrames += frames
            // A span shorter than 1 ms still adds 1 ms to droppedMs.
            val ms = ((to - from) / 1000L).coerceAtLeast(1L)
            droppedMs += ms
            val span = mapOf(
                "connectSeq" to connectSeq,
                "fromPtsUs" to from,
                "toPtsUs" to to,
                "ms" to ms,
                "frames" to frames,
                "reason" to reason,
            )
            synchronized(lossSpans) {
                lossSpans.addLast(span)
                while (lossSpans.size > config.lossSpansKept) lossSpans.removeFirst()
            }
            // Only sinks that implement the loss interface get per-span callbacks. Their failures
            // are swallowed.
            val transportLossSink = sink as? LiveTransportLossSink
            if (transportLossSink != null) {
                runCatching { transportLossSink.onTransportLoss(token, from, to, reason) }
            }
            diag("live_publisher_drop", span + ("droppedMs" to droppedMs))
            diag("live_transport_loss", span)
        }

        /**
         * The span from the mailbox head to the newest accepted frame plus one frame. For example,
         * a head at 1_000_000 and a tail at 1_100_000 at 30 fps give 100 + 33 = 133 ms; one frame
         * gives 33 ms and an empty mailbox gives 0.
         */
        private fun handoffSpanMs(): Long {
            val head = handoff.peek() ?: return 0L
            return ((tailPtsUs - head.ptsUs) / 1000L).coerceAtLeast(0L) + frameMs
        }

        // Media waiting in the hand-off plus the library's queue, in milliseconds.
        private fun queuedMs(): Long = handoffSpanMs() + (client?.itemsInCache ?: 0) * frameMs

        /**
         * With the defaults, unchanged figures are reported every 250 ms, changed ones after 50
         * ms, and a forced report after every send.
         */
        private fun report(force: Boolean) {
            val queued = queuedMs()
            val now = nowMs()
            val fields = queued to droppedMs
            // Nothing reported yet: the first report is always due.
            val sinceLastMs = if (lastReportMs == Long.MIN_VALUE) Long.MAX_VALUE else now - lastReportMs
            // Throttled, but a changed figure is still reported soon.
            val throttled = sinceLastMs >= config.idleReportIntervalMs ||
                (fields != lastReported && sinceLastMs >= config.pollMs * 5)
            if (!(force || throttled)) return
            lastReportMs = now
            lastReported = fields
            callSink { sink.onBackpressure(token, queuedMs = queued, droppedMs = droppedMs) }
        }

        /**
         * Saturation must last backpressureAfterMs from LIVE before the state becomes
         * BACKPRESSURE, which avoids flapping on short bursts.
         */
        private fun updateSaturation(c: LiveClient) {
            val now = nowMs()
            val saturated = c.itemsInCache >= config.clientMaxItems ||
                handoffSpanMs() >= config.saturatedHandoffMs ||
                // Pacing that holds back waiting frames also counts.
                pacingHolding && handoff.isNotEmpty()
            if (saturated) {
                val since = saturatedSinceMs ?: now.also { saturatedSinceMs = it }
                if (state == LivePublisherState.LIVE && now - since >= config.backpressureAfterMs) {
                    setState(
                        LivePublisherState.BACKPRESSURE,
                        "queued ${queuedMs()} ms, library ${c.itemsInCache}",
                    )
                }
            } else {
                saturatedSinceMs = null
                if (state == LivePublisherState.BACKPRESSURE &&
                    // Hysteresis: leave backpressure only once the library is at most half full.
                    c.itemsInCache < config.clientMaxItems / 2 + 1
                ) {
                    setState(LivePublisherState.LIVE, "drained")
                }
            }
        }

        /**
         * Called at the start of every pump turn. It flushes the summary on its own interval and
         * computes stats only once statsIntervalMs has passed since the last computation.
         */
        private fun tick(c: LiveClient) {
            val now = nowMs()
            if (sumCount > 0 && now - sumStartMs >= config.statsIntervalMs) flushSummary()
            if (now - lastStatsMs < config.statsIntervalMs) return
            val bytes = c.bytesSent
            val delta = (bytes - lastStatsBytes).coerceAtLeast(0L)
            // Bytes are converted to bits per second: 250_000 bytes over 1000 ms gives 2_000_000
            // bps. The interval is at least 1 ms.
            sendRateBps = delta * 8000 / (now - lastStatsMs).coerceAtLeast(1L)
            runCatching { uplink.recordSent(UplinkClass.LIVE, delta, (now - lastStatsMs).coerceAtLeast(1L)) }
            lastStatsBytes = bytes
            lastStatsMs = now
            pacingSnapshot = pacer.snapshot()
            // Each stats line carries a complete status snapshot, including the new pacing
            // snapshot.
            diag("live_stats", status())
        }

        private fun flushSummary() {
            if (sumCount == 0) return
            diag(
                "live_sent_summary",
                mapOf(
                    "connectSeq" to connectSeq,
                    "count" to sumCount,
                    "firstPtsElapsedUs" to sumFirstPts,
                    "lastPtsElapsedUs" to sumLastPts,
                    "bytes" to sumBytes,
                    "keyFrames" to sumKeys,
                ),
            )
            // The first PTS and start time are left alone; send overwrites them when the next
            // summary begins.
            sumCount = 0
            sumBytes = 0L
            sumKeys = 0
        }

        /**
         * Runs after every connection and on every exit. The summary goes first, so it carries the
         * ending connection's connectSeq. Clearing client and events makes later calls return at
         * once and stops status from reading a disconnected client.
         */
        fun dispose() {
            flushSummary()
            val c = client ?: return
            client = null
            events = null
            bytesBefore += runCatching { c.bytesSent }.getOrDefault(0L)
            runCatching { c.disconnect() }.onFailure { lastError = scrub("disconnect: ${it.message}") }
        }

        /**
         * Closing the mailbox first stops new offers. Unsent frames count as loss only when the
         * session was not aborted. current is cleared only if it still points here, so a newer
         * session from open is not removed.
         */
        internal fun finish(reason: String, disconnectSent: Boolean = false) {
            if (ended) return
            ended = true
            finishing = true
            val unsent = handoff.close()
            if (!aborted.get()) {
                for (item in unsent) {
                    noteLoss(item.ptsUs, item.ptsUs + frameUs, 1, "unsent_at_end")
                }
            }
            flushLoss()
            setState(LivePublisherState.ENDED, reason)
            if (!disconnectSent) callSink { sink.onDisconnected(token, false, reason) }
            diag("live_closed", status() + ("reason" to reason))
            callSink { sink.onClosed(token) }
            current.compareAndSet(this, null)
        }

        /**
         * A repeated state with the same reason is skipped silently. Transitions that
         * canTransition rejects are logged and leave the state unchanged.
         */
        private fun setState(to: LivePublisherState, reason: String) {
            val from = state
            if (from == to && reason == stateReason) return
            if (!from.canTransition(to)) {
                diag(
                    "live_publisher_state_invalid",
                    mapOf("from" to from.name, "to" to to.name, "reason" to reason),
                )
                return
            }
            state = to
            stateReason = reason
            // The uplink scheduler is told each new state; its failures are swallowed.
            runCatching { uplink.onLivePublisherState(to) }
            diag(
                "live_publisher_state",
                mapOf("from" to from.name, "to" to to.name, "reason" to reason, "connectSeq" to connectSeq),
            )
        }

        private fun scrub(text: String): String = LivePushTargets.scrub(text, target)

        private fun nowMs(): Long = elapsedUs() / 1000

        /**
         * Sink exceptions are swallowed, so a failing sink cannot end or stall the session.
         */
        private fun callSink(block: () -> Unit) { runCatching(block) }

        /**
         * The token is added first, so every diagnostic line can be tied to its session.
         */
        private fun diag(name: String, fields: Map<String, Any?>) {
            // Diagnostics must never fail the data path.
            runCatching { diagnostics(name, mapOf("token" to token) + fields) }
        }

        /**
         * Reads volatile fields and the current client. Each client read goes through runCatching,
         * so status can be called from any thread while the session runs or after it has ended.
         */
        fun status(): Map<String, Any?> {
            val c = client
            // Bytes of earlier connections plus the current one.
            val total = bytesBefore + (c?.let { runCatching { it.bytesSent }.getOrDefault(0L) } ?: 0L)
            return linkedMapOf(
                "token" to token,
                "state" to state.name,
                "stateReason" to stateReason,
                "protocol" to target.protocol.name,
                "target" to LivePushTargets.describe(target),
                "streamName" to target.streamName,
                "expiresAtEpochMs" to target.expiresAtEpochMs,
                "connectSeq" to connectSeq,
                "connects" to connects,
                "failures" to failures,
                "attempt" to attempt,
                "nextRetryAtEpochMs" to nextRetryAtEpochMs,
                "connectMs" to lastConnectMs,
                "connectedAtEpochMs" to connectedAtEpochMs,
                "bytesSent" to total,
                "sendRateBps" to sendRateBps,
                "libraryBitrateBps" to libraryBitrateBps,
                "framesSent" to framesSent,
                "handoffFrames" to handoff.size,
                "queuedMs" to runCatching { queuedMs() }.getOrDefault(0L),
                "libraryQueued" to c?.let { runCatching { it.itemsInCache }.getOrNull() },
                "libraryDropped" to c?.let { runCatching { it.droppedFrames }.getOrNull() },
                "rttMs" to c?.let { runCatching { it.rttUs }.getOrNull()?.let { rtt -> (rtt + 500) / 1000 } },
                "rttUs" to c?.let { runCatching { it.rttUs }.getOrNull() },
                "packetsLost" to c?.let { runCatching { it.packetsLost }.getOrNull() },
                "yieldedMs" to yieldedMs,
                "yields" to yields,
                "droppedMs" to droppedMs,
                "droppedFrames" to droppedFrames,
                "disconnects" to disconnects,
                "kicks" to kicks,
                "lossSpans" to synchronized(lossSpans) { lossSpans.toList() },
                "libraryMaxItems" to config.clientMaxItems,
                "srtLatencyMs" to if (target.protocol == LiveProtocol.SRT) config.srtLatencyMs else null,
                "transport" to c?.let { runCatching { it.transportStatus }.getOrNull() },
                // Absent until the first stats tick.
                "pacing" to pacingSnapshot?.let { snapshot ->
                    linkedMapOf(
                        "rateBps" to snapshot.rateBps,
                        "maxRateBps" to snapshot.maxRateBps,
                        "targetBps" to snapshot.targetBps,
                        "contentBps" to snapshot.contentBps,
                        "rttMs" to snapshot.rttMs,
                        "baseRttMs" to snapshot.baseRttMs,
                        "queueDelayMs" to snapshot.queueDelayMs,
                        "inSocketBoundMs" to snapshot.inSocketBoundMs,
                        "inSocketBoundBytes" to snapshot.inSocketBoundBytes,
                        "decreases" to snapshot.decreases,
                        "increases" to snapshot.increases,
                        "feedbackHold" to snapshot.feedbackHold,
                        "feedbackAgeMs" to snapshot.feedbackAgeMs,
                        "feedbackHolds" to snapshot.feedbackHolds,
                        "heldMs" to pacingHeldMs,
                        "libraryMaxItems" to config.clientMaxItems,
                        "srtLatencyMs" to
                            if (target.protocol == LiveProtocol.SRT) config.srtLatencyMs else null,
                    )
                },
                "audioSkipped" to audioSkipped.get(),
                "debugPausedForMs" to pauseLeftMs(nowMs()),
                "lastError" to lastError,
            )
        }
    }

    companion object {
        // Handed frames kept individually; older ones are folded into one run.
        private const val HANDED_KEPT = 600

        private const val NO_PAUSE = Long.MIN_VALUE

        private const val NO_PTS = Long.MIN_VALUE

        /** Reason of a debug-forced disconnect. */
        const val DEBUG_DROP_REASON = "debug_forced_disconnect"

        /** Allowed lengths of one debug pause. */
        val DEBUG_PAUSE_RANGE_MS = 1L..120_000L

        /**
         * The delay doubles from minMs per attempt and is clamped to maxMs. With the defaults,
         * attempts 1 to 5 give 1000, 2000, 4000, 8000 and 16000 ms, and attempt 6 gives 32000,
         * clamped to 30000. An attempt below 1 throws IllegalArgumentException.
         */
        fun backoffMs(attempt: Int, minMs: Long, maxMs: Long): Long {
            require(attempt >= 1)
            // Doubles per attempt; the shift is capped at 30.
            val shifted = minMs shl (attempt - 1).coerceAtMost(30)
            return shifted.coerceIn(minMs, maxMs)
        }
    }
}
