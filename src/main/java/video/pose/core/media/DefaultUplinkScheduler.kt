package video.pose.core.media

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.core.net.UplinkPriority
import video.pose.core.util.Lock

/**
 * The default [UplinkScheduler]. CONTROL requests run through [UplinkPriority]; LIVE and SYNC writes
 * first yield to control requests in flight.
 *
 * SYNC is paused while the live publisher is backpressured, while the live queue grows, or, with
 * [pauseWhileLive], whenever a live stream is active. While a live stream is active and SYNC is not
 * paused, SYNC writes are paced by a token bucket: every [Policy.adjustIntervalMs] the limit halves
 * (down to [Policy.syncMinBps]) if the live queue grew, and rises by [Policy.syncStepBps] if most of it
 * was used. Every state change bumps the counter in [changes], which paused waiters watch.
 */
class DefaultUplinkScheduler(
    private val priority: UplinkPriority,
    private val nowMs: () -> Long,
    sourceBitrateBps: Long,
    val policy: Policy = Policy(),
) : UplinkScheduler {

    data class Policy(
        /** Pause SYNC while a live stream is active (any publisher state but IDLE or ENDED). */
        val pauseWhileLive: Boolean = true,
        /** Goodput estimation window for LIVE/SYNC/combined. */
        val goodputWindowMs: Long = 5_000,
        /** Capacity estimate window, the highest SYNC + LIVE goodput over recent history. */
        val capacityWindowMs: Long = 30_000,
        /**
         * Pause SYNC while the live queue grows by at least this much over the recent window
         * while [LivePublisherState.LIVE].
         */
        val queueGrowthMs: Long = 500,
        /** Window for [queueGrowthMs]. */
        val queueWindowMs: Long = 2_000,
        /** The queue depth at or above which the live queue counts as growing regardless of growth. */
        val queueHighMs: Long = 2_000,
        /** SYNC pacing limit (bits/s) set whenever pacing starts. */
        val syncStartBps: Long = 256_000,
        /** Step (bits/s) by which the SYNC limit rises per [adjustIntervalMs] when most of it was used. */
        val syncStepBps: Long = 128_000,
        /** Floor (bits/s) the SYNC limit is never halved below. */
        val syncMinBps: Long = 64_000,
        /** How often the SYNC limit is adjusted. */
        val adjustIntervalMs: Long = 2_000,
        /** Poll interval while a paused or paced waiter re-checks state. */
        val recheckMs: Long = 250,
        /** Maximum burst the SYNC bucket may store relative to its current rate (milliseconds). */
        val burstMs: Long = 500,
    ) {
        init {
            require(goodputWindowMs > 0 && capacityWindowMs >= goodputWindowMs) { "invalid goodput windows" }
            require(queueGrowthMs > 0 && queueWindowMs > 0 && queueHighMs > 0) { "invalid queue thresholds" }
            // syncMinBps must not exceed syncStartBps, so halving from the start value can reach
            // the floor.
            require(syncMinBps in 1..syncStartBps && syncStepBps > 0) { "invalid sync rates" }
            require(adjustIntervalMs > 0 && recheckMs > 0 && burstMs > 0) { "invalid intervals" }
        }
    }

    @Volatile
    var pauseWhileLive: Boolean = policy.pauseWhileLive
        set(value) {
            // Written before refresh so the new value takes effect at once; waiters are notified
            // after the lock is released.
            field = value
            locked { refresh(nowMs()) }
            changed()
        }

    private val lock = Lock()

    /**
     * A counter rather than a flag: StateFlow drops equal values, so each change must produce a
     * new number for waiters to wake.
     */
    private val changes = MutableStateFlow(0L)
    private var liveState: LivePublisherState = LivePublisherState.IDLE
    private val queue = ArrayDeque<LongArray>()
    private val rates = mapOf(
        UplinkClass.CONTROL to Rate(),
        UplinkClass.LIVE to Rate(),
        UplinkClass.SYNC to Rate(),
    )
    /**
     * Indexed by UplinkClass.ordinal; sized for the three classes.
     */
    private val bytes = LongArray(3)
    private val waits = LongArray(3)
    private val waitedMs = LongArray(3)

    private val capacity = ArrayDeque<LongArray>()
    private var source = sourceBitrateBps
    private var limited = false
    private var limitBps = policy.syncStartBps
    private var tokens = 0.0
    private var tokensAt = 0L
    private var adjustedAt = 0L
    private var syncBytesAtAdjust = 0L
    private var grewSinceAdjust = false
    private var controlCalls = 0L
    private var controlYields = 0L
    private var controlYieldMs = 0L
    private var pausedReason: String? = null
    private var pausedSince = 0L
    private var pauses = 0L
    private val pausesByReason = mutableMapOf<String, Long>()
    private var pausedMs = 0L
    private val pausedMsByReason = mutableMapOf<String, Long>()

    companion object {
        /** Pause reason while the live publisher is backpressured. */
        const val REASON_BACKPRESSURE = "live_backpressure"
        /** Pause reason emitted while the Live queue is growing. */
        const val REASON_QUEUE_GROWING = "live_queue_growing"
        /** Pause reason while a live stream is active and [pauseWhileLive] is set. */
        const val REASON_LIVE_ACTIVE = "live_active"
    }

    init {
        require(sourceBitrateBps > 0) { "source bitrate must be positive" }
    }

    private inline fun <T> locked(block: () -> T): T {
        lock.impl.lock()
        try {
            return block()
        } finally {
            lock.impl.unlock()
        }
    }

    /** Update the current selected/encoded live video rate used by the advisory budget. */
    fun setSourceBitrateBps(bps: Long) {
        require(bps > 0) { "source bitrate must be positive" }
        locked { source = bps }
        changed()
    }

    override suspend fun <T> control(block: suspend () -> T): T {
        // Counted before the block runs, so failing calls are included.
        locked { controlCalls++ }
        return priority.control(block)
    }

    override suspend fun awaitSend(cls: UplinkClass, bytes: Int): Long {
        require(cls != UplinkClass.CONTROL) {
            "control requests run in control {}, not awaitSend"
        }
        require(bytes >= 0) { "negative write" }
        val start = nowMs()
        yieldToControl()
        if (cls != UplinkClass.LIVE) {
            while (true) {
                // The revision is read before checking state, so a change that lands between the
                // check and the wait makes `first` return at once instead of being missed.
                val revision = changes.value
                val wait = locked { syncWaitMs(nowMs(), bytes) }
                when {
                    wait == 0L -> break
                    // Paused: sleep until a revision changes (or recheck), then re-check.
                    wait < 0 -> withTimeoutOrNull(policy.recheckMs) {
                        changes.first { it != revision }
                    }
                    // Limited: sleep until enough tokens exist (bounded to stay responsive).
                    else -> delay(minOf(wait, policy.recheckMs))
                }
                // Pacing or pausing may have outlasted a new control request, so it yields again
                // before re-checking.
                yieldToControl()
            }
        }
        // Includes time spent yielding to control, not just pacing or pause.
        val waited = (nowMs() - start).coerceAtLeast(0)
        if (waited > 0) {
            locked {
                waits[cls.ordinal]++
                waitedMs[cls.ordinal] += waited
            }
        }
        return waited
    }

    /**
     * While a priority request is in flight this suspends until it completes; the time spent is
     * counted as control yield latency.
     */
    private suspend fun yieldToControl() {
        // Returns at once when nothing is in flight or priority is disabled, so no yield is
        // counted.
        if (priority.inFlight == 0 || !priority.enabled) return
        val start = nowMs()
        locked { controlYields++ }
        priority.yieldToControl()
        val waited = (nowMs() - start).coerceAtLeast(0)
        locked { controlYieldMs += waited }
    }

    /** 0 (send now), negative (paused: wait for a change) or positive (wait this long for tokens). */
    private fun syncWaitMs(now: Long, bytes: Int): Long {
        refresh(now)
        if (pausedReason != null) return -1
        if (!limited) return 0
        refill(now)
        val capacity = limitBps * policy.burstMs / 8_000.0
        // A chunk may exceed the burst; its debt is paid when the bucket refills to full.
        val need = minOf(bytes.toDouble(), capacity)
        if (tokens >= need) {
            // Subtracts the whole chunk, not just `need`, so tokens can go negative. With the
            // defaults (256000 bps, 500 ms burst, so capacity 16000 bytes), a 40000-byte write
            // leaves -24000, and later writes wait while that refills.
            tokens -= bytes
            return 0
        }
        // The shortfall is turned into milliseconds at the current rate: 12000 missing bytes at
        // 256000 bps is 375 ms. The floor of 1 keeps a tiny shortfall from reading as 0, which
        // means "send now".
        return (((need - tokens) * 8_000 / limitBps).toLong()).coerceAtLeast(1)
    }

    private fun refill(now: Long) {
        val capacity = limitBps * policy.burstMs / 8_000.0
        val elapsed = (now - tokensAt).coerceAtLeast(0)
        tokens = minOf(capacity, tokens + limitBps * elapsed / 8_000.0)
        tokensAt = now
    }

    override fun recordSent(cls: UplinkClass, bytes: Long, elapsedMs: Long) {
        // Zero or negative sends are ignored entirely.
        if (bytes <= 0) return
        val now = nowMs()
        locked {
            this.bytes[cls.ordinal] += bytes
            // At least 1 ms, so every entry has a nonzero interval.
            rates.getValue(cls).add(now, bytes, elapsedMs.coerceAtLeast(1))
            // CONTROL traffic is counted in its own rate but excluded from capacity samples.
            if (cls != UplinkClass.CONTROL) {
                val live = goodput(UplinkClass.LIVE, now) ?: 0L
                val sync = goodput(UplinkClass.SYNC, now) ?: 0L
                val combined = live + sync
                capacity.addLast(longArrayOf(now, combined))
                while (capacity.isNotEmpty() && capacity.first()[0] <= now - policy.capacityWindowMs) {
                    capacity.removeFirst()
                }
            }
        }
    }

    override fun onLivePublisherState(state: LivePublisherState) {
        locked {
            if (state != liveState) {
                // Drop stale depth samples across the transition so a fresh stream isn't
                // judged growing by the previous stream's last sample.
                if (state == LivePublisherState.IDLE || state == LivePublisherState.ENDED ||
                    state == LivePublisherState.CONNECTING
                ) queue.clear()
            }
            liveState = state
            refresh(nowMs())
        }
        changed()
    }

    /** Feed the live publisher's current queue depth in milliseconds. */
    fun onLiveQueue(queuedMs: Long) {
        val now = nowMs()
        locked {
            queue.addLast(longArrayOf(now, queuedMs.coerceAtLeast(0)))
            // Keeps one sample at or before the window start as the growth baseline. For samples
            // (0 ms, 100), (1500, 300), (2500, 700) at now=2500, the t=0 sample stays and growth
            // is 600, at least 500, so the queue counts as growing.
            while (queue.size > 1 && queue[1][0] <= now - policy.queueWindowMs) queue.removeFirst()
            // Sticky until the next adjust, so even brief growth halves the limit.
            if (queueGrowing(now)) grewSinceAdjust = true
            refresh(now)
        }
        changed()
    }

    private fun queueGrowing(now: Long): Boolean {
        // Only LIVE and BACKPRESSURE states can count as growing.
        if (liveState != LivePublisherState.LIVE && liveState != LivePublisherState.BACKPRESSURE) {
            return false
        }
        val window = queue.filter { it[0] > now - policy.queueWindowMs }
        val latest = window.lastOrNull() ?: return false
        if (latest[1] >= policy.queueHighMs) return true
        // Growth counts from the oldest kept sample or from the lowest depth within the window.
        return latest[1] - queue.first()[1] >= policy.queueGrowthMs ||
            latest[1] - window.minOf { it[1] } >= policy.queueGrowthMs
    }

    /**
     * The order decides the recorded reason: backpressure wins, then queue growth (LIVE only),
     * then live-active.
     */
    private fun pauseReason(now: Long): String? = when {
        liveState == LivePublisherState.BACKPRESSURE -> REASON_BACKPRESSURE
        liveState == LivePublisherState.LIVE && queueGrowing(now) -> REASON_QUEUE_GROWING
        pauseWhileLive && liveActive() -> REASON_LIVE_ACTIVE
        else -> null
    }

    /** Live is in use: every state but IDLE and ENDED, backpressure included. */
    private fun liveActive(): Boolean =
        liveState != LivePublisherState.IDLE && liveState != LivePublisherState.ENDED

    private fun refresh(now: Long) {
        val reason = pauseReason(now)
        // A switch between two reasons closes the old pause and counts a new one.
        if (reason != pausedReason) {
            pausedReason?.let { old ->
                val duration = (now - pausedSince).coerceAtLeast(0)
                pausedMs += duration
                pausedMsByReason[old] = (pausedMsByReason[old] ?: 0) + duration
            }
            if (reason != null) {
                pauses++
                pausesByReason[reason] = (pausesByReason[reason] ?: 0) + 1
                pausedSince = now
            }
            pausedReason = reason
        }
        // With pauseWhileLive set, an active stream always produces REASON_LIVE_ACTIVE, so pacing
        // only happens when pauseWhileLive is false.
        val limit = reason == null && liveActive()
        when {
            limit && !limited -> {
                // Start pacing from the baseline limit with an empty bucket.
                limited = true
                limitBps = policy.syncStartBps
                tokens = 0.0
                tokensAt = now
                adjustedAt = now
                // The baseline excludes bytes sent before pacing began from the first measurement.
                syncBytesAtAdjust = bytes[UplinkClass.SYNC.ordinal]
                grewSinceAdjust = false
            }
            // Cleared only once live is inactive. A pause leaves pacing state intact, so it
            // resumes with the earlier limit, and refill caps what the pause banked at one burst.
            !limit && reason == null -> limited = false
        }
        // Also runs while paused, because `limited` stays set. It takes a single step however many
        // intervals have passed.
        if (limited && now - adjustedAt >= policy.adjustIntervalMs) adjust(now)
    }

    // Any live queue growth since the last adjustment halves the limit (not below syncMinBps);
    // otherwise it rises by syncStepBps when most of it was used, and stays as is when not.
    private fun adjust(now: Long) {
        val elapsed = (now - adjustedAt).coerceAtLeast(1)
        // Measured SYNC rate since the last adjust: 64000 bytes over 2000 ms is 256000 bps. That
        // is at least 80 % of a 256000 limit, so the limit rises to 384000.
        val measured = 8_000 * (bytes[UplinkClass.SYNC.ordinal] - syncBytesAtAdjust) / elapsed
        limitBps = when {
            // 256000 becomes 128000, then 64000, then stays at the floor.
            grewSinceAdjust -> (limitBps / 2).coerceAtLeast(policy.syncMinBps)
            // Probe up only when held back by the budget (>= 80 % of it consumed).
            10 * measured >= 8 * limitBps -> limitBps + policy.syncStepBps
            else -> limitBps
        }
        adjustedAt = now
        syncBytesAtAdjust = bytes[UplinkClass.SYNC.ordinal]
        grewSinceAdjust = false
    }

    /** The current advisory budget, with the pause state refreshed against the clock. */
    override fun budget(): UplinkBudget = locked { budgetLocked(nowMs()) }

    private fun budgetLocked(now: Long): UplinkBudget {
        refresh(now)
        val liveGoodput = goodput(UplinkClass.LIVE, now)
        val syncGoodput = goodput(UplinkClass.SYNC, now)
        // Reserve live bandwidth only while a live stream is active.
        val liveBudget = if (!liveActive()) 0L else minOf(source, liveGoodput ?: source)
        val syncBudget = when {
            // Paused: SYNC gets nothing.
            pausedReason != null -> 0L
            // Limited: report the awaitSend pacing limit.
            limited -> limitBps
            else -> ((capacityBps(now) ?: 0) - liveBudget).coerceAtLeast(syncGoodput ?: 0).coerceAtLeast(0)
        }
        return UplinkBudget(
            observedAtElapsedMs = now.coerceAtLeast(0L),
            sourceBitrateBps = source,
            liveState = liveState,
            liveGoodputBps = liveGoodput,
            syncGoodputBps = syncGoodput,
            liveBudgetBps = liveBudget,
            syncBudgetBps = syncBudget,
            syncPaused = pausedReason != null,
            syncPausedReason = pausedReason,
            controlInFlight = priority.inFlight,
        )
    }

    private fun goodput(cls: UplinkClass, now: Long): Long? = rates.getValue(cls).bps(now, policy.goodputWindowMs)

    /** The highest recent LIVE + SYNC goodput, or null before any send.*/
    private fun capacityBps(now: Long): Long? {
        val current = (goodput(UplinkClass.LIVE, now) ?: 0) + (goodput(UplinkClass.SYNC, now) ?: 0)
        // A sample exactly at the window edge is excluded here and removed in recordSent.
        val peak = capacity.filter { it[0] > now - policy.capacityWindowMs }.maxOfOrNull { it[1] }
        // Null only when there is no peak sample and current goodput is zero.
        return if (peak == null && current == 0L) null else maxOf(peak ?: 0, current)
    }

    private fun changed() {
        changes.update { it + 1 }
    }

    /** One traffic class's accepted bytes, measured rate, and the time spent held back. */
    data class ClassStats(val bytes: Long, val goodputBps: Long?, val waits: Long, val waitedMs: Long)

    /**
     * A point-in-time view of the budget ([budget]), the measured per-class throughput and waits,
     * the control yields, and how often and how long SYNC was paused, split by reason.
     */
    data class Stats(
        val budget: UplinkBudget,
        val pauseWhileLive: Boolean,
        val liveQueuedMs: Long?,
        val liveQueueGrowing: Boolean,
        val syncLimited: Boolean,
        val capacityBps: Long?,
        val control: ClassStats,
        val controlCalls: Long,
        val live: ClassStats,
        val sync: ClassStats,
        val controlYields: Long,
        val controlYieldMs: Long,
        val syncPauses: Long,
        val syncPausedMs: Long,
        val syncPausesByReason: Map<String, Long>,
        /** Time paused per reason, an open pause counted up to now. */
        val syncPausedMsByReason: Map<String, Long>,
    )

    /** Snapshot of the advisory budget plus measured CONTROL+LIVE+SYNC throughput and wait telemetry. */
    fun stats(): Stats = locked {
        val now = nowMs()
        val budget = budgetLocked(now)
        val reason = pausedReason
        val openPause = if (reason != null) now - pausedSince else 0L
        /**
         * A copy, so adding the open pause does not change the running totals.
         */
        val pausedByReason = LinkedHashMap(pausedMsByReason)
        if (reason != null) pausedByReason[reason] = (pausedByReason[reason] ?: 0) + openPause
        Stats(
            budget = budget,
            pauseWhileLive = pauseWhileLive,
            liveQueuedMs = queue.lastOrNull()?.get(1),
            liveQueueGrowing = queueGrowing(now),
            syncLimited = limited,
            capacityBps = capacityBps(now),
            control = classStats(now, UplinkClass.CONTROL),
            controlCalls = controlCalls,
            live = classStats(now, UplinkClass.LIVE),
            sync = classStats(now, UplinkClass.SYNC),
            controlYields = controlYields,
            controlYieldMs = controlYieldMs,
            syncPauses = pauses,
            syncPausedMs = pausedMs + openPause,
            syncPausesByReason = LinkedHashMap(pausesByReason),
            syncPausedMsByReason = pausedByReason,
        )
    }

    private fun classStats(now: Long, cls: UplinkClass) = ClassStats(
        bytes = bytes[cls.ordinal],
        goodputBps = goodput(cls, now),
        waits = waits[cls.ordinal],
        waitedMs = waitedMs[cls.ordinal],
    )

    private class Rate {
        private val entries = ArrayDeque<LongArray>()

        fun add(now: Long, bytes: Long, elapsedMs: Long) {
            entries.addLast(longArrayOf(now - elapsedMs, now, bytes))
            // Keep the entry count bounded.
            while (entries.size > 4096) entries.removeFirst()
        }

        // Each entry spreads its bytes linearly over its measured interval; only the part
        // inside the window counts.
        fun bps(now: Long, windowMs: Long): Long? {
            val windowStart = now - windowMs
            // Prunes entries, so it mutates state and is only called under the scheduler lock.
            while (entries.isNotEmpty() && entries.first()[1] <= windowStart) entries.removeFirst()
            if (entries.isEmpty()) return null
            var measured = 0.0
            // The rate divides by the span from the earliest counted start to now, not the whole
            // window. A single 10000-byte send over the last 1000 ms gives 80000 bps.
            var firstElapsed = now
            entries.forEach { entry ->
                val start = maxOf(entry[0], windowStart)
                val duration = (entry[1] - entry[0]).coerceAtLeast(1)
                // Only the overlapping share counts: an entry of 1000 bytes over 4000 ms with 1000
                // ms inside the window adds 250.
                measured += entry[2].toDouble() * (entry[1] - start).coerceAtLeast(0) / duration
                firstElapsed = minOf(firstElapsed, start)
            }
            return (8_000 * measured / (now - firstElapsed).coerceAtLeast(1)).toLong()
        }
    }
}
