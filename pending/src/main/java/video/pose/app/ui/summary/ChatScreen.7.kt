package video.pose.app.ui.summary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import video.pose.app.summary.ChatController
import video.pose.app.summary.ChatState
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

// Input row of the chat screen: text field with focus request and a send or stop button.
@Composable
private fun Composer(state: ChatState, chat: ChatController, enabled: Boolean, focus: Boolean) {
    val focusRequester = remember { FocusRequester() }
    if (focus && enabled) {
        // LaunchedEffect(Unit) runs once each time this branch enters composition, so focus is
        // requested again whenever focus and enabled turn true again. requestFocus throws if the
        // requester is not yet attached to a node, and runCatching turns that into a skipped focus
        // instead of a crash.
        LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    }
    // The same flag gates both the button and the keyboard Send action, so neither can send during
    // a stream or while offline.
    val canSend = state.draft.isNotBlank() && !state.streaming && enabled
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 44.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(Pose.surface)
                .padding(horizontal = 16.dp, vertical = 11.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The placeholder checks isEmpty, not isBlank, so whitespace hides it while sending
            // stays disabled.
            if (state.draft.isEmpty()) {
                Text(
                    if (enabled) t("Ask or edit…", "提问或修改…") else t("Offline", "离线"),
                    style = ChatType.bubble(),
                    color = Pose.textSecondary,
                )
            }
            BasicTextField(
                value = state.draft,
                onValueChange = chat::draft,
                enabled = enabled,
                textStyle = ChatType.bubble().copy(color = Pose.textPrimary),
                cursorBrush = SolidColor(Pose.primary),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { if (canSend) chat.send(state.draft) }),
                maxLines = 4,
                modifier = Modifier.fillMaxWidth().focusRequester(focusRequester)
                    .semantics {
                        // The placeholder disappears once text is typed, so the field carries the
                        // same label itself.
                        contentDescription = t("Ask or edit…", "提问或修改…")
                    },
            )
        }
        Spacer(Modifier.width(8.dp))
        val busy = state.streaming
        val btnColor = if (canSend || busy) Pose.primary else Pose.textDisabled
        // While streaming, the button stays clickable even with a blank draft, so Stop is always
        // reachable. busy takes precedence over sending.
        Box(
            modifier = Modifier.padding(bottom = 6.dp).size(32.dp)
                .clip(CircleShape).background(btnColor)
                .clickable(
                    enabled = canSend || busy,
                    role = Role.Button,
                    onClick = { if (busy) chat.stop() else chat.send(state.draft) },
                )
                .semantics {
                    contentDescription = if (busy) t("Stop", "停止") else t("Send", "发送")
                },
            contentAlignment = Alignment.Center,
        ) {
            // The enclosing Box already supplies the label, and a second description would be
            // announced twice.
            Icon(
                imageVector = if (busy) Icons.Rounded.Stop else Icons.Rounded.ArrowUpward,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Pose.onPrimary,
            )
        }
    }
}
