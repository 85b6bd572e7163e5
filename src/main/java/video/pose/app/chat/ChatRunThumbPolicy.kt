package video.pose.app.chat

/** Assistant-run thumbnail compression/size contract. Pure, no Android APIs. */
object ChatRunThumbPolicy {
    const val MAX_LONG_EDGE = 320
    /**
     * 40 * 1024 = 40960 bytes, kept as Long so the fits range check stays in Long.
     */
    const val MAX_BYTES = 40 * 1024L
    /** Descending JPEG qualities to try IN ORDER; the first that fits
     *  wins. */
    fun qualityPlan(): List<Int> = listOf(80, 60, 45, 30)
    /** Whether [size] fits; `<= 0` = no measurement = reject. */
    fun fits(size: Int): Boolean = (size.toLong() in 1..MAX_BYTES)
    /** First quality in [qualityPlan] whose measured [sizeByQuality]
     *  fits, else null. A quality with no measurement reads as
     *  [Int.MAX_VALUE]. */
    fun chooseQuality(sizeByQuality: Map<Int, Int>): Int? {
        for (q in qualityPlan()) {
            // Example: {80 to 52000, 60 to 38000} returns 60, and 45 and 30 are never checked.
            if (fits(sizeByQuality[q] ?: Int.MAX_VALUE)) return q
        }
        return null
    }
}
