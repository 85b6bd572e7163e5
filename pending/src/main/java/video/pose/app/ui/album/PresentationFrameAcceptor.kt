/*
 * Adapts a (cameraId, timeUs) callback into a call to acceptFrame. It binds the player, the
 * playable, the draw step and the shared Compose state holders when the object is constructed.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import video.pose.app.album.Playable

private class PresentationFrameAcceptor(
    private val created: Player,
    private val playable: Playable,
    private val drawStep: ComposerDrawStep,
    private val playerState: MutableState<Player?>,
    private val fencedState: MutableState<Boolean>,
    private val frameState: MutableState<ReviewFrame?>,
    private val seekingState: MutableState<Boolean>,
    private val lastSeekState: MutableState<Pair<Int, Long>?>,
) : (Int, Long) -> Unit {
    /**
     * Each call forwards every captured field, followed by the two arguments unchanged, so one
     * instance can serve as a (Int, Long) -> Unit listener.
     */
    override fun invoke(cameraId: Int, timeUs: Long) {
        acceptFrame(
            created,
            playable,
            drawStep,
            playerState,
            fencedState,
            frameState,
            seekingState,
            lastSeekState,
            cameraId,
            timeUs,
        )
    }
}
