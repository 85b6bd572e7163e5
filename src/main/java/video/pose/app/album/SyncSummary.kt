/*
 * Sync snapshot of sequence numbers and counts; every field may be null, and both head values
 * default to null.
 */
package video.pose.app.album

data class SyncSummary(
    val libraryScope: String?,
    val librarySeq: Long?,
    val folders: Int?,
    val members: Int?,
    val marksSeq: Long?,
    val marksLive: Int?,
    val metadataSeq: Long?,
    val runCount: Int?,
    val marksHead: Long? = null,
    val metadataHead: Long? = null,
)
