/*
 * Immutable snapshot of one chat group with the caller's member entry, roster lists, invite
 * details and archive state.
 */
package video.pose.app.chat

/**
 * Former defaults to empty; invite and archive fields may be null.
 */
data class ChatGroupState(
    val group: String,
    val generation: Long,
    val me: ChatMember,
    val members: List<ChatMember>,
    val memberships: List<ChatMembership>,
    val inviteCode: String?,
    val inviteExpiresAt: Long?,
    val rosterAt: Long,
    val former: List<ChatFormer> = emptyList(),
    val name: String? = null,
    val ownerLabel: String? = null,
    val inviteToken: String? = null,
    val archived: Boolean = false,
    val archivedAt: Long? = null,
    val hidden: Boolean = false,
    /** Shareable invitation link. */
    val inviteUrl: String? = null,
)
