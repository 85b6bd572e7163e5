package video.pose.app.summary

/**
 * One page of the chat thread: its [turns], whether the chat is [enabled], the [next] page
 * cursor and the display-name [aliases] applied to the chat's text.
 */
data class ChatThreadPage(
    val enabled: Boolean,
    val turns: List<ChatTurn>,
    val next: String?,
    val aliases: List<ChatAlias> = emptyList(),
)
