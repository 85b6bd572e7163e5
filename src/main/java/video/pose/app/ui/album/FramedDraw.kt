package video.pose.app.ui.album

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

/**
 * Where one picture's source frame is drawn on the canvas, and how its slot is turned
 * ([degrees]), levelled ([angle]), scaled ([cover]) and mirrored ([flipH]) about [pivot].
 */
data class FramedDraw(
    val srcOffset: IntOffset,
    val srcSize: IntSize,
    val dstOffset: IntOffset,
    val dstSize: IntSize,
    val degrees: Float,
    val pivot: Offset,
    /** Level correction in degrees, applied after [degrees] and [cover]. */
    val angle: Float = 0f,
    val cover: Float = 1f,
    val flipH: Boolean = false,
) {
    /** The slot's rect centred on the pivot; width and height swap on an odd number of
     *  quarter turns. */
    val shown: Rect
        get() {
            // Rounds to the nearest quarter turn, so 89.6° counts as one turn and 44° as none.
            val turns = (degrees / 90f).roundToInt()
            val swapped = turns % 2 != 0
            val w = if (swapped) dstSize.height else dstSize.width
            val h = if (swapped) dstSize.width else dstSize.height
            return Rect(pivot.x - w / 2f, pivot.y - h / 2f, pivot.x + w / 2f, pivot.y + h / 2f)
        }

    /** Maps `point` from source coordinates into this slot: scaled into the destination,
     *  turned by [degrees] about the pivot, scaled by [cover], turned by [angle] and mirrored
     *  horizontally when [flipH] is set. */
    fun slotOf(point: Offset): Offset {
        // Scales linearly from source to destination: with a source width of 200, a destination
        // width of 100 and a point 50 past srcOffset, px lands 25 past dstOffset. srcSize must be
        // non-zero.
        val px = dstOffset.x + (point.x - srcOffset.x) * dstSize.width.toFloat() / srcSize.width
        val py = dstOffset.y + (point.y - srcOffset.y) * dstSize.height.toFloat() / srcSize.height
        // Works relative to the pivot so both turns and the cover scale happen about it.
        val p = turn(Offset(px - pivot.x, py - pivot.y), degrees)
        val q = turn(Offset(p.x * cover, p.y * cover), angle)
        // Mirroring comes last, so it is about the vertical line through the pivot.
        val qx = if (flipH) -q.x else q.x
        return Offset(pivot.x + qx, pivot.y + q.y)
    }

    private fun turn(v: Offset, clockwise: Float): Offset {
        // Returns v unchanged, free of cos/sin rounding.
        if (clockwise == 0f) return v
        val r = Math.toRadians(clockwise.toDouble())
        val c = kotlin.math.cos(r).toFloat()
        val s = kotlin.math.sin(r).toFloat()
        return Offset(v.x * c - v.y * s, v.x * s + v.y * c)
    }
}
