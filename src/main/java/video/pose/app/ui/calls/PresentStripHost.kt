package video.pose.app.ui.calls

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

/**
 * Layout state shared with the presentation strip: [occupied] is the region
 * taken by the panel (null when none), [area] the stage viewport, and
 * [stageWidth]/[stageHeight] the stage size.
 */
class PresentStripHost {
    /**
     * Backed by snapshot state, so composables reading these recompose on change.
     */
    var occupied: Rect? by mutableStateOf(null)
    var area: Rect? by mutableStateOf(null)
    /**
     * Both sizes stay 0 until assigned.
     */
    var stageWidth: Float by mutableStateOf(0f)
    var stageHeight: Float by mutableStateOf(0f)
}
