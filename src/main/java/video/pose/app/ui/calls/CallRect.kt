package video.pose.app.ui.calls

/** A rectangle in px: left, top, right, bottom. */
data class CallRect(val l: Float, val t: Float, val r: Float, val b: Float) {
    val w: Float get() = r - l
    val h: Float get() = b - t

    /** Whether the horizontal extents overlap. */
    infix fun overlapsX(o: CallRect): Boolean = l < o.r && o.l < r
}

/** Regions the call window keeps clear of: the top bar and the composer, when shown. */
data class CallKeepOut(val bar: CallRect? = null, val composer: CallRect? = null)

/** One frame's density and size in px, with the window's edge margin. */
data class CallMetrics(val density: Float, val width: Float, val height: Float) {
    constructor(density: Float, width: Int, height: Int) : this(density, width.toFloat(), height.toFloat())

    fun dp(v: Float): Float = v * density

    val margin: Float get() = dp(MARGIN_DP)

    private companion object {
        const val MARGIN_DP = 12f
    }
}
