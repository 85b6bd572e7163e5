/*
 * Pairs a required device id with an account id that may be null.
 */
package video.pose.app.album.threads

data class ThreadMention(
    val deviceId: String,
    val accountId: String?,
)
