/*
 * Gives one part's URL and millisecond expiry, plus a ciphertext SHA-256 that may be null.
 */
package video.pose.app.chat.files

data class FileReadUrl(
    val index: Int,
    val url: String,
    val expiresAtMs: Long,
    val ctSha256: String?,
)
