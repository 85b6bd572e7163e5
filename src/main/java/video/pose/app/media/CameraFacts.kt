/*
 * Describes one camera's fixed capabilities, which helpers such as records and uprightRotation
 * read to choose sizes, rates and rotations.
 */
package video.pose.app.media

import android.util.Range
import android.util.Size
import kotlin.ranges.IntRange

/**
 * Later fields default to off, absent or empty, so a backend sets only what it knows; a size
 * missing from maxFps counts as 30 in records.
 */
data class CameraFacts(
    val id: String,
    val timestampSource: Int,
    val perFrameControl: Boolean,
    val sensorOrientation: Int,
    // Sizes the encoder can take for this output.
    val encoderSizes: List<Size>,
    // Sizes for the preview feed.
    val viewfinderSizes: List<Size>,
    val fpsRanges: List<Range<Int>>,
    // Whether STREAM_USE_CASE controls are available.
    val streamUseCases: Boolean,
    // CONTROL_ZOOM_RATIO range.
    val zoomMin: Float,
    val zoomMax: Float,
    // Whether AF/AE metering regions can be set on this device.
    val focusRegions: Boolean,
    val front: Boolean = false,
    val flash: Boolean = false,
    val aeLock: Boolean = false,
    val exposureRange: IntRange? = null,
    val exposureStep: Float = 0f,
    // The advertised max fps per encoder size (absent = unknown, treated as 30 by [records]).
    val maxFps: Map<Size, Int> = emptyMap(),
)
