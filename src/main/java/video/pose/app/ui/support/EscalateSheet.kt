/*
 * Renders the bottom sheet for escalating a support request to a person, built entirely from one
 * EscalateUi snapshot, with every user action forwarded to a SupportController callback. The sheet
 * shows an email field only when the snapshot asks for one, then a log toggle, a preview link, any
 * mapped error and the send button. A separate preview dialog is composed alongside the sheet when
 * the snapshot flags it. The composables hold no state of their own; they read the snapshot and
 * call the controller, which must produce a new snapshot for anything to change on screen.
 */
package video.pose.app.ui.support

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import video.pose.app.support.EscalateState
import video.pose.app.support.EscalateUi
import video.pose.app.support.SupportController
import video.pose.app.ui.PrimaryButton
import video.pose.app.ui.theme.Pose

/// Escalate bottom sheet: optional email capture, attach-logs toggle,
/// draft preview line, inline error and the send/retry button.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EscalateSheet(sheet: EscalateUi, controller: SupportController) {
    val background = Pose.background

    // Swiping the sheet away or tapping the scrim calls closeEscalate; skipPartiallyExpanded makes
    // the sheet open straight to full height instead of stopping half way.
    ModalBottomSheet(
        onDismissRequest = controller::closeEscalate, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = background,
    ) {
        // navigationBarsPadding followed by imePadding keeps the send button above the system bar,
        // and above the keyboard while the email field is focused.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Pose.gutter)
                .navigationBarsPadding()
                .imePadding()
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                SupportCopy.contactHuman(), color = Pose.textPrimary,
                style = SupportType.bubble().copy(fontWeight = FontWeight.SemiBold),
            )
            Text(SupportCopy.escalateLine(), color = Pose.textSecondary, style = SupportType.row())

            if (sheet.needsEmail) EmailField(sheet, controller)

            // Attach-logs toggle.
            LogsRow(sheet, controller)

            // Preview my draft › — a clickable text line.
            Text(
                SupportCopy.preview() + " ›", color = Pose.primary, style = SupportType.bubble(),
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
                    .clickable(enabled = sheet.busyFree, role = Role.Button, onClick = controller::preview)
                    .padding(vertical = 16.dp),
            )

            // Inline error.
            errorText(sheet.error)?.let {
                // errorText returns null when there is no error code, so this line is only
                // composed when an error exists.
                Text(it, color = Pose.recordDot, style = SupportType.row())
            }

            // The label switches to retry only in FAILED. Enabled needs a non-busy state that is
            // also not UNKNOWN: DRAFTING disables the button, while FAILED enables it with the
            // retry label.
            PrimaryButton(
                text = if (sheet.state == EscalateState.FAILED) SupportCopy.retry()
                else SupportCopy.send(),
                onClick = controller::sendEscalation,
                enabled = sheet.busyFree && sheet.state != EscalateState.UNKNOWN,
                modifier = Modifier.heightIn(min = 56.dp),
            )
        }
    }

    // The dialog sits outside the sheet and needs both showPreview to be true and preview to be
    // non-null; if showPreview is set while preview is null, nothing is shown.
    if (sheet.showPreview) sheet.preview?.let { PreviewDialog(it, controller) }
}

/**
 * Busy means DRAFTING or SENDING only. UNKNOWN counts as free here, so the preview link stays
 * clickable in UNKNOWN even though the send button does not.
 */
private val EscalateUi.busyFree: Boolean
    get() = state != EscalateState.DRAFTING && state != EscalateState.SENDING

@Composable
private fun EmailField(sheet: EscalateUi, controller: SupportController) {
    Box(
        modifier = Modifier
            .fillMaxWidth().heightIn(min = 56.dp)
            .clip(RoundedCornerShape(12.dp)).background(Pose.surface)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The placeholder is drawn in the same Box behind the field while email is empty, and it
        // disappears once the first character arrives.
        if (sheet.email.isEmpty()) {
            Text(SupportCopy.email(), color = Pose.textSecondary, style = SupportType.bubble())
        }
        // The field is controlled: each keystroke goes to setEmail and appears only after the
        // controller updates sheet.email. The contentDescription gives screen readers the label
        // that the placeholder shows visually.
        BasicTextField(
            value = sheet.email, onValueChange = controller::setEmail,
            singleLine = true,
            textStyle = SupportType.bubble().copy(color = Pose.textPrimary),
            cursorBrush = SolidColor(Pose.primary),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth().semantics { contentDescription = SupportCopy.email() },
        )
    }
}

@Composable
private fun LogsRow(sheet: EscalateUi, controller: SupportController) {
    // Tapping anywhere on the row sends the inverse of the current attachLogs value. The Switch
    // reports its own new value, so both paths call setAttachLogs.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
            .clickable(role = Role.Switch) { controller.setAttachLogs(!sheet.attachLogs) },
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(SupportCopy.attachLogs(), color = Pose.textPrimary, style = SupportType.bubble(),
            modifier = Modifier.weight(1f))
        Switch(checked = sheet.attachLogs, onCheckedChange = controller::setAttachLogs)
    }
}

/// Scrollable dialog showing the report preview text.
@Composable
private fun PreviewDialog(text: String, controller: SupportController) {
    // Both the OK button and dismissing the dialog call hidePreview. Text taller than 480dp
    // scrolls inside the dialog.
    AlertDialog(
        onDismissRequest = controller::hidePreview,
        confirmButton = {
            TextButton(onClick = controller::hidePreview) { Text("OK", color = Pose.primary) }
        },
        title = {
            Text(SupportCopy.preview(), color = Pose.textPrimary,
                style = SupportType.row().copy(fontWeight = FontWeight.SemiBold))
        },
        text = {
            Text(text, color = Pose.textPrimary, style = SupportType.row(),
                modifier = Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()))
        },
        containerColor = Pose.surface,
    )
}

/**
 * Three known codes map to specific messages, any other non-null code (for example "timeout")
 * falls back to the connection message, and null stays null.
 */
private fun errorText(code: String?): String? = when (code) {
    "too_many" -> SupportCopy.errTooMany()
    "email" -> SupportCopy.errEmail()
    "mail" -> SupportCopy.errMail()
    else -> code?.let { SupportCopy.errConnection() }
}
