package video.pose.core.media

/**
 * A closed camera-clock interval [lowerUs, upperUs] known to contain a frame's
 * timestamp. Math is pure [Long] ([TimingMath] guards the arithmetic).
 */
data class CaptureBracket(val lowerUs: Long, val upperUs: Long) {
  /**
   * Equal ends are allowed; a zero-width bracket pins the timestamp exactly.
   */
  init {
    require(lowerUs <= upperUs) { "bracket ends out of order: [$lowerUs, $upperUs]" }
  }

  /**
   * The offset interval this frame bracket implies: `offset = recordedUs − device
   * instant`, so a device instant inside [lowerUs, upperUs] maps to this interval.
   */
  fun offsetOf(recordedUs: Long): ClockOffsetBound =
    ClockOffsetBound(minUs = TimingMath.sub(recordedUs, upperUs), maxUs = TimingMath.sub(recordedUs, lowerUs))

  /**
   * The error bound of [offsetOf] for [recordedUs], widened by the source's point
   * [quantizationUs].
   */
  fun errorBoundUs(recordedUs: Long, quantizationUs: Long = 0): Long {
    // A negative value would shrink the bound below the bracket's own error.
    require(quantizationUs >= 0) { "negative quantization $quantizationUs" }
    // Example: bracket [100, 110] with recorded 150 gives offsets [40, 50], so the bound is 50, or
    // 55 with quantization 5.
    return TimingMath.add(offsetOf(recordedUs).errorBoundUs, quantizationUs)
  }

  companion object {
    /**
     * A bracket from nanosecond ends. The lower end is floored and the upper end
     * ceiled, so the microsecond interval still contains the nanosecond one.
     */
    fun ofNanos(lowerNs: Long, upperNs: Long): CaptureBracket {
      // Checked before rounding, because rounding could hide reversed nanosecond ends.
      require(lowerNs <= upperNs) { "bracket ends out of order: [$lowerNs, $upperNs] ns" }
      // Example: lowerNs = 1_999 and upperNs = 2_001 give [1, 3] µs, which contains the nanosecond
      // interval.
      return CaptureBracket(
        lowerUs = Math.floorDiv(lowerNs, 1_000L),
        upperUs = TimingMath.ceilDiv(upperNs, 1_000L),
      )
    }
  }
}
