/*
 * Immutable view of a watch sync, with its participants and self id.
 */
package video.pose.app.album

/**
 * syncEpoch is fixed at construction and is 0 without a sync; copy() keeps it even when sync
 * changes.
 */
data class SyncView(
    val sync: WatchSync? = null,
    val participants: List<SyncParticipant> = emptyList(),
    val self: String? = null,
    val syncEpoch: Long = sync?.epoch ?: 0L,
) {
    /**
     * First match wins; null when no participant has that id.
     */
    fun participant(id: String): SyncParticipant? = participants.firstOrNull { it.id == id }
}
