package video.pose.app.ui

import androidx.compose.runtime.MutableState

/** Opens the login screen; once signed in, the app goes on to [target]. */
internal fun openLogin(loginFrom: MutableState<Screen?>, screen: MutableState<Screen>, target: Screen) {
    loginFrom.value = target
    screen.value = Screen.LOGIN
}

internal fun openLogin(open: (Screen) -> Unit, target: Screen) = open(target)
