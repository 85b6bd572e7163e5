/*
 * Chooses how far playback trails the newest recorded point, and what rate and wake-up time get it
 * there. arrive() records how late each new end arrives on the wall clock, and target() turns the
 * spread of that lateness into a wanted delay. plan() grows the delay at once, shrinks it slowly
 * after a stable spell, and picks hold, slow, normal or fast playback. stalled() and new holds
 * bump the delay by a second, while newSegment() drops samples but keeps the delay.
 */
package video.pose.app.rider

import kotlin.math.ceil

class DelayScheduler(private val partS: Double = PART_S) {
    data class Plan(
        val rate: Double,
        val buffering: Boolean,
        val delay: Double,
        val current: Double,
        val nextMs: Long?,
    )

    private class Sample(val atMs: Long, val late: Double)

    private val samples = ArrayList<Sample>()
    private var lastEnd = Double.NEGATIVE_INFINITY

    var delay = INITIAL_DELAY_S
        private set
    private var lastPlanMs: Long? = null
    private var stableSinceMs: Long? = null
    private var holding = false
    private var rebuilding = false

    fun arrive(nowMs: Long, newestEnd: Double) {
        // Duplicate or older ends are ignored, so each sample marks real growth.
        if (newestEnd <= lastEnd) return
        lastEnd = newestEnd
        samples.add(Sample(nowMs, (nowMs / 1000.0) - newestEnd))
        samples.removeAll { nowMs - it.atMs > BASE_WINDOW_MS }
    }

    fun target(nowMs: Long): Double {
        // Lateness is taken relative to the least late sample in 180 s, so a fixed clock offset
        // cancels. With p95 0.3 and the default partS 0.5, the result is 0.3+0.5+1.0 = 1.8,
        // clamped up to 2.0.
        val base = samples.minOfOrNull { it.late } ?: 0.0
        val recent = samples.filter { nowMs - it.atMs <= LAG_WINDOW_MS }.map { it.late - base }
        val p95 = percentile(recent, 0.95)
        return (p95 + partS + JITTER_MARGIN_S).coerceIn(MIN_DELAY_S, MAX_DELAY_S)
    }

    fun stalled() {
        delay = (delay + STALL_STEP_S).coerceAtMost(MAX_DELAY_S)
        stableSinceMs = null
    }

    fun newSegment() {
        samples.clear()
        lastEnd = Double.NEGATIVE_INFINITY
        lastPlanMs = null
        holding = false
        rebuilding = false
    }

    fun reset() {
        samples.clear()
        delay = INITIAL_DELAY_S
        lastPlanMs = null
        stableSinceMs = null
        holding = false
        rebuilding = false
        lastEnd = Double.NEGATIVE_INFINITY
    }

    fun plan(nowMs: Long, playhead: Double, newestEnd: Double, ended: Boolean = false): Plan {
        val current = newestEnd - playhead
        if (ended) {
            holding = false
            rebuilding = false
            return Plan(1.0, buffering = false, delay = delay, current = current,
                nextMs = maxOf(200L, (current.coerceAtLeast(0.0) * 1000).toLong() + 100))
        }

        val raw = target(nowMs)
        // Elapsed seconds since the last plan, capped at 2, so one plan shrinks the delay by at
        // most 0.1 s.
        val dt = lastPlanMs?.let { ((nowMs - it) / 1000.0).coerceIn(0.0, 2.0) } ?: 0.0
        lastPlanMs = nowMs

        val grew = raw > delay
        if (grew) {
            delay = raw
            stableSinceMs = null
        } else {
            val since = stableSinceMs ?: nowMs.also { stableSinceMs = it }
            // Shrinks only after 15 s without growth, at 0.05 s per second, and never below the
            // target.
            if (nowMs - since >= STABLE_MS) delay = maxOf(raw, delay - SHRINK_RATE * dt)
        }

        // When the playhead has caught up with the newest end, playback pauses to rebuild a buffer
        // one second deeper.
        if (current <= 0.05 && !rebuilding) {
            rebuilding = true
            delay = (delay + STALL_STEP_S).coerceAtMost(MAX_DELAY_S)
            stableSinceMs = null
        }
        if (rebuilding && current >= delay - HOLD_OFF_S) rebuilding = false
        if (rebuilding) {
            holding = true
            return Plan(0.0, buffering = true, delay = delay, current = current, nextMs = null)
        }

        var rate = 1.0
        val gap = delay - current
        // Hysteresis: a hold starts when playback is more than 1.5 s behind the target and
        // releases at 0.5 s or less.
        if (gap > HOLD_ON_S) {
            if (!holding && !grew) {
                delay = (delay + STALL_STEP_S).coerceAtMost(MAX_DELAY_S)
                stableSinceMs = null
            }
            holding = true
        } else if (gap <= HOLD_OFF_S) {
            holding = false
        }

        when {
            holding -> rate = 0.0
            gap > DEAD_S -> rate = SLOW
            gap < -DEAD_S -> rate = FAST
        }

        var nextMs: Long? = null
        fun soon(ms: Long) { nextMs = nextMs?.let { minOf(it, ms) } ?: ms }
        if (rate == SLOW) {
            // Time to close the gap to half the dead band: a gap of 1.0 at rate 0.9 gives
            // (1.0-0.125)/0.1 = 8.75 s.
            soon(maxOf(200L, (((gap - DEAD_S / 2) / (1.0 - SLOW)) * 1000).toLong()))
        } else if (rate == FAST) {
            soon(maxOf(200L, (((-gap - DEAD_S / 2) / (FAST - 1.0)) * 1000).toLong()))
        }
        if (rate > 0.0 && current > 0.0) {
            // Also wakes before the playhead would reach the newest end at this rate.
            soon(maxOf(200L, ((current / rate) * 1000).toLong()))
        }
        val since = stableSinceMs
        // Wakes just after the stable spell ends, or every 2 s while the delay still sits above
        // target, so shrinking continues.
        if (since != null && nowMs - since < STABLE_MS) soon(STABLE_MS - (nowMs - since) + 50)
        else if (delay > raw + 1e-6) soon(2000L)
        return Plan(rate, buffering = rate == 0.0, delay = delay, current = current, nextMs = nextMs)
    }

    private fun percentile(xs: List<Double>, p: Double): Double {
        if (xs.isEmpty()) return 0.0
        val sorted = xs.sorted()
        // Nearest rank: 10 values at 0.95 give index ceil(9.5)-1 = 9, the largest.
        return sorted[minOf(sorted.size - 1, ceil(sorted.size * p).toInt() - 1)]
    }

    companion object {
        const val PART_S = 0.5
        const val BASE_WINDOW_MS = 180_000L
        const val LAG_WINDOW_MS = 60_000L
        const val STABLE_MS = 15_000L
        const val MIN_DELAY_S = 2.0
        const val MAX_DELAY_S = 30.0
        const val INITIAL_DELAY_S = 4.0
        const val JITTER_MARGIN_S = 1.0
        const val STALL_STEP_S = 1.0
        const val DEAD_S = 0.25
        const val HOLD_ON_S = 1.5
        const val HOLD_OFF_S = 0.5
        const val SHRINK_RATE = 0.05
        const val SLOW = 0.9
        const val FAST = 1.1
    }
}
