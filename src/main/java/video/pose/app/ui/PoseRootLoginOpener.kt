/*
 * Callable that hands a target screen to openLogin, along with the login-origin state and the
 * current-screen state.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState

internal class PoseRootLoginOpener(
    private val loginFromState: MutableState<Screen?>,
    private val screenState: MutableState<Screen>,
) : (Screen) -> Unit {
    override fun invoke(target: Screen) {
        openLogin(loginFromState, screenState, target)
    }
}
