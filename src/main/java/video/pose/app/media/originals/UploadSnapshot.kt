/*
 * Immutable upload status: four counts, an optional reason, optional retrying text, and a paused
 * flag that defaults to false.
 */
package video.pose.app.media.originals

data class UploadSnapshot(
    val runnable: Long,
    val needsAttention: Long,
    val verified: Long,
    val unreceipted: Long,
    val reason: String?,
    val retrying: String? = null,
    val paused: Boolean = false,
)
