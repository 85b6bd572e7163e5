package video.pose.app.ui

import androidx.compose.runtime.DisposableEffectResult
import video.pose.app.chat.ChatGraph

// Marks the Talk view model as no longer visible when the effect is disposed.
class TalkVisibleDisposer(private val vm: ChatGraph.TalkViewModel) : DisposableEffectResult {
            override fun dispose() {
                // Disposal always reports false, whatever visibility the model last recorded.
                vm.onVisible(false)
            }
        }
