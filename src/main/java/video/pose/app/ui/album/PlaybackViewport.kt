package video.pose.app.ui.album

import kotlin.ranges.coerceIn

/**
 * The in-player zoom viewport: pure transform math for pinch-to-zoom and pan,
 * kept free of Compose/Player types.
 */
data class PlaybackViewport(
    val scale: Float = 1f,
    val x: Float = 0f,
    val y: Float = 0f,
) {
    /**
     * Apply a pinch `zoomChange`/`panChange` gesture.
     *
     * @param width / [height] the viewport size.
     * @param canvasWidth / [canvasHeight] the rect the scaled content spans;
     *   defaults to the viewport. Pan bounds come from [panLimit] on these.
     * - The gesture is anchored at ([pivotX], [pivotY]), so zooming keeps the
     *   point under the pivot fixed. Defaults `0f` keep the centred anchor.
     * - Scale is clamped to [1, 6]: 1 releases the transform back to the exact
     *   identity PlaybackViewport(). Accumulated pan is re-clamped on every
     *   call so the view can never drift off the content.
     */
    fun transform(
        zoom: Float,
        panX: Float,
        panY: Float,
        width: Float,
        height: Float,
        canvasWidth: Float = width,
        canvasHeight: Float = height,
        pivotX: Float = 0f,
        pivotY: Float = 0f,
    ): PlaybackViewport {
        // Scale 2 with zoom 0.4 gives 0.8, which clamps up to 1; scale 4 with zoom 2 gives 8,
        // which clamps down to 6.
        val next = (scale * zoom).coerceIn(1f, 6f)
        // The early return also zeroes the pan, so no stale offset survives a zoom back out.
        if (next == 1f) return PlaybackViewport()
        // Limits use the new scale, not the current one, so the bounds match the zoom being
        // applied.
        val maxX = panLimit(width, canvasWidth, next)
        val maxY = panLimit(height, canvasHeight, next)
        // Rescale the offset from the pivot by the scale ratio (next / scale)
        // so the point under the pivot stays put, then add the gesture pan.
        val ratio = next / scale
        // Example: pivot 100, x 20, ratio 1.5 gives 100 + (-80 × 1.5) = -20, then the pan is added
        // and the result clamped.
        return PlaybackViewport(
            next,
            (pivotX + (x - pivotX) * ratio + panX).coerceIn(-maxX, maxX),
            (pivotY + (y - pivotY) * ratio + panY).coerceIn(-maxY, maxY),
        )
    }
}
