package video.pose.app.album

/** A tombstone with no media descriptor. */
data class SavedComparisonTombstone(
    val id: String,
    val revision: Long,
    val title: String?,
    val pending: Boolean,
    val refusal: String?,
)
