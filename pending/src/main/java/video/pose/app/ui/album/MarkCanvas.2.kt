package video.pose.app.ui.album

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.text.rememberTextMeasurer
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import video.pose.app.album.MarkDrawing

@Composable
fun MarkDrawingOverlay(
    drawing: MarkDrawing?,
    rect: ContentRect,
    modifier: Modifier = Modifier,
    live: MarkDrawing.Shape? = null,
    scale: Float = 1f,
    stopwatches: List<Pair<MarkDrawing.Shape.Stopwatch, Long>> = emptyList(),
    positionMs: Long = 0L,
    realPerVideo: Double = 1.0,
    mirrored: Boolean = false,
    mirrorTurn: Float? = null,
) {
    val measurer = rememberTextMeasurer()
    // guard a non-positive or NaN scale.
    val magnification = if (scale > 0f) scale else 1f
    val shapes = drawing?.shapes.orEmpty()
    val all = if (live != null) shapes + live else shapes
    // per-shape label slides for levels, scaled by `unit` when drawn; null when no level is present.
    val unit = (1f / magnification).toDouble()
    val slides = if (all.any(MarkLevels::isLevel)) MarkLevels.labelSlides(all, rect.width, rect.height, 1f / magnification) else null
    Canvas(modifier) {
        // Every shape is drawn for one pass before the next pass starts, so later passes layer
        // over all earlier ones.
        for (pass in InkPass.entries) {
            // Slides are indexed by position in `all`, so the live shape, appended last, reads
            // index shapes.size.
            shapes.forEachIndexed { i, shape -> drawShape(shape, rect, pass, magnification, measurer, mirrorTurn, (slides?.getOrNull(i) ?: 0.0) * unit) }
            if (live != null) drawShape(live, rect, pass, magnification, measurer, mirrorTurn, (slides?.getOrNull(shapes.size) ?: 0.0) * unit)
        }
        // stopwatches draw last, over the shapes, reading the current position.
        stopwatches.forEach { (watch, markAtMs) ->
            drawStopwatch(watch, MarkDrawing.stopwatchText(positionMs - markAtMs, realPerVideo), rect, inkOf(watch.colour), watch.colour, magnification, measurer, mirrored)
        }
    }
}

/** Anchor dots at both ends of a line: the two endpoints and a size of (5 + `outsetDp`) dp divided by `scale`. */
fun lineEndDots(start: Offset, end: Offset, dp: Float, scale: Float = 1f, outsetDp: Float = 0f): LineEndDots =
    LineEndDots(listOf(start, end), (5f + outsetDp) * dp / scale)

/** Turn in degrees for labels drawn under a horizontal flip, or null when not flipped: the calibration's
 *  degrees (unless it is the identity) plus the frame's z rotation. */
fun labelMirrorTurn(flipH: Boolean, frame: FrameTransform?, calibration: CameraDisplayCalibration?): Float? {
    if (!flipH) return null
    // An identity calibration adds no turn.
    val face = if (calibration != null && !calibration.isIdentity) calibration.degrees else 0f
    return face + (frame?.rotationZ ?: 0f)
}

/** A reflection about an axis through (px, py), tilted by turnDeg, that undoes a horizontal mirror of
 *  content turned by turnDeg. `values` is column-major, with the translation at indices 12 and 13. */
fun unmirrorAbout(px: Float, py: Float, turnDeg: Float): Matrix {
    // A reflection about an axis tilted by θ uses cos 2θ and sin 2θ, so the turn is doubled here.
    val c = cos(Math.toRadians(2.0 * turnDeg)).toFloat()
    val s = sin(Math.toRadians(2.0 * turnDeg)).toFloat()
    return Matrix().apply {
        values[0] = -c; values[1] = s; values[4] = s; values[5] = c
        // The translation is p − M·p, which keeps (px, py) fixed under the reflection.
        values[12] = px - (-c * px + s * py)
        values[13] = py - (s * px + c * py)
    }
}

/**
 * A colour index outside 0..5 falls back to index 0.
 */
fun inkOf(colour: Int): Color = Color(MarkDrawing.COLOURS[if (colour in 0 until 6) colour else 0])

/* Arc marking the angle at `vertex` between the rays to `from` and `to`. The radius is 40% of the shorter
 * leg, kept within 8..28 dp; the sweep is the shortest signed turn from the first ray to the second; the
 * label point sits outside the arc. Null when either leg has zero length. */
fun angleArc(from: Offset, vertex: Offset, to: Offset, dp: Float): AngleArc? {
    val da = hypot(from.x - vertex.x, from.y - vertex.y)
    val db = hypot(to.x - vertex.x, to.y - vertex.y)
    // A zero-length leg would divide by zero when the rays are normalised below.
    if (da == 0f || db == 0f) return null
    // Example: legs of 100 and 50 with dp = 1 give 0.4 × 50 = 20, which is inside 8..28.
    val radius = max(8f * dp, minOf(28f * dp, minOf(da * 0.4f, db * 0.4f)))
    val ax = (from.x - vertex.x) / da; val ay = (from.y - vertex.y) / da
    val bx = (to.x - vertex.x) / db; val by = (to.y - vertex.y) / db
    val startDeg = Math.toDegrees(atan2(ay, ax).toDouble()).toFloat()
    val endDeg = Math.toDegrees(atan2(by, bx).toDouble()).toFloat()
    // Example: startDeg -170 and endDeg 170 give ((340 % 360) + 540) % 360 - 180 = -20, the short
    // way round rather than +340.
    var sweep = ((endDeg - startDeg) % 360f + 540f) % 360f - 180f  // signed, shortest, (-180,180]
    if (sweep == -180f) sweep = 180f                               // straight opposite: resolve to +, consistently
    // the label sits outside the arc along the bisector of the rays, falling back to a perpendicular of the
    // start ray when the rays exactly oppose.
    var ux = ax + bx; var uy = ay + by
    val mlen = hypot(ux, uy)
    // (-ay, ax) is the start ray turned 90°.
    if (mlen < 1e-6f) { ux = -ay; uy = ax } else { ux /= mlen; uy /= mlen }
    val labelAt = Offset(vertex.x + ux * (radius + 18f * dp), vertex.y + uy * (radius + 18f * dp))
    return AngleArc(vertex, radius, startDeg, sweep, labelAt)
}
