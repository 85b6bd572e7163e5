/*
 * Describes one capture request: the outputs it targets, the fps range, zoom, an optional focus
 * point, and flags for trigger, torch, AE lock and exposure.
 */
package video.pose.app.media

import android.util.Range

/** Per-request capture settings. */
class RequestSpec(
    val tag: Any?,
    val encoder: Boolean,
    val viewfinder: Boolean,
    val fps: Range<Int>,
    val zoom: Float,
    val focus: Pair<Float, Float>?,
    val trigger: Trigger = Trigger.NONE,
    val torch: Boolean = false,
    val aeLock: Boolean = false,
    val exposure: Int = 0,
) {
    enum class Trigger { NONE, START, CANCEL }
}
