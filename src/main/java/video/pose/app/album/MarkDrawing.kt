package video.pose.app.album

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * One mark annotation: shapes drawn over the video. Every coordinate is a 0–1000 (thousandths)
 * fraction of the frame.
 *
 * Wire shape: `{"v":1,"s":[["a",x1,y1,x2,y2,c], …]}`.
 * Shape kinds: `a` arrow · `l` line · `c` circle (`cx,cy,r`) · `p` pen (repeated x,y points) ·
 * `g` angle (`x1,y1,xv,yv,x2,y2` = arm·vertex·arm) · `e` tilted level (`x1,y1,x2,y2`) ·
 * `h` level (`x,y`) · `v` plumb (`x,y`) · `s` stopwatch (`x,y`). The optional trailing small
 * integer is the colour index ([COLOURS]); it is written only for 1..[MAX_COLOUR], so an absent
 * colour means 0. Numbers are rendered from thousandths as short decimals (`0.25`, `1`, `0`).
 * Writers are held to [MAX_SHAPES] / [MAX_BYTES]; the reader accepts up to
 * [READ_MAX_SHAPES] / [READ_MAX_BYTES].
 */
data class MarkDrawing(val shapes: List<Shape>) {
    /**
     * numbers() is an exhaustive `when` over this interface, so a new kind also needs a tag there,
     * an entry in FIXED and a branch in shapeOf.
     */
    sealed interface Shape {
        /** Palette index into [COLOURS] (0 is the default). */
        val colour: Int

        /** Arrow from (x1,y1) to (x2,y2), in 0–1000 frame fractions. */
        data class Arrow(val x1: Int, val y1: Int, val x2: Int, val y2: Int, override val colour: Int = 0) : Shape

        /** Plain line segment. */
        data class Line(val x1: Int, val y1: Int, val x2: Int, val y2: Int, override val colour: Int = 0) : Shape

        /** Circle outline; (cx,cy) centre, r radius, all 0–1000. */
        data class Circle(val cx: Int, val cy: Int, val r: Int, override val colour: Int = 0) : Shape

        /** Freehand pen; interleaved (x0,y0,x1,y1,…) trail. */
        data class Pen(val points: List<Int>, override val colour: Int = 0) : Shape

        /** Angle measurer; x1,y1 & x2,y2 = arm tips, xv,yv = vertex (0–1000 fractions). */
        data class Angle(val x1: Int, val y1: Int, val xv: Int, val yv: Int, val x2: Int, val y2: Int, override val colour: Int = 0) : Shape

        /** Tilted level line through (x1,y1) and (x2,y2). */
        data class TiltedLevel(val x1: Int, val y1: Int, val x2: Int, val y2: Int, override val colour: Int = 0) : Shape

        /**
         * Horizontal spirit level placed at (x,y); the line it measures runs across the full
         * frame width at y.
         */
        data class Level(val x: Int, val y: Int, override val colour: Int = 0) : Shape

        /** Vertical spirit level placed at (x,y). */
        data class Plumb(val x: Int, val y: Int, override val colour: Int = 0) : Shape

        /** Stopwatch label placed at (x,y). */
        data class Stopwatch(val x: Int, val y: Int, override val colour: Int = 0) : Shape
    }

    /**
     * withinCaps and fromJson measure this exact string's UTF-8 size against the byte caps.
     */
    fun encode(): String = buildString {
        append("{\"v\":1,\"s\":[")
        shapes.forEachIndexed { i, s ->
            if (i > 0) append(',')
            appendShape(this, s)
        }
        append("]}")
    }

    /**
     * Whether [shape] could be added without breaking the caps – i.e. the current set plus it
     * validates ([MAX_SHAPES] and [MAX_BYTES]).
     */
    fun canAdd(shape: Shape): Boolean = shapes.size < MAX_SHAPES && valid(MarkDrawing(shapes + shape))

    companion object {
        /** Amber, red, green, blue, white, near-black; a shape's `colour` indexes this. */
        val COLOURS = longArrayOf(0xFFFFC21AL, 0xFFE5261CL, 0xFF12A150L, 0xFF1F6FEBL, 0xFFFFFFFFL, 0xFF0B0F14L)
        const val MAX_COLOUR = 5        // highest palette index
        const val MAX_SHAPES = 16       // shape count cap for written drawings
        const val MAX_BYTES = 2048      // serialized byte cap for written drawings
        const val READ_MAX_SHAPES = 32  // the read caps are looser than the write caps
        const val READ_MAX_BYTES = 4096
        const val MAX_PEN_POINTS = 64   // decimation thins a pen trail to this many points
        const val MAX_DECIMATE_INPUT = 1024 // even-subsample bound before Ramer–Douglas–Peucker
        const val EPSILON = 4.0         // RDP line-distance tolerance, in the 0–1000 frame
        const val CASING = 0xFF0B0F14L
        const val CASING_DP = 1.5f
        const val HALO = 0xFFFFFFFFL
        const val HALO_DP = 1f
        const val BLACK = 5             // the palette index that needs an explicit contrast halo
        const val BLACK_HALO_DP = 2f

        /** Encoded-number token: whole thousandths bare, fractional as a minimal `d.fff` – no e-notation or trailing zeros. */
        internal fun number(k: Int) = if (k % 1000 == 0) (k / 1000).toString()
            else "${if (k < 0) "-" else ""}${abs(k) / 1000}." + (abs(k) % 1000).toString().padStart(3, '0').trimEnd('0')

        /** A 0–1 fraction as clamped thousandths. */
        fun unit(fraction: Float) = (fraction.coerceIn(0f, 1f)*1000f).roundToInt().coerceIn(0, 1000)

        /** True iff [drawing] fits the write caps (shape count + serialized bytes). */
        fun valid(drawing: MarkDrawing) = withinCaps(drawing, MAX_SHAPES, MAX_BYTES)
        /** True iff [drawing] fits the looser read caps. */
        fun readable(drawing: MarkDrawing) = withinCaps(drawing, READ_MAX_SHAPES, READ_MAX_BYTES)
        // Besides the two caps, this requires a non-empty list, every number in 0..1000, a palette
        // colour, and a pen of 2..MAX_PEN_POINTS whole x,y pairs.
        private fun withinCaps(drawing: MarkDrawing, maxShapes: Int, maxBytes: Int) =
            drawing.shapes.isNotEmpty() && drawing.shapes.size <= maxShapes && drawing.shapes.all { s ->
                val n = s.numbers().second
                (s !is MarkDrawing.Shape.Pen || (n.size >= 4 && n.size % 2 == 0 && n.size <= 2 * MAX_PEN_POINTS))
                    && n.all { it in 0..1000 } && s.colour in 0..<COLOURS.size
            } && drawing.encode().toByteArray(Charsets.UTF_8).size <= maxBytes
        /** Parses the `mark` json; null on a missing or malformed string. */
        fun decode(json: String?): MarkDrawing? = json?.let {
            runCatching { fromJson(Json.Default.parseToJsonElement(it)) }.getOrNull()
        }

        /** A coordinate value as a fraction – strictly numeric (string-encoded numbers are
         *  rejected) and finite. Null = reject. */
        private fun fraction(element: JsonElement): Double? = (element as? JsonPrimitive)
            ?.let { if (it.isString) null else it.doubleOrNull }?.takeIf(Double::isFinite)

        /** A fraction clamped to [0,1] and rounded to thousandths. */
        private fun thousandths(value: Double) = (value.coerceIn(0.0, 1.0) * 1000).roundToInt().coerceIn(0, 1000)
        // Only a whole number in 1..5 is a colour; a string, 2.5, 6 or a negative number all fall
        // back to 0.
        private fun JsonElement.colour(): Int = fraction(this).let { colour ->
            if (colour == null) 0 else if (colour == floor(colour) && colour in 1.0..<COLOURS.size.toDouble()) colour.toInt() else 0
        }

        /** Parses `{"v":1,"s":[…]}`, keeping valid shapes up to the read caps and dropping unknown or
         *  malformed ones; null when none survive. */
        fun fromJson(element: JsonElement): MarkDrawing? {
            // Only `s` is read; anything else in the object is ignored.
            val array = (element as? JsonObject)?.get("s") as? JsonArray ?: return null
            // Malformed shapes are filtered before `take`, so they don't use up the
            // READ_MAX_SHAPES slots; the lazy sequence stops parsing once 32 shapes are kept.
            val kept = array.asSequence().mapNotNull(::shapeOf).take(READ_MAX_SHAPES).toMutableList()
            // A lone shape is kept even when it alone exceeds READ_MAX_BYTES.
            while (kept.size > 1 && MarkDrawing(kept).encode().toByteArray(Charsets.UTF_8).size > READ_MAX_BYTES) {
                kept.removeAt(kept.lastIndex)  // drop shapes from the end until the bytes fit
            }
            return MarkDrawing(kept).takeIf { it.shapes.isNotEmpty() }
        }
        /** Decodes one shape (a `["t",n1,n2,…]`) or null to drop it. */
        fun shapeOf(element: JsonElement): Shape? {
            val a = element as? JsonArray ?: return null
            // The tag must be a JSON string, so `[1,…]` is dropped.
            val tag = (a.firstOrNull() as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
            if (tag == "p") {  // pen: the leading run of numbers, read as x,y pairs; an odd trailing
                // number is the colour
                val rawPoints = a.drop(1).asSequence().map(::fraction).takeWhile { it != null }.map { it!! }.toList()
                // Rounds the count down to even, so 5 numbers give 4 coordinates.
                val coordinates = rawPoints.size - rawPoints.size % 2
                if (coordinates < 4) return null  // a stroke needs ≥ 2 points
                // An odd count means the last number is the colour; `+ 1` skips the tag, e.g.
                // `["p",.1,.2,.3,.4,2]` gives 5 raw numbers, 4 coordinates and colour `a[5]` = 2.
                val colour = if (rawPoints.size > coordinates) a[coordinates + 1].colour() else 0
                // longer than MAX_PEN_POINTS points: decimate rather than truncate
                val points = rawPoints.take(coordinates).map { thousandths(it) }
                // Coordinates are clamped to 0..1000 before decimation, which only runs past
                // 2·MAX_PEN_POINTS numbers.
                return Shape.Pen(if (points.size > 2 * MAX_PEN_POINTS) decimate(points) else points, colour)
            }
            val nums = FIXED[tag] ?: return null  // not a shape key we know
            if (a.size < nums + 1) return null    // missing a required number
            // Because `map` is inline, `return null` here leaves shapeOf itself, so one missing or
            // non-numeric coordinate drops the whole shape, not just that number.
            val n = (1..nums).map { fraction(a[it])?.let(::thousandths) ?: return null }  // missing/malformed fraction → drop the shape
            val colour = a.getOrNull(nums + 1)?.colour() ?: 0  // optional trailing colour; absent/bad = 0
            // FIXED holds only the listed tags plus `v`, so `else` is the plumb.
            return when (tag) {  // FIXED guarantees each tag's element count
                "a" -> Shape.Arrow(n[0], n[1], n[2], n[3], colour)
                "l" -> Shape.Line(n[0], n[1], n[2], n[3], colour)
                "c" -> Shape.Circle(n[0], n[1], n[2], colour)
                "g" -> Shape.Angle(n[0], n[1], n[2], n[3], n[4], n[5], colour)
                "e" -> Shape.TiltedLevel(n[0], n[1], n[2], n[3], colour)
                "h" -> Shape.Level(n[0], n[1], colour)
                "s" -> Shape.Stopwatch(n[0], n[1], colour)
                else -> Shape.Plumb(n[0], n[1], colour)
            }
        }
        /** The number count of each fixed-size shape kind (`p` is variable). */
        private val FIXED = mapOf("a" to 4, "l" to 4, "c" to 3, "g" to 6, "e" to 4, "h" to 2, "v" to 2, "s" to 2)

        /** The angle between the arms at the vertex, in whole degrees, for a frame of [width]×[height]. */
        fun angleDegrees(angle: Shape.Angle, width: Float, height: Float): Int {
            // Arms are scaled to the frame's pixels, so on a 1920×1080 frame a vertex at (0,0)
            // with arms to (1000,0) and (1000,1000) measures 29°, not 45°.
            val ax = (angle.x1 - angle.xv) / 1000.0 * width
            val ay = (angle.y1 - angle.yv) / 1000.0 * height
            val bx = (angle.x2 - angle.xv) / 1000.0 * width
            val by = (angle.y2 - angle.yv) / 1000.0 * height
            val la = hypot(ax, ay)
            val lb = hypot(bx, by)
            // A zero-length arm has no direction; returning early avoids dividing by zero.
            if (la == 0.0 || lb == 0.0) return 0
            // Rounding can push the cosine just past ±1, where acos returns NaN.
            val cos = ((ax * bx + ay * by) / (la * lb)).coerceIn(-1.0, 1.0)
            return Math.round(Math.toDegrees(acos(cos))).toInt()
        }

        /** The measured line of a level as x1,y1,x2,y2 thousandths; a [Shape.Level] spans the full width. */
        fun levelPoints(shape: Shape): IntArray? = when (shape) {
            is Shape.TiltedLevel -> intArrayOf(shape.x1, shape.y1, shape.x2, shape.y2)
            is Shape.Level -> intArrayOf(0, shape.y, 1000, shape.y)
            else -> null
        }

        /** Tilt of the line from (x1,y1) to (x2,y2) against the horizontal, folded into (-90, 90]. */
        fun tiltDegrees(x1: Double, y1: Double, x2: Double, y2: Double, width: Double, height: Double): Double {
            val dx = (x2 - x1) * width
            // Frame y grows downward, so `y1 - y2` makes a rising line positive.
            val up = (y1 - y2) * height
            if (dx == 0.0 && up == 0.0) return 0.0
            var a = Math.toDegrees(atan2(up, dx))
            // Folding makes the tilt independent of which end was drawn first: 150° becomes -30°.
            if (a > 90.0) {
                a -= 180.0
            } else if (a <= -90.0) {
                a += 180.0
            }
            // `-0.0 == 0.0` is true, so this returns positive zero.
            return if (a == 0.0) 0.0 else a  // no negative zero
        }

        /** Rounds to one decimal place, without a negative zero. */
        fun tenths(n: Double): Double {
            // Rounds halves toward +∞: 0.25 gives 0.3, -0.25 gives -0.2.
            val r = floor(n * 10 + 0.5) / 10
            return if (r == 0.0) 0.0 else r
        }

        fun levelTilt(shape: Shape, width: Float, height: Float): Double {
            val p = levelPoints(shape) ?: return 0.0
            return tiltDegrees(p[0] / 1000.0, p[1] / 1000.0, p[2] / 1000.0, p[3] / 1000.0, width.toDouble(), height.toDouble())
        }

        fun levelDegrees(shape: Shape, width: Float, height: Float): Double =
            tenths(abs(levelTilt(shape, width, height)))

        /** The smaller angle between two levels' lines. */
        fun levelDelta(a: Shape, b: Shape, width: Float, height: Float): Double {
            // Lines have no direction, so the difference is taken mod 180 and folded; tilts 80 and
            // -80 differ by 20.
            var d = abs(levelTilt(a, width, height) - levelTilt(b, width, height)) % 180.0
            if (d > 90.0) {
                d = 180.0 - d
            }
            return tenths(d)
        }

        fun degreesText(deg: Double): String {
            // abs keeps the tenths digit unsigned, e.g. -3.5 gives t = -35 and "-3.5°".
            val t = Math.round(10 * deg)
            return "${if (t < 0) "-" else ""}${abs(t) / 10}.${abs(t % 10)}\u00b0"
        }

        fun deltaText(deg: Double): String = "\u0394 " + degreesText(deg)

        /** A level's line extended to the edges of the unit square, as x1,y1,x2,y2 with x1 ≤ x2. */
        fun levelSpan(shape: Shape): DoubleArray {
            // Any shape that isn't a level falls back to a horizontal line through the middle.
            val p = levelPoints(shape)?.map { it / 1000.0 } ?: listOf(0.0, 0.5, 1.0, 0.5)
            var dx = p[2] - p[0]
            var dy = p[3] - p[1]
            // A tilted level with both ends on one point is treated as horizontal.
            if (dx == 0.0 && dy == 0.0) {
                dx = 1.0
                dy = 0.0
            }
            var lo = Double.NEGATIVE_INFINITY
            var hi = Double.POSITIVE_INFINITY
            // For each axis, find the parameter range keeping that coordinate in [0,1] and
            // intersect them; a Level at y = 0.5 gives t in [0,1] and spans (0,0.5)–(1,0.5).
            for ((q, d) in listOf(p[0] to dx, p[1] to dy)) {
                // A zero direction on an axis means the coordinate is constant there and sets no
                // bound.
                if (abs(d) < 1e-12) continue
                val t1 = -q / d
                val t2 = (1 - q) / d
                lo = max(lo, min(t1, t2))
                hi = min(hi, max(t1, t2))
            }
            val s = doubleArrayOf(p[0] + lo * dx, p[1] + lo * dy, p[0] + hi * dx, p[1] + hi * dy)
            return if (s[0] <= s[2]) s else doubleArrayOf(s[2], s[3], s[0], s[1])
        }

        /** A video-time delta scaled to real time: `s.fff s` under a minute, else `m:ss.fff`. */
        fun stopwatchText(deltaMs: Long, realPerVideo: Double = 1.0): String {
            // A NaN, infinite or non-positive ratio counts as 1; 1500 ms at 0.25 gives "0.375 s",
            // and 75250 ms gives "1:15.250".
            val ms = Math.round(deltaMs * (if (realPerVideo.isFinite() && realPerVideo > 0.0) realPerVideo else 1.0))
            val sign = if (ms < 0L) "\u2212" else ""
            val a = abs(ms)
            val frac = (a % 1000).toString().padStart(3, '0')
            return if (a < 60000L) {
                "$sign${a / 1000}.$frac s"
            } else {
                "$sign${a / 60000}:${(a / 1000 % 60).toString().padStart(2, '0')}.$frac"
            }
        }

        /** Ramer–Douglas–Peucker over interleaved x,y points: keeps the ends and, recursively, the
         *  point farthest from the kept chord while it exceeds [EPSILON]. A run longer than
         *  [MAX_DECIMATE_INPUT] points is first evenly subsampled, and the survivors are thinned
         *  to at most [MAX_PEN_POINTS]. */
        fun decimate(points: List<Int>): List<Int> {
            val n = points.size / 2
            if (n <= 2) return points.take(2 * n)
            // bound the RDP input (quadratic worst case) by even subsampling first
            val idx = evenly((0 until n).toList(), MAX_DECIMATE_INPUT)
            fun x(i: Int): Double = points[idx[i] * 2].toDouble()
            fun y(i: Int): Double = points[idx[i] * 2 + 1].toDouble()
            val m = idx.size
            val keep = BooleanArray(m); keep[0] = true; keep[m - 1] = true
            // each entry packs a (first, last) index pair into one Long
            val stack = ArrayDeque<Long>(); stack.addLast(((0L shl 32) or (m - 1).toLong()))
            while (stack.isNotEmpty()) {
                val range = stack.removeLast(); val a = (range ushr 32).toInt(); val b = (range and 0xFFFFFFFFL).toInt()
                var worst = -1; var deviation = 0.0
                val deltaX = x(b) - x(a); val deltaY = y(b) - y(a)
                val span = hypot(deltaX, deltaY)
                for (i in a + 1 until b) {
                    // When the chord's ends coincide, as on a closed loop, the distance to the
                    // start point is used.
                    val d = if (span == 0.0) hypot(x(i) - x(a), y(i) - y(a))
                    // distance of point i from the line through a and b
                        else abs(x(i) * deltaY - y(i) * deltaX + x(b) * y(a) - y(b) * x(a)) / span
                    if (d > deviation) { deviation = d; worst = i }
                }
                // Split only where a point strays more than EPSILON; otherwise the segment between
                // a and b collapses to its ends.
                if (worst >= 0 && deviation > EPSILON) { keep[worst] = true; stack.addLast(((a.toLong() shl 32) or worst.toLong())); stack.addLast(((worst.toLong() shl 32) or b.toLong())) }
            }
            // reduce the survivors to MAX_PEN_POINTS before expanding back to x,y pairs
            val kept = evenly((0 until m).filter { keep[it] }, MAX_PEN_POINTS)
            return kept.flatMap { listOf(points[idx[it] * 2], points[idx[it] * 2 + 1]) }
        }
        /** [items] sampled evenly including both ends, bounded to [limit]. */
        private fun <T> evenly(items: List<T>, limit: Int): List<T> {
            if (items.size <= limit) return items
            val step = (items.size - 1).toDouble() / (limit - 1)
            // The last index is (limit-1)·step = size-1; the coerce guards against floating-point
            // overshoot.
            return (0 until limit).map { items[(it * step).roundToInt().coerceAtMost(items.size - 1)] }.distinct()
        }

        /** A shape's wire tag and numbers (used by the encoder and the validity caps). */
        private fun Shape.numbers(): Pair<String, List<Int>> = when (this) {
            is Shape.Level -> "h" to listOf(x, y)
            is Shape.Plumb -> "v" to listOf(x, y)
            is Shape.Arrow -> "a" to listOf(x1, y1, x2, y2)
            is Shape.Line -> "l" to listOf(x1, y1, x2, y2)
            is Shape.Circle -> "c" to listOf(cx, cy, r)
            is Shape.Pen -> "p" to points
            is Shape.Angle -> "g" to listOf(x1, y1, xv, yv, x2, y2)
            is Shape.TiltedLevel -> "e" to listOf(x1, y1, x2, y2)
            is Shape.Stopwatch -> "s" to listOf(x, y)
        }
        /** Appends one shape as a wire entry `["t",n1,n2,…]` plus a trailing colour iff it is not 0. */
        internal fun appendShape(out: StringBuilder, shape: Shape) {
            val (tag, payload) = shape.numbers()
            out.append("[\"").append(tag).append('"')
            for (v in payload) out.append(',').append(number(v))
            // Colour 0 and out-of-palette values are left out, which a reader decodes as 0.
            if (shape.colour in 1..<COLOURS.size) out.append(',').append(shape.colour)
            out.append(']')
        }
    }
}
