/*
 * Builds the player's overflow menu and the Share & export bottom sheets. Plain list builders
 * decide which rows exist and in what order from boolean flags, and the composables draw whatever
 * list they are handed, so whether a row appears is settled before any drawing happens. Both
 * sheets use BackIsOurs with their own BackHandler, so system Back goes to onBack (one level up),
 * while a swipe or a tap outside goes to onDismiss. The export-with-drawings row is taken out of
 * the normal loop and drawn last, together with export progress and a Cancel chip. ClipActionRow
 * and AnglesChip are the shared row and chip widgets, and both grey out when disabled.
 */
package video.pose.app.ui.album

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Article
import androidx.compose.material.icons.rounded.Bookmarks
import androidx.compose.material.icons.rounded.Brush
import androidx.compose.material.icons.rounded.Chat
import androidx.compose.material.icons.rounded.ClosedCaption
import androidx.compose.material.icons.rounded.Crop
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Flip
import androidx.compose.material.icons.rounded.IosShare
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.SaveAlt
import androidx.compose.material.icons.rounded.TableChart
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import video.pose.app.album.ClipFrame
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

// Whether exports render drawings into the output file; currently off.
internal const val EXPORT_RENDERS_DRAWINGS = false

// Back does not dismiss the sheet: each sheet handles it with its own BackHandler.
@OptIn(ExperimentalMaterial3Api::class)
internal val BackIsOurs = ModalBottomSheetProperties(shouldDismissOnBackPress = false)

/** Height of the rows on the share & export sheets. */
internal val SHARE_ROW_HEIGHT: Dp = 56.dp

/**
 * The rows of the player's `⋮` menu, in display order. Only the A/B loop row is
 * always present; every other row is shown only when its flag is set.
 */
internal fun playerMenuRows(
    captions: Boolean,
    document: Boolean,
    share: Boolean,
    delete: Boolean,
    target: Boolean = false,
    copyToDemos: Boolean = false,
    exportMarks: Boolean = false,
    flip: Boolean = false,
    crop: Boolean = false,
): List<PlayerMenuRow> = buildList {
    // The order of the adds is the display order. For example, captions, crop and share set to
    // true give CAPTIONS, CROP, LOOP, SHARE.
    if (captions) add(PlayerMenuRow.CAPTIONS)
    if (document) add(PlayerMenuRow.DOCUMENT)
    if (crop) add(PlayerMenuRow.CROP)
    // LOOP is added with no flag, so it is always listed. Whether it can be tapped is decided
    // separately by loopEnabled in LegacyPlayerMenu, so it can appear greyed out.
    add(PlayerMenuRow.LOOP)
    if (flip) add(PlayerMenuRow.FLIP)
    if (share) add(PlayerMenuRow.SHARE)
    if (target) add(PlayerMenuRow.TARGET)
    if (copyToDemos) add(PlayerMenuRow.COPY_TO_DEMOS)
    if (exportMarks) add(PlayerMenuRow.EXPORT_MARKS)
    // DELETE is added last, so the divider LegacyPlayerMenu draws above it sits between the
    // destructive row and everything else.
    if (delete) add(PlayerMenuRow.DELETE)
}

/**
 * Toggles the horizontal flip of [frame] (a default frame when null) and returns
 * the result in canonical form.
 */
internal fun flippedFrame(frame: ClipFrame?): ClipFrame? =
    (frame ?: ClipFrame(0, null)).let { it.copy(flipH = !it.flipH) }.canonical()

/**
 * The Crop menu row is enabled only when the player is ready, neither the trim nor
 * the mark tool is active, and no voiceover is playing.
 */
internal fun cropMenuEnabled(playerReady: Boolean, tool: ReviewTool, voiceoverPlaying: Boolean): Boolean =
    playerReady && tool != ReviewTool.TRIM && tool != ReviewTool.MARK && !voiceoverPlaying

/**
 * Declared on ColumnScope, so the items stack inside the caller's Column. Rows are drawn in list
 * order, and a callback runs only if its row is in rows. onCrop and onFlip default to no-ops
 * because their rows are off unless the builder's crop or flip flag is set.
 */
@Composable
internal fun ColumnScope.LegacyPlayerMenu(
    rows: List<PlayerMenuRow>,
    close: () -> Unit,
    captionsLabel: String,
    captionsSub: String?,
    onCaptions: () -> Unit,
    onDocument: () -> Unit,
    loopEnabled: Boolean,
    onLoop: () -> Unit,
    onShare: () -> Unit,
    targetEnabled: Boolean,
    onTarget: () -> Unit,
    onCopyToDemos: () -> Unit,
    onExportMarks: () -> Unit,
    onDelete: () -> Unit,
    onCrop: () -> Unit = {},
    onFlip: () -> Unit = {},
) {
    // every row closes the menu before running its action
    rows.forEach { row ->
        when (row) {
            PlayerMenuRow.CAPTIONS -> ReviewMenuItem(
                icon = Icons.Rounded.ClosedCaption, text = captionsLabel, sub = captionsSub,
            ) { close(); onCaptions() }
            PlayerMenuRow.DOCUMENT -> ReviewMenuItem(
                icon = Icons.Rounded.Article, text = t("Video document", "视频文档"),
            ) { close(); onDocument() }
            PlayerMenuRow.CROP -> ReviewMenuItem(
                icon = Icons.Rounded.Crop, text = t("Crop", "裁剪画面"),
            ) { close(); onCrop() }
            // Only LOOP and TARGET pass an enabled value. Every other row here is always tappable
            // once it is listed.
            PlayerMenuRow.LOOP -> ReviewMenuItem(
                icon = Icons.Rounded.Repeat, text = t("A/B loop", "A/B 循环"),
                enabled = loopEnabled,
            ) { close(); onLoop() }
            PlayerMenuRow.FLIP -> ReviewMenuItem(
                icon = Icons.Rounded.Flip, text = t("Flip", "翻转"),
            ) { close(); onFlip() }
            PlayerMenuRow.SHARE -> ReviewMenuItem(
                icon = Icons.Rounded.IosShare, text = t("Share & export", "分享与导出"),
            ) { close(); onShare() }
            PlayerMenuRow.TARGET -> ReviewMenuItem(
                icon = Icons.Rounded.Bookmarks, text = t("Set as my target", "设为我的目标"),
                enabled = targetEnabled,
            ) { close(); onTarget() }
            PlayerMenuRow.COPY_TO_DEMOS -> ReviewMenuItem(
                icon = Icons.Rounded.VideoLibrary, text = t("Copy to Demos…", "复制到示范…"),
            ) { close(); onCopyToDemos() }
            PlayerMenuRow.EXPORT_MARKS -> ReviewMenuItem(
                icon = Icons.Rounded.IosShare, text = t("Export marks (CSV)", "导出标记 (CSV)"),
            ) { close(); onExportMarks() }
            // the destructive row, set apart by a divider
            PlayerMenuRow.DELETE -> {
                // The divider is part of the DELETE branch, so it is drawn only when the delete
                // row is present, directly above it.
                HorizontalDivider()
                ReviewMenuItem(
                    icon = Icons.Rounded.DeleteOutline, text = DELETE_FOR_EVERYONE,
                    destructive = true,
                ) { close(); onDelete() }
            }
        }
    }
}

/** Label of the export-with-drawings row, also the title of its confirmation page. */
internal fun exportRowLabel(): String = t("Export as shown…", "导出当前画面…")

/**
 * The share & export rows, in display order; rows that are not offered are left
 * out of the list.
 */
internal fun shareExportRows(
    link: Boolean,
    video: Boolean,
    download: Boolean,
    talk: Boolean,
    withDrawings: Boolean = false,
): List<ShareRow> = buildList {
    // Same pattern as playerMenuRows: add order is display order. With only video and talk set,
    // the list is SHARE_VIDEO, SEND_TO_CHAT.
    if (link) add(ShareRow.SHARE_LINK)
    if (video) add(ShareRow.SHARE_VIDEO)
    if (download) add(ShareRow.DOWNLOAD)
    if (talk) add(ShareRow.SEND_TO_CHAT)
    if (withDrawings) add(ShareRow.WITH_DRAWINGS)
}

/**
 * An exhaustive when expression over ShareRow with no else, so adding a constant to ShareRow will
 * not compile until label and icon both handle it.
 */
private fun label(row: ShareRow): String = when (row) {
    ShareRow.SHARE_LINK -> t("Share link", "分享链接")
    ShareRow.SHARE_VIDEO -> t("Share video", "分享视频")
    ShareRow.DOWNLOAD -> t("Download", "下载")
    ShareRow.SEND_TO_CHAT -> t("Send to Chat", "发到聊天")
    // Uses exportRowLabel so this row and the header of ExportWithDrawingsPage always show the
    // same text.
    ShareRow.WITH_DRAWINGS -> exportRowLabel()
}

private fun icon(row: ShareRow): ImageVector = when (row) {
    ShareRow.SHARE_LINK -> Icons.Rounded.Link
    // Share video uses the same IosShare icon that the player menu uses for Share & export and
    // Export marks.
    ShareRow.SHARE_VIDEO -> Icons.Rounded.IosShare
    ShareRow.DOWNLOAD -> Icons.Rounded.SaveAlt
    ShareRow.SEND_TO_CHAT -> Icons.Rounded.Chat
    ShareRow.WITH_DRAWINGS -> Icons.Rounded.Brush
}

/**
 * The Share & export sheet: one row per entry of [rows], with [enabled] deciding
 * which rows can be tapped and [onRow] receiving the taps.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ShareExportSheet(
    rows: List<ShareRow>,
    enabled: (ShareRow) -> Boolean,
    onRow: (ShareRow) -> Unit,
    onBack: () -> Unit,
    onDismiss: () -> Unit,
    // with two or more angles, the Download row gets a chip that takes all of them
    angles: Int = 1,
    onAllAngles: () -> Unit = {},
    // null hides the Copy to Demos row
    onCopyToDemos: (() -> Unit)? = null,
    // null hides the Comments CSV row
    onCommentsCsv: (() -> Unit)? = null,
    // optional sub-line per row; null renders no line
    detail: (ShareRow) -> String? = { null },
    // a running export disables the export row, shows its progress and a Cancel chip
    export: ExportState? = null,
    onCancelExport: () -> Unit = {},
) {
    // skipPartiallyExpanded = true makes the sheet open fully expanded, with no half-height stop.
    // ExportWithDrawingsPage leaves this at the default.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Pose.surface,
        properties = BackIsOurs,
    ) {
        // The handler lives inside the sheet content, so it is active only while the sheet is
        // composed. Because BackIsOurs turns off dismiss-on-back, Back reaches onBack and not
        // onDismiss.
        BackHandler(onBack = onBack)
        // verticalScroll comes after the paddings, so the gutter, the navigation-bar inset and the
        // 16 dp bottom space stay outside the scrolled content. A long row list scrolls instead of
        // being cut off.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = Pose.gutter)
                .navigationBarsPadding()
                .padding(bottom = 16.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            MenuLevelHeader(t("Share & export", "分享与导出"), onBack = onBack)
            // return@forEach skips to the next row, like continue. WITH_DRAWINGS is skipped here
            // wherever it sits in rows.
            rows.forEach { row ->
                // the export row is drawn separately below, together with its progress
                if (row == ShareRow.WITH_DRAWINGS) return@forEach
                // With two or more angles, Download shares its line with a chip. For angles = 3
                // the chip passes 3 as n, and it uses the same enabled value as the Download row.
                // With angles = 1, Download is an ordinary row in the else branch.
                if (row == ShareRow.DOWNLOAD && angles >= 2) Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the row whatever width is left after the chip is measured,
                    // so the chip keeps its natural size at the end of the line.
                    Box(Modifier.weight(1f)) {
                        ClipActionRow(
                            label = label(row),
                            icon = icon(row),
                            enabled = enabled(row),
                            onClick = { onRow(row) },
                            detail = detail(row),
                            height = SHARE_ROW_HEIGHT,
                        )
                    }
                    AnglesChip(
                        text = t("{n} angles", "{n} 个机位", "n" to angles),
                        enabled = enabled(row),
                        onClick = onAllAngles,
                    )
                } else ClipActionRow(
                    label = label(row),
                    icon = icon(row),
                    enabled = enabled(row),
                    onClick = { onRow(row) },
                    detail = detail(row),
                    height = SHARE_ROW_HEIGHT,
                )
            }
            // Copy to Demos and Comments CSV do not come from rows and are not checked against
            // enabled(). Each appears, always tappable, exactly when its callback is non-null,
            // after the listed rows and before the export row.
            onCopyToDemos?.let { copy ->
                ClipActionRow(
                    label = t("Copy to Demos…", "复制到示范…"),
                    icon = Icons.Rounded.VideoLibrary,
                    enabled = true,
                    onClick = copy,
                    height = SHARE_ROW_HEIGHT,
                )
            }
            onCommentsCsv?.let { csv ->
                ClipActionRow(
                    label = t("Comments CSV", "评论 CSV"),
                    icon = Icons.Rounded.TableChart,
                    enabled = true,
                    onClick = csv,
                    height = SHARE_ROW_HEIGHT,
                )
            }
            // The export row is drawn only if WITH_DRAWINGS is in rows, and it always comes last,
            // after the two optional rows above.
            if (ShareRow.WITH_DRAWINGS in rows) {
                // Only the RUNNING phase counts. Any other phase, or a null export, behaves as if
                // nothing is running: the row follows enabled(), shows no progress and has no
                // Cancel chip.
                val running = export?.takeIf { it.phase == ExportPhase.RUNNING }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        // For this row the caller's detail() is never used. The sub-line is only
                        // the progress text, such as "Exporting 42%" for percent 42, and is absent
                        // when nothing is running.
                        ClipActionRow(
                            label = label(ShareRow.WITH_DRAWINGS),
                            icon = icon(ShareRow.WITH_DRAWINGS),
                            enabled = enabled(ShareRow.WITH_DRAWINGS) && running == null,
                            onClick = { onRow(ShareRow.WITH_DRAWINGS) },
                            detail = running?.let { t("Exporting {p}%", "导出中 {p}%", "p" to it.percent) },
                            height = SHARE_ROW_HEIGHT,
                        )
                    }
                    // The Cancel chip is always enabled and appears only while an export is
                    // running, so a running export can be stopped even though the row itself is
                    // disabled.
                    if (running != null) AnglesChip(t("Cancel", "取消"), true, onCancelExport)
                }
            }
        }
    }
}

/**
 * The confirmation page shown before exporting with drawings: [lines] describe the
 * export, and the Start button calls [onStart].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExportWithDrawingsPage(
    lines: List<String>,
    onStart: () -> Unit,
    onBack: () -> Unit,
    onDismiss: () -> Unit,
) {
    // No sheet state is passed, so this page uses the default ModalBottomSheet state, unlike
    // ShareExportSheet, which opens fully expanded.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Pose.surface,
        properties = BackIsOurs,
    ) {
        BackHandler(onBack = onBack)
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = Pose.gutter)
                .navigationBarsPadding()
                .padding(bottom = 16.dp),
        ) {
            // The header reuses exportRowLabel, so the page title matches the row that opened it.
            MenuLevelHeader(exportRowLabel(), onBack = onBack)
            // Each description line gets a full-width text block at least 48 dp tall. An empty
            // list shows only the background note and the Start button.
            lines.forEach { line ->
                Text(
                    line,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 12.dp, vertical = 12.dp),
                    color = Pose.textPrimary,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            Text(
                t(
                    "It renders in the background. You can keep using the app; a notification shows the progress.",
                    "导出在后台进行，你可以继续使用应用；进度显示在通知里。",
                ),
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                color = Pose.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The Start button is a Box made clickable with Role.Button. Its semantics give it the
            // content description "Start export" while the visible text is just "Start". The
            // button only calls onStart; this page does not call onBack or onDismiss on its own.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = SHARE_ROW_HEIGHT)
                    .clip(RoundedCornerShape(28.dp))
                    .background(Pose.primary)
                    .clickable(role = Role.Button, onClick = onStart)
                    .semantics { contentDescription = t("Start export", "开始导出") }
                    .padding(horizontal = 24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    t("Start", "开始"),
                    color = Pose.onPrimary,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}

/** A small rounded button shown beside a share row. */
@Composable
private fun AnglesChip(text: String, enabled: Boolean, onClick: () -> Unit) {
    // heightIn(min = 48.dp) keeps the chip at least 48 dp tall. When disabled, clickable ignores
    // taps and the text turns textDisabled, but the sunken background stays the same.
    Text(
        text,
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(Pose.sunken)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (enabled) Pose.textPrimary else Pose.textDisabled,
        style = MaterialTheme.typography.labelLarge,
    )
}

/** A share & export row: icon, label and an optional [detail] line under it; greyed and inert when not [enabled]. */
@Composable
internal fun ClipActionRow(
    label: String,
    icon: ImageVector,
    enabled: Boolean,
    onClick: () -> Unit,
    detail: String? = null,
    height: Dp = 48.dp,
) {
    // ink colours both the icon and the label, so the two grey out together. The detail line
    // always uses textSecondary, whether or not the row is enabled.
    val ink = if (enabled) Pose.textPrimary else Pose.textDisabled
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = height)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description marks the icon as decorative, so accessibility services
        // announce the label text instead.
        Icon(icon, null, Modifier.padding(end = 16.dp), tint = ink)
        // weight(1f) lets the text column fill the rest of the row after the icon and its 16 dp
        // end padding.
        Column(Modifier.weight(1f)) {
            Text(label, color = ink, style = MaterialTheme.typography.bodyLarge)
            // A null detail draws no second line, so the row keeps its minimum height. The callers
            // here pass SHARE_ROW_HEIGHT, 56 dp, instead of the 48 dp default.
            if (detail != null) Text(detail, color = Pose.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}
