/*
 * Effect result that switches the shared chrome out of full-screen mode when the effect leaves
 * composition.
 */
package video.pose.app.ui.home

import androidx.compose.runtime.DisposableEffectResult

/** 全屏 Back 钩子的副作用结果：退场时关闭全屏。 */
internal class FullScreenBackDisposable(
    private val chrome: RecordChrome?,
) : DisposableEffectResult {
    // 退场关闭全屏（chrome 为空则不做）。
    override fun dispose() {
        chrome?.fullScreen = false
    }
}
