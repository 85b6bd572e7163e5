/*
 * Cleans up when the Compose effect ends: the callback first gets null so its consumer lets go,
 * and then the owned Surface is released and cleared.
 */
package video.pose.app.ui.album

import android.view.Surface
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private class FaceTextureDisposable(
    private val callback: State<(Surface?) -> Unit>,
    private val owned: MutableState<Surface?>,
) : DisposableEffectResult {
    override fun dispose() {
        callback.value(null)
        owned.value?.release()
        owned.value = null
    }
}
