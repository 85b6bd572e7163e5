package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

/*
 * The clip player's own helpers, called through the screen's named callbacks (OpenInfoAction and
 * the like). The screen composable itself waits on media's VoiceoverSession and PoseStreams.
 */

/** Opens the clip's info sheet from the overflow menu: a fresh error line, playback held. */
internal fun openInfo(
    reviewError: MutableState<String?>,
    more: MutableState<Boolean>,
    info: MutableState<Boolean>,
    wantPlay: MutableState<Boolean>,
    player: MutableState<out Player?>,
) {
    reviewError.value = null
    more.value = false
    wantPlay.value = false
    player.value?.pause()
    info.value = true
}
