package video.pose.app.ui.talk

import androidx.compose.runtime.compositionLocalOf

/**
 * Defaults let callers omit any field: no name resolves and taps do nothing.
 */
data class TalkMentionEnv(
    val selfId: String = "",
    val nameOf: (String) -> String? = { null },
    val onOpenCard: (String) -> Unit = {},
    val onAvatarMenu: (String) -> Unit = {},
)

/** The mention names and taps of the conversation on screen. */
val LocalTalkMentions = compositionLocalOf { TalkMentionEnv() }
