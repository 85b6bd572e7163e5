/*
 * Renders the backup settings page from three flows on BackupSettingsModel: the UI state (Idle,
 * Running, Preview or Committing), the running job's progress, and a pending file to share.
 * Buttons forward to model methods. Export, import and the media toggle are enabled only while the
 * state is Idle. Import is a two-step path: the host picks a source and feeds it back through the
 * callback given to onPickImport, then the Preview state shows the counts and waits for commit or
 * discard. Private helpers turn progress, preview counts and byte sizes into text, and reasonText
 * maps outcome tokens to messages.
 */
package video.pose.app.backup

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Archive
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File
import video.pose.app.ui.t

/**
 * onPickImport receives model::importPicked as its apply argument, so the chosen source reaches
 * the model only if the host calls apply. onShare is invoked once for each new share request.
 */
@Composable
fun BackupSettingsScreen(
    model: BackupSettingsModel,
    onPickImport: (apply: (BackupImportSourcePort) -> Unit) -> Unit,
    onShare: (File) -> Unit,
    /** Opens the imported-backup browser; the entry row is shown only when this is non-null. */
    onArchive: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // collectAsState recomposes the screen on each emission, so ui, progress and share always show
    // the latest model values.
    val ui by model.ui.collectAsState()
    // progress is read only in the Running branch, through progressLine. Any other job state
    // yields no progress text.
    val progress by model.jobState.collectAsState()
    val share by model.shareRequest.collectAsState()
    // Hand the produced file to onShare once, then mark the request handled.
    LaunchedEffect(share) {
        // A null share means nothing is pending. The effect is keyed on share, so it runs again
        // whenever a different file (or null) arrives.
        val file = share ?: return@LaunchedEffect
        // onShare runs before shareHandled, so the host has the file before the model is told that
        // the request is done.
        onShare(file)
        model.shareHandled()
    }

    // Gates export, import and the media toggle, so another job cannot start from this screen
    // while one is running, previewed or committing. The Cancel, Import and discard buttons inside
    // the status branches have no such gate.
    val idle = ui is BackupSettingsUi.Idle

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            t("Backup & import", "备份与导入"),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
        )

        // Media toggle — the whole row toggles.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .toggleable(
                    value = ui.includeMedia,
                    enabled = idle,
                    onValueChange = model::setIncludeMedia,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    t("Include local videos and audio", "包含本地视频和语音"),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    if (ui.includeMedia) {
                        // The subtitle changes with the toggle, so it always describes what the
                        // next export will contain.
                        t("Includes only files saved on this phone", "只包含本机已保存的文件")
                    } else {
                        t(
                            "Data only — media bytes are not included",
                            "仅数据 — 不包含视频和语音文件",
                        )
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // With a null onCheckedChange, the Switch only displays state. Its enabled flag
            // mirrors the row so it looks disabled outside Idle.
            Switch(
                checked = ui.includeMedia,
                onCheckedChange = null, // click handled by the row
                enabled = idle,
            )
        }

        // export takes no arguments here. The media choice reaches the model only through
        // setIncludeMedia.
        Button(
            onClick = model::export,
            enabled = idle,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp),
        ) { Text(t("Export backup", "导出备份")) }

        // A lambda is needed because onPickImport expects a function to call later, not a direct
        // action. Nothing is imported until the host calls it.
        TextButton(
            onClick = { onPickImport(model::importPicked) },
            enabled = idle,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp),
        ) { Text(t("Import backup", "导入备份")) }

        // Status for the current state, shown inline under the actions.
        when (val current = ui) {
            is BackupSettingsUi.Running -> {
                HorizontalDivider()
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        strokeWidth = 2.dp,
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            if (current.kind == "export") {
                                t("Preparing your backup…", "正在准备备份…")
                            } else {
                                t("Checking the backup file…", "正在检查备份文件…")
                            },
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        // progressLine returns null when the job is not Running or has no totals,
                        // and then the second line is left out.
                        progressLine(progress)?.let { line ->
                            Text(
                                line,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    // Cancel stays enabled here even though idle is false, because this branch is
                    // the only place a running job can be stopped.
                    TextButton(
                        onClick = model::cancel,
                        modifier = Modifier.heightIn(min = 56.dp),
                    ) { Text(t("Cancel", "取消")) }
                }
            }

            is BackupSettingsUi.Preview -> {
                HorizontalDivider()
                Text(
                    t("Import preview", "导入预览"),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    previewLine(current.preview),
                    style = MaterialTheme.typography.bodyLarge,
                )
                // counts holds the numbers behind the optional notes below. Each note appears only
                // when its count is above zero.
                val counts = current.preview.counts
                // Videos that exist only on the server are not in the backup; say so.
                if (counts.remoteOnly > 0) {
                    Text(
                        t(
                            "{remoteOnly} videos are only on the server and are not included",
                            "有 {remoteOnly} 个视频只在服务器上，未包含在此备份中",
                            "remoteOnly" to counts.remoteOnly,
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // With mediaExcluded = 0, this note is hidden. previewLine still states separately
                // whether any media is included at all.
                if (counts.mediaExcluded > 0) {
                    Text(
                        t(
                            "{mediaExcluded} media files are not in this backup",
                            "有 {mediaExcluded} 个媒体文件不在此备份中",
                            "mediaExcluded" to counts.mediaExcluded,
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // alreadyImported adds a warning but does not disable the Import button below.
                if (current.preview.alreadyImported) {
                    Text(
                        t(
                            "Already on this phone — importing again changes nothing",
                            "本机已有 — 再次导入不会改变任何内容",
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // In Preview, any message is drawn in the error color. Idle picks its color from
                // error instead.
                current.message?.let { reason ->
                    Text(
                        reasonText(reason),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // commitImport and discardImport are the only ways out of Preview on this screen.
                Button(
                    onClick = model::commitImport,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp),
                ) { Text(t("Import", "导入")) }
                TextButton(
                    onClick = model::discardImport,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp),
                ) { Text(t("Cancel", "取消")) }
            }

            is BackupSettingsUi.Committing -> {
                // Committing shows no progress numbers and no Cancel button. The user can only
                // wait for the model to leave this state.
                HorizontalDivider()
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        strokeWidth = 2.dp,
                    )
                    Text(
                        t("Importing…", "正在导入…"),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }

            is BackupSettingsUi.Idle -> {
                // Outcome of the last action, if any.
                current.message?.let { reason ->
                    Text(
                        reasonText(reason),
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (current.error) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    )
                }
                // The hint below is always shown in Idle, whether or not a message is present.
                Spacer(Modifier.height(4.dp))
                Text(
                    t(
                        "Only files saved on this phone are included; videos that are not downloaded stay on the server.",
                        "只包含本机已保存的文件；未下载的视频仍留在服务器上。",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // Entry to the imported-backup browser, shown only when onArchive is given.
        onArchive?.let {
            // clip comes before clickable so the press ripple is cut to the rounded corners.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .clickable(role = Role.Button, onClick = it),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // contentDescription is null because the Text beside it already labels the row for
                // accessibility.
                Icon(
                    imageVector = Icons.Rounded.Archive,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.size(24.dp),
                )
                Spacer(Modifier.width(16.dp))
                Text(
                    t("Imported backup", "导入的备份"),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.weight(1f),
                )
                // A plain chevron character hints at navigation. It is not an icon resource.
                Text(
                    "›",
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Builds the "done / total · items" progress line. Example: bytesDone 1_500_000, bytesTotal
 * 3_000_000, entriesDone 2, entriesTotal 5 gives "1.5 MB / 3.0 MB · 2 of 5 items". With both
 * totals at 0 it returns null.
 */
@Composable
private fun progressLine(job: BackupJobState): String? {
    if (job !is BackupJobState.Running) return null
    // A zero or negative bytesTotal means the size is unknown, so the byte part is dropped rather
    // than showing "x / 0 B".
    val bytes = if (job.bytesTotal > 0) {
        "${job.bytesDone.formatBytes()} / ${job.bytesTotal.formatBytes()}"
    } else {
        null
    }
    // entriesTotal is checked the same way. Either half can appear without the other.
    val entries = if (job.entriesTotal > 0) {
        t(
            "{entriesDone} of {entriesTotal} items",
            "已完成 {entriesDone}/{entriesTotal} 项",
            "entriesDone" to job.entriesDone,
            "entriesTotal" to job.entriesTotal,
        )
    } else {
        null
    }
    // ifEmpty turns the empty join into null, so callers can skip the line with ?.let.
    return listOfNotNull(bytes, entries).joinToString(" · ").ifEmpty { null }
}

/**
 * Builds a two-line summary: nonzero item counts joined with " · ", then a media line. Example:
 * clips 3, voiceovers 0, talkMessages 0, demos 1, and pending counts summing to 2 gives "3 videos
 * · 1 demos · 2 drafts" on the first line.
 */
@Composable
private fun previewLine(preview: BackupImportPreview): String {
    val counts = preview.counts
    // listOfNotNull drops each category whose count is zero, so no "0 videos" entries appear.
    val items = listOfNotNull(
        counts.clips.takeIf { it > 0 }?.let { t("{a} videos", "{a} 个视频", "a" to it) },
        counts.voiceovers.takeIf { it > 0 }
            ?.let { t("{a} voice-overs", "{a} 条讲解", "a" to it) },
        counts.talkMessages.takeIf { it > 0 }
            ?.let { t("{a} Chat messages", "{a} 条聊天", "a" to it) },
        counts.demos.takeIf { it > 0 }?.let { t("{a} demos", "{a} 个示范", "a" to it) },
        (counts.pendingTexts + counts.pendingVoices + counts.pendingReviewVoiceovers +
            counts.pendingImports + counts.pendingDemos)
            .takeIf { it > 0 }
            ?.let { t("{a} drafts", "{a} 个草稿", "a" to it) },
    ).joinToString(" · ")
    // mediaIncluded picks the media line. When it is true, the file count and size are shown even
    // if both are zero.
    val media = if (preview.mediaIncluded) {
        t(
            "{mediaFiles} media files · {a}",
            "{mediaFiles} 个媒体文件 · {a}",
            "mediaFiles" to counts.mediaFiles,
            "a" to counts.mediaBytes.formatBytes(),
        )
    } else {
        t("No media files in this backup", "此备份不包含媒体文件")
    }
    // When every category is zero, only the media line is returned, with no leading blank line.
    return if (items.isEmpty()) media else "$items\n$media"
}

/**
 * Maps a reason token to a user-facing line.
 */
@Suppress("CyclomaticComplexMethod")
@Composable
fun reasonText(token: String): String = when (token) {
    "exported" -> t("Backup ready — choose where to save it", "备份已就绪 — 选择保存位置")
    "imported" -> t("Import complete", "导入完成")
    "already_imported" -> t("Already on this phone — nothing changed", "本机已有 — 无需重复导入")
    "cancelled" -> t("Cancelled", "已取消")
    "token_stale" -> t("Please choose the file again", "请重新选择文件")
    "invalid_format" -> t("This file is not a Pose backup", "这不是 Pose 备份文件")
    "checksum_mismatch" -> t("This backup file is damaged or was modified", "备份文件已损坏或被修改")
    "path_refused" -> t("This backup file is damaged or was modified", "备份文件已损坏或被修改")
    "duplicate_entry" -> t("This backup file is damaged or was modified", "备份文件已损坏或被修改")
    "unknown_entry" -> t("This backup file is damaged or was modified", "备份文件已损坏或被修改")
    "malformed" -> t("This backup file is damaged or was modified", "备份文件已损坏或被修改")
    "unsupported_version" -> t("This backup was made by a newer app version",
        "此备份由更新版本的应用创建，请先更新应用")
    "limit_exceeded" -> t("This backup is too large", "备份过大，无法导入")
    "snapshot_failed" -> t("Some content could not be read — try again", "部分内容无法读取，请重试")
    "conflict" -> t("This backup's content conflicts with an already-imported version", "备份内容与已导入版本冲突")
    "content_unavailable" -> t("Some content could not be read — try again", "部分内容无法读取，请重试")
    "no_space" -> t("Not enough storage space", "存储空间不足")
    "capture_priority" -> t("Recording in progress — try again later", "正在录像，请稍后再试")
    "source_unreadable" -> t("Could not read the file", "无法读取文件")
    else -> t("Something went wrong — try again", "出现错误，请重试")
}

/**
 * Uses decimal units (1000, not 1024) and the default locale, so the decimal separator follows the
 * device. Examples: 999 gives "999 B", 1_500 gives "2 KB", 1_500_000 gives "1.5 MB", 2_300_000_000
 * gives "2.3 GB". Negative values fall through to the byte branch.
 */
private fun Long.formatBytes(): String = when {
    this >= 1_000_000_000L -> String.format("%.1f GB", this / 1_000_000_000.0)
    this >= 1_000_000L -> String.format("%.1f MB", this / 1_000_000.0)
    // KB uses no decimals, so 999_950 bytes prints as "1000 KB" because it is still below the MB
    // threshold.
    this >= 1_000L -> String.format("%.0f KB", this / 1_000.0)
    else -> "$this B"
}
