package video.pose.app.ui

import android.content.res.Configuration
import android.content.res.Resources
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import video.pose.app.account.AccountState
import video.pose.app.account.loggedIn

/** The app's appearance: [key] is stored on the phone, [accountKey] in the account's display prefs. */
enum class AppTheme(val key: String, val accountKey: String) {
    LIGHT("light", "light"),
    DARK("dark", "dark"),
    AUTO("auto", "auto");

    companion object {
        val DEFAULT = LIGHT

        /** The stored choice, or null when none or unknown. */
        fun chosen(key: String?): AppTheme? = entries.firstOrNull { it.key == key }

        fun ofAccount(key: String?): AppTheme? = entries.firstOrNull { it.accountKey == key }
    }
}

/** The theme the UI draws with; `-Dpose.theme` pins it. */
object AppThemeState {
    var choice by mutableStateOf(AppTheme.chosen(System.getProperty("pose.theme")) ?: AppTheme.DEFAULT)
}

/** True when [theme] draws dark on this device now: DARK, or AUTO under the night mode. */
fun resolvesDark(theme: AppTheme, res: Resources): Boolean = when (theme) {
    AppTheme.LIGHT -> false
    AppTheme.DARK -> true
    AppTheme.AUTO -> res.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}

/** The login screen stands in front when the resolved account isn't logged in and guest mode is off. */
fun loginGate(state: AccountState, guestMode: Boolean): Boolean =
    !guestMode && state != AccountState.Unknown && !state.loggedIn
