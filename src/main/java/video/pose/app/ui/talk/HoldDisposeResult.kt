/*
 * Ends an active hold when the effect is disposed, by clearing the shared holding flag and
 * stopping the talk.
 */
package video.pose.app.ui.talk

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class HoldDisposeResult(
    private val holdingState: MutableState<Boolean>,
    private val talkActionsState: State<TalkActions>,
) : DisposableEffectResult {
    override fun dispose() {
        // Skips when no hold is active, so stopTalk is not called a second time.
        if (!holdingState.value) return
        holdingState.value = false
        talkActionsState.value.stopTalk()
    }
}
