package video.pose.app.ui.album

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Draw
import androidx.compose.material.icons.rounded.HorizontalRule
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.NorthEast
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.Undo
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import kotlinx.coroutines.coroutineScope
import video.pose.app.album.ClipReviewMark
import video.pose.app.album.MarkAudio
import video.pose.app.album.MarkDrawing
import video.pose.app.album.MarkDrawing.Shape
import video.pose.app.album.RunMark
import video.pose.app.ui.AppLanguage
import video.pose.app.ui.Caption
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

private const val BLACK = 5

const val MARK_TEXT_MAX_BYTES = 65536



/** Maps a touch on the stage to content units: undoes the viewport zoom and pan, the optional
 *  horizontal mirror, the display calibration and the frame transform. */
fun touchToContent(x: Float, y: Float, size: IntSize, rect: ContentRect, viewport: PlaybackViewport,
                   frame: FrameTransform? = null,
                   calibration: CameraDisplayCalibration? = null,
                   flipH: Boolean = false): Pair<Int, Int> {
    val pivotX = size.width / 2f
    val pivotY = size.height / 2f
    val xl = (x - pivotX - viewport.x) / viewport.scale + pivotX
    val x2 = if (flipH) 2f * pivotX - xl else xl
    val y2 = (y - pivotY - viewport.y) / viewport.scale + pivotY
    val upright = calibration
        ?.takeIf { !it.isIdentity }
        ?.toBase(Offset(x2, y2))
        ?: Offset(x2, y2)
    val layer = frame?.toLayer(upright.x, upright.y)
    val sx = layer?.x ?: upright.x
    val sy = layer?.y ?: upright.y
    val cx = if (rect.width > 0f) (sx - rect.left) / rect.width else 0f
    val cy = if (rect.height > 0f) (sy - rect.top) / rect.height else 0f
    return MarkDrawing.unit(cx) to MarkDrawing.unit(cy)
}

/** Legacy clip marks followed by the shared run marks, each shared mark projected onto a clip mark. */
fun mergedMarks(
    legacy: List<ClipReviewMark>,
    shared: List<RunMark>,
    place: (ClipReviewMark) -> Long,
): List<MarkAt> =
    legacy.map { MarkAt(it, place(it)) } +
        shared.map { mark ->
            val projection = ClipReviewMark(
                mark.id, mark.cameraId, mark.streamId, mark.sourcePtsUs, mark.text,
            )
            MarkAt(projection, place(projection), mark)
        }

/** Any shared mark may be removed. */
fun canRemoveShared(creator: String, rider: String, self: String, accountDevices: Set<String>): Boolean = true

/** A mark's note text; a blank note with a voice recording shows the recording's length instead. */
fun markNoteWords(text: String, audio: MarkAudio?, transcribing: Boolean): String = when {
    text.isNotBlank() -> text
    audio == null -> text
    transcribing -> "${markVoiceLength(audio.durationMs)} · ${t("Transcribing…", "识别中…")}"
    else -> markVoiceLength(audio.durationMs)
}

/** A marker's visible label: `⚑ time · text`; shared marks also carry their creator and
 *  sync state. */
fun markCaptionText(
    at: MarkAt,
    origin: Long,
    name: (String) -> String,
    words: (RunMark) -> String = { it.text },
): String {
    val rel = preciseMediaTime((at.ms ?: 0L) - origin)
    val shared = at.shared
    return if (shared != null) {
        val text = words(shared).ifBlank { t("Time mark", "时间标记") }
        val who = name(shared.creator)
        val pending = when {
            shared.failed -> t(" · Not shared", " · 未共享")
            shared.pending -> t(" · syncing", " · 待同步")
            else -> ""
        }
        "⚑ $rel · $who · $text$pending"
    } else {
        val text = at.mark.text.ifBlank { t("Time mark", "时间标记") }
        t("⚑ {time} · {text}", "⚑ {time} · {text}", "time" to rel, "text" to text)
    }
}

/** The scale applied to drawings: the viewport zoom combined with the frame and calibration scales. */
fun drawingScale(viewport: PlaybackViewport, frame: FrameTransform?, calibration: CameraDisplayCalibration? = null): Float =
    viewport.scale * (frame?.scale ?: 1f) * (calibration?.scale ?: 1f)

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

private fun DrawScope.drawShape(
    shape: MarkDrawing.Shape,
    rect: ContentRect,
    pass: InkPass,
    scale: Float,
    measurer: TextMeasurer?,
    mirrorTurn: Float?,
    slide: Double,
) {
    // A null outset means this shape is not drawn in this pass, so the whole shape is skipped.
    val haloDp = pass.outsetDp(shape.colour) ?: return
    val ink = pass.colour(shape.colour)
    // Stroke widened by the halo outset and divided by the zoom scale.
    val width = Dp(2f * haloDp + 4f).toPx() / scale
    // This stroke outlines the circle, pen and angle shapes. For example, haloDp 2 gives 2*2+4 =
    // 8dp on screen, which is 4dp of canvas at scale 2.
    val stroke = Stroke(width, cap = StrokeCap.Round, join = StrokeJoin.Round)
    when (shape) {
        is Shape.Arrow -> {
            val a = contentToLayer(shape.x1, shape.y1, rect)
            val b = contentToLayer(shape.x2, shape.y2, rect)
            drawLine(ink, a, b, width, cap = StrokeCap.Round)
            val angle = atan2(b.y - a.y, b.x - a.x)
            val head = 16.dp.toPx() / scale
            // The two barbs sit 0.45 rad either side of the reversed shaft direction and are a
            // fixed 16dp long on screen.
            for (side in listOf(-0.45f, 0.45f)) {
                val back = angle + PI.toFloat() + side
                drawLine(
                    ink, b,
                    Offset(b.x + cos(back) * head, b.y + sin(back) * head),
                    width, cap = StrokeCap.Round,
                )
            }
        }
        is Shape.Line -> {
            val a = contentToLayer(shape.x1, shape.y1, rect)
            val b = contentToLayer(shape.x2, shape.y2, rect)
            drawLine(ink, a, b, width, cap = StrokeCap.Round)
            // Dots mark the two ends of the line.
            val dot = lineEndDots(a, b, 1.dp.toPx(), scale, haloDp)
            for (centre in dot.centers) drawCircle(ink, dot.radius, centre)
        }
        is Shape.Circle -> {
            // r is in thousandths of the shorter side of rect. For example, r 250 with a shorter
            // side of 800 gives a radius of 200.
            val r = shape.r / 1000f
            drawCircle(ink, rect.shorter * r, contentToLayer(shape.cx, shape.cy, rect), style = stroke)
        }
        is Shape.Pen -> {
            val path = Path()
            // points holds flat x,y pairs. A trailing odd value is ignored, and fewer than two
            // values leave the path empty.
            for (i in 0 until shape.points.size / 2) {
                val at = contentToLayer(
                    shape.points[i * 2],
                    shape.points[i * 2 + 1],
                    rect,
                )
                if (i == 0) path.moveTo(at.x, at.y) else path.lineTo(at.x, at.y)
            }
            drawPath(path, ink, style = stroke)
        }
        is Shape.Plumb -> {
            // The plumb line runs across the full content height, from 0 to 1000.
            drawLine(
                ink, contentToLayer(shape.x, 0, rect), contentToLayer(shape.x, 1000, rect), width,
            )
        }
        is Shape.Angle -> {
            val a = contentToLayer(shape.x1, shape.y1, rect)
            val v = contentToLayer(shape.xv, shape.yv, rect)
            val b = contentToLayer(shape.x2, shape.y2, rect)

            val path = Path().apply { moveTo(a.x, a.y); lineTo(v.x, v.y); lineTo(b.x, b.y) }
            drawPath(path, ink, style = stroke)

            // If angleArc gives no arc, both the arc and the degree label are left out.
            val arc = angleArc(a, v, b, 1.dp.toPx()) ?: return
            val start = arc.startDeg
            val sweep = arc.sweepDeg
            drawArc(
                ink, start, sweep,
                useCenter = false,
                topLeft = Offset(v.x - arc.radius, v.y - arc.radius),
                size = Size(arc.radius * 2f, arc.radius * 2f),
                style = Stroke(Dp(2f * haloDp + 2f).toPx() / scale),
            )
            if (measurer == null) return
            drawAnglePlate(
                measurer, "${MarkDrawing.angleDegrees(shape, rect.width, rect.height)}°",
                arc.label, shape.colour, pass, haloDp, scale, mirrorTurn,
            )
        }
        is Shape.TiltedLevel, is Shape.Level -> {
            val (ax, ay, bx, by) = MarkDrawing.levelSpan(shape)
            drawLine(ink, contentAt(ax, ay, rect), contentAt(bx, by, rect), width)
            if (measurer == null) return

            val degrees = MarkDrawing.levelDegrees(shape, rect.width, rect.height)
            val text = MarkDrawing.degreesText(degrees)
            drawAnglePlate(
                measurer, text,
                levelLabel(shape, rect, 16.dp.toPx() / scale, slide.toFloat()),
                shape.colour, pass, haloDp, scale, mirrorTurn,
            )
        }
        is Shape.Stopwatch -> Unit // nothing is drawn here for a stopwatch
    }
}

/**
 * Draws [label] centred on [centre], optionally with a stroked ring of [ringDp] behind it,
 * sized so it keeps the same on-screen size at any zoom [scale].
 *
 * When [mirrorTurn] is given the label is drawn un-mirrored about its centre.
 */
fun DrawScope.drawLabel(
    measurer: TextMeasurer,
    label: String,
    centre: Offset,
    colour: Color,
    ringDp: Float?,
    scale: Float,
    mirrorTurn: Float? = null,
) {
    // The inner call passes no mirrorTurn, so it draws directly and never recurses again.
    if (mirrorTurn != null) {
        // Draw the label un-mirrored about its centre, then put the canvas back.
        val previousSize = drawContext.size
        drawContext.canvas.save()
        try {
            drawContext.transform.transform(
                unmirrorAbout(centre.x, centre.y, mirrorTurn),
            )
            drawLabel(measurer, label, centre, colour, ringDp, scale)
        } finally {
            drawContext.canvas.restore()
            // The size is put back along with the canvas state so that later drawing sees the
            // original size.
            drawContext.size = previousSize
        }
        return
    }
    // Font size is given in screen pixels and shrunk by the zoom so it stays the same on screen.
    val px = labelFontPx(15.dp.toPx(), scale)
    val style = TextStyle(fontSize = px.toSp(), fontWeight = FontWeight.SemiBold)
    val layout = measurer.measure(label, style)
    val topLeft = Offset(centre.x - layout.size.width / 2f, centre.y - layout.size.height / 2f)
    // The ring is the same text stroked at twice ringDp and drawn before the fill. A stroke is
    // centred on the glyph outline, so about ringDp shows outside the filled text.
    if (ringDp != null) {
        drawText(
            measurer.measure(
                label,
                style.copy(
                    color = colour,
                    drawStyle = Stroke(
                        Dp(ringDp).toPx() * 2f / scale, join = StrokeJoin.Round,
                    ),
                ),
            ),
            topLeft = topLeft,
        )
    }
    drawText(measurer.measure(label, style.copy(color = colour)), topLeft = topLeft)
}

/**
 * Converts a font size in screen pixels to canvas pixels by dividing out the zoom
 * [scale]; a non-positive scale is treated as 1.
 */
fun labelFontPx(screenPx: Float, scale: Float): Float =
    screenPx / (if (scale > 0f) scale else 1f)

/**
 * Text colour for a plate drawn on the ink of colour [key]: whichever of a fixed dark
 * colour and white has the higher contrast ratio against that ink.
 */
fun plateTextColour(key: Int): Color {
    val fill = inkOf(key)
    val dark = Color(0xFF0B0F14)
    val light = Color.White
    return if (plateTextRatio(fill, dark) >= plateTextRatio(fill, light)) dark else light
}

private fun plateTextRatio(a: Color, b: Color): Float {
    val x = a.luminance()
    val y = b.luminance()
    // This is the WCAG contrast ratio. Because the caller compares with >=, a tie picks the dark
    // colour.
    return (maxOf(x, y) + 0.05f) / (minOf(x, y) + 0.05f)
}

/**
 * Estimated width in dp of a plate showing [label], worked out from its length
 * without measuring the text.
 */
fun plateWidthDp(label: String): Float = 9f * label.length + 14f

/**
 * Draws a rounded angle plate centred on [center]. With [mirrorTurn] set, the plate is
 * drawn under the transform from [unmirrorAbout] so it reads unreflected. Only the
 * [InkPass.CORE] pass draws the label text on top of the plate.
 */
fun DrawScope.drawAnglePlate(
    measurer: TextMeasurer, label: String, center: Offset, key: Int, pass: InkPass,
    outsetDp: Float, scale: Float, mirrorTurn: Float? = null,
) {
    if (mirrorTurn != null) {
        withTransform({ transform(unmirrorAbout(center.x, center.y, mirrorTurn)) }) {
            // The recursive call passes no mirrorTurn, so it draws once under the transform
            // instead of recursing again.
            drawAnglePlate(measurer, label, center, key, pass, outsetDp, scale)
        }
        return
    }
    // One dp in layer units. Dividing by scale keeps the on-screen size fixed at any zoom: at
    // density 3 and scale 2, u = 1.5.
    val u = 1.dp.toPx() / scale
    val w = plateWidthDp(label) * u
    val h = u * 22f
    // Growing every side and the corner radius by the same amount keeps the outset outline
    // concentric with the plate.
    val grow = outsetDp * u
    drawRoundRect(
        pass.colour(key),
        Offset(center.x - w / 2f - grow, center.y - h / 2f - grow),
        Size(w + 2 * grow, h + 2 * grow),
        cornerRadius = CornerRadius(6f * u + grow),
    )
    if (pass != InkPass.CORE) return
    val base = TextStyle(
        fontSize = labelFontPx(15.dp.toPx(), scale).toSp(),
        fontWeight = FontWeight.SemiBold,
    )
    val laid = measurer.measure(label, base.copy(color = plateTextColour(key)))
    drawText(
        laid,
        topLeft = Offset(center.x - laid.size.width / 2f, center.y - laid.size.height / 2f),
    )
}

/**
 * Draws a stopwatch mark's text on a rounded plate centred at the mark. [mirrored]
 * reflects the whole plate horizontally about its centre.
 */
private fun DrawScope.drawStopwatch(
    shape: MarkDrawing.Shape.Stopwatch, text: String, rect: ContentRect,
    color: Color, key: Int, scale: Float, measurer: TextMeasurer,
    mirrored: Boolean = false,
) {
    val textStyle = TextStyle(Color.White, (16.dp.toPx() / scale).toSp(), FontWeight.SemiBold)
    val measured = measurer.measure(text, textStyle)
    val point = contentToLayer(shape.x, shape.y, rect)
    val padx = 8.dp.toPx() / scale
    val pady = 4.dp.toPx() / scale
    val width = measured.size.width + padx * 2
    val height = measured.size.height + pady * 2
    val topLeft = Offset(point.x - width / 2, point.y - height / 2)
    // Dark plate; the key colour shows as a ring around it.
    val plate = Color(0xFF0B0F14)
    // The text is drawn inside this scale, so it is mirrored as well.
    scale(scaleX = if (mirrored) -1f else 1f, scaleY = 1f, pivot = point) {
        // Outer white halo, then a dark outline.
        for ((ringColor, ringDpAmount) in listOf(Color.White to 2.5f, Color(0xFF0B0F14) to 1.5f)) {
            val ringDp = ringDpAmount.dp.toPx() / scale
            drawRoundRect(ringColor, Offset(topLeft.x - ringDp, topLeft.y - ringDp), Size(width + ringDp * 2, height + ringDp * 2), cornerRadius = androidx.compose.ui.geometry.CornerRadius(height / 2 + ringDp))
        }
        if (key != 5) { // key colour as a border around the dark plate
            drawRoundRect(color, topLeft, Size(width, height), cornerRadius = androidx.compose.ui.geometry.CornerRadius(height / 2))
            val border = 2.dp.toPx() / scale
            // Insetting the dark plate by border leaves a 2 dp key-coloured ring visible.
            drawRoundRect(plate, Offset(topLeft.x + border, topLeft.y + border), Size(width - border * 2, height - border * 2), cornerRadius = androidx.compose.ui.geometry.CornerRadius(height / 2 - border))
        } else {
            // Key 5 gets the plain dark plate with no coloured border.
            drawRoundRect(plate, topLeft, Size(width, height), cornerRadius = androidx.compose.ui.geometry.CornerRadius(height / 2))
        }
        drawText(measured, topLeft = Offset(topLeft.x + padx, topLeft.y + pady))
    }
}

@Composable
private fun RecordingIndicator(elapsedSec: Long) {
    // A fixed 48 dp height with an 8 dp red dot and a bold white time.
    Row(
        modifier = Modifier.height(48.dp).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        androidx.compose.foundation.Canvas(modifier = Modifier.size(8.dp), onDraw = { drawCircle(color = Color.Red) })
        Text(
            text = t("REC %d:%02d", "录制中 %d:%02d").format(elapsedSec / 60, elapsedSec % 60),
            style = MaterialTheme.typography.labelLarge,
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * pointerInput(Unit) never restarts the gesture block on recomposition, so the tool kind is passed
 * as a lambda to read the current selection on each gesture.
 */
internal fun Modifier.markInput(
    kind: () -> MarkKind,
    toContent: (Offset) -> Pair<Int, Int>,
    onMove: (List<Int>) -> Unit,
    onStroke: (List<Int>) -> Unit,
    onTransform: (Float, Offset, Offset) -> Unit,
    onDown: () -> Unit,
    onTransformEnd: () -> Unit = {},
    level: MarkLevelInput?,
    admission: GestureAdmission?
): Modifier = pointerInput(Unit) {
    // Gesture handling runs inside its own coroutine scope.
    coroutineScope {
        markInputScope(
            onDown = onDown,
            admission = admission,
            level = level,
            kind = kind,
            onTransform = onTransform,
            onMove = onMove,
            toContent = toContent,
            onTransformEnd = onTransformEnd,
            onStroke = onStroke
        )
    }
}

// Marking toolbar: cancel or recording time, the mark tools, an optional face menu
// and the Done button.
@Composable
internal fun MarkToolkit(
    draft: MarkDraft,
    enabled: Boolean,
    tools: Boolean,
    active: MarkKind?,
    elapsedSec: Long?,
    onKind: (MarkKind) -> Unit,
    onUndo: () -> Unit,
    onDone: () -> Unit,
    onCancel: (() -> Unit)?,
    face: (@Composable () -> Unit)? = null,
    dense: Boolean = false,
    levels: Boolean = false
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = if (dense) 0.dp else 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Cancel and the recording time share the leading slot; when both are supplied, only
        // Cancel is shown.
        if (onCancel != null) {
            ReviewIcon(
                Icons.Rounded.Close,
                t("Cancel", "取消"),
                enabled
            ) { onCancel() }
        } else if (elapsedSec != null) {
            RecordingIndicator(elapsedSec)
        }
        if (tools) {
            ReviewIcon(
                Icons.Rounded.NorthEast,
                t("Arrow", "箭头"),
                enabled,
                active = active == MarkKind.ARROW
            ) { onKind(MarkKind.ARROW) }
            ReviewIcon(
                LineIcon,
                t("Line", "直线"),
                enabled,
                active = active == MarkKind.LINE
            ) { onKind(MarkKind.LINE) }
            ReviewIcon(
                Icons.Rounded.Draw,
                t("Pen", "画笔"),
                enabled,
                active = active == MarkKind.PEN
            ) { onKind(MarkKind.PEN) }
            // The level tool appears only when levels is set; the other three tools always show
            // together when tools is set.
            if (levels) ReviewIcon(
                Icons.Rounded.HorizontalRule,
                t("Level", "水平线"),
                enabled,
                active = active == MarkKind.LEVEL
            ) { onKind(MarkKind.LEVEL) }
            // Undo stays disabled while the draft has no shapes, even when the toolbar is enabled.
            ReviewIcon(
                Icons.Rounded.Undo,
                t("Undo", "撤销"),
                enabled && draft.shapes.isNotEmpty()
            ) { onUndo() }
        }
        // The face menu sits right next to the tools; the Done button floats to the
        // opposite corner with empty space between.
        face?.invoke()
        Spacer(Modifier.weight(1f))
        // The 48 dp minimum height keeps the Done button's touch target from shrinking when the
        // row is dense.
        TextButton(
            onClick = onDone,
            enabled = enabled,
            modifier = Modifier.heightIn(min = 48.dp)
        ) {
            Text(t("DONE", "保存"), color = Color.White)
        }
    }
}

@Composable
private fun ActionLabel(text: String) {
    // Fade the new label in while the old one fades out, over 240 ms.
    // The letters keep a readable scrim behind them so they stay clear on any photo.
    androidx.compose.animation.AnimatedContent(
        targetState = text,
        transitionSpec = { fadeIn(tween(240)) togetherWith fadeOut(tween(240)) },
        label = "markLabel"
    ) { current ->
        Box(
            Modifier
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.45f))
                .padding(horizontal = 8.dp, vertical = 4.dp)
        ) {
            // This uses the content lambda's current, not text, so the outgoing label keeps its
            // old wording while it fades out.
            Text(text = current, color = Color.White, style = MaterialTheme.typography.labelMedium)
        }
    }
}

private fun markVoiceElapsed(elapsedMs: Long): String {
    // Truncates to whole seconds and clamps negatives to zero. Minutes never roll into hours, so
    // 3_725_000 ms gives "62:05".
    val total = (elapsedMs / 1_000).coerceAtLeast(0L)
    return "${total / 60}:${(total % 60).toString().padStart(2, '0')}"
}

/** Length shown beside a voice note: rounded to the nearest second, with a one-second floor. */
fun markVoiceLength(measuredMs: Long): String =
    markVoiceElapsed(maxOf(1_000L, measuredMs + 500L))

// Editor for a mark's text and voice note.
@Composable
fun MarkComposer(draft: MarkDraft, enabled: Boolean, onText: (String) -> Unit,
    onDone: KeyboardActionScope.() -> Unit,
    voice: MarkVoiceDraft = MarkVoiceDraft(),
    onVoiceRecord: (() -> Unit)? = null, onVoiceStop: (() -> Unit)? = null,
    onVoicePlay: (() -> Unit)? = null, onVoiceDiscard: (() -> Unit)? = null,
    voiceBlocked: Boolean = false, onVoiceBlocked: () -> Unit = {},
    textLimit: MarkTextLimit = MarkTextLimit.Legacy) {
  Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
    val recording = voice.state == MarkVoiceUi.RECORDING
    // A sealed voice note shows as a play capsule with its length and an optional remove button.
    if (voice.state == MarkVoiceUi.SEALED) Row(modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
      // Playback is tappable only when the field is enabled, the note is playable and a play
      // callback exists.
      Box(modifier = Modifier.size(48.dp)
          .clickable(enabled = enabled && voice.playable && onVoicePlay != null, role = Role.Button) { onVoicePlay?.invoke() }
          .semantics(mergeDescendants = false) { contentDescription = if (voice.playing) t("Stop voice note", "停止语音评论") else t("Play voice note", "播放语音评论") },
          contentAlignment = Alignment.Center) {
        // The icon has no description of its own because the enclosing box's semantics carries it.
        Icon(if (voice.playing) Icons.Rounded.Stop else Icons.AutoMirrored.Rounded.VolumeUp, null, modifier = Modifier.size(24.dp), tint = Pose.primary)
      }
      // A null length shows as zero. Seconds are scaled to milliseconds for markVoiceLength.
      Text(text = markVoiceLength((voice.seconds ?: 0) * 1_000L), color = Pose.textPrimary, style = MaterialTheme.typography.labelLarge,
          modifier = Modifier.semantics(mergeDescendants = false) { contentDescription = t("Voice note", "语音评论") })
      // The remove button appears only when a discard callback is supplied.
      if (onVoiceDiscard != null) Box(modifier = Modifier.size(48.dp)
          .clickable(enabled = enabled, role = Role.Button) { onVoiceDiscard() }
          .semantics(mergeDescendants = false) { contentDescription = t("Remove voice note", "移除语音评论") },
          contentAlignment = Alignment.Center) {
        Icon(Icons.Rounded.Close, null, modifier = Modifier.size(20.dp), tint = Pose.textSecondary)
      }
    }
    // SEALED is drawn above. IDLE and RECORDING add no status row here.
    when (voice.state) {
      MarkVoiceUi.SEALING -> Row(modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
          horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(text = t("Saving audio…", "正在保存录音…"), color = Pose.textSecondary,
            style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(start = 12.dp))
      }
      MarkVoiceUi.FAILED -> Row(modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
          horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(text = t("Recording failed", "录音失败"), color = Pose.textSecondary,
            style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(start = 12.dp))
      }
      else -> {}
    }
    // This is kept across recompositions and handed to handleTextChange with the limit. The
    // warning below reads it back through isOverLimit.
    val overLimit = remember { mutableStateOf(false) }
    // FAILED counts as available so a failed recording can be retried. This also sets the mic
    // tint.
    val recordAvailable = enabled && (voice.state == MarkVoiceUi.IDLE || voice.state == MarkVoiceUi.FAILED) && !voiceBlocked
    // The button stays tappable while recording so Stop is always reachable, and only SEALING
    // disables it. voiceBlocked is left out on purpose so a tap can still reach onVoiceBlocked.
    val recordEnabled = enabled && (recording || voice.state != MarkVoiceUi.SEALING)
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
      if (onVoiceRecord != null) Box(modifier = Modifier.size(56.dp).clickable(enabled = recordEnabled, role = Role.Button) {
        // Order matters: a running recording is stopped first, then a block is reported, and a new
        // recording starts only from IDLE or FAILED. In other states the tap does nothing.
        if (recording) onVoiceStop?.invoke() else if (voiceBlocked) onVoiceBlocked() else if (recordAvailable) onVoiceRecord()
      }.semantics(mergeDescendants = false) {
        contentDescription = if (recording) t("Stop", "停止") else t("Record", "录音")
      }, contentAlignment = Alignment.Center) {
        if (recording) Box(modifier = Modifier.size(36.dp).background(Pose.recordDot, CircleShape), contentAlignment = Alignment.Center) {
          Icon(Icons.Rounded.Stop, null, modifier = Modifier.size(20.dp), tint = Pose.onRecord)
        } else Icon(Icons.Rounded.Mic, null, modifier = Modifier.size(24.dp),
            tint = if (recordAvailable) Pose.textSecondary else Pose.textDisabled)
      }
      Box(modifier = Modifier.weight(1f).heightIn(min = 56.dp),
          contentAlignment = Alignment.TopStart) {
        BasicTextField(value = draft.text, onValueChange = { validateMarkCandidate(textLimit, it, onText, overLimit) },
          enabled = enabled,
          textStyle = MaterialTheme.typography.bodyLarge.copy(color = Pose.textPrimary),
          cursorBrush = SolidColor(Pose.textPrimary),
          keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences,
              imeAction = ImeAction.Done),
          keyboardActions = KeyboardActions(onDone = onDone),
          maxLines = 6,
          modifier = Modifier.fillMaxWidth()
              .background(Pose.sunken, RoundedCornerShape(12.dp))
              .border(1.5.dp, Pose.outline, RoundedCornerShape(12.dp))
              .padding(horizontal = 12.dp, vertical = 16.dp),
          decorationBox = { inner ->
            // BasicTextField has no placeholder slot, so draw one (and the live timer) in the
            // decoration box.
            Box(contentAlignment = Alignment.TopStart) {
              // With no text, the timer takes the placeholder's place at full size. Otherwise a
              // small timer is pinned top-end and lifted 12dp into the 16dp top padding to clear
              // the text.
              if (draft.text.isEmpty()) {
                if (recording) {
                  Text(text = "● " + markVoiceElapsed(voice.elapsedMs), color = Pose.recordDot,
                      style = MaterialTheme.typography.bodyLarge)
                } else Text(text = t("Add a description", "添加说明"), color = Pose.textSecondary,
                    style = MaterialTheme.typography.bodyLarge)
              } else if (recording) Text(text = "● " + markVoiceElapsed(voice.elapsedMs),
                  color = Pose.recordDot, style = MaterialTheme.typography.labelSmall,
                  modifier = Modifier.align(Alignment.TopEnd).offset(y = (-12).dp))
              // The field is drawn last so typed text sits above the placeholder layer.
              inner()
            }
          })
      }
    }
    if (overLimit.value) Text(text = when (textLimit) {
          MarkTextLimit.Legacy -> t("This text is over the limit — shorten it to save.", "文本超过上限，请缩短后再保存。")
          // The 64 KiB in this message matches the 65536 B shown by the counter.
          MarkTextLimit.Annotation -> t("This text is over the 64 KiB limit — shorten it to save.", "文本超过 64 KiB 上限，请缩短后再保存。")
        }, color = Pose.recordDot, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 2.dp, start = 12.dp))
    when (textLimit) {
      MarkTextLimit.Legacy -> {
        // Legacy counts UTF-16 chars via String.length, so a character outside the BMP counts as
        // 2.
        if (draft.text.length >= 1_900) {
          Text(markTextCounter(draft.text.length), color = Pose.textSecondary,
              style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 2.dp, start = 12.dp))
        }
      }
      MarkTextLimit.Annotation -> {
        // The limit counts UTF-8 bytes, not characters. For example, "添加" is 2 chars but 6 bytes.
        val bytes = draft.text.toByteArray(Charsets.UTF_8).size
        // 58_982 is 90% of 65_536 (65_536 × 0.9 = 58_982.4), so the byte counter appears only near
        // the cap.
        if (bytes >= 58_982) {
          Text("$bytes / 65536 B", color = Pose.textSecondary,
              style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 2.dp, start = 12.dp))
        }
      }
    }
  }
}

/** The legacy character cap a note must fit. */
private const val MaxMarkTextLength = 2000

/** The per-annotation UTF-8 byte cap. */
private const val MaxAnnotationTextBytes = 64 * 1024 // 64 KB

/**
 * Gate a candidate mark-composer text edit against the cap [limit] and accept it via [onTextChange]
 * only when it fits — rejected input is dropped, never clipped. Sets/clears [overLimit].
 */
internal fun validateMarkCandidate(
  limit: MarkTextLimit,
  candidate: String,
  onTextChange: (String) -> Unit,
  overLimit: MutableState<Boolean>,
) {
  // length counts UTF-16 code units, so an emoji written as a surrogate pair uses 2 of the 2000.
  val fits =
    when (limit) {
      MarkTextLimit.Legacy -> candidate.length <= MaxMarkTextLength
      // The cap is on encoded bytes, not characters: 64 * 1024 = 65536 bytes, and "é" takes 2
      // bytes, so multibyte text reaches it sooner.
      MarkTextLimit.Annotation ->
        candidate.toByteArray(Charsets.UTF_8).size <= MaxAnnotationTextBytes
    }
  if (fits) {
    overLimit.value = false
    onTextChange(candidate)
  } else {
    // The rejected candidate is never passed on, so the note keeps its last accepted value; the
    // flag stays set until a fitting edit arrives.
    overLimit.value = true // reject the text entry → leave the note unchanged
  }
}

/**
 * The mark/annotation detail sheet: [title] and [text], an inline edit committed through
 * [onSaveText] (seeded from [editSeed]) when one is given, a [conflict] flag on the edit, and the
 * remove action when [canRemove]. Dismissal is ignored while [busy].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MarkSheet(
  title: String,
  text: String,
  canRemove: Boolean,
  busy: Boolean,
  onRemove: () -> Unit,
  onDismiss: () -> Unit,
  voice: MarkSheetVoice? = null,
  onSaveText: ((String) -> Unit)? = null,
  conflict: Boolean = false,
  editSeed: String? = null,
) {
  // The dismiss lambda always reaches the latest onDismiss, even if the caller passes a new one.
  val dismiss by rememberUpdatedState(onDismiss)
  ModalBottomSheet(
    onDismissRequest = { if (!busy) dismiss() },
    containerColor = Pose.surface,
  ) {
    // A voice note plays (and is transcribed again) from the sheet's content row.
    if (voice != null) {
      MarkSheetContent(busy, text, conflict, title, voice, onSaveText, editSeed, canRemove, onRemove)
      return@ModalBottomSheet
    }
    Text(
      title,
      style = MaterialTheme.typography.titleMedium,
      modifier = Modifier.padding(horizontal = 24.dp),
    )
    // With no save callback the sheet is read-only and shows text as plain text.
    if (onSaveText != null) {
      // Keyed on editSeed only: a new seed resets the draft, but a change to text alone keeps the
      // typed draft.
      var draft by remember(editSeed) { mutableStateOf(editSeed ?: text) }
      OutlinedTextField(
        value = draft,
        onValueChange = { draft = it },
        enabled = !busy,
        isError = conflict,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
      )
      Row(Modifier.padding(horizontal = 12.dp)) {
        IconButton(onClick = { onSaveText(draft) }, enabled = !busy) {
          Icon(Icons.Default.Check, contentDescription = null)
        }
        if (canRemove) {
          IconButton(onClick = onRemove, enabled = !busy) {
            Icon(Icons.Default.Delete, contentDescription = null)
          }
        }
      }
    } else {
      Text(
        text,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
      )
      if (canRemove) {
        Row(Modifier.padding(horizontal = 12.dp)) {
          IconButton(onClick = onRemove, enabled = !busy) {
            Icon(Icons.Default.Delete, contentDescription = null)
          }
        }
      }
    }
  }
}

/**
 * The mark sheet's content: the title, the mark's text or its editor,
 * and a row with the voice note and the sheet's actions.
 */
@Composable
private fun ColumnScope.MarkSheetContent(
  busy: Boolean,
  text: String,
  conflict: Boolean,
  title: String,
  voice: MarkSheetVoice?,
  onSaveText: ((String) -> Unit)?,
  editSeed: String?,
  canRemove: Boolean,
  onRemove: () -> Unit,
) {
  // The 16 dp bottom padding comes inside the navigation bar inset, so it sits above the bar.
  Column(
    modifier = Modifier.fillMaxWidth().padding(horizontal = Pose.gutter).navigationBarsPadding().padding(bottom = 16.dp),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // fill = false lets a long title shrink within the row without stretching a short one.
      Text(
        title,
        modifier = Modifier.weight(1f, fill = false),
        color = Pose.textPrimary,
        style = MaterialTheme.typography.titleMedium,
      )
    }
    // Edit mode and the draft are local to this composition and are not keyed on text, so a
    // changed text does not reseed an open draft.
    var editing by remember { mutableStateOf(false) }
    var draft by remember { mutableStateOf("") }
    if (editing) {
      BasicTextField(
        value = draft,
        // Edits that would exceed 64 KiB of UTF-8 are ignored.
        onValueChange = { if (it.toByteArray(Charsets.UTF_8).size <= 64 * 1024) draft = it },
        enabled = !busy,
        textStyle = MaterialTheme.typography.bodyLarge.copy(color = Pose.textPrimary),
        maxLines = 8,
        minLines = 1,
        cursorBrush = SolidColor(Pose.textPrimary),
        modifier = Modifier
          .fillMaxWidth()
          .padding(top = 8.dp)
          .heightIn(min = 48.dp)
          .background(Pose.sunken, RoundedCornerShape(12.dp))
          .border(1.5.dp, Pose.outline, RoundedCornerShape(12.dp))
          .padding(12.dp)
          .semantics { contentDescription = t("Edit mark", "编辑标记") },
        decorationBox = { field ->
          Box {
            // The placeholder shows only on an empty draft; field() comes after it so the input
            // draws on top.
            if (draft.isEmpty()) {
              Text(
                t("Add a description", "添加说明"),
                color = Pose.textSecondary,
                style = MaterialTheme.typography.bodyLarge,
              )
            }
            field()
          }
        },
      )
    } else {
      // Blank text shows nothing here, not the placeholder.
      if (text.isNotBlank()) {
        Text(
          text,
          modifier = Modifier.padding(top = 8.dp),
          color = Pose.textPrimary,
          style = MaterialTheme.typography.bodyLarge,
        )
      }
      // The mark was changed elsewhere since it was loaded.
      if (conflict) {
        Caption(
          t("Changed elsewhere", "已在别处修改"),
          modifier = Modifier.padding(top = 4.dp),
        )
      }
    }
    Row(
      modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      voice?.let { v ->
        Box(
          modifier = Modifier.size(48.dp)
            .clickable(role = Role.Button, onClick = v.onPlay)
            .semantics {
              contentDescription = if (v.playing) {
                t("Stop voice note", "停止语音评论")
              } else {
                t("Play voice note", "播放语音评论")
              }
            },
          contentAlignment = Alignment.Center,
        ) {
          // The icon has no description because the surrounding Box already announces play or
          // stop.
          Icon(
            if (v.playing) Icons.Rounded.Stop else Icons.AutoMirrored.Rounded.VolumeUp,
            contentDescription = null,
            tint = Pose.primary,
            modifier = Modifier.size(24.dp),
          )
        }
        Text(v.length, color = Pose.textPrimary, style = MaterialTheme.typography.labelLarge)
      }
      // The spacer pushes the actions to the end even when there is no voice note.
      Spacer(Modifier.weight(1f))
      if (editing) {
        // Cancel only leaves edit mode; the stale draft is overwritten on the next Edit.
        TextButton(onClick = { editing = false }, enabled = !busy, modifier = Modifier.heightIn(min = 48.dp)) {
          Text(t("Cancel", "取消"))
        }
        // Saving needs a changed draft, or a conflict to write over.
        val canSave = !busy && (draft != text || conflict)
        // Done only hands the draft to onSaveText; editing stays true here.
        TextButton(onClick = { onSaveText?.invoke(draft) }, enabled = canSave, modifier = Modifier.heightIn(min = 48.dp)) {
          Text(t("Done", "完成"), fontWeight = FontWeight.SemiBold)
        }
      } else {
        // Re-transcribe needs a voice note with a handler, and it is hidden while editing.
        voice?.onReRecognize?.let { again ->
          TextButton(onClick = again, enabled = !busy, modifier = Modifier.heightIn(min = 48.dp)) {
            Text(t("Re-transcribe", "\u91cd\u65b0\u8bc6\u522b"))
          }
        }
        // This Edit button is the only way into edit mode, so the editor is reachable only when
        // onSaveText is non-null.
        if (onSaveText != null) {
          // Each Edit press reseeds the draft, discarding anything left from a cancelled edit.
          TextButton(
            onClick = {
              // Seed the editor with editSeed, else the current text.
              draft = editSeed ?: text
              editing = true
            },
            enabled = !busy,
            modifier = Modifier.heightIn(min = 48.dp),
          ) { Text(t("Edit", "编辑")) }
        }
        // Remove is hidden while editing.
        if (canRemove) {
          TextButton(onClick = onRemove, enabled = !busy, modifier = Modifier.heightIn(min = 48.dp)) {
            Text(t("Remove", "移除"), color = Pose.danger)
          }
        }
      }
    }
  }
}
