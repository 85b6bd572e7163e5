/*
 * Holds a picture's zoom scale and pan offset as Compose state, so composables reading them redraw
 * when they change. Callers report the viewport and picture sizes, then drive pinch, double-tap
 * and drag through zoomBy, scaleTo, toggle and panBy. Every offset those methods, and the size
 * setters, store passes through clamp, which works out how big the picture is drawn and limits the
 * offset to half of the overhang on each axis. Any result at scale 1 or below is forced back to a
 * zero offset.
 */
package video.pose.app.ui.talk

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Zoom and pan state for a shown picture. The pan offset is kept inside
 * the bounds of the picture as drawn at the current scale.
 */
internal class PictureZoom {
    var scale by mutableFloatStateOf(1f)
        private set
    var offset by mutableStateOf(Offset.Zero)
        private set
    /**
     * Both sizes start at zero, and clamp returns a zero offset until a non-zero viewport is set.
     */
    private var viewport = IntSize.Zero
    private var content = IntSize.Zero

    /**
     * The small margin above 1 keeps a scale left a hair over 1 by float rounding from counting as
     * zoomed.
     */
    val zoomed: Boolean get() = scale > 1.001f
    val stateDescription: String get() = "${(scale * 100).roundToInt()}%"

    fun setViewport(viewport: IntSize) {
        this.viewport = viewport
        offset = clamp(offset)
    }

    fun setContent(content: IntSize) {
        this.content = content
        offset = clamp(offset)
    }

    fun reset() {
        scale = 1f
        offset = Offset.Zero
    }

    fun zoomBy(
        factor: Float,
        focus: Offset,
        pan: Offset = Offset.Zero,
    ) {
        // Rejects NaN, infinite, zero and negative factors before they reach the scale.
        if (!factor.isFinite() || factor <= 0f) return
        scaleTo(scale * factor, focus, pan)
    }

    fun scaleTo(
        next: Float,
        focus: Offset,
        pan: Offset = Offset.Zero,
    ) {
        // For example, at scale 4 a factor of 2 asks for 8, which is cut to MAX_SCALE 5, so ratio
        // below is 1.25, not 2.
        val clamped = next.coerceIn(1f, MAX_SCALE)
        // At a limit, such as pinching further at scale 5, only the pan is applied.
        if (clamped == scale) {
            offset = clamp(offset + pan)
            return
        }
        // Keep the point under the focus fixed while the scale changes.
        val ratio = clamped / scale
        val focused =
            Offset(
                x = focus.x - (focus.x - offset.x) * ratio,
                y = focus.y - (focus.y - offset.y) * ratio,
            ) + pan
        scale = clamped
        offset = if (clamped <= 1f) Offset.Zero else clamp(focused)
    }

    fun toggle(focus: Offset) {
        if (zoomed) reset() else scaleTo(DOUBLE_TAP_SCALE, focus)
    }

    fun panBy(delta: Offset): Boolean {
        if (!zoomed) return false
        val next = clamp(offset + delta)
        // False when clamp leaves the offset unchanged, such as at an edge, so the caller can tell
        // the drag had no effect.
        if (next == offset) return false
        offset = next
        return true
    }

    private fun clamp(offset: Offset): Offset {
        if (scale <= 1f || viewport.width == 0 || viewport.height == 0) return Offset.Zero
        // fit is the factor that fits the whole picture in the viewport; it is 1 until the picture
        // has both sizes above zero.
        val fit =
            min(
                viewport.width.toFloat() / max(content.width, 1),
                viewport.height.toFloat() / max(content.height, 1),
            ).takeIf { content.width > 0 && content.height > 0 } ?: 1f
        val renderedWidth = max(content.width, 1) * fit * scale
        val renderedHeight = max(content.height, 1) * fit * scale
        // Example: viewport 1000x500, picture 2000x1000, scale 2: fit 0.5, drawn 2000x1000, so
        // maxX 500 and maxY 250.
        val maxX = max((renderedWidth - viewport.width) / 2f, 0f)
        val maxY = max((renderedHeight - viewport.height) / 2f, 0f)
        return Offset(
            x = offset.x.coerceIn(-maxX, maxX),
            y = offset.y.coerceIn(-maxY, maxY),
        )
    }

    private companion object {
        const val MAX_SCALE = 5f
        const val DOUBLE_TAP_SCALE = 2.5f
    }
}
