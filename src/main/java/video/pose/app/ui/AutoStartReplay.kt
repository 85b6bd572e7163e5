package video.pose.app.ui

import androidx.compose.runtime.MutableState

import video.pose.app.rider.RiderControl
import video.pose.app.rider.RiderReplay

/**
 * Automatically starts a replay when on [Screen.REPLAY], provided no replay view is already open.
 * The selection comes from the watched camera; without one the screen falls back to [Screen.HOME].
 */
internal suspend fun autoStartReplay(
    replay: RiderReplay?,
    screen: MutableState<Screen>,
    watchCameraId: MutableState<String?>,
    rider: RiderControl?,
) {
    if (screen.value != Screen.REPLAY) return
    // An already open replay view is left as it is: no new replay starts and the screen does not
    // change.
    if (replay?.view?.value?.open == true) return
    val cameraId = watchCameraId.value
    val selection = cameraId?.let { rider?.replaySelection(it) }
    // A missing replay and a watched camera with no selection both end on HOME.
    if (replay != null && selection != null) {
        replay.start(selection)
    } else {
        // Nothing to replay for the watched camera: fall back to HOME.
        screen.value = Screen.HOME
    }
}
