package video.pose.core.media

/**
 * A closed interval of clock offsets in microseconds. An offset can be negative.
 * Pure [Long] ([TimingMath] guards).
 */
data class ClockOffsetBound(
  val minUs: Long,
  val maxUs: Long,
) {
  init {
    // Equal ends are allowed, so a single exact offset is a valid bound.
    require(minUs <= maxUs) { "empty offset bound [$minUs, $maxUs]" }
  }

  /** The largest absolute offset inside the bound. */
  val errorBoundUs: Long get() = maxOf(TimingMath.abs(minUs), TimingMath.abs(maxUs))

  /** The intersection of both bounds; null when disjoint. */
  fun intersect(other: ClockOffsetBound): ClockOffsetBound? {
    // Example: [−5, 10] ∩ [3, 20] = [3, 10], while [0, 2] ∩ [3, 4] gives lo > hi and so returns
    // null.
    val lo = maxOf(minUs, other.minUs)
    val hi = minOf(maxUs, other.maxUs)
    return if (lo <= hi) ClockOffsetBound(lo, hi) else null
  }
}
