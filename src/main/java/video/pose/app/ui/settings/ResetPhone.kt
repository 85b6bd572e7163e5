package video.pose.app.ui.settings

import androidx.compose.runtime.MutableState
import video.pose.app.account.PhoneReset
import video.pose.app.ui.account.accountErrorCopy
import video.pose.app.ui.t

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

/** The title and detail of a refused log-out, for its alert. */
fun logoutRefusal(outcome: PhoneReset.Outcome): Pair<String, String> =
    t("Can't log out yet", "暂时无法退出登录") to when (outcome) {
        PhoneReset.Outcome.Recording -> t(
            "A camera is recording. Stop the recording before logging out.",
            "有相机正在录制。请先停止录制再退出登录。",
        )
        PhoneReset.Outcome.TryAgain -> t(
            "Some cameras can't be reached to check they are not recording. Try again in a moment.",
            "部分相机暂时无法确认是否在录制，请稍后再试。",
        )
        is PhoneReset.Outcome.Failed -> accountErrorCopy(outcome.result)
        PhoneReset.Outcome.Done -> ""
    }
