/*
 * Starts a clip refresh, then waits at most five seconds for loading to end and returns quietly on
 * timeout.
 */
package video.pose.app.ui

import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.album.AlbumClips

internal suspend fun refreshClipWithTimeout(clipSource: AlbumClips) {
    clipSource.refresh()
    withTimeoutOrNull(5_000) { awaitClipLoaded(clipSource) }
}
