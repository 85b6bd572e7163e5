package video.pose.app.ui.support

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import video.pose.app.support.DictationController
import video.pose.app.support.SupportController
import video.pose.app.ui.theme.Pose

/**
 * Announces the dictation state in plain words through a polite live region,
 * and shows nothing when there is no notice.
 */
@Composable
private fun DictationLine(dictation: DictationController) {
    val ui by dictation.state.collectAsState()
    // When line gives null for the notice, nothing is emitted and the live region is removed along
    // with the text.
    val text = line(ui.notice) ?: return
    Text(
        text = text,
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
        color = Pose.textSecondary,
        style = SupportType.small(),
    )
}

/** The button that sends the note, or stops the answer while one is coming in. */
@Composable
private fun SendButton(
    streaming: Boolean,
    canSend: Boolean,
    controller: SupportController,
    draft: String,
) {
    // The label follows the same streaming flag as the click action, so the spoken name always
    // matches what a tap will do.
    val label = if (streaming) SupportCopy.stopAnswer() else SupportCopy.send()
    Box(
        modifier =
            Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(
                    when {
                        // While an answer is streaming the button stays in the primary colour even
                        // when canSend is false, because stop must remain available; this matches
                        // enabled = streaming || canSend.
                        streaming -> Pose.primary
                        canSend -> Pose.primary
                        else -> Pose.textDisabled
                    },
                )
                .clickable(
                    enabled = streaming || canSend,
                    role = Role.Button,
                    onClick = {
                        if (streaming) controller.stop() else controller.send(draft)
                    },
                ).semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no description of its own, so screen readers read only the label set on the
        // Box and do not announce the button twice.
        Icon(
            imageVector = if (streaming) Icons.Rounded.Stop else Icons.Rounded.ArrowUpward,
            contentDescription = null,
            tint = Pose.onPrimary,
            modifier = Modifier.size(20.dp),
        )
    }
}

/** The disclosure dialog, dismissed with its button or by tapping outside. */
@Composable
private fun DisclosureDialog(onDismiss: () -> Unit) {
    // Back presses and outside taps go to the same onDismiss as the button, so every way out
    // closes the dialog alike.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(SupportCopy.disclosureAck()) }
        },
        title = { Text(SupportCopy.disclosureTitle(), style = SupportType.heading()) },
        text = { Text(SupportCopy.disclosureBody(), style = SupportType.body()) },
        containerColor = Pose.surface,
    )
}
