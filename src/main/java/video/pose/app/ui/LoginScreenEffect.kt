/*
 * Once logged in, turns guest mode off and, if still on Login, returns to the screen Login was
 * opened from, or Home.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState
import video.pose.app.AppGraph

internal suspend fun loginScreenEffect(
    loggedIn: Boolean,
    graph: AppGraph,
    screen: MutableState<Screen>,
    loginFrom: MutableState<Screen?>,
) {
    if (!loggedIn) return
    graph.appSettings.setGuestMode(false)
    if (screen.value == Screen.LOGIN) {
        screen.value = loginFrom.value ?: Screen.HOME
        loginFrom.value = null
    }
}
