package video.pose.app.ui.album

import androidx.compose.ui.geometry.Offset
import kotlin.math.hypot
import video.pose.app.album.MarkDrawing

/** Content-box unit -> overlay coords. */
fun contentToLayer(nx: Int, ny: Int, rect: ContentRect): Offset = Offset(
    rect.left + nx / 1000f * rect.width,
    rect.top + ny / 1000f * rect.height,
)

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
