/*
 * Holds one call layout's render surface and settings, and judges through valid whether they fall
 * within accepted bounds.
 */
package video.pose.app.calls

import android.view.Surface

/** One selected device-rendered layout presented on the caller's framework display. */
data class CallRenderTarget(
    val id: Long,
    val surface: Surface?,
    val width: Int = 0,
    val height: Int = 0,
    val density: Int = 160,
    val uids: List<Int> = emptyList(),
    val big: Int? = null,
    val cameraMain: Boolean = false,
    val presentationCorner: String = "BOTTOM_END",
) {
    /**
     * The pixel count is multiplied as Long, so 1280x720 (exactly the 921,600 cap) passes while
     * 1280x1280 fails; duplicate uids also fail.
     */
    val valid: Boolean
        get() = id > 0 && surface != null &&
            width in 1..1280 &&
            height in 1..1280 &&
            width.toLong() * height <= 921_600L &&
            density in 72..640 &&
            uids.size in 1..12 &&
            uids.distinct() == uids
}
