package video.pose.app.ui.calls

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import video.pose.app.ui.FocusMark

/** Camera zoom, torch and focus, sent through [send] as (kind, first, second). */
class CameraControlHandle(
    val front: Boolean,
    val send: (Int, Float, Float) -> Unit,
    val maxZoom: Float = 1f,
) {
    /** 1f = no zoom. */
    var zoom by mutableFloatStateOf(1f)
    /** The torch lamp. */
    var torch by mutableStateOf(false)
    /** The last focus mark ([FocusMark] ids distinguish taps). */
    var focus by mutableStateOf<FocusMark?>(null)
    /**
     * Rises on every tap, so two taps on the same spot still give FocusMarks with different ids.
     */
    private var marks = 0L

    /** Zooms to [z], clamped; sends only when the level changes. */
    fun zoomTo(z: Float) {
        // The upper bound comes from CallCameraMath.maxZoom(maxZoom); for example z = 0.5f becomes
        // 1f, and coerceIn throws if that bound is below 1f.
        val v = z.coerceIn(1f, CallCameraMath.maxZoom(maxZoom))
        if (v != zoom) {
            zoom = v
            // 1 = zoom
            send(1, v, 0f)
        }
    }

    fun toggleTorch() {
        // The state flips locally first, and the send then carries the new state as 1f or 0f.
        torch = !torch
        // 2 = torch
        send(2, if (torch) 1f else 0f, 0f)
    }

    /** Marks focus at [at] and sends the [view] point; always sent, even
     * for the same spot again. */
    fun focusAt(at: Offset, view: Pair<Float, Float>) {
        marks += 1
        focus = FocusMark(at, false, marks)
        // 3 = focus
        send(3, view.first, view.second)
    }
}
