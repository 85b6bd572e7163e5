/*
 * Captures the info-related state holders and the player holder as a no-argument callback that
 * forwards them to openInfo.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

/** Callback that runs openInfo with the captured screen state. */
internal class OpenInfoAction(
    private val reviewError: MutableState<String?>,
    private val more: MutableState<Boolean>,
    private val info: MutableState<Boolean>,
    private val wantPlay: MutableState<Boolean>,
    private val player: MutableState<Player>,
) : () -> Unit {
    /**
     * Positional order matters: more, info and wantPlay are all MutableState<Boolean>, so swapping
     * them would still compile.
     */
    override fun invoke() = openInfo(reviewError, more, info, wantPlay, player)
}
