/*
 * Converts between a frame's stored crop and its on-screen zoom. Crops are held in thousandths of
 * the unrotated frame, and helpers turn them into normalized rects in the rotated view; the zoom
 * level is the reciprocal of the larger visible side. Gestures, step buttons and fill requests
 * each build a new view rect and pass it back through unturnRect and toCrop. viewportOf and
 * frameOfViewport map between that rect and a PlaybackViewport pan and scale, undoing tilt, cover
 * scale and flip along the way.
 */
package video.pose.app.ui.album.player

import video.pose.app.album.ClipFrame
import video.pose.app.album.CropRect
import video.pose.app.ui.album.PlaybackViewport
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

const val FILL_BARS = 0.15f
private const val MIN_SIDE = 0.2
const val ZOOM_FILL = 2
const val ZOOM_MAX = 5.0
const val ZOOM_STEP = 1.25

// Crop as fractions of the frame (left, top, width, height); the whole frame when there is no crop.
private fun cropRectOf(frame: ClipFrame?): DoubleArray {
    val crop = frame?.crop ?: return doubleArrayOf(0.0, 0.0, 1.0, 1.0)
    return doubleArrayOf(crop.leftK / 1000.0, crop.topK / 1000.0, crop.widthK / 1000.0, crop.heightK / 1000.0)
}

// Rotates a normalized rect by r quarter turns.
fun turnRect(rect: DoubleArray, r: Int): DoubleArray {
    val (l, t, w, h) = rect.toList()
    // Negative turns are normalized, so -1 acts as 3. With r=1, (0.1, 0.2, 0.3, 0.4) becomes (0.4,
    // 0.1, 0.4, 0.3), with width and height swapped.
    return when ((r % 4 + 4) % 4) {
        1 -> doubleArrayOf(1 - t - h, l, h, w)
        2 -> doubleArrayOf(1 - l - w, 1 - t - h, w, h)
        3 -> doubleArrayOf(t, 1 - l - w, h, w)
        else -> doubleArrayOf(l, t, w, h)
    }
}

/**
 * Undoes turnRect by turning the rest of the way round, so r=1 is undone by 3 turns.
 */
fun unturnRect(rect: DoubleArray, r: Int): DoubleArray = turnRect(rect, 4 - (r % 4 + 4) % 4)

fun toCrop(rect: DoubleArray): CropRect? {
    // Sides are clamped to 200..1000 thousandths and the origin so the rect stays inside the
    // frame; a full-frame result means no crop.
    val w = (rect[2] * 1000).roundToInt().coerceIn(200, 1000)
    val h = (rect[3] * 1000).roundToInt().coerceIn(200, 1000)
    val l = (rect[0] * 1000).roundToInt().coerceIn(0, 1000 - w)
    val t = (rect[1] * 1000).roundToInt().coerceIn(0, 1000 - h)
    return if (l == 0 && t == 0 && w == 1000 && h == 1000) {
        null
    } else {
        CropRect(l, t, w, h)
    }
}

/**
 * Returns the scale a frame tilted by deg needs to cover its own box, taking whichever axis needs
 * more; a square at 45 degrees needs about 1.414.
 */
fun angleCover(pw: Double, ph: Double, deg: Int): Double {
    if (deg == 0 || pw <= 0.0 || ph <= 0.0) return 1.0
    val rad = Math.toRadians(deg.toDouble())
    val c = abs(cos(rad))
    val s = abs(sin(rad))
    return maxOf((c * pw + s * ph) / pw, (s * pw + c * ph) / ph)
}

/**
 * True with no crop or with the zoom flag set; zoom edits carry this flag forward.
 */
fun marksZoom(frame: ClipFrame?): Boolean = frame?.crop == null || frame.zoom

fun phoneFillFrame(frame: ClipFrame?): Boolean {
    frame ?: return false
    return frame.angle == 0 && isZoomCrop(frame)
}

fun stripBaseFrame(
    shown: ClipFrame?,
    saved: ClipFrame?,
    fill: Boolean,
): ClipFrame? = if (fill) saved else shown

private fun viewOf(frame: ClipFrame?): DoubleArray {
    val (l, t, w, h) = cropRectOf(frame).toList()
    return turnRect(doubleArrayOf(l, t, w, h), frame?.rotation ?: 0)
}

fun zoomLevel(frame: ClipFrame?): Double {
    val v = viewOf(frame)
    // The larger side decides, so a 0.5 by 0.4 view is zoom 2.
    return 1 / max(v[2], v[3])
}

fun zoomFrame(
    frame: ClipFrame?,
    pw: Double,
    ph: Double,
    g: ZoomGesture,
): ClipFrame? {
    val r = frame?.rotation ?: 0
    val angle = frame?.angle ?: 0
    val v = viewOf(frame)
    // g.k divides the view but is raised to at least the larger side, so the view never outgrows
    // the frame, and capped so the smaller side stays at least MIN_SIDE.
    val scale = min(min(v[2], v[3]) / MIN_SIDE, max(max(v[2], v[3]), g.k))
    val w = v[2] / scale
    val h = v[3] / scale
    val s = angleCover(pw, ph, angle)
    val rad = -angle * Math.PI / 180
    val cs = cos(rad)
    val sn = sin(rad)
    val m = if (frame?.flipH == true) -1.0 else 1.0

    // Maps a screen offset back into unrotated, unflipped frame space.
    fun back(x: Double, y: Double) = doubleArrayOf((cs * m * x - sn * y) / s, (sn * m * x + cs * y) / s)

    // fx and fy give the gesture focus as a frame fraction with tilt, flip and cover undone;
    // zooming keeps that point fixed.
    val fx = (back(g.cx - pw / 2, g.cy - ph / 2)[0] + pw / 2) / pw
    val fy = (back(g.cx - pw / 2, g.cy - ph / 2)[1] + ph / 2) / ph
    val d = back(g.dx, g.dy)
    // The origin moves by the shrink times the focus fraction, minus the pan in view units, and is
    // then clamped inside the frame.
    val l = (v[0] + (v[2] - w) * fx - d[0] / pw * w).coerceIn(0.0, max(0.0, 1 - w))
    val t = (v[1] + (v[3] - h) * fy - d[1] / ph * h).coerceIn(0.0, max(0.0, 1 - h))
    // Near-full views snap to no crop, which absorbs rounding.
    val whole = w >= 0.999 && h >= 0.999
    val rect = if (whole) null else toCrop(unturnRect(doubleArrayOf(l, t, w, h), r))
    return ClipFrame(r, rect, angle, frame?.flipH == true, marksZoom(frame)).canonical()
}

fun zoomStepFrame(
    frame: ClipFrame?,
    pw: Double,
    ph: Double,
    direction: Int,
): ClipFrame? {
    val k = zoomLevel(frame) * ZOOM_STEP.pow(direction.coerceIn(-1, 1))
    // Stepping out below 1.05 snaps to 1; otherwise the level stays in 1..ZOOM_MAX. From 1.2, out
    // gives 0.96 and snaps to 1; from 4.5, in gives 5.625, capped at 5.
    val target = if (direction < 0 && k < 1.05) 1.0 else min(ZOOM_MAX, max(1.0, k))
    return zoomFrame(frame, pw, ph, ZoomGesture(target / zoomLevel(frame), pw / 2, ph / 2))
}

fun fillShown(frame: ClipFrame?): ClipFrame? =
    frame?.withoutAngle()?.copy(crop = null)?.canonical()

fun zoomFillFrame(
    frame: ClipFrame?,
    fitW: Float,
    fitH: Float,
    stageW: Float,
    minBars: Float = 0f,
): ClipFrame? {
    if (fitW <= 0f || fitH <= 0f || stageW <= 0f) return null
    if (fitW.isInfinite() || fitH.isInfinite() || stageW.isInfinite()) return null
    if ((frame?.angle ?: 0) != 0) return null
    if (!marksZoom(frame)) return null
    // Returns null if the fitted width already reaches the stage within half a pixel, or if the
    // side bars are under minBars. Fit 600 on stage 1000 at level 1 leaves 0.2 bars and needs
    // 1.667.
    if (fitW * zoomLevel(frame) >= stageW - 0.5f) return null
    if ((stageW - fitW * zoomLevel(frame)) / 2f / stageW < minBars - 1e-4f) return null
    val need = stageW.toDouble() / fitW
    if (need > ZOOM_MAX + 1e-6) return null
    var k = need / zoomLevel(frame)
    // Rounding in toCrop can fall just short, so the factor grows 0.2% per try, for up to 16
    // tries.
    repeat(16) {
        val fr = zoomFrame(frame, fitW.toDouble(), fitH.toDouble(), ZoomGesture(k, fitW / 2.0, fitH / 2.0))
        if (fitW * zoomLevel(fr) >= stageW - 0.5f) return fr
        k *= 1.002
    }
    return null
}

fun zoomFillTarget(
    allowed: Boolean,
    frame: ClipFrame?,
    fit: Pair<Float, Float>,
    stageW: Float,
): Float = if (allowed) {
    // 0 means there is no fill target.
    zoomFillFrame(frame, fit.first, fit.second, stageW, FILL_BARS)?.let { zoomLevel(it).toFloat() } ?: 0f
} else {
    0f
}

fun zoomLabel(level: Double): String? {
    if (level < 1.01) return null
    // 2.0 prints as 2× and 2.5 as 2.5×.
    return String.format(Locale.ROOT, "%.1f×", level).replace(".0×", "×")
}

fun viewportOf(
    frame: ClipFrame?,
    fitW: Float,
    fitH: Float,
    canvasW: Float,
    canvasH: Float,
): PlaybackViewport {
    val k = zoomLevel(frame)
    if (k < 1.001 || fitW <= 0f || fitH <= 0f) return PlaybackViewport()
    val v = viewOf(frame)
    // qx and qy are the crop centre's offset from the frame centre in fitted pixels; tilted,
    // flipped and cover-scaled, they set the pan as minus that offset times zoom.
    val qx = (v[0] + v[2] / 2 - 0.5) * fitW
    val qy = (v[1] + v[3] / 2 - 0.5) * fitH
    val angle = frame?.angle ?: 0
    val c = angleCover(fitW.toDouble(), fitH.toDouble(), angle)
    val rad = Math.toRadians(angle.toDouble())
    val m = if (frame?.flipH == true) -1.0 else 1.0
    val sx = m * c * (cos(rad) * qx - sin(rad) * qy)
    val sy = c * (sin(rad) * qx + cos(rad) * qy)
    return PlaybackViewport().transform(
        k.toFloat(),
        (-sx * k).toFloat(),
        (-sy * k).toFloat(),
        fitW,
        fitH,
        canvasW,
        canvasH,
    )
}

fun frameOfViewport(
    frame: ClipFrame?,
    viewport: PlaybackViewport,
    fitW: Float,
    fitH: Float,
): ClipFrame? {
    val r = frame?.rotation ?: 0
    val angle = frame?.angle ?: 0
    val flip = frame?.flipH == true
    // Inverse of viewportOf: the pan is divided by scale, then sent back through the inverse tilt
    // and flip.
    val scale = viewport.scale.toDouble().coerceAtMost(ZOOM_MAX)
    if (scale < 1.001 || fitW <= 0f || fitH <= 0f) {
        return ClipFrame(r, null, angle, flip).canonical()
    }
    val px = -viewport.x / scale
    val py = -viewport.y / scale
    val c = angleCover(fitW.toDouble(), fitH.toDouble(), angle)
    val rad = -Math.toRadians(angle.toDouble())
    val m = if (flip) -1.0 else 1.0
    val qx = (m * cos(rad) * px - sin(rad) * py) / c
    val qy = (m * sin(rad) * px + cos(rad) * py) / c
    val w = 1 / scale
    val l = (qx / fitW + 0.5 - w / 2).coerceIn(0.0, 1 - w)
    // Both sides use 1/scale, so the crop covers the same fraction of width and height.
    val t = (qy / fitH + 0.5 - w / 2).coerceIn(0.0, 1 - w)
    val rect = toCrop(unturnRect(doubleArrayOf(l, t, w, w), r))
    return ClipFrame(r, rect, angle, flip, zoom = marksZoom(frame)).canonical()
}

fun stepViewport(
    viewport: PlaybackViewport,
    direction: Int,
    fitW: Float,
    fitH: Float,
    canvasW: Float,
    canvasH: Float,
): PlaybackViewport {
    val target = (viewport.scale * ZOOM_STEP.pow(direction.coerceIn(-1, 1))).coerceIn(1.0, ZOOM_MAX)
    // A step out below 1.05 resets the viewport; otherwise the scale changes by the ratio with no
    // extra pan.
    if (direction < 0 && target < 1.05) return PlaybackViewport()
    return viewport.transform(
        (target / viewport.scale).toFloat(),
        0f,
        0f,
        fitW,
        fitH,
        canvasW,
        canvasH,
    )
}
