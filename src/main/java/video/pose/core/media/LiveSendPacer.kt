package video.pose.core.media

import kotlin.math.ceil

/**
 * Token-bucket pacer that hands bytes to the socket at a rate adapted from
 * socket-measured RTT.
 *
 * Design points:
 * - Congestion signal is **queue delay**: the smoothed RTT minus a baseline,
 *   the lowest RTT seen within [Config.baseRttWindowMs].
 * - The wait is measured and reported separately (heldMs).
 * - The rate is clamped between [Config.minRateBps] and
 *   [Config.maxRateFactor] × the effective source bitrate (the larger of the
 *   encoder target and the measured content bitrate).
 *
 * Time is injected (`nowMs`). Fixed-size state: the baseline keeps one
 * minimum per coarse bucket, and among samples from the same bucket it keeps
 * the smallest RTT, not the earliest. The in-socket queue bound is
 * inSocketBoundBytes = rate × (burstMs + queueDelayHighMs + libraryFrames ×
 * frameMs).
 *
 * Liveness: once RTT feedback has been seen, feedback that has been silent
 * longer than the feedback timeout while bytes are unacknowledged puts the
 * sender on hold: no rate increase, and sending is limited to spaced probes.
 */
class LiveSendPacer(
    val config: Config = Config(),
    sourceBitrateBps: Long,
) {
    data class Config(
        /** Bucket depth as time at the current rate: the burst allowance. */
        val burstMs: Long = 100,
        /** Queue delay above which the rate drops. */
        val queueDelayHighMs: Long = 250,
        /** Queue delay below which the rate may recover. */
        val queueDelayLowMs: Long = 80,
        /** Ceiling as a multiple of the effective source bitrate. */
        val maxRateFactor: Double = 1.5,
        /** Initial rate as a multiple of the source bitrate. */
        val startRateFactor: Double = 1.0,
        /** Floor under any degradation. */
        val minRateBps: Long = 128_000,
        val decreaseFactor: Double = 0.80,
        val increaseStepFraction: Double = 0.05,
        /** Minimum spacing between adjustments (and the decrease cooldown). */
        val adjustIntervalMs: Long = 200,
        /** Propagation-baseline window: min smoothed RTT seen recently. */
        val baseRttWindowMs: Long = 60_000,
        /** Library-side frames counted in the in-socket bound. */
        val libraryFrames: Int = 2,
        /** No fresh feedback (with bytes unacked) older than this ⇒ hold. */
        val feedbackTimeoutMs: Long = 500,
        /** While held, the base spacing between probe sends. */
        val probeIntervalMs: Long = 250,
        /** Probe spacing cap: a long blackout backs off to at most this. */
        val maxProbeIntervalMs: Long = 2000,
        /**
         * Span of the rolling content-bitrate window, measured by capture
         * timestamp.
         */
        val contentWindowMs: Long = 10_000,
        /** Minimum captured PTS span before content bitrate is reported. */
        val minContentSpanMs: Long = 2000,
    ) {
        init {
            require(burstMs in 1..1000 && queueDelayLowMs in 0..<queueDelayHighMs)
            require(maxRateFactor > 0 && startRateFactor > 0 && minRateBps > 0)
            require(decreaseFactor in 0.1..0.99 && increaseStepFraction in 0.001..1.0 && adjustIntervalMs > 0)
            require(baseRttWindowMs >= 1000 && libraryFrames >= 1)
            require(feedbackTimeoutMs > 0)
            // Doubling from probeIntervalMs then stays within the cap.
            require(probeIntervalMs in 1..maxProbeIntervalMs)
            require(minContentSpanMs in 1..contentWindowMs)
        }
    }

    data class Snapshot(
        val rateBps: Long,
        val maxRateBps: Long,
        val tokensBytes: Long,
        val rttMs: Long?,
        val baseRttMs: Long?,
        val queueDelayMs: Long?,
        val inSocketBoundMs: Long,
        val inSocketBoundBytes: Long,
        val decreases: Long,
        val increases: Long,
        val heldMs: Long,
        val handedBytes: Long,
        val feedbackHold: Boolean,
        /** Time since the last fresh feedback, once any RTT sample exists. */
        val feedbackAgeMs: Long?,
        val feedbackHolds: Long,
        /** Encoder-target input bitrate. */
        val targetBps: Long,
        /**
         * Measured input bitrate over the rolling content window;
         * null until the window spans minContentSpanMs.
         */
        val contentBps: Long?,
    )

    init {
        require(sourceBitrateBps > 0)
    }

    private var source = sourceBitrateBps
    private var frameMs = 33L
    private var rtt: Long? = null

    /** Per-bucket RTT minimums (bucket-start → min), bounded by the window. */
    private val baseBuckets = ArrayDeque<Pair<Long, Long>>()
    private var tokens = 0.0
    private var tokensAtMs = Long.MIN_VALUE
    private var lastAdjustMs = Long.MIN_VALUE
    private var lastDecreaseMs = Long.MIN_VALUE
    private var heldSinceAdjust = false
    private var decreases = 0L
    private var increases = 0L
    private var heldMs = 0L
    private var handedBytes = 0L

    /** Time of the newest fresh feedback (or of the connect). */
    private var lastFeedbackMs = Long.MIN_VALUE

    /** Last positive RTT sample, in microseconds. */
    private var lastRttUs: Long? = null

    /** Last observed feedback sequence, when the producer supplies one. */
    private var lastFeedbackSeq: Long? = null

    /** Handed-but-unacked bytes since the last fresh feedback. */
    private var bytesSinceFeedback = 0L

    /** Hold edges rising, and the probe cadence state. */
    private var feedbackHolds = 0L
    private var holding = false
    private var lastProbeMs = Long.MIN_VALUE
    private var probeEveryMs = config.probeIntervalMs

    /** Rolling window of captured (ptsUs, bytes) samples and its byte total. */
    private val content = ArrayDeque<Pair<Long, Int>>()
    private var contentBytes = 0L

    /** Latest injected monotonic time, for the snapshot's feedback-hold test. */
    private var nowSeenMs = 0L

    /** Whether the destination reports RTT; without it the rate rides the ceiling. */
    private var rttFeedback = true

    // Start at startRateFactor × source, clamped to [minRateBps, ceiling].
    private var rate = (source * config.startRateFactor).coerceIn(config.minRateBps.toDouble(), maxRate())

    /** Current pacing rate, bit/s. */
    val rateBps: Long get() = rate.toLong()

    /**
     * The ceiling is never below minRateBps, which keeps every coerceIn range valid.
     */
    private fun maxRate() = maxOf(config.minRateBps.toDouble(), effectiveSource() * config.maxRateFactor)

    /** The larger of the source target and the measured content bitrate; the ceiling derives from it. */
    private fun effectiveSource(): Double = maxOf(source.toDouble(), contentBps()?.toDouble() ?: 0.0)

    /**
     * Measured input bitrate over the rolling captured-PTS window, or null
     * while the span is below minContentSpanMs. Content above the source
     * target raises the ceiling.
     */
    fun contentBps(): Long? {
        if (content.size < 2) return null
        // Span is in microseconds and adds one frame so N samples cover N frame times. At 33 ms,
        // 60 samples give 1,947,000 + 33,000 = 1,980,000 µs, still under 2 s (null); 61 samples
        // give 2,013,000 µs.
        val span = content.last().first - content.first().first + frameMs * 1000
        if (span < config.minContentSpanMs * 1000) return null
        // Bytes × 8 × 1,000,000 / µs gives bit/s; 500,000 bytes over 2,000,000 µs is 2,000,000
        // bit/s.
        return contentBytes * 8_000_000 / span
    }

    /** Without RTT feedback there is nothing to adapt to, so the rate rides the ceiling. */
    private fun followCap() {
        if (!rttFeedback) rate = maxRate()
    }

    /**
     * Input side follows the encoder's actual target: the ceiling derives
     * from it, and the current rate is clamped into the new range.
     */
    fun setSourceBitrate(
        bps: Long,
        fps: Int = 30,
    ) {
        require(bps > 0 && fps > 0)
        source = bps
        // 30 fps ⇒ 33 ms; above 1,000 fps the value is held at 1 ms.
        frameMs = (1000L / fps).coerceAtLeast(1L)
        // Lowering the source lowers the ceiling, so the current rate is pulled down with it.
        rate = rate.coerceIn(config.minRateBps.toDouble(), maxRate())
    }

    /**
     * Reset all socket state for a fresh connection. The feedback clock
     * starts now. [rttFeedback] false declares the destination cannot report
     * timing; the rate then follows the ceiling.
     */
    fun onConnected(
        nowMs: Long,
        rttFeedback: Boolean = true,
    ) {
        // Rate, counters, lastDecreaseMs and the content window survive reconnects; only socket
        // and feedback state reset.
        this.rttFeedback = rttFeedback
        tokens = 0.0
        tokensAtMs = nowMs
        baseBuckets.clear()
        rtt = null
        lastRttUs = null
        lastFeedbackSeq = null
        lastFeedbackMs = nowMs
        bytesSinceFeedback = 0L
        holding = false
        // The first rate adjustment after connect waits a full adjust interval.
        lastAdjustMs = nowMs
        nowSeenMs = nowMs
    }

    /**
     * Feedback hold: an RTT sample has been seen on this connection, bytes
     * are unacknowledged, and the last fresh feedback (or connect) is older
     * than max(feedback timeout, 3 × RTT).
     */
    fun feedbackHold(nowMs: Long): Boolean =
        lastRttUs != null &&
            bytesSinceFeedback != 0L &&
            nowMs - lastFeedbackMs > maxOf(config.feedbackTimeoutMs, 3 * (rtt ?: 0L))

    /**
     * Start of the current feedback-quiet period, stepped back by one RTT;
     * null before any RTT sample on this connection.
     */
    fun possiblyLostSinceMs(): Long? = if (lastRttUs != null) lastFeedbackMs - (rtt ?: 0L) else null

    /**
     * Returns how long the caller should delay before sending (0 ⇒ send now;
     * recheck after sleeping). While feedback-held it returns the time to the
     * next probe.
     */
    fun waitMs(nowMs: Long): Long {
        refill(nowMs)
        nowSeenMs = nowMs
        if (feedbackHold(nowMs)) {
            if (!holding) {
                holding = true
                feedbackHolds++
                // Fresh quiet period: probe at the base cadence, backing off
                // only while the socket stays silent.
                probeEveryMs = config.probeIntervalMs
                // The first probe waits one full probeIntervalMs after the hold begins.
                lastProbeMs = nowMs
            }
            val nextProbeMs = lastProbeMs + probeEveryMs
            // Once a probe is due, it falls through to the token check and is still paced.
            if (nowMs < nextProbeMs) return nextProbeMs - nowMs
        } else {
            holding = false
        }
        if (tokens >= 0) return 0
        heldSinceAdjust = true
        // Converts the byte deficit to ms at the current rate. For example, -5,000 tokens at
        // 1,000,000 bit/s gives 5,000 × 8,000 / 1,000,000 = 40 ms. The minimum of 1 keeps a caller
        // in deficit from ever seeing 0.
        return ceil(-tokens * 8_000.0 / rate).toLong().coerceAtLeast(1L)
    }

    /**
     * Record a handoff; [waitedMs] is time spent blocked in [waitMs].
     * [ptsUs] is the captured timestamp feeding the content-bitrate window.
     */
    fun onSent(
        nowMs: Long,
        bytes: Int,
        waitedMs: Long = 0,
        ptsUs: Long? = null,
    ) {
        if (ptsUs != null) noteContent(ptsUs, bytes)
        refill(nowMs)
        // Tokens may go negative; the debt is repaid by later refills, and waitMs reports the
        // delay until the balance is back to zero.
        tokens -= bytes
        handedBytes += bytes
        heldMs += waitedMs
        bytesSinceFeedback += bytes
        if (holding) {
            // A probe just left: space the next one further apart.
            lastProbeMs = nowMs
            // Backoff runs 250, 500, 1,000, 2,000 ms and stays at maxProbeIntervalMs.
            probeEveryMs = minOf(config.maxProbeIntervalMs, probeEveryMs * 2)
        }
    }

    /**
     * Feed socket runtime signals; adapts the rate at most once per interval.
     * @param rttUs smoothed RTT in microseconds, or null. Without
     *   [feedbackSeq], a repeated RTT value is not fresh feedback.
     * @param feedbackSeq feedback sequence; when given, only an advance over
     *   the last one counts as fresh feedback.
     */
    fun observe(
        nowMs: Long,
        rttUs: Long?,
        feedbackSeq: Long? = null,
    ) {
        nowSeenMs = nowMs
        // Zero or negative RTT is treated as no sample.
        val hasRtt = rttUs != null && rttUs > 0
        val fresh =
            if (feedbackSeq != null) {
                // The seq is stored even when it did not advance, so a restarted sequence counts
                // as fresh on its next increase.
                val advanced = lastFeedbackSeq == null || feedbackSeq > lastFeedbackSeq!!
                lastFeedbackSeq = feedbackSeq
                advanced
            } else {
                // With no seq, only a changed positive RTT counts as fresh; an identical repeated
                // value leaves the hold timer running.
                hasRtt && (lastRttUs == null || rttUs != lastRttUs)
            }
        // Only positive samples are kept, so a hold needs at least one real RTT on this
        // connection.
        if (hasRtt) lastRttUs = rttUs
        if (fresh) {
            lastFeedbackMs = nowMs
            bytesSinceFeedback = 0L
            // A fresh sample ends the hold.
            holding = false
        }
        // Rounds to the nearest ms: 1,499 µs ⇒ 1 ms, 400 µs ⇒ 0 ms. A 0 result is dropped below,
        // so it updates neither rtt nor the baseline.
        val distinctRttMs = if (rttUs != null && rttUs > 0) (rttUs + 500) / 1000 else null
        distinctRttMs?.takeIf { it > 0 }?.let { ms ->
            rtt = ms
            // Minimum per coarse bucket, not first-seen: a lower sample
            // replaces the bucket's value.
            val bucketMs = config.baseRttWindowMs / 6
            val last = baseBuckets.lastOrNull()
            if (last != null && nowMs - last.first < bucketMs) {
                if (ms < last.second) {
                    baseBuckets.removeLast()
                    baseBuckets.addLast(last.first to ms)
                }
            } else {
                baseBuckets.addLast(nowMs to ms)
            }
            // Eviction goes by bucket start, so a whole bucket leaves at once.
            while (baseBuckets.isNotEmpty() && nowMs - baseBuckets.first().first > config.baseRttWindowMs) {
                baseBuckets.removeFirst()
            }
        }
        // Adapt at most once per adjust interval.
        if (lastAdjustMs != Long.MIN_VALUE && nowMs - lastAdjustMs < config.adjustIntervalMs) return
        refill(nowMs)
        lastAdjustMs = nowMs
        val qd = queueDelayMs()
        if (qd != null) {
            // Same sentinel guard; with no decrease yet, the cooldown always passes.
            val sinceDecrease = if (lastDecreaseMs == Long.MIN_VALUE) Long.MAX_VALUE else nowMs - lastDecreaseMs
            // The cooldown is at least one RTT so a cut can take effect before the next. With qd
            // 300 > 250, 2,000,000 bit/s drops to 1,600,000, never below minRateBps.
            if (qd > config.queueDelayHighMs && sinceDecrease >= maxOf(config.adjustIntervalMs, rtt ?: 0L)) {
                rate = maxOf(config.minRateBps.toDouble(), rate * config.decreaseFactor)
                lastDecreaseMs = nowMs
                decreases++
                heldSinceAdjust = false
            } else if (qd < config.queueDelayLowMs && heldSinceAdjust && !feedbackHold(nowMs)) {
                // Only an interval where pacing held back data proves there
                // was demand for more rate.
                if (rate < maxRate()) {
                    // The step is a fraction of the ceiling, not of the rate, so recovery is
                    // linear. A 3,000,000 ceiling adds 150,000 bit/s per interval.
                    rate = minOf(maxRate(), rate + maxRate() * config.increaseStepFraction)
                    increases++
                }
            }
        }
        // Cleared on every adjustment, so each interval has to show held-back data again before an
        // increase.
        heldSinceAdjust = false
    }

    /** Smoothed RTT minus the windowed baseline; null before any sample. */
    fun queueDelayMs(): Long? {
        val r = rtt ?: return null
        val base = baseRttMs() ?: return null
        return (r - base).coerceAtLeast(0)
    }

    /** Min over the bucketed window — evicts by age, bounded by construction. */
    private fun baseRttMs(): Long? = baseBuckets.minOfOrNull { it.second }

    /**
     * Bound on in-socket time for the CURRENT rate:
     * pacer bucket depth + queue-delay high mark + library frames.
     */
    fun inSocketBoundMs(): Long = config.burstMs + config.queueDelayHighMs + config.libraryFrames * frameMs

    fun snapshot() =
        Snapshot(
            rateBps = rateBps,
            maxRateBps = maxRate().toLong(),
            tokensBytes = tokens.toLong(),
            rttMs = rtt,
            baseRttMs = baseRttMs(),
            queueDelayMs = queueDelayMs(),
            inSocketBoundMs = inSocketBoundMs(),
            inSocketBoundBytes = (rate * inSocketBoundMs() / 8_000).toLong(),
            decreases = decreases,
            increases = increases,
            heldMs = heldMs,
            handedBytes = handedBytes,
            feedbackHold = feedbackHold(nowSeenMs),
            feedbackAgeMs = if (lastRttUs == null) null else nowSeenMs - lastFeedbackMs,
            feedbackHolds = feedbackHolds,
            targetBps = source,
            contentBps = contentBps(),
        )

    /**
     * Append one sample (dropping history past the window by time) and let
     * the rolling byte total follow. A PTS going backwards restarts the
     * window.
     */
    private fun noteContent(
        ptsUs: Long,
        bytes: Int,
    ) {
        // A backwards PTS would make the span negative, so the window starts over.
        if (content.isNotEmpty() && ptsUs < content.last().first) {
            content.clear()
            contentBytes = 0
        }
        content.addLast(ptsUs to bytes)
        contentBytes += bytes
        val horizon = config.contentWindowMs * 1000
        // The newest sample is never evicted, so the total always matches the deque.
        while (content.size > 1 && ptsUs - content.first().first > horizon) {
            contentBytes -= content.removeFirst().second
        }
    }

    private fun refill(nowMs: Long) {
        // The ceiling can fall as the content window changes, so each refill re-clamps the rate
        // first.
        followCap()
        rate = rate.coerceAtMost(maxRate())
        // The first refill only stamps the clock; tokens start at zero.
        if (tokensAtMs == Long.MIN_VALUE) {
            tokensAtMs = nowMs
            return
        }
        // A clock going backwards adds nothing rather than draining tokens.
        val dt = (nowMs - tokensAtMs).coerceAtLeast(0)
        tokensAtMs = nowMs
        val cap = rate * config.burstMs / 8_000.0
        // Tokens are bytes: rate in bit/s × ms / 8,000. At 2,000,000 bit/s, 50 ms adds 12,500
        // bytes, capped at burstMs worth (100 ms ⇒ 25,000 bytes).
        tokens = minOf(cap, tokens + rate * dt / 8_000.0)
    }
}
