/*
 * Waits for a read key to become capturable, then bumps a counter to force a rebuild.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import video.pose.app.album.AlbumClips
import video.pose.app.album.AlbumPlaybackRoute
import video.pose.app.album.AlbumReadKey

/**
 * 等待 [full] 在 [route] 上可截取;若当前读取键仍是 [full],则让 [rebuild] 加一以触发重建.
 */
internal suspend fun copyRetry(
  full: AlbumReadKey?,
  route: AlbumPlaybackRoute?,
  source: AlbumClips,
  liveReadKey: State<AlbumReadKey>,
  rebuild: MutableIntState,
) {
  // Without both a key and a route there is nothing to wait for.
  if (full != null && route != null) {
    source.playback.awaitCapturable(full, route)
  }
  // If the live key changed while suspended, a newer read owns the view; a null key never matches.
  if (liveReadKey.value == full) {
    rebuild.intValue = rebuild.intValue + 1
  }
}
