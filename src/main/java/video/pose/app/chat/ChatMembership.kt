/*
 * Immutable value for one group membership; fields after personName are optional and default to
 * null, 0L or false.
 */
package video.pose.app.chat

data class ChatMembership(
    val group: String,
    val role: String,
    val personName: String?,
    val groupName: String? = null,
    val latestSeq: Long = 0L,
    val ownerLabel: String? = null,
    val archived: Boolean = false,
    val hidden: Boolean = false,
)
