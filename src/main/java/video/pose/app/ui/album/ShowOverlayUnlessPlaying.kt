package video.pose.app.ui.album

import androidx.compose.runtime.MutableState

/**
 * Makes the overlay visible whenever playback is not wanted.
 */
internal fun showOverlayUnlessPlaying(
    wantPlay: MutableState<Boolean>,
    overlayVisible: MutableState<Boolean>,
) {
    // Never hides the overlay; while play is wanted it stays as it is.
    if (!wantPlay.value) overlayVisible.value = true
}
