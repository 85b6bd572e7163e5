package video.pose.app.ui.summary

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import video.pose.app.summary.ChatController
import video.pose.app.summary.ChatState
import video.pose.app.ui.support.EscalateSheet
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

/** Keyboard "Send" action: sends the current draft when sending is allowed. */
private fun composerKeyboardAction(
    canSend: Boolean,
    chat: ChatController,
    state: ChatState,
) = { _: KeyboardActionScope -> if (canSend) chat.send(state.draft) }

@Composable
fun AskPill(enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val pillEnabledColors = if (enabled) Pose.primary else Pose.textDisabled
    // Modifier order matters: clip comes before clickable so the ripple stays inside the circle,
    // and the last padding comes after clickable so the inner space is still tappable.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .heightIn(min = 48.dp)
            .clip(CircleShape)
            .background(Pose.surface)
            .border(1.dp, Pose.surfaceBorder, CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The icon is decorative; the text next to it carries the meaning for accessibility.
        Icon(
            imageVector = Icons.Rounded.AutoAwesome,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = pillEnabledColors,
        )
        Spacer(modifier = Modifier.width(8.dp))
        // A disabled pill always shows "Offline".
        Text(
            text = if (enabled) {
                t("Ask or edit…", "提问或修改…")
            } else {
                t("Offline", "离线")
            },
            color = if (enabled) Pose.textSecondary else Pose.textDisabled,
            maxLines = 1,
            style = ChatType.bubble(),
        )
    }
}

@Composable
private fun EscalateHost(chat: ChatController) {
    // The escalation controller is fetched once per chat instance, not on every recomposition.
    val support = remember(chat) { chat.escalateController() }
    if (support == null) {
        // No escalation controller: close the sheet right away.
        chat.escalateClosed()
        return
    }
    val sheetState by support.state.collectAsState()
    val open = sheetState.sheet
    if (open == null) {
        // The effect runs once each time this branch is entered. So closing is reported on the
        // first null, and again after each open sheet becomes null.
        LaunchedEffect(Unit) { chat.escalateClosed() }
    } else {
        EscalateSheet(open, support)
    }
}
