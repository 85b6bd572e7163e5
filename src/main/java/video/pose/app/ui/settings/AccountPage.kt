/*
 * Draws the account settings from `account.state`: a checking caption while the state is Unknown,
 * a log-in prompt when no sign-in label is known, and for a Bound state the profile rows, emails,
 * Google link, phones, this phone's logout and the reset and close actions. One `dialog` value
 * picks the single dialog on screen, and the `when` at the end draws it, except Reset and Close,
 * which the email block draws. Suspending account calls run in the page's coroutine scope. A
 * non-Ok `AccountResult` becomes text through `accountErrorCopy`. The dialogs share one pattern: a
 * busy flag locks fields, buttons and dismissal while a call runs, and editing clears the error.
 */
package video.pose.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import video.pose.app.AppGraph
import video.pose.app.account.AccountResult
import video.pose.app.account.AccountState
import video.pose.app.account.PhoneReset
import video.pose.app.account.signInLabel
import video.pose.app.ui.Caption
import video.pose.app.ui.GhostButton
import video.pose.app.ui.PrimaryButton
import video.pose.app.ui.t
import video.pose.app.ui.account.AccountActionDialog
import video.pose.app.ui.account.AccountActionModel
import video.pose.app.ui.account.accountErrorCopy
import video.pose.app.ui.theme.Pose

/**
 * The account page: how this phone is signed in, the account's name, emails, username, password
 * and Google link, its phones, logging this phone out, and resetting or closing the account.
 */
@Composable
fun AccountPage(entry: AppGraph.EntryView, account: AccountSettings) {
    // `bound` is null for any state other than Bound; `label` is also null when a Bound state has
    // no sign-in label.
    val bound = account.state as? AccountState.Bound
    val label = bound?.signInLabel
    // Checked first, so a state that is still loading shows the checking caption rather than "Not
    // logged in".
    if (account.state == AccountState.Unknown) {
        Caption(t("Checking the account…", "正在检查帐号…"))
        return
    }
    // Two cases meet here. A non-Bound state shows the prompt and stops. A Bound state without a
    // label shows the prompt and then draws the rest of the page below it.
    if (bound == null || label == null) {
        Caption(t("Not logged in", "未登录"))
        PrimaryButton(t("Log in", "登录"), account.onLogIn)
        if (bound == null) return
    }
    // Tied to this page's composition, so its launches are cancelled when the page leaves.
    val scope = rememberCoroutineScope()
    // The one dialog open at a time.
    var dialog by remember { mutableStateOf<AccountDialog?>(null) }
    // Used only by the remove-password confirmation; its dismissal clears it.
    var error by remember { mutableStateOf<String?>(null) }
    // The address whose removal is running. While it is set, every Remove button in the email list
    // is disabled, so only one removal runs at a time. It is passed as state so `removeOtherEmail`
    // can settle it.
    val removingEmail = remember { mutableStateOf<String?>(null) }
    // Shared by email removal, the Google link and phone removal. Each of these clears it before
    // it starts, and it is drawn in one place below the phones.
    val pageError = remember { mutableStateOf<String?>(null) }

    if (label != null) {
        SectionTitle(t("Logged in as", "登录身份"))
        Text(label, color = Pose.textPrimary, style = MaterialTheme.typography.bodyLarge)
    }
    SectionTitle(t("Profile", "资料"))
    // Shows the saved name when there is one; otherwise the row invites adding one. Both open the
    // same name dialog.
    SettingsRow(bound.name?.let { t("Name: {name}", "名字：{name}", "name" to it) } ?: t("Add a name", "添加名字")) {
        dialog = AccountDialog.NAME
    }
    SettingsRow(bound.username?.let { t("Username: @{name}", "用户名：@{name}", "name" to it) } ?: t("Choose a username", "设置用户名")) {
        dialog = AccountDialog.USERNAME
    }
    // One dialog both sets and changes the password; `hasPassword` picks its title and whether it
    // asks for the current password.
    SettingsRow(if (bound.hasPassword) t("Change password", "修改密码") else t("Set a password", "设置密码")) {
        dialog = AccountDialog.PASSWORD
    }
    if (bound.hasPassword) {
        SettingsRow(t("Remove password", "移除密码")) { dialog = AccountDialog.REMOVE_PASSWORD }
    }

    SectionTitle(t("Emails", "邮箱"))
    // The main address is only a caption; only the other addresses get a Remove button.
    bound.email?.let { Caption(t("{email} (main)", "{email}（主邮箱）", "email" to it)) }
    for (other in bound.otherEmails) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Caption(other, Modifier.weight(1f))
            // The click marks the address and clears the page error before it launches, so the
            // buttons are already disabled on the next frame, before the call returns.
            TextButton(
                onClick = {
                    removingEmail.value = other
                    pageError.value = null
                    scope.launch { removeOtherEmail(account, other, removingEmail, pageError) }
                },
                enabled = removingEmail.value == null,
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(t("Remove", "移除")) }
        }
    }
    SettingsRow(t("Add an email", "添加邮箱")) { dialog = AccountDialog.ADD_EMAIL }

    // Drawn only when Google linking is available. At click time `bound.google` picks link or
    // unlink. Whatever that call returns becomes the page error, so a null result leaves no
    // message.
    account.google?.let { google ->
        SectionTitle("Google")
        bound.google?.let { Caption(it) }
        GhostButton(
            if (bound.google == null) t("Link Google account", "关联 Google 帐号") else t("Unlink Google account", "取消关联 Google 帐号"),
            onClick = {
                pageError.value = null
                scope.launch { pageError.value = if (bound.google == null) google.link() else google.unlink() }
            },
        )
    }

    if (bound.devices.isNotEmpty()) {
        SectionTitle(t("Phones on this account", "此帐号的手机"))
        // Remembered inside the section, so it is dropped whenever the account has no phones and
        // the section is not drawn.
        var removing by remember { mutableStateOf<String?>(null) }
        for (id in bound.devices) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                val name = account.phoneName(id)
                // This phone is the row whose id matches `entry.deviceId`.
                Text(
                    if (id == entry.deviceId) t("{name} (this phone)", "{name}（本机）", "name" to name) else name,
                    Modifier.weight(1f), color = Pose.textPrimary, style = MaterialTheme.typography.bodyLarge,
                )
                // Setting `removing` to this id disables every phone's Remove button until the
                // call returns.
                TextButton(
                    onClick = {
                        removing = id
                        pageError.value = null
                        scope.launch {
                            val result = account.onRemoveDevice(id)
                            // Cleared whatever the outcome, so a failed removal re-enables the
                            // buttons as well as showing the error.
                            removing = null
                            if (result !is AccountResult.Ok) pageError.value = accountErrorCopy(result)
                        }
                    },
                    enabled = removing == null,
                    modifier = Modifier.heightIn(min = 48.dp),
                ) { Text(t("Remove", "移除")) }
            }
        }
    }
    // One caption below the phones shows the error from email removal, the Google link or phone
    // removal.
    pageError.value?.let { Caption(it, color = Pose.warning) }

    PhoneLogout(account)

    // Reset and Close are offered only with a main email, because their dialog is given that
    // address.
    bound.email?.let { email ->
        SectionTitle(t("Account", "帐号"))
        SettingsRow(t("Reset account", "重置帐号")) { dialog = AccountDialog.RESET }
        SettingsRow(t("Close account", "注销帐号")) { dialog = AccountDialog.CLOSE }
        // These two dialogs are drawn here, where the email is in scope, so the `when` below skips
        // them.
        if (dialog == AccountDialog.RESET || dialog == AccountDialog.CLOSE) {
            AccountActionDialog(
                action = if (dialog == AccountDialog.RESET) AccountActionModel.Action.RESET else AccountActionModel.Action.CLOSE,
                email = email,
                ports = remember(account) {
                    // Remembered per account, so recomposition hands the dialog the same ports
                    // instance.
                    AccountActionModel.Ports(account.onRequestConfirmCode, account.onResetAccount, account.onCloseAccount)
                },
                onDone = { dialog = null },
                onDismiss = { dialog = null },
            )
        }
    }

    // `dialog` holds one value, so at most one of these dialogs is composed.
    when (dialog) {
        // The name is trimmed before saving. `saveName` gets the close callback together with the
        // busy and error states that `TextDialog` owns.
        AccountDialog.NAME -> TextDialog(
            title = t("Name", "名字"),
            initial = bound.name.orEmpty(),
            onDismiss = { dialog = null },
        ) { text, busy, err -> saveName(account.onSetName, text.trim(), { dialog = null }, busy, err) }
        AccountDialog.USERNAME -> UsernameDialog(bound, account) { dialog = null }
        AccountDialog.PASSWORD -> PasswordDialog(bound.hasPassword, account) { dialog = null }
        AccountDialog.REMOVE_PASSWORD -> ConfirmDialog(
            text = t("Remove the password? You can still log in with a code sent to your email.", "移除密码？仍可用发送到邮箱的验证码登录。"),
            confirm = t("Remove", "移除"),
            error = error,
            onDismiss = { dialog = null; error = null },
        ) {
            // The confirmation stays open until the call returns. Ok closes it; anything else
            // shows its error inside it.
            scope.launch {
                val result = confirmRemoveFirst(account.onRemovePassword)
                if (result is AccountResult.Ok) dialog = null else error = accountErrorCopy(result)
            }
        }
        AccountDialog.ADD_EMAIL -> AddEmailDialog({ dialog = null }, account.onRequestAddEmailCode, account.onAddEmail)
        AccountDialog.RESET, AccountDialog.CLOSE, null -> Unit
    }
}

/**
 * `dialog` holds one of these; null means no dialog.
 */
private enum class AccountDialog { NAME, USERNAME, PASSWORD, REMOVE_PASSWORD, ADD_EMAIL, RESET, CLOSE }

/** Logging this phone out, or resetting it, after the check that no camera records or is unknown. */
@Composable
private fun PhoneLogout(account: AccountSettings) {
    val scope = rememberCoroutineScope()
    // Each of the two alerts and the confirmation has its own flag, and each flag shows its own
    // dialog below.
    val recordingAlert = remember { mutableStateOf(false) }
    val retryAlert = remember { mutableStateOf(false) }
    val confirmingReset = remember { mutableStateOf(false) }
    val resetProblem = remember { mutableStateOf<String?>(null) }
    // True from the choice of log out or reset until `resetPhone` settles it; it disables the
    // log-out button meanwhile.
    val resetting = remember { mutableStateOf(false) }
    SectionTitle(t("This phone", "本机"))
    // The click clears the last problem and hands the three flags to `requestLogoutCheck`, which
    // decides which dialog, if any, opens.
    GhostButton(
        t("Log out of this phone", "在本机退出登录"),
        onClick = {
            resetProblem.value = null
            scope.launch { requestLogoutCheck(account, recordingAlert, retryAlert, confirmingReset) }
        },
        enabled = !resetting.value,
    )
    resetProblem.value?.let { Caption(it, color = Pose.warning) }
    // Closes the confirmation and marks the reset as running before launching, so the button is
    // disabled at once; `destructive` is true only for "Log out and reset".
    fun run(destructive: Boolean) {
        confirmingReset.value = false
        resetting.value = true
        scope.launch { resetPhone(destructive, account, recordingAlert, retryAlert, resetProblem, resetting) }
    }
    if (confirmingReset.value) {
        AlertDialog(
            onDismissRequest = { confirmingReset.value = false },
            containerColor = Pose.surface,
            title = { Text(t("Log out of this phone?", "在本机退出登录？"), color = Pose.textPrimary) },
            text = {
                Text(
                    t(
                        "Recordings stay on this phone. Reset also removes this account's notes, tags, marks and trims from this phone.",
                        "录像会保留在本机。重置还会从本机删除此帐号的笔记、标签、标记和剪辑。",
                    ),
                    color = Pose.textSecondary,
                )
            },
            confirmButton = {
                Column(horizontalAlignment = Alignment.End) {
                    TextButton(onClick = { run(false) }, Modifier.heightIn(min = 48.dp)) { Text(t("Log out", "退出登录")) }
                    TextButton(onClick = { run(true) }, Modifier.heightIn(min = 48.dp)) {
                        Text(t("Log out and reset", "退出并重置"), color = Pose.recordDot)
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmingReset.value = false }, Modifier.heightIn(min = 48.dp)) { Text(t("Cancel", "取消")) }
            },
        )
    }
    // Each refusal outcome maps through `logoutRefusal` to a title and body pair.
    if (recordingAlert.value) {
        NoticeDialog(logoutRefusal(PhoneReset.Outcome.Recording), recordingAlert)
    }
    if (retryAlert.value) {
        NoticeDialog(logoutRefusal(PhoneReset.Outcome.TryAgain), retryAlert)
    }
}

/**
 * A one-button notice; dismissing it and tapping OK both clear the flag that showed it.
 */
@Composable
private fun NoticeDialog(refusal: Pair<String, String>, shown: MutableState<Boolean>) {
    AlertDialog(
        onDismissRequest = { shown.value = false },
        containerColor = Pose.surface,
        title = { Text(refusal.first, color = Pose.textPrimary) },
        text = { Text(refusal.second, color = Pose.textSecondary) },
        confirmButton = { TextButton(onClick = { shown.value = false }, Modifier.heightIn(min = 48.dp)) { Text("OK") } },
    )
}

/**
 * A confirmation whose confirm button does not close it; the caller decides when to close, and the
 * error shows under the text.
 */
@Composable
private fun ConfirmDialog(text: String, confirm: String, error: String?, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Pose.surface,
        text = {
            Column {
                Text(text, color = Pose.textPrimary)
                error?.let { Caption(it, color = Pose.warning) }
            }
        },
        confirmButton = { TextButton(onClick = onConfirm, Modifier.heightIn(min = 48.dp)) { Text(confirm, color = Pose.recordDot) } },
        dismissButton = { TextButton(onClick = onDismiss, Modifier.heightIn(min = 48.dp)) { Text(t("Cancel", "取消")) } },
    )
}

/** One text field with Save; [save] runs with the busy and error states it settles. */
@Composable
private fun TextDialog(
    title: String,
    initial: String,
    onDismiss: () -> Unit,
    save: suspend (String, MutableState<Boolean>, MutableState<String?>) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // `initial` is read only on first composition, so a later change to it does not reset text the
    // user is editing.
    var text by remember { mutableStateOf(initial) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Sets busy before it launches `save` and never clears busy itself, so `save` must set busy
    // back to false on failure or the dialog stays locked. While busy, the field, both buttons and
    // outside dismissal are disabled.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        containerColor = Pose.surface,
        title = { Text(title, color = Pose.textPrimary) },
        text = {
            Column {
                // Any edit clears the error. Save is disabled while the text is blank.
                OutlinedTextField(text, { text = it; error.value = null }, Modifier.fillMaxWidth(), enabled = !busy.value, singleLine = true)
                error.value?.let { Caption(it, color = Pose.warning) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    busy.value = true
                    scope.launch { save(text, busy, error) }
                },
                enabled = !busy.value && text.isNotBlank(),
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(t("Save", "保存")) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy.value, modifier = Modifier.heightIn(min = 48.dp)) { Text(t("Cancel", "取消")) }
        },
    )
}

@Composable
private fun PasswordDialog(hasPassword: Boolean, account: AccountSettings, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Held as state objects so `PasswordField` can write them and `savePassword` can read them.
    val password = remember { mutableStateOf("") }
    val current = remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        containerColor = Pose.surface,
        title = { Text(if (hasPassword) t("Change password", "修改密码") else t("Set a password", "设置密码"), color = Pose.textPrimary) },
        text = {
            Column {
                // The current-password field appears only when a password already exists; this
                // matches `needsCurrent` below.
                if (hasPassword) PasswordField(current, t("Current password", "当前密码"), !busy) { error = null }
                PasswordField(password, t("New password", "新密码"), !busy) { error = null }
                error?.let { Caption(it, color = Pose.warning) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    busy = true
                    scope.launch {
                        // Save is enabled once the new password is non-empty. Whitespace counts as
                        // content here, unlike the blank check in `TextDialog`.
                        val result = savePassword(account.onSetPassword, password, current, needsCurrent = hasPassword)
                        busy = false
                        // `passwordStep = true` asks `accountErrorCopy` for its password wording.
                        // On failure the dialog stays open with the typed values kept.
                        if (result is AccountResult.Ok) onDismiss() else error = accountErrorCopy(result, passwordStep = true)
                    }
                },
                enabled = !busy && password.value.isNotEmpty(),
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(t("Save", "保存")) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy, modifier = Modifier.heightIn(min = 48.dp)) { Text(t("Cancel", "取消")) }
        },
    )
}

/**
 * A masked single-line field with a password keyboard. It writes the value first and then calls
 * `onChange`, which the callers use to clear their error.
 */
@Composable
private fun PasswordField(value: MutableState<String>, label: String, enabled: Boolean, onChange: () -> Unit) {
    OutlinedTextField(
        value.value,
        { value.value = it; onChange() },
        Modifier.fillMaxWidth(),
        enabled = enabled,
        singleLine = true,
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
}

/** Choosing or removing the username; an account without a password sets one with it. */
@Composable
private fun UsernameDialog(bound: AccountState.Bound, account: AccountSettings, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts from the current username, or empty when there is none.
    var handle by remember { mutableStateOf(bound.username.orEmpty()) }
    val password = remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Shared by Save and Remove. It locks the dialog, clears the old error and closes only on Ok,
    // so a failure leaves the input in place.
    fun act(block: suspend () -> AccountResult<Unit>) {
        busy = true
        error = null
        scope.launch {
            val result = block()
            busy = false
            if (result is AccountResult.Ok) onDismiss() else error = accountErrorCopy(result)
        }
    }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        containerColor = Pose.surface,
        title = { Text(t("Username", "用户名"), color = Pose.textPrimary) },
        text = {
            Column {
                // Each edit trims the text and removes one leading "@": typing "@abc " stores
                // "abc", but "@@abc" stores "@abc".
                OutlinedTextField(
                    handle, { handle = it.trim().removePrefix("@"); error = null }, Modifier.fillMaxWidth(),
                    enabled = !busy, singleLine = true, label = { Text(t("Username", "用户名")) },
                )
                // The password field appears only when the account has none; `usernameDialogSave`
                // is told which case applies.
                if (!bound.hasPassword) PasswordField(password, t("Password", "密码"), !busy) { error = null }
                error?.let { Caption(it, color = Pose.warning) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { act { usernameDialogSave(account.onSetUsername, handle, password, bound.hasPassword) } },
                enabled = !busy && handle.isNotEmpty(),
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(t("Save", "保存")) }
        },
        dismissButton = {
            Row {
                // Remove is offered only when a username exists.
                if (bound.username != null) {
                    TextButton(
                        onClick = { act { usernameDialogRemove(account.onRemoveUsername) } },
                        enabled = !busy,
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) { Text(t("Remove", "移除"), color = Pose.recordDot) }
                }
                TextButton(onClick = onDismiss, enabled = !busy, modifier = Modifier.heightIn(min = 48.dp)) { Text(t("Cancel", "取消")) }
            }
        },
    )
}
