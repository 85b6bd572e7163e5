package video.pose.core.util

/**
 * Throughput sampler for progress reporting. Produces an exponential moving average
 * of bytes/second from successive cumulative-byte samples. Pure: the caller
 * supplies monotonic timestamps. Not thread-safe — owned by one consumer.
 */
class SpeedMeter(private val minSampleMs: Long = 250) {
    private var lastBytes = 0L
    private var lastAt = 0L
    private var bps = 0L
    private var hasBase = false

    /** Record cumulative [bytes] at time [at]; returns the smoothed bytes/sec. */
    fun sample(bytes: Long, at: Long): Long {
        // The first sample only sets the baseline; one point gives no rate.
        if (!hasBase) {
            hasBase = true
            lastBytes = bytes
            lastAt = at
            return bps
        }
        val elapsed = at - lastAt
        // Skipped samples leave the baseline in place, so the next interval spans them.
        if (elapsed < minSampleMs) return bps // coalesce to avoid jitter
        // Guards against division by zero when minSampleMs is zero or less.
        val dt = elapsed.coerceAtLeast(1)
        val delta = bytes - lastBytes
        val instant = if (delta < 0) 0L else (delta * 1000L) / dt
        // A shrinking byte count resets the average.
        bps = if (delta < 0) 0L else if (bps == 0L) instant else (bps * 3 + instant) / 4
        lastBytes = bytes
        lastAt = at
        return bps
    }

    fun reset() {
        hasBase = false
        lastBytes = 0L
        lastAt = 0L
        bps = 0L
    }

    val bytesPerSecond: Long get() = bps
}
