/*
 * Reads both password fields and saves them, passing the current password only when required.
 */
package video.pose.app.ui.settings

import androidx.compose.runtime.MutableState
import video.pose.app.account.AccountResult

suspend fun savePassword(
    onSave: suspend (String, String?) -> AccountResult<Unit>,
    password: MutableState<String>,
    current: MutableState<String>,
    needsCurrent: Boolean,
): AccountResult<Unit> {
    val newPassword = password.value
    val currentPassword = current.value
    // When needsCurrent is false, null is sent even if the current field holds text.
    val currentOrNull = currentPassword.takeIf { needsCurrent }
    return onSave(newPassword, currentOrNull)
}
