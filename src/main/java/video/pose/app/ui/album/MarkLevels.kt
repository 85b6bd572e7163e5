package video.pose.app.ui.album

import androidx.compose.ui.geometry.Offset
import video.pose.app.album.MarkDrawing
import kotlin.math.hypot

/**
 * Tilted-level geometry and gesture hit testing for the mark canvas. Levels
 * are two-point marks in the shared normalised 0..1000 space.
 */
object MarkLevels {
    // Touch slops and handle sizes in dp, scaled by the canvas density.
    const val LINE_TOUCH_DP = 20f
    const val HANDLE_TOUCH_DP = 28f
    const val MOVE_RADIUS_DP = 5f
    const val END_RADIUS_DP = 11f
    const val COPY_RADIUS_DP = 13f
    const val COPY_GAP_DP = 42f

    const val MIN_SPAN = 0.02
    const val NEW_HALF = 250     // half-length of a new level, in normalised units

    /** One-tap parallel copy: normalised step between original and copy. */
    const val COPY_STEP = 80

    fun isLevel(shape: MarkDrawing.Shape): Boolean = MarkDrawing.levelPoints(shape) != null

    fun points(shape: MarkDrawing.Shape): IntArray =
        MarkDrawing.levelPoints(shape) ?: intArrayOf(0, 500, 1000, 500)

    /** Horizontal level centred on a tap, kept on the stage. */
    fun newLevel(x: Int, y: Int): MarkDrawing.Shape.TiltedLevel {
        // Clamping the centre keeps both ends on the stage: a tap at x = 100 gives a level from 0
        // to 500.
        val cx = x.coerceIn(NEW_HALF, 1000 - NEW_HALF)
        val cy = y.coerceIn(0, 1000)
        return MarkDrawing.Shape.TiltedLevel(cx - NEW_HALF, cy, cx + NEW_HALF, cy)
    }

    /**
     * Level from a drag across the drawing surface. A zero-length drag
     * falls back to the default level at that point.
     */
    fun fromDrag(x1: Int, y1: Int, x2: Int, y2: Int): MarkDrawing.Shape.TiltedLevel {
        val sx = x1.coerceIn(0, 1000)
        val sy = y1.coerceIn(0, 1000)
        val ex = x2.coerceIn(0, 1000)
        val ey = y2.coerceIn(0, 1000)
        // Start and end points that are equal would make a zero-length level.
        if (sx == ex && sy == ey) return newLevel(ex, ey)
        return MarkDrawing.Shape.TiltedLevel(sx, sy, ex, ey)
    }

    /**
     * Tilt by dragging one end: the opposite end stays anchored and the
     * new end is the finger. Returns null when the stage has no size or the
     * dragged line would shrink below [MIN_SPAN] of the shorter side.
     */
    fun tilt(
        shape: MarkDrawing.Shape, end: Int, x: Int, y: Int,
        width: Float, height: Float,
    ): MarkDrawing.Shape.TiltedLevel? {
        val p = points(shape)
        val nx = x.coerceIn(0, 1000)
        val ny = y.coerceIn(0, 1000)
        // End 0 drags the first point; any other value drags the second.
        val anchorX = if (end == 0) p[2] else p[0]
        val anchorY = if (end == 0) p[3] else p[1]
        val side = kotlin.math.min(width, height)
        // The negated comparison also rejects NaN sizes.
        if (!(side > 0f)) return null
        // The length is measured in pixels, so the stage's aspect ratio matters. On a 400 px
        // shorter side the line must stay at least 8 px long.
        val lengthPx = kotlin.math.hypot(
            (nx - anchorX) / 1000f * width, (ny - anchorY) / 1000f * height,
        )
        if (lengthPx < side * MIN_SPAN) return null
        return if (end == 0) {
            MarkDrawing.Shape.TiltedLevel(nx, ny, p[2], p[3], shape.colour)
        } else {
            MarkDrawing.Shape.TiltedLevel(p[0], p[1], nx, ny, shape.colour)
        }
    }

    /** Parallel move clamped so both points stay on the stage. */
    fun moved(shape: MarkDrawing.Shape, dx: Int, dy: Int): MarkDrawing.Shape.TiltedLevel {
        val p = points(shape)
        val clampedX = clampShift(dx, p[0], p[2])
        val clampedY = clampShift(dy, p[1], p[3])
        return MarkDrawing.Shape.TiltedLevel(
            p[0] + clampedX, p[1] + clampedY, p[2] + clampedX, p[3] + clampedY, shape.colour,
        )
    }

    /**
     * The range keeps both coordinates within 0..1000. With ends at 100 and 900 the shift is
     * limited to -100..100.
     */
    private fun clampShift(d: Int, start: Int, end: Int): Int =
        d.coerceIn(-kotlin.math.min(start, end), 1000 - kotlin.math.max(start, end))

    /** Parallel copy one step below; otherwise above, right or left, whichever first has room. */
    fun parallelCopy(shape: MarkDrawing.Shape): MarkDrawing.Shape.TiltedLevel? {
        // Positive dy moves down the screen, so below comes first, then above, right and left.
        val candidates = listOf(0 to COPY_STEP, 0 to -COPY_STEP, COPY_STEP to 0, -COPY_STEP to 0)
        for ((dx, dy) in candidates) {
            val copy = shifted(shape, dx, dy)
            if (copy != null) return copy
        }
        return null
    }

    /** Draft copy following a drag: centred on the finger, clamped in-bounds. */
    fun copyAt(shape: MarkDrawing.Shape, x: Int, y: Int): MarkDrawing.Shape.TiltedLevel? {
        val p = points(shape)
        // Integer division truncates the midpoint by up to half a unit.
        val mx = (p[0] + p[2]) / 2
        val my = (p[1] + p[3]) / 2
        return shifted(shape, x - mx, y - my)
    }

    private fun shifted(shape: MarkDrawing.Shape, dx: Int, dy: Int): MarkDrawing.Shape.TiltedLevel? {
        val p = points(shape)
        val clampedX = clampShift(dx, p[0], p[2])
        val clampedY = clampShift(dy, p[1], p[3])
        // A shift clamped to nothing produces no copy. parallelCopy then tries the next direction
        // and copyAt returns null.
        if (clampedX == 0 && clampedY == 0) return null
        return MarkDrawing.Shape.TiltedLevel(
            p[0] + clampedX, p[1] + clampedY, p[2] + clampedX, p[3] + clampedY, shape.colour,
        )
    }

    fun delta(a: MarkDrawing.Shape, b: MarkDrawing.Shape, width: Float, height: Float): Double =
        MarkDrawing.levelDelta(a, b, width, height)

    fun deltaText(deg: Double): String = MarkDrawing.deltaText(deg)

    /**
     * Label anchor of a level in pixel space: segment midpoint, the unit
     * normal pointing up the screen, and the level's angle.
     */
    fun labelFrame(shape: MarkDrawing.Shape, width: Float, height: Float): LabelFrame {
        // A shape without level points falls back to the horizontal midline.
        val p = MarkDrawing.levelPoints(shape) ?: intArrayOf(0, 500, 1000, 500)
        // Summing the two points and dividing by 2000 gives their average in 0..1 of the stage.
        val mx = (p[0] + p[2]) / 2000.0 * width
        val my = (p[1] + p[3]) / 2000.0 * height
        var dx = (p[2] - p[0]) / 1000.0 * width
        var dy = (p[3] - p[1]) / 1000.0 * height
        val l = hypot(dx, dy)
        // A zero-length level has no direction, so it is treated as horizontal to keep the normal
        // defined.
        if (l == 0.0) {
            dx = 1.0
            dy = 0.0
        } else {
            dx /= l
            dy /= l
        }
        // Rotating the unit direction (dx, dy) a quarter turn to (dy, -dx) gives a unit normal.
        var nx = dy
        var ny = -dx
        // Flip the normal so it points up the screen (ny < 0, screen y grows downward); on a
        // vertical line ny is 0 and the normal is made to point right. Every label therefore sits
        // on a predictable side.
        if (ny > 0 || (ny == 0.0 && nx < 0)) {
            nx = -nx
            ny = -ny
        }
        // Normalise every zero factor: a horizontal line otherwise represents
        // "down" as -0.0, which equality checks treat as a different offset.
        return LabelFrame(mx, my, nx + 0.0, ny + 0.0, MarkDrawing.levelDegrees(shape, width, height))
    }

    /**
     * The label sits 16 units out along the normal and slides along the line direction (-ny, nx),
     * all scaled by px.
     */
    fun labelAt(frame: LabelFrame, px: Double, slide: Double): Offset =
        Offset(
            (frame.x + frame.nx * 16.0 * px + frame.ny * (-slide * px)).toFloat(),
            (frame.y + frame.ny * 16.0 * px + frame.nx * (slide * px)).toFloat(),
        )

    /**
     * Slide of each level's label along its line, in label steps, chosen so
     * labels stay on the stage and clear of earlier ones; non-levels get 0.
     */
    fun labelSlides(shapes: List<MarkDrawing.Shape>, width: Float, height: Float, px: Float = 1f): DoubleArray {
        // A non-positive px falls back to 1 so boxes and gaps keep a usable scale.
        val unit = if (px > 0f) px.toDouble() else 1.0
        val placed = mutableListOf<Box>()
        return DoubleArray(shapes.size) { index ->
            val shape = shapes[index]
            if (!isLevel(shape)) return@DoubleArray 0.0
            val chars = MarkDrawing.degreesText(MarkDrawing.levelDegrees(shape, width, height)).length
            val frame = labelFrame(shape, width, height)
            // One step is half the label box width plus a 4-unit gap. For 5 characters: (5 * 15 *
            // 0.62 + 6 + 4) / 2 = 28.25 units.
            val step = (chars * 15.0 * 0.62 + 6.0 + 4.0) / 2
            var best = 0.0
            var room = Double.NEGATIVE_INFINITY
            // Ticks alternate either side of the midpoint, widening outwards, so the first clear
            // seat is the nearest one.
            for (tick in intArrayOf(0, 2, -2, 3, -3, 4, -4, 6, -6, 8, -8, 10, -10, 12, -12)) {
                val slide = tick * step
                val box = labelBox(labelAt(frame, unit, slide).x.toDouble(), labelAt(frame, unit, slide).y.toDouble(), chars, 15.0, unit)
                val inside = box.x0 >= 0 && box.y0 >= 0 && box.x1 <= width && box.y1 <= height
                // The first level has nothing placed yet, so its gap is infinite and tick 0 wins
                // whenever it is on the stage.
                val gap = placed.minOfOrNull { rectGap(box, it) } ?: Double.POSITIVE_INFINITY
                if (inside && gap >= unit * 4) {
                    best = slide
                    break
                }
                // Off-stage seats lose a million from their score, so any on-stage seat beats
                // every off-stage one when nothing clears the 4-unit gap.
                val score = if (inside) gap else gap - 1_000_000.0
                if (score > room) {
                    room = score
                    best = slide
                }
            }
            placed.add(labelBox(labelAt(frame, unit, best).x.toDouble(), labelAt(frame, unit, best).y.toDouble(), chars, 15.0, unit))
            best
        }
    }

    // Collision box of a label centred at (x, y): about 0.62 font widths per
    // character plus a 3-unit margin, scaled by px.
    private fun labelBox(x: Double, y: Double, chars: Int, font: Double, px: Double) =
        Box(
            x - (chars * font * 0.62 / 2 + 3) * px,
            y - (font / 2 + 3) * px,
            x + (chars * font * 0.62 / 2 + 3) * px,
            y + (font / 2 + 3) * px,
        )

    /**
     * Position of the delta text between two levels: the cheapest seat around
     * the midpoint of both levels that stays on the stage and keeps clear of
     * their labels and lines, with offsets across the line costing 1.5 times
     * those along it. When no seat is clear, the roomiest one is returned.
     */
    fun deltaAnchor(
        a: MarkDrawing.Shape, b: MarkDrawing.Shape, width: Float, height: Float, text: String,
        px: Double = 1.0, slides: Pair<Double, Double> = 0.0 to 0.0,
    ): Offset {
        val midpointA = deltaAnchorMid(width, height, a)
        val midpointB = deltaAnchorMid(width, height, b)
        val mx = (midpointA.first + midpointB.first) / 2.0
        val my = (midpointA.second + midpointB.second) / 2.0
        val frame = labelFrame(a, width, height)
        // Rotating the normal back gives the unit direction along level a, matching the slide axis
        // used in labelAt.
        val ux = -frame.ny
        val uy = frame.nx
        val obstacles = pairObstacles(a, b, width, height, px, slides)
        val boxes = obstacles.first
        val segments = obstacles.second
        val alongSeats = intArrayOf(0, 40, -40, 68, -68, 100, -100, 140, -140, 200, -200, 280, -280, 380, -380)
        val acrossSeats = intArrayOf(0, 16, -16, 28, -28, 44, -44, 64, -64, 90, -90, 130, -130)
        var best: Triple<Double, Double, Double>? = null
        // The starting score of negative infinity means the first seat always replaces this
        // default.
        var roomiest = Triple(mx, my, Double.NEGATIVE_INFINITY)
        for (seat in alongSeats) for (lift in acrossSeats) {
            val x = mx + (ux * seat + frame.nx * lift) * px
            val y = my + (uy * seat + frame.ny * lift) * px
            val gap = deltaAnchorRoom(text, px, width, height, boxes, segments, x, y)
            if (gap > roomiest.third) roomiest = Triple(x, y, gap)
            if (gap < 4.0 * px) continue
            // Offsets across the line cost 1.5 times those along it, so the text prefers to slide
            // along the levels.
            val cost = kotlin.math.abs(seat.toDouble()) + kotlin.math.abs(lift.toDouble()) * 1.5
            if (best == null || cost < best.third) best = Triple(x, y, cost)
        }
        return (best ?: roomiest).let { Offset(it.first.toFloat(), it.second.toFloat()) }
    }

    // Obstacles for the delta text: both level labels and both level lines in pixel space.
    private fun pairObstacles(
        a: MarkDrawing.Shape, b: MarkDrawing.Shape, width: Float, height: Float, px: Double,
        slides: Pair<Double, Double>,
    ): Pair<List<Box>, List<DoubleArray>> {
        val boxes = listOf(a, b).mapIndexed { index, shape ->
            val frame = labelFrame(shape, width, height)
            val point = labelAt(frame, px, if (index == 0) slides.first else slides.second)
            labelBox(point.x.toDouble(), point.y.toDouble(), MarkDrawing.degreesText(frame.deg).length, 15.0, px)
        }
        val segments = listOf(a, b).map { shape ->
            val span = MarkDrawing.levelSpan(shape)
            doubleArrayOf(span[0] * width, span[1] * height, span[2] * width, span[3] * height)
        }
        return Pair(boxes, segments)
    }

    private fun deltaAnchorMid(width: Float, height: Float, shape: MarkDrawing.Shape): Pair<Double, Double> {
        val p = MarkDrawing.levelPoints(shape) ?: intArrayOf(0, 500, 1000, 500)
        return Pair((p[0] + p[2]).toDouble() / 2000.0 * width, (p[1] + p[3]).toDouble() / 2000.0 * height)
    }

    private fun deltaAnchorRoom(
        text: String, px: Double, width: Float, height: Float, boxes: List<Box>,
        segments: List<DoubleArray>, x: Double, y: Double,
    ): Double {
        val box = labelBox(x, y, text.length, 16.0, px)
        // An off-stage seat scores -1, below every real gap, which is never negative.
        if (box.x0 < 0 || box.y0 < 0 || box.x1 > width || box.y1 > height) return -1.0
        // Both lists always hold exactly two entries, so minOf never sees an empty list.
        return kotlin.math.min(boxes.minOf { rectGap(box, it) }, segments.minOf { rectLineGap(box, it) })
    }

    private fun rectGap(rect: Box, other: Box): Double = kotlin.math.hypot(
        kotlin.math.max(0.0, kotlin.math.max(other.x0 - rect.x1, rect.x0 - other.x1)),
        kotlin.math.max(0.0, kotlin.math.max(other.y0 - rect.y1, rect.y0 - other.y1)),
    )

    private fun rectLineGap(rect: Box, line: DoubleArray): Double {
        val dx = line[2] - line[0]
        val dy = line[3] - line[1]
        // A zero-length segment would divide by zero, so its length is taken as 1.
        val length = kotlin.math.hypot(dx, dy).takeIf { it > 0 } ?: 1.0
        val cross = listOf(
            (rect.x0 - line[0]) * dy - (rect.y0 - line[1]) * dx,
            (rect.x1 - line[0]) * dy - (rect.y0 - line[1]) * dx,
            (rect.x0 - line[0]) * dy - (rect.y1 - line[1]) * dx,
            (rect.x1 - line[0]) * dy - (rect.y1 - line[1]) * dx,
        ).map { it / length }
        // Corners on both sides of the infinite line mean it crosses the box, so the gap is 0.
        // Otherwise the gap is the nearest corner's perpendicular distance to that line.
        return if (cross.min() <= 0 && cross.max() >= 0) 0.0 else cross.minOf { kotlin.math.abs(it) }
    }

    /** Label anchor: midpoint (x, y), unit normal (nx, ny) and angle in degrees. */
    data class LabelFrame(val x: Double, val y: Double, val nx: Double, val ny: Double, val deg: Double)

    private data class Box(val x0: Double, val y0: Double, val x1: Double, val y1: Double)

    /**
     * Draft to keep on gesture end. Without a part or for a copy the shape
     * is appended; any other part replaces the shape at [index]. Returns null
     * when nothing changed.
     */
    fun releaseDraft(
        enabled: Boolean, latest: MarkDraft?, done: MarkDrawing.Shape?,
        part: Part?, index: Int,
    ): MarkDraft? {
        if (!enabled || latest == null || done == null) return null
        if (part == null || part == Part.COPY) {
            val ship = latest.add(done)
            // When add returns the same instance, nothing was appended and there is nothing to
            // keep.
            return if (ship === latest) null else ship
        }
        /**
         * A stale index yields null instead of throwing.
         */
        if (index !in latest.shapes.indices) return null
        return latest.copy(shapes = latest.shapes.toMutableList().also { it[index] = done })
    }

    // Gesture hit testing; touch slops scale by dp.

    data class Hit(val index: Int, val part: Part)

    enum class Part { COPY, FIRST_END, SECOND_END, MOVE }

    fun hit(
        shapes: List<MarkDrawing.Shape>, first: Int?, x: Int, y: Int,
        rect: ContentRect, dp: Float,
    ): Hit? {
        val tx = rect.left + x / 1000f * rect.width
        val ty = rect.top + y / 1000f * rect.height
        // Only a selected index that is in range and holds a level gets handle tests.
        val selected = first?.let { shapes.getOrNull(it) }?.takeIf { isLevel(it) }
        // The copy handle is tested before the ends and the ends before the line body, so an
        // overlapping handle wins.
        if (selected != null && first != null) {
            val copy = copyHandle(selected, rect, COPY_GAP_DP * dp)
            if (kotlin.math.hypot(tx - copy.x, ty - copy.y) <= HANDLE_TOUCH_DP * dp) {
                return Hit(first, Part.COPY)
            }
            val p = points(selected)
            val firstEnd = pointOf(p[0], p[1], rect)
            if (kotlin.math.hypot(tx - firstEnd.x, ty - firstEnd.y) <= HANDLE_TOUCH_DP * dp) {
                return Hit(first, Part.FIRST_END)
            }
            val secondEnd = pointOf(p[2], p[3], rect)
            if (kotlin.math.hypot(tx - secondEnd.x, ty - secondEnd.y) <= HANDLE_TOUCH_DP * dp) {
                return Hit(first, Part.SECOND_END)
            }
            if (lineDistance(selected, tx, ty, rect) <= LINE_TOUCH_DP * dp) {
                return Hit(first, Part.MOVE)
            }
        }
        // Later shapes are tested first, so the level drawn on top takes the tap.
        for (index in shapes.indices.reversed()) {
            val shape = shapes[index]
            if (!isLevel(shape)) continue
            if (lineDistance(shape, tx, ty, rect) <= LINE_TOUCH_DP * dp) {
                return Hit(index, Part.MOVE)
            }
        }
        return null
    }

    /** Copy handle at the label position offset by [gap], flipped to the other side when it would leave the rect. */
    fun copyHandle(shape: MarkDrawing.Shape, rect: ContentRect, gap: Float): Offset {
        val above = levelLabel(shape, rect, gap)
        if (inside(above, rect)) return above
        val below = levelLabel(shape, rect, -gap)
        // When neither side fits, the handle stays on the label side.
        return if (inside(below, rect)) below else above
    }

    private fun inside(point: Offset, rect: ContentRect): Boolean =
        point.x >= rect.left && point.x <= rect.left + rect.width &&
            point.y >= rect.top && point.y <= rect.top + rect.height

    fun pointOf(x: Int, y: Int, rect: ContentRect): Offset =
        Offset(rect.left + x / 1000f * rect.width, rect.top + y / 1000f * rect.height)

    fun lineDistance(
        shape: MarkDrawing.Shape, px: Float, py: Float, rect: ContentRect,
    ): Float {
        val p = MarkDrawing.levelSpan(shape)
        val ax = rect.left + p[0].toFloat() * rect.width
        val ay = rect.top + p[1].toFloat() * rect.height
        val bx = rect.left + p[2].toFloat() * rect.width
        val by = rect.top + p[3].toFloat() * rect.height
        val dx = bx - ax
        val dy = by - ay
        val squared = dx * dx + dy * dy
        // A zero-length segment measures straight to its single point.
        if (squared == 0f) return kotlin.math.hypot(px - ax, py - ay)
        // Clamping u to 0..1 measures to the segment, not the infinite line.
        val u = (((px - ax) * dx + (py - ay) * dy) / squared).coerceIn(0f, 1f)
        return kotlin.math.hypot(px - (ax + u * dx), py - (ay + u * dy))
    }
}
