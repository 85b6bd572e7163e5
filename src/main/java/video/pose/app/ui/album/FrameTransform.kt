package video.pose.app.ui.album

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import video.pose.app.album.CropRect

/**
 * The displayed frame placed over the box — the crop, turned by the
 * rotation, centred and fitted in the box. One transform for the media
 * content and every crop drawn over it.
 */
class FrameTransform(
    val boxWidth: Float,
    val boxHeight: Float,
    val rect: ContentRect,
    val rotation: Int,
    crop: CropRect?,
) {
    val crop: CropRect = crop ?: CropRect.WHOLE

    /**
     * Crop fields are thousandths of the content rect. For example, leftK 250 and widthK 500 put
     * the centre at half the rect's width.
     */
    private val centreX = rect.left + (this.crop.leftK + this.crop.widthK / 2f) / 1000f * rect.width
    private val centreY = rect.top + (this.crop.topK + this.crop.heightK / 2f) / 1000f * rect.height
    /**
     * Odd quarter turns swap the crop's shown width and height.
     */
    private val turned = rotation % 2 == 1
    private val cropWidth = this.crop.widthK / 1000f * rect.width
    private val cropHeight = this.crop.heightK / 1000f * rect.height
    private val shownWidth = if (turned) cropHeight else cropWidth
    private val shownHeight = if (turned) cropWidth else cropHeight
    /**
     * An empty crop or rect falls back to scale 1 rather than dividing by zero.
     */
    val scale = if (shownWidth > 0f && shownHeight > 0f)
        minOf(boxWidth / shownWidth, boxHeight / shownHeight) else 1f
    /**
     * Moves the crop centre onto the box centre, scaled and turned the same way [toScreen] maps
     * it.
     */
    private val shift = turn(-(centreX - boxWidth / 2f) * scale,
        -(centreY - boxHeight / 2f) * scale, rotation)

    /** The layer placement for the graphicsLayer block: translation … */
    val translationX get() = shift.x
    val translationY get() = shift.y

    /** … size … */
    val width get() = shownWidth * scale
    val height get() = shownHeight * scale

    /** … and the quarter turns. */
    val rotationZ get() = rotation * 90f

    /** Layer pixels to screen. */
    fun toScreen(x: Float, y: Float): Offset {
        val turned = turn((x - centreX) * scale, (y - centreY) * scale, rotation)
        return Offset(boxWidth / 2f + turned.x, boxHeight / 2f + turned.y)
    }

    /** Screen to layer pixels: [toScreen] run back. */
    fun toLayer(x: Float, y: Float): Offset {
        // Undoes [toScreen] in reverse order: unscale, then turn back. For example, rotation 1 is
        // undone by 3 quarters.
        val back = turn((x - boxWidth / 2f) / scale, (y - boxHeight / 2f) / scale,
            (4 - rotation) % 4)
        return Offset(centreX + back.x, centreY + back.y)
    }

    fun contentToScreen(nx: Int, ny: Int): Offset =
        toScreen(rect.left + nx / 1000f * rect.width, rect.top + ny / 1000f * rect.height)

    /** A 0..1000 box in source-content space, on screen. */
    fun screenRect(part: CropRect): Rect {
        val a = contentToScreen(part.leftK, part.topK)
        val b = contentToScreen(part.leftK + part.widthK, part.topK + part.heightK)
        return Rect(minOf(a.x, b.x), minOf(a.y, b.y), maxOf(a.x, b.x), maxOf(a.y, b.y))
    }

    /**
     * This is in displayed orientation, so it is inverted when turned. An empty rect gives 1.
     */
    val pictureAspect: Float get() = if (rect.height <= 0f || rect.width <= 0f) 1f
    else if (turned) rect.height / rect.width else rect.width / rect.height

    companion object {
        /**
         * This normalises negative turns, so -1 becomes 3. With y pointing down, case 1 is
         * clockwise: (1, 0) goes to (0, 1).
         */
        fun turn(x: Float, y: Float, quarters: Int): Offset = when ((quarters % 4 + 4) % 4) {
            1 -> Offset(-y, x)
            2 -> Offset(-x, -y)
            3 -> Offset(y, -x)
            else -> Offset(x, y)
        }
    }
}

/** The rule-of-thirds grid over [visible]: two vertical lines, then two horizontal, each as its two ends. */
fun thirdsLines(visible: Rect): List<Pair<Offset, Offset>> = listOf(1f / 3, 2f / 3).flatMap { f ->
    val x = visible.left + visible.width * f
    val y = visible.top + visible.height * f
    listOf(Offset(x, visible.top) to Offset(x, visible.bottom), Offset(visible.left, y) to Offset(visible.right, y))
}.sortedBy { if (it.first.x == it.second.x) 0 else 1 }
