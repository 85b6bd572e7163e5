/*
 * Provides checked frame arithmetic and turns a nanosecond span into the whole frames it contains
 * at a given sample rate.
 */
package video.pose.core.media

object AudioEvidenceMath {
    /**
     * A negative operand throws IllegalArgumentException and a sum past Long.MAX_VALUE throws
     * ArithmeticException, which AudioEvidenceState.append maps to MALFORMED and OVERFLOW.
     */
    fun add(first: Long, second: Long): Long { require(first >= 0 && second >= 0); return Math.addExact(first, second) }
    /**
     * A run of zero frames is rejected.
     */
    fun end(first: Long, count: Long): Long { require(count > 0); return add(first, count) }
    data class FrameRange(val firstFrame: Long, val endExclusive: Long)
    // Frames lying fully inside [fromNs, toNs): the start rounds up, the end rounds down.
    fun inwardFrames(fromNs: Long, toNs: Long, sampleRateHz: Int): FrameRange? {
        require(fromNs >= 0 && toNs > fromNs && sampleRateHz > 0)
        val ns = java.math.BigInteger.valueOf(1_000_000_000L); val rate = java.math.BigInteger.valueOf(sampleRateHz.toLong())
        /**
         * Ceiling division: fromNs 1 at 48000 Hz gives frame 1.
         */
        val first = java.math.BigInteger.valueOf(fromNs).multiply(rate).add(ns).subtract(java.math.BigInteger.ONE).divide(ns).longValueExact()
        /**
         * Floor division: toNs 1_000_000_000 at 48000 Hz gives 48000, so the range is [1, 48000).
         */
        val end = java.math.BigInteger.valueOf(toNs).multiply(rate).divide(ns).longValueExact()
        /**
         * Null when no whole frame fits, e.g. 1 ns to 2 ns gives first 1, end 0.
         */
        return if (end > first) FrameRange(first, end) else null
    }
}
