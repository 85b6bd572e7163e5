/*
 * Holds one stream's retention proof and state, with confirmation and check times in milliseconds.
 */
package video.pose.app.album

data class MediaRetentionRow(
    val streamId: String,
    val proof: String,
    val state: String,
    val confirmedAtMs: Long?,
    val checkedAtMs: Long,
)
