package video.pose.app.ui.calls

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import video.pose.app.ui.talk.ConversationBinding
import video.pose.app.ui.talk.ConversationKey
import video.pose.app.ui.talk.TalkModel

/**
 * Holds the conversation state shared with the call screen: the published [binding], the slot and
 * selection state, and the chat model. A call screen publishes its binding through [Publish] and
 * clears it when it leaves the composition.
 */
class ConversationHost {
    /**
     * Written only by Publish, so it is null whenever no call screen is composed.
     */
    internal var binding by mutableStateOf<ConversationBinding?>(null)
        private set

    var slotActive by mutableStateOf(false)
        internal set

    var selected by mutableStateOf<ConversationKey?>(null)
        internal set

    var chatModel by mutableStateOf<TalkModel?>(null)
        internal set

    internal var select: ((String) -> Unit)? = null

    @Composable
    internal fun Publish(next: ConversationBinding) {
        // Publish only after the composition has been applied.
        SideEffect { binding = next }
        // Keyed on the host, so a new binding does not dispose the effect; the binding is cleared
        // only when Publish leaves the composition.
        DisposableEffect(key1 = this) {
            onDispose { binding = null }
        }
    }
}
