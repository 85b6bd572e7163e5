package video.pose.app.album

/**
 * Full current persisted comparison row, including any pending conflict copy.
 */
data class SavedComparisonRow(
    val owner: String,
    val projectId: String,
    val accountId: String,
    val accountEpoch: Long,
    val serverRevision: Long,
    val localRevision: Long,
    val title: String,
    val descriptorJson: String,
    val createdAtMs: Long,
    val updatedAtMs: Long,
    val deleted: Boolean = false,
    val dirty: Boolean = false,
    val conflictRevision: Long = 0L,
    val conflictTitle: String? = null,
    val conflictDescriptorJson: String? = null,
    val conflictDeleted: Boolean = false,
    val refusal: String? = null,
    val seq: Long = 0,
)
