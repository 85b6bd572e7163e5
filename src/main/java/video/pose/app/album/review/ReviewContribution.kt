/*
 * Pairs a camera id with a flag saying whether it is ready.
 */
package video.pose.app.album.review

data class ReviewContribution(
    val cameraId: String,
    val ready: Boolean,
)
