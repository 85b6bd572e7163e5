package video.pose.app.ui.settings

import androidx.compose.runtime.MutableState
import video.pose.app.account.PhoneReset
import video.pose.app.ui.account.accountErrorCopy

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

/** What went wrong with logging this phone out or resetting it; null when there is nothing to add to the alerts. */
fun resetProblemCopy(outcome: PhoneReset.Outcome): String? =
    (outcome as? PhoneReset.Outcome.Failed)?.let { accountErrorCopy(it.result) }
