/*
 * Waits until a playable is fenced, then tears down its presentation on the handler's thread. The
 * teardown runs only if the player state still holds this exact created player, so a player that
 * has since replaced it is left untouched. It clears the shared frame, camera and player state,
 * then stops and releases the player. The playable is closed unless the read was forwarded.
 */
package video.pose.app.ui.album

import android.os.Handler
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import video.pose.app.album.Playable

private suspend fun presentationOpenEffect(
    playable: Playable,
    handler: Handler,
    created: Player,
    sampleWake: Channel<Unit>,
    frameGate: ReviewFrameGate,
    drawStep: ComposerDrawStep,
    ownedRead: PresentationRead,
    playerState: MutableState<Player?>,
    fencedState: MutableState<Boolean>,
    frameSubscriptionState: MutableState<AutoCloseable?>,
    frameState: MutableState<ReviewFrame?>,
    presentedCameraState: MutableState<String?>,
    currentReadState: MutableState<PresentationRead?>,
    currentPlayableState: MutableState<Playable?>,
) {
        // Suspends until fenced emits true; the state writes are then posted so they happen on the
        // handler's thread.
        if (playable.fenced.first { it }) {
            handler.post {
                if (playerState.value === created) {
                    fencedState.value = true
                    // Wakes the sample consumer.
                    sampleWake.trySend(Unit)
                    frameGate.invalidate()
                    // Closed before the reference is cleared, so the open subscription is not
                    // simply dropped.
                    frameSubscriptionState.value?.close()
                    frameSubscriptionState.value = null
                    drawStep.presented()
                    frameState.value = null
                    playerState.value = null
                    presentedCameraState.value = null
                    // Failures while stopping or releasing the player are ignored.
                    runCatching { created.stop() }
                    runCatching { created.release() }
                    if (!ownedRead.forwarded) playable.close()
                    // Identity-checked: a newer setup may have replaced this read.
                    if (currentReadState.value === ownedRead) {
                        currentReadState.value = null
                        currentPlayableState.value = null
                    }
                }
            }
        }
}
