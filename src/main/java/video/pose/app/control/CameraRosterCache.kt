package video.pose.app.control

import video.pose.app.chat.ChatGroupState

// Camera roster cache; mutations carry the ticket they were issued under.
interface CameraRosterCache {
    suspend fun adopt(state: ChatGroupState, ticket: Long): CameraRosterRefresher.Outcome
    /**
     * This is the value a caller reads first and then passes unchanged to adopt, retainOnly or
     * revoke.
     */
    fun ticket(): Long

    // Keep only the given groups, or revoke the given groups with a reason.
    suspend fun retainOnly(groups: Set<String>, ticket: Long)
    suspend fun revoke(groups: Set<String>, ticket: Long, reason: String)

    // Per-group refresh timestamps.
    fun refreshedAt(): Map<String, Long>
}
