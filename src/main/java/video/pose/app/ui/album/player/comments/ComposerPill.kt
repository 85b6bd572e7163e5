package video.pose.app.ui.album.player.comments

import video.pose.app.ui.t

/**
 * Declaration order sets the ordinals: MARK is 0 and SEND is 1.
 */
enum class ComposerPill {
    MARK, SEND;

    /** The word the send pill shows. */
    val label: String get() = if (this == MARK) t("Mark", "标记") else t("Send", "发送")
}
