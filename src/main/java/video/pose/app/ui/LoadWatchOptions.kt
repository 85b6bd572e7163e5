/*
 * Copies the rider's replay selections into the given Compose state.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState
import video.pose.app.rider.RiderControl
import video.pose.core.media.IndexedPlaybackSelection

internal suspend fun loadWatchOptions(
    rider: RiderControl?,
    watchOptions: MutableState<List<IndexedPlaybackSelection>>
) {
    // With no rider the state is set to an empty list, replacing whatever it held.
    val state = rider?.replaySelections().orEmpty()
    watchOptions.value = state
}
