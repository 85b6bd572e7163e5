/*
 * Builds the compare player's options tray as a Material3 modal bottom sheet with two pages: a
 * main page of pane actions and a share page of export actions. The plain helpers compareMenuRows,
 * compareMenuRowEnabled and compareMenuSubtitle decide which rows appear, whether each can be
 * tapped and what the header subtitle reads, all from a CompareMenuModel, and the composables only
 * render those decisions. A tap goes from MenuRow through compareMenuRun or ShareRow, which close
 * the sheet and then call the host callback. Share is the exception: it swaps pages inside the
 * sheet, which stays open. Which page shows is local state held in CompareMenu.
 */
package video.pose.app.ui.album.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.CloseFullscreen
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ClosedCaption
import androidx.compose.material.icons.rounded.IosShare
import androidx.compose.material.icons.rounded.OpenInFull
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/** Tray rows in display order. Save is mounted only when the host wires it. */
internal fun compareMenuRows(
    save: Boolean,
    share: Boolean,
    captions: Boolean,
): List<CompareMenuRow> = buildList {
    // Add and Maximize are always present. Optional rows keep a fixed relative order, so with only
    // captions wired the list is ADD, MAXIMIZE, CAPTIONS, REMOVE.
    add(CompareMenuRow.ADD)
    add(CompareMenuRow.MAXIMIZE)
    if (save) add(CompareMenuRow.SAVE)
    if (share) add(CompareMenuRow.SHARE)
    if (captions) add(CompareMenuRow.CAPTIONS)
    // Remove is always appended last because MainPage splits the final entry into its own card.
    add(CompareMenuRow.REMOVE)
}

/**
 * The when is an expression over the enum, so a new CompareMenuRow value will not compile until it
 * is given an enabled rule here. Pane-count limits for Add and Remove come from compareCanAdd and
 * compareCanRemove.
 */
internal fun compareMenuRowEnabled(row: CompareMenuRow, paneCount: Int, saveReady: Boolean): Boolean = when (row) {
    CompareMenuRow.ADD -> compareCanAdd(paneCount)
    CompareMenuRow.SAVE -> saveReady
    CompareMenuRow.REMOVE -> compareCanRemove(paneCount)
    CompareMenuRow.MAXIMIZE, CompareMenuRow.SHARE, CompareMenuRow.CAPTIONS -> true
}

/**
 * Each label is prefixed by its pane's letter, and the entries are joined with a middle dot. Empty
 * labels give an empty subtitle.
 */
internal fun compareMenuSubtitle(labels: List<String>): String =
    labels.mapIndexed { index, label -> "${paneLetter(index)} $label" }.joinToString(" · ")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompareMenu(model: CompareMenuModel, onDismiss: () -> Unit) {
    // rememberUpdatedState lets the sheet's callback and every row call the latest onDismiss
    // without the closures being rebuilt when the caller passes a new lambda.
    val dismiss by rememberUpdatedState(onDismiss)
    // Held with remember, so the tray reopens on the main page once the sheet leaves composition.
    var sharePage by remember { mutableStateOf(false) }
    ModalBottomSheet(onDismissRequest = { dismiss() }, containerColor = Pose.surface) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .navigationBarsPadding()
                .padding(bottom = 16.dp),
        ) {
            // Only one page is composed at a time, so the header and cards are replaced rather
            // than stacked.
            if (sharePage) {
                SharePage(model = model, back = { sharePage = false }, dismiss = dismiss)
            } else {
                MainPage(model = model, openShare = { sharePage = true }, dismiss = dismiss)
            }
        }
    }
}

@Composable
private fun MainPage(model: CompareMenuModel, openShare: () -> Unit, dismiss: () -> Unit) {
    // The pane count is taken from the label list, so labels must hold one entry per pane for the
    // Add and Remove limits to be right.
    val count = model.labels.size
    val rows = compareMenuRows(model.onSave != null, model.share.isNotEmpty(), model.onCaptions != null)
    MenuHeader(t("Compare", "对比"), compareMenuSubtitle(model.labels), dismiss)
    MenuCard {
        // Remove is filtered out here and drawn in its own card below. A divider goes only between
        // rows, never above the first one.
        rows.filter { it != CompareMenuRow.REMOVE }.forEachIndexed { index, row ->
            if (index > 0) RowDivider()
            MainRow(model, row, count, openShare, dismiss)
        }
    }
    // The guard always passes with the current compareMenuRows, but it keeps the second card tied
    // to the row list.
    if (CompareMenuRow.REMOVE in rows) {
        Spacer(Modifier.size(16.dp))
        MenuCard { MainRow(model, CompareMenuRow.REMOVE, count, openShare, dismiss) }
    }
}

@Composable
private fun MainRow(
    model: CompareMenuModel,
    row: CompareMenuRow,
    count: Int,
    openShare: () -> Unit,
    dismiss: () -> Unit,
) {
    val letter = paneLetter(model.active)
    // Add is also disabled when the host supplies no onAdd, even if the pane count would allow
    // another pane.
    val enabled = compareMenuRowEnabled(row, count, model.saveReady) &&
        !(row == CompareMenuRow.ADD && model.onAdd == null)
    val run = { compareMenuRun(model, row, openShare, dismiss) }
    when (row) {
        // The trailing text shows the pane count against a fixed 4, for example "2 of 4" with two
        // panes.
        CompareMenuRow.ADD -> MenuRow(
            Icons.Rounded.Add,
            t("Add video", "添加视频"),
            enabled,
            run,
            trailing = t("{a} of {b}", "{a} / {b}", "a" to count, "b" to 4),
        )
        CompareMenuRow.SAVE -> MenuRow(
            Icons.Rounded.Save, t("Save comparison", "保存对比"), enabled, run,
        )
        CompareMenuRow.REMOVE -> MenuRow(
            Icons.Rounded.Close, t("Remove {a} from comparison", "从对比中移除 {a}", "a" to letter),
            enabled, run, danger = true,
        )
        // The icon and label flip with model.maximized, so the same row either maximizes or
        // restores the active pane.
        CompareMenuRow.MAXIMIZE -> MenuRow(
            if (model.maximized) Icons.Rounded.CloseFullscreen else Icons.Rounded.OpenInFull,
            if (model.maximized) t("Restore {a}", "还原 {a}", "a" to letter)
            else t("Maximize {a}", "放大 {a}", "a" to letter),
            enabled, run,
        )
        CompareMenuRow.SHARE -> MenuRow(
            Icons.Rounded.IosShare, t("Share & export", "分享与导出"), enabled, run, chevron = true,
        )
        CompareMenuRow.CAPTIONS -> MenuRow(
            Icons.Rounded.ClosedCaption, t("Captions & translation", "字幕与翻译"),
            enabled, run, trailing = letter, chevron = true,
        )
    }
}

private fun compareMenuRun(model: CompareMenuModel, row: CompareMenuRow, openShare: () -> Unit, dismiss: () -> Unit) {
    // Share only switches to the share page and does not dismiss, so the sheet stays open for the
    // second page.
    if (row == CompareMenuRow.SHARE) return openShare()
    // Close the tray before running the host action.
    dismiss()
    // Optional callbacks are called with a safe call, so a missing one just closes the sheet.
    // Remove and Captions act on the active pane index.
    when (row) {
        CompareMenuRow.ADD -> model.onAdd?.invoke()
        CompareMenuRow.REMOVE -> model.onRemove(model.active)
        CompareMenuRow.MAXIMIZE -> model.onToggleMaximize()
        CompareMenuRow.SAVE -> model.onSave?.invoke()
        CompareMenuRow.CAPTIONS -> model.onCaptions?.invoke(model.active)
        // This branch is never reached because of the early return, but it keeps the when
        // exhaustive over the enum.
        CompareMenuRow.SHARE -> Unit
    }
}

@Composable
private fun SharePage(model: CompareMenuModel, back: () -> Unit, dismiss: () -> Unit) {
    MenuHeader(t("Share & export", "分享与导出"), compareMenuSubtitle(model.labels), dismiss)
    MenuCard {
        // Rows are drawn in the order the host lists them in model.share, with dividers only
        // between them.
        model.share.forEachIndexed { index, action ->
            if (index > 0) RowDivider()
            ShareRow(action, dismiss)
        }
    }
    Spacer(Modifier.size(16.dp))
    MenuCard {
        // Back is always enabled and only resets the page flag, so the user returns to the main
        // page without the sheet closing.
        MenuRow(Icons.AutoMirrored.Rounded.ArrowBack, t("Back", "返回"), true, back)
    }
}

@Composable
private fun ShareRow(action: CompareShareAction, dismiss: () -> Unit) {
    // Each share action maps to one row layout by its row kind. Enablement comes from the action
    // itself, not from compareMenuRowEnabled.
    when (action.row) {
        CompareShareRow.SEND_TO_CHAT -> MenuRow(
            Icons.AutoMirrored.Rounded.Send,
            t("Send comparison to Chat", "把对比发到聊天"),
            action.enabled,
            {
                // The sheet is dismissed before the action runs, in the same order as
                // compareMenuRun.
                dismiss()
                action.run()
            },
        )
    }
}

@Composable
private fun MenuHeader(title: String, subtitle: String, dismiss: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes the remaining width, so a long subtitle is cut to one line with an
        // ellipsis instead of pushing the close button off screen.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleLarge, color = Pose.textPrimary, fontWeight = FontWeight.SemiBold)
            Text(
                subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = Pose.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The outer box sets the touch target size and holds the click, the accessibility label
        // and the test tag. The inner 40 dp circle is only the visible button.
        Box(
            modifier = Modifier
                .size(COMPARE_MIN_TARGET)
                .clip(CircleShape)
                .clickable(role = Role.Button, onClick = dismiss)
                .semantics { contentDescription = t("Close", "关闭") }
                .testTag("compare-menu-close"),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(Pose.sunken)
                    .border(1.5.dp, Pose.outline, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // No content description is set on the icon because the enclosing clickable box
                // already announces "Close".
                Icon(Icons.Rounded.Close, contentDescription = null, modifier = Modifier.size(22.dp), tint = Pose.textPrimary)
            }
        }
    }
}

@Composable
private fun MenuCard(content: @Composable () -> Unit) {
    // Clipping comes before the background and uses the same 16 dp shape as the border, so the
    // rows' fill and ripples stay inside the rounded outline.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Pose.sunken)
            .border(1.5.dp, Pose.outline, RoundedCornerShape(16.dp)),
    ) { content() }
}

@Composable
private fun RowDivider() = HorizontalDivider(color = Pose.divider)

@Composable
private fun MenuRow(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    trailing: String? = null,
    chevron: Boolean = false,
    danger: Boolean = false,
) {
    // Disabled wins over danger, so a disabled Remove row is grey, not red.
    val ink = when {
        !enabled -> Pose.textDisabled
        danger -> Pose.recordDot
        else -> Pose.textPrimary
    }
    // A row is at least 56 dp tall. With enabled false, clickable ignores taps, so a disabled row
    // does nothing when pressed.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = ink)
        // The label takes the leftover width and is cut to one line, so the trailing text and
        // chevron always keep their space.
        Text(
            label,
            style = MaterialTheme.typography.bodyLarge,
            color = ink,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Trailing text is dimmed along with the row when it is disabled.
        if (trailing != null) {
            Text(
                trailing,
                style = MaterialTheme.typography.bodyLarge,
                color = if (enabled) Pose.textSecondary else Pose.textDisabled,
            )
        }
        // The chevron keeps the secondary tint whether or not the row is enabled.
        if (chevron) Icon(Icons.Rounded.ChevronRight, contentDescription = null, modifier = Modifier.size(20.dp), tint = Pose.textSecondary)
    }
}
