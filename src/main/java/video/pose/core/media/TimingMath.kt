package video.pose.core.media

/**
 * Timing arithmetic that saturates instead of wrapping.
 */
public object TimingMath {

    /** `a + b`, clamped to the [Long] range instead of wrapping. */
    public fun add(a: Long, b: Long): Long {
        val r = a + b
        // a and b of the same sign can only overflow into a result of the other sign.
        return if (((a xor r) and (b xor r)) < 0) {
            // Overflow needs a and b to share a sign, so a's sign gives the direction.
            if (a < 0) Long.MIN_VALUE else Long.MAX_VALUE
        } else {
            r
        }
    }

    /**
     * `a - b`, clamped to the Long range instead of wrapping.
     */
    public fun sub(a: Long, b: Long): Long {
        val r = a - b
        // Subtraction overflows only across the sign bit of the two operands.
        return if (((a xor b) and (a xor r)) < 0) {
            // Here a and b differ in sign, and the true result keeps a's sign: sub(Long.MIN_VALUE,
            // 1) gives Long.MIN_VALUE.
            if (a < 0) Long.MIN_VALUE else Long.MAX_VALUE
        } else {
            r
        }
    }

    /** `|a|`, with `Long.MIN_VALUE` mapped to `Long.MAX_VALUE` instead of itself. */
    public fun abs(a: Long): Long = if (a == Long.MIN_VALUE) Long.MAX_VALUE else kotlin.math.abs(a)

    /** `ceil(a / b)` for `b > 0`. */
    public fun ceilDiv(a: Long, b: Long): Long {
        require(b > 0) { "divisor $b" }
        // Floor division keeps negative dividends right: ceilDiv(-7, 2) is -4 + 1 = -3, and
        // ceilDiv(7, 2) is 4.
        val q = Math.floorDiv(a, b)
        return if (Math.floorMod(a, b) != 0L) q + 1 else q
    }

    /**
     * The finest resolvable step of a tick clock, in microseconds.
     *
     * Rounds **up**, so the uncertainty is never understated.
     */
    public fun quantizationUs(ticksPerSecond: Long): Long {
        require(ticksPerSecond > 0) { "ticks per second $ticksPerSecond" }
        // 30 ticks per second gives 33_334 us. Any rate above 1 MHz still gives 1, never 0.
        return ceilDiv(1_000_000L, ticksPerSecond)
    }

    /**
     * The instants that survive subtracting the mapping uncertainty and the timing bounds from both
     * ends, or `null` when nothing is left.
     */
    public fun trustedInterior(
        startUs: Long,
        endUs: Long,
        mappingUncertaintyUs: Long,
        startBoundUs: Long,
        endBoundUs: Long = startBoundUs,
    ): RecordedInterval? {
        require(mappingUncertaintyUs >= 0) { "negative mapping uncertainty $mappingUncertaintyUs" }
        require(startBoundUs >= 0 && endBoundUs >= 0) { "negative timing bound $startBoundUs / $endBoundUs" }

        // Start 0, end 100, uncertainty 10, bound 5 gives 15 to 85. Saturation stops extreme
        // inputs from wrapping.
        val lo = add(startUs, add(mappingUncertaintyUs, startBoundUs))
        val hi = sub(endUs, add(mappingUncertaintyUs, endBoundUs))
        // Strict, so an interior that shrinks to a single instant or less is null.
        return if (lo < hi) RecordedInterval(lo, hi) else null
    }
}
