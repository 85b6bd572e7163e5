package video.pose.app.chat

/**
 * Result of a group-create attempt. Only [Created] confirms that the group exists;
 * the other results report why no group is known to have been created.
 */
sealed interface CreateAnswer {
    /** The server confirmed creation of [state]. */
    data class Created(val state: ChatGroupState) : CreateAnswer

    /** Server-confirmed deletion, optionally carrying the updated memberships. */
    data class Deleted(val memberships: List<ChatMembership>? = null) : CreateAnswer

    /** The requested group name was rejected. */
    object InvalidName : CreateAnswer

    /** The client is at its group limit. */
    object Limit : CreateAnswer

    /** The client is signed out. */
    object NeedAccount : CreateAnswer

    /** Required network transport was unavailable. */
    object NeedNetwork : CreateAnswer

    /** Reused request id with a different name. */
    object RequestConflict : CreateAnswer

    /** Requested, but the outcome is unknown. */
    object Unavailable : CreateAnswer
}
