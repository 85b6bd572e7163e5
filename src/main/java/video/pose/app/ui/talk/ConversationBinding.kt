package video.pose.app.ui.talk

import androidx.compose.runtime.Composable

/**
 * Binds a conversation's [key] to its [actions] and the composable that [render]s it.
 */
class ConversationBinding(
    val key: ConversationKey,
    val actions: TalkActions,
    val render: @Composable (@Composable () -> Unit, Boolean, TalkActions) -> Unit,
)
