package video.pose.app.album

import kotlinx.coroutines.flow.StateFlow

/**
 * Clears the fixed entries and notifies the album on every emission of [flow].
 */
suspend fun collectFixed(flow: StateFlow<Map<String, String>>, clips: OfflineAlbumClips) {
    // StateFlow never completes: clears once at start, then runs until cancelled.
    flow.collect(FixedClearCollector(clips))
}
