/*
 * Collects the state flow forever, notifying the album on each emitted map, until cancelled.
 */
package video.pose.app.album

import kotlinx.coroutines.flow.StateFlow

suspend fun collectChangeNotifications(flow: StateFlow<Map<String, String>>, clips: OfflineAlbumClips) {
    flow.collect(ChangeNotifyCollector(clips))
}
