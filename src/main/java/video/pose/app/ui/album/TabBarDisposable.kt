package video.pose.app.ui.album

import androidx.compose.runtime.DisposableEffectResult
import video.pose.app.ui.home.TabChrome

// Shows the tab bar again on dispose when the page had docked it.
private class TabBarDisposable(
    private val dockBar: Boolean,
    private val tabChrome: TabChrome?,
) : DisposableEffectResult {
    override fun dispose() {
        // Pages that never docked the bar leave its visibility untouched.
        if (dockBar) tabChrome?.tabBarHidden = false
    }
}
