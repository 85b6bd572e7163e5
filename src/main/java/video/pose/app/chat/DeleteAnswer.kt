/*
 * Outcomes of a group delete: success carries the group, the selected group if any, and
 * memberships; Unavailable carries a status.
 */
package video.pose.app.chat

sealed interface DeleteAnswer {
    data class Deleted(
        val group: String,
        val selected: String?,
        val memberships: List<ChatMembership>
    ) : DeleteAnswer

    object NotArchived : DeleteAnswer

    object NotMember : DeleteAnswer

    object NotOwner : DeleteAnswer

    data class Unavailable(
        val status: Int
    ) : DeleteAnswer
}
