package video.pose.app.ui.summary

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import video.pose.app.summary.ChatController
import video.pose.app.summary.ChatTarget
import video.pose.app.ui.BarIcon
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

// Header row of the chat: a back button or the "Ask" title, the day title and an options menu.
@Composable
fun ChatHeader(
    target: ChatTarget?,
    chat: ChatController,
    onBack: (() -> Unit)?,
    onMemory: (() -> Unit)? = null,
) {
    // Kept across recompositions only.
    var menu by remember { mutableStateOf(false) }
    // The gutter applies only when the "Ask" text leads. With a back button the icon sits flush at
    // the start.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(start = if (onBack == null) Pose.gutter else 0.dp),
        Arrangement.Start,
        Alignment.CenterVertically,
    ) {
        if (onBack != null) BarIcon(Icons.Rounded.ChevronLeft, t("Back", "返回"), onBack)
        else Text(t("Ask", "问总结"), Modifier.padding(end = 8.dp), color = Pose.textPrimary, maxLines = 1, style = MaterialTheme.typography.titleMedium)
        // Empty when there is no target or no day. The weight lets the title take the leftover
        // width, so the menu stays at the end and long titles are cut with an ellipsis. It is a
        // secondary row style beside "Ask" and the main title style beside Back.
        Text(
            target?.day?.let { chatDayTitle(it) }.orEmpty(), Modifier.weight(1f),
            style = if (onBack == null) ChatType.row() else MaterialTheme.typography.titleMedium,
            color = if (onBack == null) Pose.textSecondary else Pose.textPrimary,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Box {
            BarIcon(Icons.Rounded.MoreHoriz, t("Chat options", "对话选项"), { menu = true })
            DropdownMenu(menu, { menu = false }) {
                // Shown only when a memory callback is given.
                if (onMemory != null) DropdownMenuItem(
                    { Text(t("Memory", "高可用记录")) },
                    { menu = false; onMemory() },
                )
                // Each item closes the menu before running its action.
                DropdownMenuItem(
                    { Text(t("Clear chat", "清空对话")) },
                    { menu = false; chat.clear() },
                )
            }
        }
    }
}
