/*
 * A disposable effect result whose dispose does nothing, for effects with nothing to undo.
 */
package video.pose.app.ui.people

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
