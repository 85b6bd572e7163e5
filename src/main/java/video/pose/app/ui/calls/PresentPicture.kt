package video.pose.app.ui.calls

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.math.min
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import kotlin.ranges.coerceAtLeast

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

/**
 * Flag for content that shows the presented picture only; false unless provided.
 */
val LocalPresentPictureOnly = compositionLocalOf { false }

/**
 * The [PresentPicture] that layouts report their bounds to. Null where none is provided, and the
 * modifiers below then leave the modifier unchanged.
 */
val LocalPresentPicture = compositionLocalOf<PresentPicture?> { null }

/**
 * Reports the modified layout as the picture to the [PresentPicture] in scope, with the image's
 * [aspect] ratio if known. Without one it does nothing. On dispose the picture's bounds are
 * cleared.
 */
@Composable
fun Modifier.presentPictureBounds(aspect: Float? = null): Modifier {
    val presentPicture = LocalPresentPicture.current ?: return this
    DisposableEffect(presentPicture) {
        // Only bounds is reset here; area keeps its last value.
        onDispose { presentPicture.bounds = null }
    }
    return onGloballyPositioned { presentPicture.picture(it, aspect) }
}

/**
 * Reports the modified layout's bounds to the [PresentPicture] in scope as a floating part, keyed
 * per call site and stored with [obstacle]. [localRect], in the layout's own coordinates, narrows
 * the reported bounds. Without a [PresentPicture] it does nothing. On dispose the part is removed.
 */
@Composable
fun Modifier.presentFloatingBounds(obstacle: Boolean, localRect: Rect? = null): Modifier {
    val presentPicture = LocalPresentPicture.current ?: return this
    // Remembered so the key stays stable across recompositions and differs between call sites.
    val key = remember { Any() }
    DisposableEffect(presentPicture, key) {
        onDispose { presentPicture.floating(key, null, obstacle) }
    }
    // The last placed coordinates, so every commit reports the part again with the current
    // arguments.
    val placed = remember { arrayOfNulls<LayoutCoordinates>(1) }
    // A recomposition that changes only obstacle or localRect may not cause a new placement
    // callback, so the stored values are refreshed here.
    SideEffect { placed[0]?.let { presentPicture.floating(key, it, obstacle, localRect) } }
    // A plain remembered array, so storing the coordinates never triggers recomposition.
    return onGloballyPositioned { placed[0] = it; presentPicture.floating(key, it, obstacle, localRect) }
}

/** The portion of a (scaled, translated) layout of [width]x[height] showing the fitted picture. */
fun presentVisiblePicture(
    width: Float, height: Float, fitWidth: Float, fitHeight: Float, scale: Float, x: Float, y: Float,
): Rect {
    // Example: a 1000x600 layout, fit 800x450, scale 1, x 300 and y 0 gives centre (800, 300) and
    // Rect(400, 75, 1000, 525) after clipping the right edge.
    val cx = width / 2 + x
    val cy = height / 2 + y
    return Rect(
        cx - fitWidth * scale / 2,
        cy - fitHeight * scale / 2,
        cx + fitWidth * scale / 2,
        cy + fitHeight * scale / 2,
    ).intersect(Rect(0f, 0f, width, height))
}

/**
 * Pads the modified layout clear of the occupied rectangle: at the end when it lies right of the
 * area's centre, otherwise at the start. Unchanged while either rectangle is unknown.
 */
@Composable
fun Modifier.presentSafeOverlay(): Modifier {
    val presentPicture = LocalPresentPicture.current ?: return this
    val occupied = presentPicture.occupied ?: return this
    val area = presentPicture.area ?: return this
    val density = LocalDensity.current
    // Reading the state-backed occupied and area here recomposes this modifier when either
    // changes.
    return if (occupied.center.x > area.center.x) {
        // The clamp keeps the padding non-negative, as Modifier.padding rejects negative values;
        // area 0..1000 with occupied 700..950 gives 300 px of end padding.
        val endDp = with(density) { (area.right - occupied.left).coerceAtLeast(0f).toDp() }
        then(Modifier.padding(end = endDp))
    } else {
        val startDp = with(density) { (occupied.right - area.left).coerceAtLeast(0f).toDp() }
        then(Modifier.padding(start = startDp))
    }
}
