package video.pose.app.ui.calls

import video.pose.app.ui.zoomChips
import video.pose.core.protocol.CameraSettingsApplied

/** Pure math for the camera viewfinder's zoom and tap-to-focus. */
object CallCameraMath {

    /** Effective max zoom: the given value if finite, else 1.0; never below 1.0. */
    fun maxZoom(raw: Float?): Float {
        // NaN or infinite falls back to 1, e.g. null → 1, 0.5 → 1, 4 → 4.
        val r = raw?.takeIf { it.isFinite() } ?: 1f
        return r.coerceAtLeast(1f)
    }

    /** Zoom steps from 1.0 up to the effective max. */
    fun steps(max: Float): List<Float> = zoomChips(1f, maxZoom(max))

    /** Applied camera settings for the given zoom and max zoom. */
    fun applied(zoom: Float, max: Float): CameraSettingsApplied =
        CameraSettingsApplied(zoom, 1f, maxZoom(max))

    /** Live pinch: current × scale, bounded to `[1.0, maxZoom]` (ignores a degenerate scale). */
    fun pinch(zoom: Float, scale: Float, max: Float): Float =
        if (scale.isFinite() && scale > 0f) (zoom * scale).coerceIn(1f, maxZoom(max)) else zoom

    /**
     * Map a tap at view-local (x, y) to coordinates within the visible frame, or null when
     * the tap landed outside it (in a letterbox/pillarbox bar). [contained] = fit overlay,
     * else fill (no inset). The x coordinate is flipped when [mirror] is set.
     * Non-positive box sizes give null.
     */
    fun focusInView(
        x: Float,
        y: Float,
        boxW: Float,
        boxH: Float,
        aspect: Float?,
        contained: Boolean,
        mirror: Boolean,
    ): Pair<Float, Float>? {
        if (boxW <= 0f || boxH <= 0f) return null
        // A cover-scaled preview fills the box, so only a fit that does not cover gets an inset
        // overlay.
        val (overlayW, overlayH) = if (contained && !CallFullScreen.cover(aspect, boxW / boxH)) {
            CallFullScreen.contained(aspect, boxW, boxH)
        } else {
            boxW to boxH
        }
        // Centres the overlay: box 1000×500 with overlay 400×500 gives dx = x − 300.
        val dx = x - (boxW - overlayW) / 2f
        val dy = y - (boxH - overlayH) / 2f
        if (dx < 0f || dy < 0f || dx > overlayW || dy > overlayH) return null
        // Mirroring flips x within the overlay width only; y is unchanged.
        return (if (mirror) overlayW - dx else dx) to dy
    }
}
