package video.pose.app.chat

/**
 * The outcome of resolving a group invite:
 *
 *  - unavailable: no invite could be produced.
 *  - refused: the request was refused.
 *  - archived: the group was archived.
 *  - value: the [group], its [code], and optionally a token and its URL.
 */
sealed interface GroupInviteAnswer {
    object Unavailable : GroupInviteAnswer
    object Refused : GroupInviteAnswer
    object Archived : GroupInviteAnswer

    /**
     * The token is redacted even when null. The URL prints as null only when it is absent, so logs
     * show whether one exists.
     */
    data class Value(
        val group: String,
        val code: String,
        val token: String?,
        val url: String?,
    ) : GroupInviteAnswer {
        // The token and URL are secret material and are never printed.
        override fun toString(): String =
            "Value(group=$group, code=$code, token=<redacted>, url=${if (url == null) "null" else "<redacted>"})"
    }
}
