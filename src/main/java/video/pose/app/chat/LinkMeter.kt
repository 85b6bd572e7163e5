package video.pose.app.chat

import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Per-link estimates: write goodput as an EWMA, control RTT as a p95 over a bounded window,
 * and failure recency.
 *
 * Every public method is synchronized.
 */
class LinkMeter(
    private val nowMs: () -> Long =
        { java.lang.System.nanoTime() / 1_000_000 },
) {
    private var goodput = 0.0 // EWMA bits/sec

    /** Samples folded in — `goodputBps` stays null until the estimate has seen three writes. */
    private var writeSamples = 0
    private val rtts = ArrayDeque<Long>() // ms, bounded window
    private var healthySinceMs: Long? = null

    var lastFailureMs: Long? = null
        private set

    var failures = 0
        private set

    /** Writes under [MIN_WRITE_BYTES] or with no elapsed time are ignored. */
    @Synchronized
    fun onWrite(
        bytes: Long,
        elapsedMs: Long,
    ) {
        // Filters out framing-sized writes, and a zero or negative elapsed time would divide by
        // zero.
        if (bytes < MIN_WRITE_BYTES || elapsedMs <= 0) return
        // Bytes per millisecond to bits per second: 4,096 bytes in 100 ms gives 327,680 bps.
        val bps = bytes * 8_000.0 / elapsedMs
        // The first sample seeds the average directly instead of being blended with the initial 0.
        goodput = if (writeSamples == 0) bps else ALPHA * bps + (1 - ALPHA) * goodput
        writeSamples++
        // The estimate goes live after MIN_WRITE_SAMPLES real writes.
        if (writeSamples >= MIN_WRITE_SAMPLES) goodputBps = goodput.roundToLong()
        trackHealth()
    }

    @Synchronized
    fun onRtt(ms: Long) {
        if (ms <= 0) return
        rtts.addLast(ms)
        // Keeps only the newest 12 samples, dropping the oldest first.
        while (rtts.size > RTT_WINDOW) rtts.removeFirst()
        rttP95Ms = percentile95(rtts)
        trackHealth()
    }

    @Synchronized
    fun onFailure() {
        // Clearing healthySinceMs means live eligibility needs a fresh 30 s healthy run after this
        // failure.
        lastFailureMs = nowMs()
        failures++
        healthySinceMs = null
    }

    /**
     * Estimated wire time for the next [bytes] on this link; null until goodput is live.
     */
    @Synchronized
    fun estimateMs(bytes: Long): Long? {
        // A zero estimate returns null instead of dividing by zero.
        val bps = goodputBps?.takeIf { it > 0 } ?: return null
        return (bytes * 1_000.0 / bps).roundToLong()
    }

    /** The write-goodput EWMA in bits/sec, null until three real writes land. */
    var goodputBps: Long? = null
        private set

    /** p95 of the last [RTT_WINDOW] control round trips, null until the first sample. */
    var rttP95Ms: Long? = null
        private set

    /** Voice send-ahead window, in chunks: [VOICE_WINDOW_SECONDS] of goodput, clamped to 1..[VOICE_WINDOW_MAX]. */
    @Synchronized
    fun voiceWindowChunks(): Int {
        // With 65,536 bps: 65,536 × 2 / 32,768 = 4 chunks. With no estimate the window is still 1
        // chunk.
        val cap = ((goodputBps ?: 0) * VOICE_WINDOW_SECONDS / CHUNK_BITS).coerceIn(1L, VOICE_WINDOW_MAX.toLong())
        return cap.toInt()
    }

    /** Voice's own eligibility — enough goodput and no recent failure; RTT is not a gate. */
    @Synchronized
    fun voiceAllowed(): Boolean {
        val failure = lastFailureMs
        if (failure != null && nowMs() - failure < VOICE_FAILURE_QUIET_MS) return false
        return (goodputBps ?: return false) >= VOICE_MIN_BPS
    }

    /** Live eligibility: goodput and RTT within the live floors, no recent failure, and healthy for [LIVE_REGAIN_MS]. */
    @Synchronized
    fun liveEligible(): Boolean {
        val bps = goodputBps ?: return false
        // The floor here is 2 × 9,200 = 18,400 bps.
        if (bps < LIVE_RTT_P95_MS.let { RENDITION_BPS * 2 }) return false
        if ((rttP95Ms ?: return false) > LIVE_RTT_P95_MS) return false
        val failure = lastFailureMs
        if (failure != null && nowMs() - failure < LIVE_FAILURE_QUIET_MS) return false
        val since = healthySinceMs ?: return false
        return nowMs() - since >= LIVE_REGAIN_MS
    }

    /** Starts the healthy clock when goodput and RTT clear the live floors, and resets it otherwise. */
    private fun trackHealth() {
        val bps = goodputBps
        val rtt = rttP95Ms
        val ok = bps != null && bps >= RENDITION_BPS * 2 && rtt != null && rtt <= LIVE_RTT_P95_MS
        // While healthy, the earliest start time is kept. Any miss restarts the clock from null.
        healthySinceMs = if (ok) healthySinceMs ?: nowMs() else null
    }

    private fun percentile95(samples: List<Long>): Long {
        val sorted = samples.sorted()
        // With 12 samples, 11 × 0.95 = 10.45 rounds to index 10. A single sample uses index 0.
        val idx = ((sorted.size - 1) * 95.0 / 100).roundToInt().coerceIn(0, sorted.lastIndex)
        return sorted[idx]
    }

    companion object {
        const val ALPHA = 0.3
        const val MIN_WRITE_BYTES = 512L // below this it's request framing, not throughput
        const val MIN_WRITE_SAMPLES = 3 // before the estimate goes live
        const val RTT_WINDOW = 12

        /** A rendition's nominal bitrate; the live goodput floor is twice this. */
        const val RENDITION_BPS = 9_200L

        const val LIVE_RTT_P95_MS = 400L
        const val LIVE_REGAIN_MS = 30_000L
        const val LIVE_FAILURE_QUIET_MS = 60_000L
        const val VOICE_FAILURE_QUIET_MS = 30_000L

        const val VOICE_MIN_BPS = 2_000L

        const val VOICE_WINDOW_MAX = 8
        const val VOICE_WINDOW_SECONDS = 2L
        const val CHUNK_BITS = 32_768L
    }
}
