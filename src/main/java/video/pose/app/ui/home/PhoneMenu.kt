/*
 * Builds the per-phone options menu and the confirm-before-removal dialog for the home screen.
 * PhoneMenu only reports choices through callbacks, closing itself first. RemoveDeviceDialog runs
 * the supplied suspend removal in a composition-scoped coroutine and turns its AccountResult into
 * one of three outcomes: finish, a recording warning, or a generic retry message. The three flags
 * busy, failed and recording are shared between the confirm button's handler and the dialog body.
 * The private Text object holds the bilingual button words.
 */
package video.pose.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import video.pose.app.account.AccountResult
import video.pose.app.ui.Caption
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * The options for a phone row: preview and edit. A phone still awaiting
 * upload shows an explanatory sentence above them.
 */
@Composable
fun PhoneMenu(
    expanded: Boolean,
    row: PhoneRow,
    onDismiss: () -> Unit,
    onPreview: () -> Unit,
    onEdit: () -> Unit,
) {
    // The menu is drawn only while expanded is true, and tapping outside reports through onDismiss
    // so the caller can clear that flag.
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        // The explanatory sentence appears only for rows still awaiting upload, and its width is
        // capped at 280dp so a long phone name wraps rather than widening the menu.
        if (row.awaitingUpload) {
            Text(
                text = awaitingUploadSentence(row.name),
                style = MaterialTheme.typography.bodyMedium,
                color = Pose.textSecondary,
                modifier = Modifier
                    .widthIn(max = 280.dp)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            )
        }
        // Each item calls onDismiss before its action, so the menu closes even if the action opens
        // something else; the 48dp minimum height keeps a usable touch target.
        DropdownMenuItem(
            text = { Text(Text.preview) },
            modifier = Modifier.heightIn(min = 48.dp),
            onClick = { onDismiss(); onPreview() },
        )
        DropdownMenuItem(
            text = { Text(Text.edit) },
            modifier = Modifier.heightIn(min = 48.dp),
            onClick = { onDismiss(); onEdit() },
        )
    }
}

/** True when the server refused the removal because the phone is recording. */
fun removeRefusedRecording(result: AccountResult<*>): Boolean =
    result is AccountResult.Refused && result.status == 409 && result.code == "recording_live"

/**
 * Asks before removing a phone, which signs it out. A refusal during a live
 * recording comes back as 409 `recording_live` and names the phone instead
 * of offering a retry that cannot succeed.
 */
@Composable
fun RemoveDeviceDialog(
    name: String,
    onRemove: suspend () -> AccountResult<*>,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
) {
    // This scope is cancelled when the dialog leaves composition, so a removal still running at
    // that point never reaches the result handling below.
    val scope = rememberCoroutineScope()
    // busy disables the confirm button so a second tap cannot start an overlapping removal; it is
    // cleared once onRemove returns.
    var busy by remember { mutableStateOf(false) }
    // failed and recording pick the caption under the body text, and both are reset on every
    // confirm press so an old message never outlives a new attempt.
    var failed by remember { mutableStateOf(false) }
    var recording by remember { mutableStateOf(false) }
    AlertDialog(
        containerColor = Pose.surface,
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = t("Remove {name}?", "移出 {name}？", "name" to name),
                color = Pose.textPrimary,
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = t(
                        "It is signed out and must sign in again. Its recordings stay on it.",
                        "它将被登出，需重新登录。它上面的录像会保留。",
                    ),
                    style = MaterialTheme.typography.bodyLarge,
                    color = Pose.textSecondary,
                )
                // The 409 answers WHY instead of a generic retry that can
                // never succeed while the recording runs.
                if (recording) {
                    // Only one caption is ever shown; recording is checked first, so it takes
                    // precedence if both flags were somehow set.
                    Spacer(modifier = Modifier.height(8.dp))
                    Caption(
                        text = t(
                            "{name} is recording. Remove it after it stops.",
                            "{name} 正在录制，结束后再移出。",
                            "name" to name,
                        ),
                        color = Pose.warning,
                    )
                } else if (failed) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Caption(
                        text = t(
                            "Could not remove {name}. Check the Internet and try again.",
                            "未能移出 {name}，请检查网络后重试。",
                            "name" to name,
                        ),
                        color = Pose.warning,
                    )
                }
            }
        },
        dismissButton = {
            TextButton(
                modifier = Modifier.heightIn(min = 44.dp),
                onClick = onDismiss,
            ) { Text(Text.cancel) }
        },
        confirmButton = {
            TextButton(
                modifier = Modifier.heightIn(min = 44.dp),
                enabled = !busy,
                onClick = {
                    busy = true; failed = false; recording = false
                    scope.launch {
                        // Only Ok calls onDone; any other result keeps the dialog open. For
                        // example, a Refused result with status 409 and code "recording_live" sets
                        // recording, while a Refused 409 with any other code, or any other status,
                        // sets failed.
                        val result = onRemove()
                        busy = false
                        when {
                            result is AccountResult.Ok -> onDone()
                            removeRefusedRecording(result) -> recording = true
                            else -> failed = true
                        }
                    }
                },
            ) { Text(Text.remove) }
        },
    )
}

/** The menu's and dialog's button words. */
private object Text {
    /**
     * These are getters, so every read calls t again instead of keeping a string fixed when the
     * object was first used.
     */
    val preview: String get() = t("Preview", "预览")
    val edit: String get() = t("Edit", "编辑")
    val cancel: String get() = t("Cancel", "取消")
    val remove: String get() = t("Remove", "移出")
}
