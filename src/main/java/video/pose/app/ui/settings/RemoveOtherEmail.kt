/*
 * Removes an email through the settings, clears the removing marker, then sets error copy on
 * failure.
 */
package video.pose.app.ui.settings

import androidx.compose.runtime.MutableState
import video.pose.app.account.AccountResult

suspend fun removeOtherEmail(
    settings: AccountSettings,
    email: String,
    removing: MutableState<String?>,
    error: MutableState<String?>,
) {
    val outcome = settings.onRemoveEmail(email)
    removing.value = null
    // A refusal coded email_not_found is treated like success.
    if (outcome !is AccountResult.Ok && (outcome as? AccountResult.Refused)?.code != "email_not_found") {
        error.value = addEmailErrorCopy(outcome)
    }
}
