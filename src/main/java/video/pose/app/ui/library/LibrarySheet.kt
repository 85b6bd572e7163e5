package video.pose.app.ui.library

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import video.pose.app.album.library.LibraryRefusal
import video.pose.app.ui.BarIcon
import video.pose.app.ui.formatElapsed
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/** A sheet of library actions: its title row, with a back arrow when [onBack] is given, then [content]. */
@Composable
fun LibrarySheet(
    title: String,
    onDismiss: () -> Unit = {},
    onBack: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(Pose.cardRadius)).background(Pose.surface)
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Row(Modifier.fillMaxWidth().heightIn(min = 56.dp), verticalAlignment = Alignment.CenterVertically) {
            onBack?.let { BarIcon(icon = Icons.AutoMirrored.Rounded.ArrowBack, label = t("Back", "返回"), onClick = it, tint = Pose.textPrimary) }
            Text(title, Modifier.weight(1f), color = Pose.textPrimary, style = MaterialTheme.typography.titleMedium)
            if (onBack == null) Text(t("Close", "关闭"), Modifier.clickable(role = Role.Button, onClick = onDismiss).padding(8.dp), color = Pose.primary)
        }
        content()
    }
}

/** One action of a [LibrarySheet]: its icon and label, the whole row a button. */
@Composable
fun SheetRow(label: String, icon: ImageVector, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(role = Role.Button, onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = Pose.textSecondary)
        Text(label, color = Pose.textPrimary, style = MaterialTheme.typography.bodyLarge)
    }
}

/** A folder of the grid: the cover the caller draws, the title and how many items it holds. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FolderTile(
    title: String,
    count: Int?,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    cover: @Composable (Modifier) -> Unit,
    disabled: Boolean = false,
) {
    Column(Modifier.alpha(if (disabled) 0.5f else 1f).combinedClickable(onLongClick = onLongClick, onClick = onClick)) {
        cover(Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(Pose.cardRadius)))
        Text(title, color = Pose.textPrimary, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
        folderCountText(count)?.let { Text(it, color = Pose.textSecondary, style = MaterialTheme.typography.labelSmall) }
    }
}

/** "3 items", or null while the count is unknown. */
fun folderCountText(count: Int?): String? = count?.let { t("{n} items", "{n} 个", "n" to it) }

/** A length in microseconds as m:ss (h:mm:ss from an hour on). */
fun durationLabel(us: Long): String = formatElapsed(us / 1000)

/** The line under the outbox header when the server refused a push, naming the refused change and the server's code. */
fun refusalLine(refusal: LibraryRefusal): String =
    t("The server refused “{what}” ({code}).", "服务器拒绝了“{what}”（{code}）。", "what" to refusal.kind, "code" to refusal.code)
