package video.pose.app.album.threads

/**
 * The author of a thread row: the originating device, the linked account and a display name.
 */

data class ThreadAuthor(
    /** Origin device; null when unknown. */
    val deviceId: String?,
    /** Account linked to the device, when known. */
    val accountId: String?,
    /** Display name for the author; null when none is usable. */
    val displayName: String?,
)
