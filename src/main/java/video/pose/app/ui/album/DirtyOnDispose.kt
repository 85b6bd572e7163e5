/*
 * Compose dispose result that reports false to the optional onDirty callback when disposed.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.DisposableEffectResult

class DirtyOnDispose(
    private val onDirty: ((Boolean) -> Unit)?,
) : DisposableEffectResult {
    override fun dispose() {
        onDirty?.invoke(false)
    }
}
