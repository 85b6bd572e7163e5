package video.pose.app.ui

import androidx.compose.runtime.MutableState
import video.pose.app.AppGraph

// Refresh the account while the Settings or Login screen is shown.
internal suspend fun accountRefreshEffect(
    graph: AppGraph,
    screen: MutableState<Screen>,
) {
    val onAccountScreen = screen.value == Screen.SETTINGS || screen.value == Screen.LOGIN
    if (!onAccountScreen) return
    // Refreshes once per run of this effect while one of these screens is shown.
    graph.account.refresh()
}
