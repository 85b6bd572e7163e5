/*
 * Shows a two-step dialog that attaches another email address to the account. While sent is false,
 * the user types an address, and Send code calls onRequestCode with the trimmed address. Once that
 * returns Ok, the dialog asks for a six-digit code, and Add passes that code to onAdd with the
 * same address. Both calls go through runAction, and while busy is set, every input, button and
 * dismissal path is disabled. Failures become text through addEmailErrorCopy and appear under the
 * active field.
 */
package video.pose.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

import video.pose.app.account.AccountResult
import video.pose.app.account.CodeSent
import video.pose.app.ui.AppLanguage
import video.pose.app.ui.Caption
import video.pose.app.ui.t
import video.pose.app.ui.account.accountErrorCopy
import video.pose.app.ui.theme.Pose

/**
 * Adds another email to the account: first a code is requested for the address, then the
 * entered code confirms it.
 */
@Composable
fun AddEmailDialog(
    onDismiss: () -> Unit,
    onRequestCode: suspend (primary: String, language: String) -> AccountResult<CodeSent>,
    onAdd: suspend (primary: String, code: String) -> AccountResult<Unit>,
) {
    // Coroutines launched here belong to the composition, so they are cancelled if the dialog
    // leaves it.
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Nothing in this dialog sets this back to false, so after a code is sent the address can no
    // longer be edited here.
    var sent by remember { mutableStateOf(false) }

    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Runs one request at a time; its result becomes the shown error (null on success).
    fun runAction(block: suspend () -> String?) {
        // Drops a second tap while a request is still in flight.
        if (busy) return
        busy = true
        error = null
        scope.launch {
            // A null result clears the message, so a successful step leaves no stale error on
            // screen.
            error = block()
            busy = false
        }
    }

    val trimmed = email.trim()

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("Add an email") },
        text = {
            Column {
                if (!sent) {
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it; error = null },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                        label = { Text("Email") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        singleLine = true,
                    )
                } else {
                    // Shows the trimmed address that the code was actually requested for.
                    Caption(t("Code sent to {address}", "验证码已发送到 {address}", "address" to trimmed))
                    Spacer(Modifier.height(8.dp))
                    // Input keeps only digits and is cut to six: pasting "12-34 567" leaves
                    // "123456".
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it.filter(Char::isDigit).take(6); error = null },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                        label = { Text("Verification code") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                }
                // Shown under whichever field is active, and cleared by any edit to that field.
                error?.let {
                    Spacer(Modifier.height(8.dp))
                    Caption(it, color = Pose.warning)
                }
            }
        },
        confirmButton = {
            if (!sent) {
                TextButton(
                    onClick = {
                        runAction {
                            // The current AppLanguage.lang value is passed along with the address.
                            val result = onRequestCode(trimmed, AppLanguage.lang)
                            if (result is AccountResult.Ok) {
                                // Set inside the coroutine, so the switch to the code field
                                // happens only after the request succeeds.
                                sent = true
                                null
                            } else addEmailErrorCopy(result)
                        }
                    },
                    modifier = Modifier.heightIn(min = 44.dp),
                    enabled = !busy && trimmed.isNotEmpty(),
                ) {
                    Text("Send code")
                }
            } else {
                TextButton(
                    onClick = {
                        runAction {
                            val result = onAdd(trimmed, code)
                            if (result is AccountResult.Ok) {
                                // Closes the dialog on success. The null that follows is still
                                // assigned to error, and busy is reset afterward.
                                onDismiss()
                                null
                            } else addEmailErrorCopy(result)
                        }
                    },
                    modifier = Modifier.heightIn(min = 44.dp),
                    enabled = !busy && code.length == 6,
                ) {
                    // Enabled only when the code has exactly six digits.
                    Text("Add")
                }
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.heightIn(min = 44.dp),
                enabled = !busy,
            ) {
                // Disabled while busy, which matches the guard on onDismissRequest, so no request
                // is abandoned by closing the dialog.
                Text("Cancel")
            }
        },
        containerColor = Pose.surface,
    )
}

/** Copy for refusals specific to adding an email; everything else goes to [accountErrorCopy]. */
fun addEmailErrorCopy(result: AccountResult<*>): String = when ((result as? AccountResult.Refused)?.code) {
    "email_already_added" -> t("This email is already on this account.", "此邮箱已在此帐号中。")
    "email_linked_elsewhere" -> t("This email belongs to another account.", "此邮箱属于另一个帐号。")
    "email_primary" -> t("The main email can't be removed.", "主邮箱不能移除。")
    else -> accountErrorCopy(result)
}
