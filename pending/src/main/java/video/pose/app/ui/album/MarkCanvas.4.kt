package video.pose.app.ui.album

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import video.pose.app.album.MarkDrawing
import kotlin.math.hypot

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

/** Maps a fractional position inside [rect] to layer coordinates. */
fun contentAt(fx: Double, fy: Double, rect: ContentRect): Offset =
    Offset(rect.left + fx.toFloat() * rect.width, rect.top + fy.toFloat() * rect.height)

/**
 * Label position for a level line: offset by [gap] perpendicular to the line, on its
 * screen-up side, so the label follows the line however it is tilted or moved.
 */
fun levelLabel(shape: MarkDrawing.Shape, rect: ContentRect, gap: Float, slide: Float = 0f): Offset {
    // Points are in thousandths of the rect. With no points, a horizontal line through the middle
    // is used.
    val p = MarkDrawing.levelPoints(shape) ?: intArrayOf(0, 500, 1000, 500)
    val mid = if (shape is MarkDrawing.Shape.Level) {
        contentToLayer(shape.x, shape.y, rect)
    } else {
        contentAt((p[0] + p[2]) / 2000.0, (p[1] + p[3]) / 2000.0, rect)
    }
    var dx = (p[2] - p[0]) / 1000f * rect.width
    var dy = (p[3] - p[1]) / 1000f * rect.height
    val len = hypot(dx, dy)
    // A zero-length line falls back to a horizontal direction, so the label still goes straight
    // above the midpoint.
    if (len == 0f) {
        dx = 1f; dy = 0f
    } else {
        dx /= len; dy /= len
    }
    // Perpendicular; pick the side that reads upright (screen-up, standard y-down).
    var nx = dy
    var ny = -dx // un-flipped normal
    // Flip the normal so that ny ≤ 0, which points screen-up with y growing downward. A vertical
    // line has ny = 0, so it takes the side where nx > 0. For a horizontal line, (dx, dy) = (1, 0)
    // gives (nx, ny) = (0, -1) and the label sits above.
    if (ny > 0f || (ny == 0f && nx < 0f)) {
        nx = -nx; ny = -ny
    }
    // `slide` moves the label along the line.
    return Offset(
        mid.x + nx * gap - ny * slide,
        mid.y + ny * gap + nx * slide,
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
