package video.pose.app.ui.talk

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import video.pose.app.AppGraph
import video.pose.app.album.threads.VideoThreadCardModel
import video.pose.app.chat.ChatGraph
import video.pose.app.ui.calls.LocalConversationHost

/**
 * Publishes the channel selected in Talk to the calls' conversation host, so a call's chat sheet
 * ([video.pose.app.ui.calls.CallChatSlot]) draws its conversation and can select the call's channel.
 */
@Composable
internal fun PublishTalkConversation(
    graph: AppGraph,
    vm: ChatGraph.TalkViewModel,
    source: State<TalkModel>,
    onGroups: () -> Unit,
    onSettings: () -> Unit,
    onOpenVideoThread: (VideoThreadCardModel, Boolean) -> Unit,
) {
    val host = LocalConversationHost.current ?: return
    val model = source.value
    val key = ConversationKey.of(model)
    SideEffect {
        host.chatModel = model
        host.selected = key
        host.select = vm.actions::selectGroup
    }
    host.Publish(remember(key, vm) {
        ConversationBinding(key, vm.actions) { _, _, _ -> TalkConversationHost(graph, vm, source, onGroups, onSettings, onOpenVideoThread) }
    })
}
