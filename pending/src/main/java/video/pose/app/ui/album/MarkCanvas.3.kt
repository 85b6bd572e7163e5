package video.pose.app.ui.album

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import video.pose.app.album.MarkDrawing
import video.pose.app.album.MarkDrawing.Shape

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
                    shape.points[i * 2].toInt(),
                    shape.points[i * 2 + 1].toInt(),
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
