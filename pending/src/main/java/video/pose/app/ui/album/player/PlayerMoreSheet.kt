/*
 * Builds the video player's bottom sheets and delete confirmation from a MobilePlayerUi model.
 * Each one is shown while its flag in MobileSheets is true and closed by clearing that flag. The
 * more sheet shows the title, a cleaned-up subtitle and status line, a favourite toggle, action
 * rows and an optional delete row. That row opens a confirmation dialog rather than deleting at
 * once. Tapping a row in a row group dismisses its sheet before running the row's action.
 */
package video.pose.app.ui.album.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import video.pose.app.ui.album.DELETE_FOR_EVERYONE
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

@Composable
fun MobilePlayerSheets(ui: MobilePlayerUi, sheets: MobileSheets) {
    if (sheets.playback) PlaybackSheet(ui, onDismiss = { sheets.playback = false })
    if (sheets.more) {
        val more = withCopy(ui.more, ui.demoCopy)
        // The delete callback clears the more flag and raises confirmDelete in the same step, so
        // the sheet is gone when the dialog appears and nothing is deleted until the user
        // confirms.
        PlayerMoreSheet(
            more = more,
            onDismiss = { sheets.more = false },
            onDelete = {
                sheets.more = false
                sheets.confirmDelete = true
            },
        )
    }
    if (sheets.tools) RowsSheet(t("Tools", "工具"), ui.tools, onDismiss = { sheets.tools = false })
    // The handler is read from ui.more rather than from the copied model. The dialog needs both
    // the flag and a non-null handler, so a raised flag with no handler shows nothing.
    val delete = ui.more.onDelete
    if (sheets.confirmDelete && delete != null) {
        // Confirm and cancel both clear confirmDelete; confirm clears it before calling delete, so
        // the dialog closes whatever delete does.
        AlertDialog(
            onDismissRequest = { sheets.confirmDelete = false },
            title = { Text(t("Delete this video?", "删除这个视频？")) },
            text = {
                Text(
                    t(
                        "This removes it from the album. It cannot be undone.",
                        "删除后将从相册中移除，此操作不可撤销。",
                    ),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        sheets.confirmDelete = false
                        delete()
                    },
                ) { Text(DELETE_FOR_EVERYONE) }
            },
            dismissButton = {
                TextButton(onClick = { sheets.confirmDelete = false }) { Text(t("Cancel", "取消")) }
            },
        )
    }
}

// Drops empty parts, parts equal to the title and consecutive duplicates.
fun moreSubtitle(title: String, subtitle: String): String {
    // Splitting needs the exact " · " separator with spaces. For example, title "Beach" and
    // subtitle "Beach · 2m · 2M ·  · HD" split into Beach, 2m, 2M, empty and HD. The empty part is
    // filtered out, Beach matches the title, and 2M matches the last kept 2m ignoring case,
    // leaving "2m · HD".
    val parts = subtitle
        .split(" · ")
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .fold(mutableListOf<String>()) { acc, part ->
            if (!part.equals(title.trim(), ignoreCase = true) &&
                !part.equals(acc.lastOrNull(), ignoreCase = true)
            ) {
                acc.add(part)
            }
            acc
        }
    // An empty or all-dropped subtitle yields an empty string, which MoreSubline treats as no
    // subtitle.
    return parts.joinToString(" · ")
}

@Composable
fun PlayerMoreSheet(
    more: MobileMore,
    onDismiss: () -> Unit,
    onDelete: () -> Unit,
) {
    val subtitle = moreSubtitle(more.title, more.subtitle)
    // The sheet opens fully expanded with the default drag handle replaced by an empty slot.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Pose.surface,
        dragHandle = {},
    ) {
        SheetScaffold(
            grip = true,
            header = {
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weighted column takes whatever width is left, so the favourite and close
                    // buttons keep their fixed size while the title wraps or ellipsizes.
                    Column(Modifier.weight(1f)) {
                        Text(
                            text = more.title,
                            style = MaterialTheme.typography.titleLarge,
                            color = Pose.textPrimary,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        MoreSubline(subtitle = subtitle, status = more.status)
                    }
                    // Tapping is disabled when canFavorite is false. The box's semantics carry the
                    // name and on/off state, and the icon's description is null so it is not
                    // announced twice.
                    Box(
                        modifier = Modifier
                            .size(GloveTarget)
                            .clip(CircleShape)
                            .clickable(
                                role = Role.Button,
                                enabled = more.canFavorite,
                                onClick = more.onFavorite,
                            )
                            .semantics {
                                contentDescription = t("Favourite", "收藏")
                                stateDescription = if (more.favorite) t("On", "开") else t("Off", "关")
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = if (more.favorite) Icons.Rounded.Star else Icons.Rounded.StarBorder,
                            contentDescription = null,
                            tint = when {
                                more.favorite -> Pose.goldInk
                                more.canFavorite -> Pose.textPrimary
                                else -> Pose.textDisabled
                            },
                            modifier = Modifier.size(28.dp),
                        )
                    }
                    CloseButton(onDismiss)
                }
            },
            body = {
                RowGroup(more.rows, onDismiss)
                if (more.onDelete != null) {
                    Spacer(Modifier.size(12.dp))
                    Column(
                        Modifier
                            .clip(RoundedCornerShape(16.dp))
                            .background(sheetGroup)
                            .border(1.5.dp, Pose.outline, RoundedCornerShape(16.dp)),
                    ) {
                        NavRow(
                            icon = Icons.Rounded.DeleteOutline,
                            label = DELETE_FOR_EVERYONE,
                            value = null,
                            enabled = true,
                            tint = Pose.recordDot,
                            false,
                            onClick = onDelete,
                        )
                    }
                }
            },
        )
    }
}

@Composable
fun RowsSheet(title: String, rows: List<MobileRow>, onDismiss: () -> Unit) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Pose.surface,
        dragHandle = {},
    ) {
        // Unlike the more sheet, this one has no grip and a standard titled header with a close
        // action.
        SheetScaffold(
            grip = false,
            header = { SheetHeader(title, onDismiss) },
            body = { RowGroup(rows, onDismiss) },
        )
    }
}

@Composable
private fun RowGroup(rows: List<MobileRow>, onDismiss: () -> Unit) {
    // An empty list draws nothing, not even the bordered container.
    if (rows.isEmpty()) return
    Column(
        Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(sheetGroup)
            .border(1.5.dp, Pose.outline, RoundedCornerShape(16.dp)),
    ) {
        // Each row dismisses the sheet first, then runs its own action.
        rows.forEach { row ->
            NavRow(
                icon = row.icon,
                label = row.label,
                value = row.value,
                enabled = row.enabled,
                onClick = {
                    onDismiss()
                    row.onClick()
                },
            )
        }
    }
}

// Shows subtitle and status on one line when they fit, otherwise stacks them.
@Composable
fun MoreSubline(subtitle: String, status: String?) {
    val style = MaterialTheme.typography.bodyMedium
    // With no status, only a non-empty subtitle is drawn, on one line.
    if (status == null) {
        if (subtitle.isNotEmpty()) {
            Text(
                text = subtitle,
                style = style,
                color = Pose.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        return
    }
    // With a status but no subtitle, the status may take up to three lines.
    if (subtitle.isEmpty()) {
        Text(
            text = status,
            style = style,
            color = Pose.textSecondary,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        return
    }
    // BoxWithConstraints exposes the available width in pixels, which is compared with the
    // measured pixel width of the joined text laid out on a single unwrapped line.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The measurer is remembered across recompositions instead of being recreated on each
        // pass.
        val measurer = rememberTextMeasurer()
        val singleLine = subtitle + " · " + status
        val fitsOneLine = measurer.measure(
            text = singleLine,
            style = style,
            maxLines = 1,
            softWrap = false,
        ).size.width <= constraints.maxWidth
        // When the joined line fits, no ellipsis is set because the measurement showed it is not
        // cut off.
        if (fitsOneLine) {
            Text(
                text = singleLine,
                style = style,
                color = Pose.textSecondary,
                maxLines = 1,
            )
        } else {
            // The stacked pair is merged for accessibility, so it is read as one item as in the
            // single-line case.
            Column(Modifier.semantics(mergeDescendants = true) {}) {
                Text(
                    text = subtitle,
                    style = style,
                    color = Pose.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = status,
                    style = style,
                    color = Pose.textSecondary,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
