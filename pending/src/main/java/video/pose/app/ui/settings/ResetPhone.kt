package video.pose.app.ui.settings

import androidx.compose.runtime.MutableState
import video.pose.app.account.PhoneReset

/** Perform the confirmed reset when destructive, otherwise the logout. */
suspend fun resetPhone(
    destructive: Boolean,
    account: AccountSettings,
    recordingAlert: MutableState<Boolean>,
    retryAlert: MutableState<Boolean>,
    resetProblem: MutableState<String?>,
    resetting: MutableState<Boolean>,
) {
    val outcome = if (destructive) account.onResetPhone() else account.onLogoutPhone()
    // Each flag is reassigned on every call, so an alert from an earlier attempt clears when the
    // outcome differs.
    recordingAlert.value = outcome is PhoneReset.Outcome.Recording
    retryAlert.value = outcome is PhoneReset.Outcome.TryAgain
    resetProblem.value = resetProblemCopy(outcome)
    resetting.value = false
}
