package video.pose.app.ui.calls

/** Pure geometry: keep-out bands, free region, clamping. */
object CallWindowGeometry {
    /** Bottom edge limit of the free rect at horizontal span [l]..[r]: capped by the top of
     * the bar (full width) and by the top of the composer when the span overlaps it. */
    fun bottomLimit(l: Float, r: Float, free: CallRect, keep: CallKeepOut): Float {
        // The zero-height span is used only for its horizontal extent in the overlapsX test.
        val span = CallRect(l, 0f, r, 0f)
        var b = free.b
        keep.bar?.let { b = minOf(b, it.t) }
        keep.composer?.let { if (span overlapsX it) b = minOf(b, it.t) }
        return b
    }

    private fun xRange(size: CallSize, free: CallRect, m: CallMetrics): Pair<Float, Float> {
        val lo = free.l + m.margin
        // maxOf keeps hi at least lo, so a window wider than the free area pins to lo and coerceIn
        // never gets an inverted range, which would throw.
        val hi = maxOf(lo, free.r - m.margin - size.w)
        return lo to hi
    }

    private fun yRange(x: Float, size: CallSize, free: CallRect, keep: CallKeepOut, m: CallMetrics): Pair<Float, Float> {
        val lo = free.t + m.margin
        val hi = maxOf(lo, bottomLimit(x, x + size.w, free, keep) - m.margin - size.h)
        return lo to hi
    }

    fun clampPos(x: Float, y: Float, size: CallSize, free: CallRect, keep: CallKeepOut, m: CallMetrics): Pair<Float, Float> {
        val (xl, xh) = xRange(size, free, m)
        val cx = x.coerceIn(xl, xh)
        // The y range is taken at the clamped x, because the composer lowers the bottom limit only
        // where the window overlaps it horizontally.
        val (yl, yh) = yRange(cx, size, free, keep, m)
        return cx to y.coerceIn(yl, yh)
    }

    // ── Minimized bubble: a fixed-size pill parked on a side column and slid vertically.
    const val BUBBLE_H_DP = 56f
    const val BUBBLE_W_DP = 176f
    fun bubbleSize(m: CallMetrics) = CallSize(m.dp(BUBBLE_W_DP), m.dp(BUBBLE_H_DP))

    /** Bubble top-left for a side column + normalized vertical position. */
    fun bubblePos(right: Boolean, fy: Float, free: CallRect, keep: CallKeepOut, m: CallMetrics): Pair<Float, Float> {
        val size = bubbleSize(m)
        val x = if (right) free.r - m.margin - size.w else free.l + m.margin
        val (yl, yh) = yRange(x, size, free, keep, m)
        // For example, yl = 100, yh = 500 and fy = 0.5 give a top of 300.
        return x to (yl + fy.coerceIn(0f, 1f) * (yh - yl))
    }

    /** Snap rest: nearest side column (by free-rect midpoint) + clamped vertical fraction. */
    fun bubbleRest(x: Float, y: Float, free: CallRect, keep: CallKeepOut, m: CallMetrics): Pair<Boolean, Float> {
        val size = bubbleSize(m)
        // The bubble's centre is compared with the free area's midpoint.
        val right = x + size.w / 2f > (free.l + free.r) / 2f
        val colX = if (right) free.r - m.margin - size.w else free.l + m.margin
        val (yl, yh) = yRange(colX, size, free, keep, m)
        // A collapsed range maps to 0, which avoids dividing by zero.
        val fy = if (yh > yl) ((y - yl) / (yh - yl)).coerceIn(0f, 1f) else 0f
        return right to fy
    }
}
