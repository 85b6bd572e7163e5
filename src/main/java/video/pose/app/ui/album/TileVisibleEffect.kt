/*
 * Runs as the body of a DisposableEffect, pairing onTileVisible calls for one clip key across the
 * effect's lifetime.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import video.pose.app.album.Clip
import video.pose.app.album.ClipKey

/** Reports the tile visible on enter and hidden again on dispose. */
internal class TileVisibleEffect(
    private val onTileVisible: (ClipKey, Boolean) -> Unit,
    private val clip: Clip,
) : (DisposableEffectScope) -> DisposableEffectResult {
  override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
    onTileVisible(clip.key, true)
    // Passing the same callback and clip makes the later false report target the key just reported
    // true.
    return TileVisibleDisposable(onTileVisible, clip)
  }
}
