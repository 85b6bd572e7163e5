package video.pose.app.ui.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import video.pose.app.support.SupportController
import video.pose.app.support.SupportUiState
import video.pose.app.ui.theme.Pose

/**
 * The composer bar under the support thread: a disabled notice when support is
 * off, otherwise the optional dictation line, the draft field, the dictation
 * mic and the send button.
 */
@Composable
private fun SupportBottom(state: SupportUiState, controller: SupportController) {
    if (!state.enabled) {
        Text(
            SupportCopy.disabled(),
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            color = Pose.textSecondary,
            textAlign = TextAlign.Center,
            style = SupportType.row(),
        )
        return
    }

    val enabled = !state.offline && state.loaded
    // Offline is checked before loading, so an offline thread that has not loaded yet shows the
    // offline notice rather than connecting.
    val placeholder = when {
        state.offline -> SupportCopy.offline()
        !state.loaded -> SupportCopy.connecting()
        else -> SupportCopy.placeholder()
    }
    val streaming = state.streaming != null
    // Whitespace-only drafts cannot be sent, and neither can anything while a reply is still
    // streaming.
    val canSend = state.draft.isNotBlank() && !streaming && enabled
    // Dictation is only offered while the field itself is usable.
    val dictation = controller.dictation?.takeIf { enabled }

    dictation?.let { DictationLine(it) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 48.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(Pose.surface)
                .padding(horizontal = 16.dp, vertical = 13.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // BasicTextField draws no hint of its own, so one is layered underneath it. The check
            // is isEmpty, not isBlank, so a draft of spaces already hides it.
            if (state.draft.isEmpty()) {
                Text(placeholder, color = Pose.textSecondary, style = SupportType.bubble())
            }
            // The keyboard's send action re-checks canSend because the IME fires it regardless of
            // the send button's state. The placeholder is reused as the accessibility label so the
            // field stays labelled once typing hides the visible hint.
            BasicTextField(
                value = state.draft,
                onValueChange = controller::draft,
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = placeholder },
                enabled = enabled,
                textStyle = SupportType.bubble().copy(color = Pose.textPrimary),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = {
                    if (canSend) controller.send(state.draft)
                }),
                maxLines = 4,
                cursorBrush = SolidColor(Pose.primary),
            )
        }
        // The spacer goes with the mic so that no gap is left when dictation is unavailable.
        if (dictation != null) {
            Spacer(Modifier.width(8.dp))
            DictationMic(dictation)
        }
        Spacer(Modifier.width(8.dp))
        SendButton(streaming, canSend, controller, state.draft)
    }
}
