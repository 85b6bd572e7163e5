/*
 * Holds one numbered part's URL, the headers to send with it, and an expiry time in milliseconds.
 */
package video.pose.app.chat.files

data class FileGrant(
    val index: Int,
    val url: String,
    val headers: Map<String, String>,
    val expiresAtMs: Long,
)
