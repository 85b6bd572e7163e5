/*
 * Saves an already trimmed name and clears the busy flag, then dismisses on success or sets error
 * copy.
 */
package video.pose.app.ui.settings

import androidx.compose.runtime.MutableState
import video.pose.app.account.AccountResult
import video.pose.app.ui.t
import video.pose.app.ui.account.accountErrorCopy

suspend fun saveName(
    onSave: suspend (String) -> AccountResult<Unit>,
    trimmed: String,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val outcome = onSave(trimmed)
    // Busy is cleared before branching, so it resets on every outcome.
    busy.value = false
    when {
        outcome is AccountResult.Ok -> onDismiss()

        // An invalid_name refusal gets its own message, and every other failure uses the shared
        // account copy.
        outcome is AccountResult.Refused && outcome.code == "invalid_name" ->
            error.value = t("Check the name", "请检查名字")

        else -> error.value = accountErrorCopy(outcome)
    }
}
