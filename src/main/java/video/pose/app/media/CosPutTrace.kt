/*
 * Records one put's byte count, queue and request milliseconds, and outcome text.
 */
package video.pose.app.media

data class CosPutTrace(
    val bytes: Int,
    val queueMs: Long,
    val requestMs: Long,
    val outcome: String,
)
