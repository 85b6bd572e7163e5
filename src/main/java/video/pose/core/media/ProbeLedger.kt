package video.pose.core.media

/**
 * Which probe values are waiting to come back, and what matching one of them claims.
 *
 * Values are walked cyclically. A value is not reissued while an earlier issue of it is
 * still waiting; such an issue is counted as [skipped] instead. A readback claims every
 * probe waiting ahead of the one it matches.
 *
 * Not thread-safe: [issue] and [observe] must run on one thread.
 */
class ProbeLedger(
    /** How many distinct values the probe walks; at least two. */
    private val values: Int,
) {
    /** Probes issued. */
    var issued: Long = 0
        private set

    /** Probes confirmed by their first matching readback. */
    var observed: Long = 0
        private set

    /** Issues refused because the value was still waiting unconfirmed. */
    var skipped: Long = 0
        private set

    init {
        require(values >= 2) { "a probe needs at least two values" }
    }

    private class Probe(
        val value: Int,
        val lowerNs: Long,
        var seen: Boolean = false,
    )

    private val outstanding = ArrayDeque<Probe>()
    private var last = -1

    /**
     * Claim the next value in the walk, stamped with [nowNs], or return null when that
     * value is still waiting.
     */
    fun issue(nowNs: Long): Int? {
        // The walk starts from -1, so the first value is 0; with values = 3 it runs 0, 1, 2, 0,
        // and so on.
        val value = (last + 1) % values
        // A refused issue leaves last unchanged, so the next call retries the same value.
        if (outstanding.any { it.value == value }) {
            skipped += 1
            return null
        }
        outstanding.addLast(Probe(value, nowNs))
        last = value
        issued += 1
        return value
    }

    /**
     * Record one frame's probe value: drop every probe waiting ahead of the match and
     * return the matched probe's issue timestamp, or null when the value is not waiting.
     */
    fun observe(value: Int?): Long? {
        val at = outstanding.indexOfFirst { value != null && it.value == value }
        if (value == null || at < 0) return null
        // Probes ahead of the match are dropped as claimed. The match stays, so a repeat readback
        // returns the same timestamp without counting again.
        repeat(at) { outstanding.removeFirst() }
        val probe = outstanding.first()
        if (!probe.seen) {
            probe.seen = true
            observed += 1
        }
        return probe.lowerNs
    }

    /** Forget every in-flight probe. */
    fun reset() {
        // Counters and last are kept, so the walk resumes from where it stopped.
        outstanding.clear()
    }
}
