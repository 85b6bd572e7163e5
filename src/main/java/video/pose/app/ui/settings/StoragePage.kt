/*
 * Renders the storage settings screen: a caption with total size and offline count, the
 * auto-download policy choice, the list of stored video copies with per-row removal, and a
 * confirmed remove-all. StoragePage loads copies from StorageSettings inside a LaunchedEffect
 * keyed on a read counter. The remove function deletes keys one by one on the page's coroutine
 * scope, then bumps that counter, which reruns the load so the list and caption refresh. The
 * policy label helper is shared by the option rows and the one-line settings summary.
 */
package video.pose.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import video.pose.app.album.AlbumCopyRow
import video.pose.app.album.AutoDownload
import video.pose.app.album.key
import video.pose.app.ui.BarIcon
import video.pose.app.ui.Caption
import video.pose.app.ui.GhostButton
import video.pose.app.ui.formatBytes
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

/**
 * Used both by the option rows below and inside storageSummary, so both show the same wording for
 * a policy.
 */
fun autoDownloadLabel(policy: AutoDownload): String = when (policy) {
    AutoDownload.UNMETERED -> t("On Wi-Fi", "仅 Wi-Fi")
    AutoDownload.ALWAYS -> t("Always", "始终")
    AutoDownload.OFF -> t("Off", "关闭")
}

fun storageSummary(policy: AutoDownload): Summary =
    Summary(t("Download new videos", "自动下载新视频") + " · " + autoDownloadLabel(policy))

@Composable
internal fun StoragePage(storage: StorageSettings) {
    // Null means no load has succeeded yet; a failed load keeps the last list and only sets
    // unreadable.
    val copies = remember { mutableStateOf<List<AlbumCopyRow>?>(null) }
    val unreadable = remember { mutableStateOf(false) }
    // The only job of this counter is to rerun the LaunchedEffect below; remove increments it
    // after deleting.
    val reads = remember { mutableIntStateOf(0) }
    val clearing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on reads, so it runs once on entry and again after each remove batch; a run still in
    // progress is cancelled when the key changes.
    LaunchedEffect(reads.intValue) {
        try {
            copies.value = storage.load()
            unreadable.value = false
        } catch (cancelled: CancellationException) {
            // Rethrown so that cancelling the effect is not recorded as an unreadable store.
            throw cancelled
        } catch (failed: Exception) {
            unreadable.value = true
        }
    }
    val rows = copies.value.orEmpty()
    // Totals are shown only when the latest load succeeded; before the first load or after a
    // failure the caption says the size is unknown.
    val settled = copies.value != null && !unreadable.value
    Caption(
        if (!settled) {
            t("Storage size unknown", "无法读取存储大小")
        } else {
            // Size sums every row, but the count includes only rows whose state is OFFLINE; for
            // example, rows of 100 and 200 bytes with one OFFLINE give formatBytes(300) and 1
            // video.
            val used = rows.sumOf { it.bytes }
            val offline = rows.count { it.state == "OFFLINE" }
            t(
                "{used} used · {copies} videos offline",
                "已用 {used} · {copies} 个视频可离线",
                "used" to formatBytes(used),
                "copies" to offline,
            )
        },
    )

    SectionTitle(t("Download new videos", "自动下载新视频"))
    for (option in listOf(AutoDownload.UNMETERED, AutoDownload.ALWAYS, AutoDownload.OFF)) {
        // An option is selected when it equals the current policy; the click lambda is remembered
        // per storage and option, so it stays the same object across recompositions.
        ModeRow(
            autoDownloadLabel(option),
            null,
            storage.policy == option,
            remember(storage, option) { { storage.onPolicy(option) } },
        )
    }

    SectionTitle(t("Offline videos", "离线视频"))
    if (rows.isEmpty()) {
        Caption(t("No videos on this device", "本机没有离线视频"))
    } else {
        for (copy in rows) {
            // Each row removes only its own copy, through the same remove path that remove-all
            // uses.
            CopyRow(
                copy = copy,
                onRemove = remember(scope, storage, copy) { { remove(scope, storage, reads, listOf(copy)) } },
            )
        }
    }
    if (rows.isNotEmpty()) {
        GhostButton(
            label = t("Remove all downloads", "移除全部下载"),
            onClick = remember { { clearing.value = true } },
            modifier = Modifier.padding(top = 12.dp),
        )
    }
    if (clearing.value) {
        AlertDialog(
            onDismissRequest = remember { { clearing.value = false } },
            confirmButton = {
                TextButton(
                    onClick = remember(scope, storage, rows) {
                        {
                            // The dialog closes before removal starts; rows is the list from the
                            // latest composition, because the lambda is remembered on it.
                            clearing.value = false
                            remove(scope, storage, reads, rows)
                        }
                    },
                    modifier = Modifier.heightIn(min = 44.dp),
                ) {
                    Text(t("Remove downloads", "移除下载"))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = remember { { clearing.value = false } },
                    modifier = Modifier.heightIn(min = 44.dp),
                ) {
                    Text(t("Cancel", "取消"))
                }
            },
            title = { Text(t("Remove every offline video?", "移除全部离线视频？")) },
            text = { Text(t("Future downloads follow the setting above.", "之后的下载仍按上面的设置执行。")) },
        )
    }
}

/**
 * Work runs on the page's composition scope, so it stops if the page leaves composition, and then
 * the counter is not bumped.
 */
private fun remove(scope: CoroutineScope, storage: StorageSettings, reads: MutableIntState, rows: List<AlbumCopyRow>) {
    scope.launch {
        for (copy in rows) {
            try {
                storage.onRemove(copy.key)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failed: Exception) {
                // Skip a row that fails to remove and go on with the rest
            }
        }
        // Bumped once after the whole batch, even when some removals failed, so the reload shows
        // what is actually left.
        reads.intValue += 1
    }
}

@Composable
private fun CopyRow(copy: AlbumCopyRow, onRemove: () -> Unit) {
    // A copy in any other state gets the download icon and the secondary tint instead of the
    // check.
    val offline = copy.state == "OFFLINE"
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(
            imageVector = if (offline) Icons.Rounded.CheckCircle else Icons.Rounded.Download,
            contentDescription = null,
            tint = if (offline) Pose.primary else Pose.textSecondary,
        )
        // The weight gives the text the leftover width, so the remove icon sits at the end of the
        // row.
        Text(
            "${copyTime(copy.queuedAt)} · ${formatBytes(copy.bytes)}",
            modifier = Modifier.weight(1f),
            color = Pose.textPrimary,
            style = MaterialTheme.typography.bodyLarge,
        )
        BarIcon(
            icon = Icons.Rounded.DeleteOutline,
            label = t("Remove download", "移除下载"),
            onClick = onRemove,
            tint = Pose.textSecondary,
        )
    }
}

private fun copyTime(wallMs: Long): String {
    // Short date and time in the default locale and time zone; a new formatter is built on every
    // call.
    val format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
    return format.format(Date(wallMs))
}
