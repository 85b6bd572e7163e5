package video.pose.app.ui

import androidx.compose.runtime.MutableState
import video.pose.app.rider.RiderReplay
import video.pose.core.media.IndexedPlaybackSelection

/** Reference to PoseRoot's startWatch, bound to the replay and navigation state. */
internal class StartWatchAction(
    private val replay: RiderReplay,
    private val watchCameraId: MutableState<String?>,
    private val playerFrom: MutableState<Screen>,
    private val screen: MutableState<Screen>,
) :
    Function1<IndexedPlaybackSelection, Unit> {
    /**
     * Arity is 1: only the selection comes from the caller. Replay, camera id and both screen
     * states are fixed when the action is built.
     */
    override fun invoke(selection: IndexedPlaybackSelection) {
        // Arguments follow startWatch's parameter order.
        startWatch(replay, watchCameraId, playerFrom, screen, selection)
    }
}
