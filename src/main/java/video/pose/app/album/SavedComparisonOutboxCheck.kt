package video.pose.app.album

internal data class SavedComparisonOutboxCheck(
    val projectId: String,
    val value: SavedComparisonOutboxRow?,
    val owner: String? = null,
)
