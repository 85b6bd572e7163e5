package video.pose.app.ui.album

import kotlin.math.abs

/**
 * A mark being drawn. Points live packed as x, y pairs in a growable Int buffer.
 * The pen finger is not discrete: a fast swipe arrives as sparse event samples,
 * so skipping samples closer than MIN_SPACING, a real pixel distance, keeps a pen
 * line continuous. Other kinds keep only the start point and the latest end point.
 */
class StrokeBuffer(private val kind: MarkKind) {
    private var points = ArrayList<Int>()
    val size: Int get() = points.size / 2

    fun add(x: Int, y: Int) {
        // Non-pen kinds keep two points: the first add stores the start, the second appends the
        // end, and later adds overwrite only the end.
        if (kind != MarkKind.PEN) {
            if (points.size >= 4) {
                points[2] = x
                points[3] = y
            } else {
                points.add(x); points.add(y)
            }
            return
        }
        // Skip samples closer to the previous KEPT point than MIN_SPACING, a
        // real pixel distance, independent of how fast the pen moves.
        val n = points.size
        if (n >= 2) {
            val px = points[n - 2]; val py = points[n - 1]
            // Distance is |dx| + |dy|, so a move of (1, 1) sums to 2 and is dropped.
            if (abs(px - x) + abs(py - y) < MIN_SPACING) return
        }
        points.add(x)
        points.add(y)
        if (size > MAX_POINTS) halve()
    }

    // Drop every other point, keeping order and both ends. A long drag keeps
    // its whole trail at half resolution.
    private fun halve() {
        val count = size
        val kept = ArrayList<Int>(count + 2)
        var i = 0
        while (i < count) {
            kept.add(points[i * 2]); kept.add(points[i * 2 + 1])
            i += 2
        }
        // An even count leaves the last point at an odd index the loop skipped, so append it. At
        // 257 points the loop already keeps it, giving 129.
        if ((count - 1) % 2 != 0) {
            kept.add(points[(count - 1) * 2]); kept.add(points[(count - 1) * 2 + 1])
        }
        points = kept
    }

    // A copy of the packed x, y pairs.
    fun points(): List<Int> = points.toList()

    companion object {
        const val MAX_POINTS = 256
        const val MIN_SPACING = 3
    }
}
