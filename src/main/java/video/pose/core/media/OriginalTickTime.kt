/*
 * Converts microseconds to ticks rounded half up and ticks back to truncated microseconds, and
 * bounds the stream origin implied by a first sample and its tick start.
 */
package video.pose.core.media

/** Exact, overflow-checked integer conversions between microseconds and timescale ticks. */
internal object OriginalTickTime {
    private const val MICROS = 1_000_000L

    /**
     * Splits whole seconds from the remainder to limit overflow; 1_500_000 us at 90000 gives 90000
     * + 45000 = 135000.
     */
    fun ticks(us: Long, timescale: Long): Long {
        require(us >= 0L && timescale > 0L)
        return add(
            mul(us / MICROS, timescale),
            add(mul(us % MICROS, timescale), MICROS / 2L) / MICROS,
        )
    }

    fun origin(firstSampleUs: Long, startTicks: Long, timescale: Long): OriginalOriginBounds {
        require(firstSampleUs >= 0L && startTicks >= 0L && timescale > 0L)
        val scaled = mul(startTicks, MICROS)
        // Earliest and latest microsecond offsets that round half up to startTicks.
        val earliest = if (scaled <= MICROS / 2L) 0L else ceil(scaled - MICROS / 2L, timescale)
        val latest = add(scaled, MICROS / 2L - 1L) / timescale
        require(firstSampleUs >= earliest)
        // Subtracting those offsets yields the origin range, clamped at zero.
        return OriginalOriginBounds((firstSampleUs - latest).coerceAtLeast(0L), firstSampleUs - earliest)
    }

    /**
     * Truncates, with no rounding on the way back.
     */
    fun us(ticks: Long, timescale: Long): Long =
        add(mul(ticks / timescale, MICROS), mul(ticks % timescale, MICROS) / timescale)

    fun add(a: Long, b: Long): Long {
        require(a >= 0L && b >= 0L && a <= Long.MAX_VALUE - b)
        return a + b
    }

    fun mul(a: Long, b: Long): Long {
        require(a >= 0L && b >= 0L && (a == 0L || b <= Long.MAX_VALUE / a))
        return a * b
    }

    private fun ceil(numerator: Long, denominator: Long): Long =
        numerator / denominator + if (numerator % denominator == 0L) 0L else 1L
}
