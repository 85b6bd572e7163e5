/*
 * Fetches logout facts from the account and sets exactly one of three flags.
 */
package video.pose.app.ui.settings

import androidx.compose.runtime.MutableState

suspend fun requestLogoutCheck(
    account: AccountSettings,
    recordingAlert: MutableState<Boolean>,
    retryAlert: MutableState<Boolean>,
    confirmingReset: MutableState<Boolean>,
) {
    val facts = account.onCheckLogout()
    // Recording cameras take priority over unreachable ones, and reset is confirmed only when both
    // lists are empty.
    when {
        facts.recording.isNotEmpty() -> recordingAlert.value = true
        facts.unknown.isNotEmpty() -> retryAlert.value = true
        else -> confirmingReset.value = true
    }
}
