package video.pose.app.chat

import video.pose.app.ui.t

/**
 * What a conversation notification shows; [title] names it in the shade.
 */
data class TalkNotifyPost(
    /** The conversation's tail lines. */
    val lines: List<TalkNotifyLine>,
    /** Highest message seq this notification is built from — its dismissal key. */
    val atMostSeq: Long,
    /** Post without sound or pop-up (still in the shade). */
    val silent: Boolean,
    /** The conversation's name, shown as the notification's title. */
    val title: String = t("Chat", "聊天"),
)
