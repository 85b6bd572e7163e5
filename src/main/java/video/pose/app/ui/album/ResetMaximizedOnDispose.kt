/*
 * Compose dispose result that sets both the layout and phone maximized flags back to false when
 * the effect leaves composition.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class ResetMaximizedOnDispose(
    private val layoutMaximized: MutableState<Boolean>,
    private val phoneMaximized: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        layoutMaximized.value = false
        phoneMaximized.value = false
    }
}
