package video.pose.app.media

import android.util.Range
import android.util.Size
import android.view.Surface

/**
 * A capture geometry: the encoder surface a session fills, the optional preview that goes with it,
 * the frame-rate range and an optional output size.
 */
class SessionSpec(
    val encoder: Surface?,
    val viewfinder: Surface?,
    val sensorBase: Boolean,
    val streamUseCases: Boolean,
    val fps: Range<Int>,
    val outputSize: Size? = null,
)
