package video.pose.app.chat

// Outcome of a chat request: a value, unavailable, or a notice that the group
// changed (with fresh memberships and an optional code).
sealed interface ChatAnswer<out T> {
    /**
     * Typed as Nothing, so it fits any ChatAnswer<T> without carrying a value.
     */
    object Unavailable : ChatAnswer<Nothing>
    data class Value<T>(val value: T) : ChatAnswer<T>
    data class GroupChanged(
        val memberships: List<ChatMembership>? = null,
        val code: String? = null,
    ) : ChatAnswer<Nothing>
}
