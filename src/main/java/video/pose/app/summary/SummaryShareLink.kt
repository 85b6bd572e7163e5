/*
 * Pairs a share token with its URL; created defaults to false when not given.
 */
package video.pose.app.summary

data class SummaryShareLink(
    val token: String,
    val url: String,
    val created: Boolean = false,
)
