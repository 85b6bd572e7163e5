package video.pose.app.album

/**
 * One entry of the feed: a project's revision, or its deletion.
 */
data class FeedItem(
    val seq: Long,
    val projectId: String,
    val revision: Long,
    val deleted: Boolean,
    val title: String?,
    val descriptorJson: String?,
    val updatedAtMs: Long,
    val receipt: ComparisonRetirementReceipt? = null,
)
