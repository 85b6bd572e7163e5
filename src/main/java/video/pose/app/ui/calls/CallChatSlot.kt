package video.pose.app.ui.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import video.pose.app.ui.talk.TalkModel
import video.pose.app.ui.theme.Pose

/**
 * The call's channel conversation inside the in-call chat sheet: while shown, the conversation host
 * counts its slot as active and selects the call's channel; the conversation published for that
 * channel is drawn here.
 */
@Composable
fun CallChatSlot(group: String, generation: Long, modifier: Modifier = Modifier) {
    val host = LocalConversationHost.current ?: return
    DisposableEffect(host) {
        host.slotActive = true
        onDispose { host.slotActive = false }
    }
    LaunchedEffect(host, group) { if (host.selected?.group != group) host.select?.invoke(group) }
    val binding = host.binding?.takeIf { it.key.group == group && it.key.generation == generation } ?: return
    Box(modifier) { binding.render({}, true, binding.actions) }
}

/** New messages in the call's channel; [mention] when one of them names this device. */
data class CallChatUnread(val any: Boolean, val mention: Boolean)

/** The unread state of [group] in the conversation model, none without a model. */
fun callChatUnread(model: TalkModel?, group: String): CallChatUnread {
    val g = model?.groups?.firstOrNull { it.id == group }
    return CallChatUnread(g?.hasNew == true || g?.hasMention == true, g?.hasMention == true)
}

/** A dot beside the chat row: the record colour for a mention, the primary colour otherwise. */
@Composable
fun UnreadBadge(unread: CallChatUnread) {
    Box(Modifier.size(10.dp).clip(CircleShape).background(if (unread.mention) Pose.recordDot else Pose.primary))
}
