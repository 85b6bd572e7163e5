package video.pose.app.album

/** Result of an existence check for one saved comparison row. */
data class SavedComparisonRowCheck(
    val projectId: String,
    val value: SavedComparisonRow?,
    val owner: String? = null,
)
