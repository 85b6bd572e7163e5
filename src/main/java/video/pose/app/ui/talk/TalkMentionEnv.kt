package video.pose.app.ui.talk

/**
 * Defaults let callers omit any field: no name resolves and taps do nothing.
 */
data class TalkMentionEnv(
    val selfId: String = "",
    val nameOf: (String) -> String? = { null },
    val onOpenCard: (String) -> Unit = {},
    val onAvatarMenu: (String) -> Unit = {},
)
