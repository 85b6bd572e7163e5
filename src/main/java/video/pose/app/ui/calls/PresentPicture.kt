package video.pose.app.ui.calls

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.math.min

/**
 * Geometry of the presented picture, shared through [LocalPresentPicture].
 */
class PresentPicture {
    /** Presentation progress; null while unset. */
    var progress: Float? by mutableStateOf(null)

    /**
     * Rectangle the picture occupies, in the page's coordinates.
     */
    var occupied: Rect? by mutableStateOf(null)

    /**
     * Rectangle the fitted image occupies, in the page's coordinates.
     */
    var bounds: Rect? by mutableStateOf(null)

    /**
     * Bounding box of the picture layout, in the page's coordinates.
     */
    var area: Rect? by mutableStateOf(null)

    /**
     * Bounds of the floating parts, in the page's coordinates, by key and each with its obstacle
     * flag.
     */
    var floatingBounds: Map<Any, Pair<Rect, Boolean>> by mutableStateOf(emptyMap())

    /**
     * Passing null coordinates, or calling before the page is attached, removes the entry for key
     * instead of storing one.
     */
    fun floating(key: Any, coordinates: LayoutCoordinates?, obstacle: Boolean, localRect: Rect? = null) {
        val current = page?.takeIf { it.isAttached }
        val rect = coordinates
            ?.takeIf { current != null && it.isAttached }
            ?.let { c ->
                current!!.localBoundingBoxOf(c, false).let { all ->
                    // localRect, given in the part's own coordinates, narrows the part's bounds.
                    localRect?.let { local ->
                        Rect(
                            current.localPositionOf(c, local.topLeft),
                            current.localPositionOf(c, local.bottomRight),
                        ).intersect(all)
                    } ?: all
                }
            }
        // The map is replaced rather than mutated so that the state holder sees a new value and
        // readers recompose.
        floatingBounds = if (rect == null) floatingBounds - key else floatingBounds + (key to (rect to obstacle))
    }

    var page: LayoutCoordinates? = null
    private var aspect: Float? = null
    fun page(value: LayoutCoordinates) { page = value; update() }
    fun picture(value: LayoutCoordinates, aspect: Float?) {
        picture = value
        this.aspect = aspect
        update()
    }

    private var picture: LayoutCoordinates? = null

    private fun update() {
        // Until both page and picture are attached, area and bounds keep their previous values.
        val current = page?.takeIf { it.isAttached } ?: return
        val raw = picture?.takeIf { it.isAttached } ?: return
        val bounds = current.localBoundingBoxOf(raw, false)
        area = bounds
        // With a known aspect ratio the image is fitted, centred, inside the picture's box.
        val ratio = aspect?.takeIf { it.isFinite() && it > 0 }
        this.bounds = if (ratio == null) bounds else {
            // Example: a 400x300 box with ratio 16/9 gives width min(400, 533.3) = 400 and height
            // 225, centred so top is 37.5.
            val width = min(bounds.width, bounds.height * ratio)
            val height = width / ratio
            val center = bounds.center
            Rect(
                center.x - width / 2,
                center.y - height / 2,
                center.x + width / 2,
                center.y + height / 2,
            )
        }
    }
}
