/*
 * Clears the draft-dirty flag by calling onDraftDirty(false) when the effect is disposed.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.DisposableEffectResult

private class DraftDirtyReset(private val onDraftDirty: (Boolean) -> Unit) : DisposableEffectResult {
    override fun dispose() { onDraftDirty(false) }
}
