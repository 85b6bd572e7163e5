package video.pose.app.ui

import androidx.compose.runtime.MutableState
import video.pose.app.account.PhoneReset
import video.pose.app.ui.settings.logoutRefusal

/**
 * Logs the phone account out. On success the login screen opens on Home,
 * otherwise the refusal is kept for the log-in-as dialog.
 */
internal suspend fun logOutAndOpenLogin(
    logoutPhone: suspend () -> PhoneReset.Outcome,
    openLoginFn: (Screen) -> Unit,
    logInAsRefusal: MutableState<Pair<String, String>?>
) {
    // Only Done opens login; every other outcome falls to the else branch and becomes a refusal
    // pair.
    when (val out = logoutPhone()) {
        PhoneReset.Outcome.Done -> openLogin(openLoginFn, Screen.HOME)
        else -> logInAsRefusal.value = logoutRefusal(out)
    }
}
