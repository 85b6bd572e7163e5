/*
 * Handles one press: if listening is off, the touch only turns it on; otherwise, when talking is
 * enabled, talk runs while the pointer stays down and stops on release or cancellation.
 */
package video.pose.app.ui.talk

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.talkHoldGesture(
    listenIsOff: State<Boolean>,
    talkActionsState: State<TalkActions>,
    onListenTurnedOnState: State<() -> Unit>,
    talkEnabledState: State<Boolean>,
    holdingState: MutableState<Boolean>,
) {
    awaitFirstDown().consume()
    if (listenIsOff.value) {
        talkActionsState.value.setListen(true)
        onListenTurnedOnState.value.invoke()
        return
    }
    if (!talkEnabledState.value) return
    holdingState.value = true
    talkActionsState.value.startTalk()
    try {
        waitForUpOrCancellation()
    } finally {
        // Checks the shared flag so a hold already ended elsewhere, such as by disposal, is not
        // stopped again.
        if (holdingState.value) {
            holdingState.value = false
            talkActionsState.value.stopTalk()
        }
    }
}
