/*
 * Effect result that, on disposal, brings the system bars back only if immersive mode was on.
 */
package video.pose.app.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** 沉浸显示的副作用结果：退场时若 [on] 为真则恢复系统条。 */
internal class ImmersiveBarsDisposable(
    private val on: Boolean,
    private val controller: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    override fun dispose() {
        // systemBars covers both the status bar and the navigation bar, so both reappear together.
        if (on) controller?.show(WindowInsetsCompat.Type.systemBars())
    }
}
