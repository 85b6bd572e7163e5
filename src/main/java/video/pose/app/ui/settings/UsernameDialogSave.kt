package video.pose.app.ui.settings

import androidx.compose.runtime.MutableState
import video.pose.app.account.AccountResult

/** The confirm action: omit the password when the account already has one,
 *  else pass the form value. */
internal suspend fun usernameDialogSave(
    onSave: suspend (username: String, password: String?) -> AccountResult<Unit>,
    handle: String,
    password: MutableState<String>,
    hasPassword: Boolean,
): AccountResult<Unit> = onSave(handle, if (hasPassword) null else password.value)
