/*
 * Reports a clip's tile as no longer visible when the disposable effect that returned it is
 * disposed.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.DisposableEffectResult

import video.pose.app.album.Clip
import video.pose.app.album.ClipKey

class TileVisibleDisposable(
    private val onTileVisible: (ClipKey, Boolean) -> Unit,
    private val clip: Clip,
) : DisposableEffectResult {
  override fun dispose() {
    onTileVisible(clip.key, false)
  }
}
