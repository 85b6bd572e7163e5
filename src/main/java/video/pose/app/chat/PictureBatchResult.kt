/*
 * Carries skipped and failed counts plus a stopped flag, compared by value.
 */
package video.pose.app.chat

data class PictureBatchResult(
    val skipped: Int,
    val failed: Int,
    val stopped: Boolean,
)
