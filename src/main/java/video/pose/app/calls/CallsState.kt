package video.pose.app.calls

/** Inbox state with lookup helpers over its items. */
data class CallsState(
    val items: List<CallInboxItem> = emptyList(),
    /** Whether the inbox has loaded. */
    val loaded: Boolean = false,
    val serverTime: Long = 0L,
) {
    /**
     * Only the first live call in the group is returned; null when none is live.
     */
    fun liveIn(group: String): CallInboxItem? =
        items.firstOrNull { it.call.group == group && it.call.live }

    /**
     * First item with that id, or null.
     */
    fun byId(callId: String): CallInboxItem? =
        items.find { it.call.callId == callId }

    /** Live calls whose ring hasn't expired by [now]. */
    fun ringing(now: Long): List<CallInboxItem> =
        items.filter { it.ring != null && it.call.live && it.ring.expiresAt > now }
}
