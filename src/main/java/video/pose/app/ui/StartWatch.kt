package video.pose.app.ui

import androidx.compose.runtime.MutableState
import video.pose.app.rider.RiderReplay
import video.pose.core.media.IndexedPlaybackSelection

/**
 * PoseRoot's startWatch: the replay starts on [selection] and the REPLAY screen shows it, remembering its
 * camera (for autoStartReplay) and the screen it was opened from.
 */
internal fun startWatch(
    replay: RiderReplay,
    watchCameraId: MutableState<String?>,
    playerFrom: MutableState<Screen>,
    screen: MutableState<Screen>,
    selection: IndexedPlaybackSelection,
) {
    watchCameraId.value = selection.run.owner
    playerFrom.value = screen.value
    screen.value = Screen.REPLAY
    replay.start(selection)
}
