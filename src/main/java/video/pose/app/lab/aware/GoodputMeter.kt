package video.pose.app.lab.aware

/**
 * Buckets delivered bytes by whole second from the moment the meter
 * started. Windows are aggregated from the 1-second buckets; a byte is
 * attributed to the second in which it arrived.
 */
class GoodputMeter(private val nowMs: () -> Long) {
  private val buckets = mutableListOf<Long>()
  private var startedAtMs = -1L
  var totalBytes = 0L
    private set

  fun start() {
    // Only the first call fixes the start, so add can call this every time.
    if (startedAtMs < 0L) startedAtMs = nowMs()
  }

  fun add(bytes: Int) {
    start()
    // The index is whole seconds since the start, so a byte at 2,500 ms lands in bucket 2.
    val index = ((nowMs() - startedAtMs) / 1000).toInt()
    // Skipped seconds are padded with zero buckets, so gaps count as stalls.
    while (buckets.size <= index) buckets.add(0L)
    buckets[index] = buckets[index] + bytes
    totalBytes += bytes
  }

  val elapsedMs: Long get() = if (startedAtMs >= 0L) (nowMs() - startedAtMs) else 0L

  private fun completeBuckets(): List<Long> {
    if (startedAtMs < 0L) return emptyList()
    // Only whole elapsed seconds count, and the current partial second is left out. Seconds after
    // the last add read as zero.
    val whole = (elapsedMs / 1000).toInt()
    return List(whole) { i -> if (i in buckets.indices) buckets[i] else 0L }
  }

  /**
   * Delivered bits/s for each sliding `seconds` window over the
   * completed buckets. Empty until at least one window exists.
   */
  fun windowsBps(seconds: Int): List<Long> {
    val b = completeBuckets()
    if (b.size < seconds) return emptyList()
    // The sum slides: each step adds the entering bucket and drops the leaving one. Three buckets
    // of 1,000 bytes with seconds=3 give 24,000 bits / 3 = 8,000 bps.
    var sum = (0 until seconds).sumOf { b[it] }
    val out = ArrayList<Long>(b.size - seconds + 1)
    out.add(sum * 8L / seconds)
    for (i in seconds until b.size) {
      sum += b[i] - b[i - seconds]
      out.add(sum * 8L / seconds)
    }
    return out
  }

  /** The most recent `seconds` window, or null before it completes. */
  fun lastWindowBps(seconds: Int): Long? = windowsBps(seconds).lastOrNull()

  /** Summary fields for the run. */
  fun summary(): Map<String, Any?> {
    val one = windowsBps(1)
    var stall = 0
    var longest = 0
    for (v in one) {
      // A stall is a run of zero one-second windows, and longest keeps the longest run.
      if (v == 0L) {
        stall += 1
        longest = maxOf(longest, stall)
      } else stall = 0
    }
    val elapsed = elapsedMs
    return buildMap {
      put("bytes", totalBytes)
      put("elapsed_ms", elapsed)
      // This is null when no time has elapsed, which avoids dividing by zero. 1,000 bytes over 500
      // ms give 16,000 bps.
      put("mean_bps", if (elapsed > 0L) totalBytes * 8000L / elapsed else null)
      putAll(Percentiles.summary(one, "w1s_bps"))
      putAll(Percentiles.summary(windowsBps(10), "w10s_bps"))
      put("zero_seconds", one.count { it == 0L })
      put("longest_stall_s", longest)
    }
  }
}
