/*
 * Carries a revision, a deleted flag and a title and descriptor that may each be null.
 */
package video.pose.app.album

data class SavedComparisonConflict(
    val revision: Long,
    val deleted: Boolean,
    val title: String?,
    val descriptor: ComparisonDescriptor?,
)
