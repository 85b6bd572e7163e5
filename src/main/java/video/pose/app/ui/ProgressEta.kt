package video.pose.app.ui

import kotlin.math.exp
import kotlin.math.roundToInt

/** Projects "~N min" from a series of percent samples. Velocity is an EWMA of
 *  percent over wall-clock time, blended in on a ~10 s time constant; a drop in
 *  percent resets (a fresh run). Stall guard: a counter frozen for longer than
 *  both [STALL_MIN_MS] and three times the smoothed gap between rises reads as
 *  stalled. The first sample shows nothing (no rate yet). */
class ProgressEta {
    private val samples = ArrayDeque<Pair<Long, Int>>()   // (elapsedMs, pct)
    private var rate: Double? = null                      // percent/second
    private var lastRiseAt: Long? = null
    private var gapMs: Double? = null

    fun push(nowMs: Long, pct: Int) {
        // A falling percent starts a fresh series before this sample is compared with the old
        // ones.
        if (samples.lastOrNull()?.let { pct < it.second } == true) reset()
        val last = samples.lastOrNull()
        // Equal percent or a non-advancing clock adds the sample but leaves rate and gap alone;
        // the time check also avoids dividing by zero.
        if (last != null && pct > last.second && nowMs > last.first) {
            val dt = (nowMs - last.first).toDouble()
            val inst = (pct - last.second) / (dt / 1000.0)
            // dt = 1 s gives alpha ≈ 0.095; dt = 10 s gives ≈ 0.63.
            val alpha = 1.0 - exp(-dt / 10_000.0)   // tau = 10 s, dt-scaled
            rate = rate?.let { alpha * inst + (1 - alpha) * it } ?: inst
            // Each new gap gets half the weight, so old gaps fade quickly.
            gapMs = gapMs?.let { 0.5 * it + 0.5 * dt } ?: dt
            lastRiseAt = nowMs
        }
        samples.addLast(nowMs to pct)
        // At least two samples are always kept, even when both are older than WINDOW_MS.
        while (samples.size > 2 && nowMs - samples.first().first > WINDOW_MS) samples.removeFirst()
    }

    /** What the moment shows: an estimate, an honest stall, or nothing. */
    sealed interface Reading {
        data class Eta(val seconds: Double) : Reading
        /** Counting, but the counter has frozen past any known frozen stretch. */
        data object Stalled : Reading
        data object None : Reading
    }

    fun read(nowMs: Long, pct: Int): Reading {
        if (samples.isEmpty() || pct >= 100) return Reading.None
        val rise = lastRiseAt
        // Gap 4 s: threshold max(20 s, 12 s) = 20 s. Gap 10 s: threshold 30 s.
        if (rise != null && nowMs - rise > maxOf(STALL_MIN_MS.toDouble(), 3 * (gapMs ?: 0.0)))
            return Reading.Stalled
        val r = rate
        // The estimate stays hidden until the oldest kept sample and the last rise are at least
        // MIN_SPAN_MS apart.
        if (r == null || r <= 0 || rise == null || rise - samples.first().first < MIN_SPAN_MS) return Reading.None
        // At 40% and 0.5 %/s this is 60 / 0.5 = 120 s.
        return Reading.Eta((100 - pct) / r)
    }

    private fun reset() { samples.clear(); rate = null; lastRiseAt = null; gapMs = null }

    companion object {
        const val WINDOW_MS = 30_000L
        /** An estimate needs at least this much time between the oldest kept sample
         *  and the last rise. */
        const val MIN_SPAN_MS = 5_000L
        /** A frozen counter reads as stalled only this long after its last rise, and
         *  only past three times the smoothed gap between rises. */
        const val STALL_MIN_MS = 20_000L

        /** Spoken estimate: under a minute floors to "<1 min", else whole minutes
         *  to 90, then half hours — resolution tracks how much we know. */
        fun words(seconds: Double): String = when {
            // 5400 s gives "~90 min"; 5460 s rounds to 91 min, so it becomes 3 half-hours, "~1.5
            // h"; 7200 s gives "~2 h".
            seconds < 60 -> "<1 min"
            (seconds / 60).roundToInt() <= 90 -> "~${(seconds / 60).roundToInt()} min"
            else -> "~${((seconds / 1800).roundToInt() / 2.0).let { if (it % 1.0 == 0.0) it.toInt().toString() else "$it" }} h"
        }
    }
}
