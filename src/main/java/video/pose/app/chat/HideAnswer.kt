package video.pose.app.chat

/**
 * The answer to a request to hide or show a group:
 *
 *  - [Done] carries the group, its new hidden state, the selected group and
 *    the resulting memberships.
 *  - [Failed] carries the status and an optional error code.
 *  - [LastVisible], [Offline] and [NotMember] are refusals without payload.
 */
interface HideAnswer {
    /**
     * HideAnswer is not sealed, so a when over these answers needs an else branch.
     */
    data class Done(
        val group: String,
        val hidden: Boolean,
        val selected: String?,
        val memberships: List<ChatMembership>,
    ) : HideAnswer
    data class Failed(val status: Int, val code: String?) : HideAnswer
    object LastVisible : HideAnswer
    object Offline : HideAnswer
    object NotMember : HideAnswer
}
