/*
 * Draws the chat bubble for a file attachment and turns its transfer status into a state, a label,
 * an icon and a tap action. `TalkFileCard` reads the live transfer map from the `ChatFileSurface`
 * in `LocalChatFiles` and looks up the row for this file. `fileCardState` maps that row, or its
 * absence, to a `FileCardState`, and `percent` turns the row's chunk count into progress. Every
 * later choice in the card keys off that one state. `filePreviewable` decides whether a saved file
 * opens or is shared, and `LocalChatFilesUpload` decides whether stalled uploads can be retried.
 */
package video.pose.app.ui.talk

import android.os.Build
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import video.pose.app.chat.ChatEnvelope
import video.pose.app.chat.files.ChatFileSurface
import video.pose.app.chat.files.ChatFileTransferRow
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * Checks run in order, so a row whose direction is "up" never reaches the download branches below
 * and never becomes `SAVED`; a finished upload shows as `REMOTE`. With no row yet, the sender's
 * own message counts as uploading and anyone else's as remote.
 */
fun fileCardState(
    own: Boolean,
    row: ChatFileTransferRow?,
): FileCardState = when {
    row == null -> if (own) FileCardState.UPLOADING else FileCardState.REMOTE
    row.direction == "up" -> when (row.state) {
        "done" -> FileCardState.REMOTE
        "failed" -> if (row.error == "unavailable" || row.error == "source") {
            FileCardState.UNAVAILABLE
        } else {
            FileCardState.UPLOAD_FAILED
        }
        "paused" -> FileCardState.UPLOAD_PAUSED
        else -> FileCardState.UPLOADING
    }
    // Every direction other than "up" lands here and is treated as a download.
    row.state == "done" -> FileCardState.SAVED
    row.state == "paused" -> FileCardState.DOWNLOAD_PAUSED
    row.state == "failed" -> when (row.error) {
        "unavailable" -> FileCardState.UNAVAILABLE
        "corrupt" -> FileCardState.CORRUPT
        "space" -> FileCardState.NO_SPACE
        else -> FileCardState.DOWNLOAD_FAILED
    }
    // Any running download maps to `DOWNLOADING`; whether the ring shows real progress is decided
    // later from `doneCount`.
    row.state == "running" && row.doneCount > 0 -> FileCardState.DOWNLOADING
    row.state == "running" -> FileCardState.DOWNLOADING
    else -> FileCardState.WAITING
}

/**
 * Images of the four listed types qualify up to 25 MiB (26,214,400 bytes), and PDF, audio and
 * video up to 100 MiB. A 30 MiB PNG returns false, so tapping the saved file shares it instead of
 * opening it.
 */
fun filePreviewable(
    mime: String,
    bytes: Long,
): Boolean = when {
    mime in setOf("image/jpeg", "image/png", "image/webp", "image/gif") -> bytes <= 25L * 1024 * 1024
    mime == "application/pdf" ||
        mime.startsWith("audio/") ||
        mime.startsWith("video/") -> bytes <= 100L * 1024 * 1024
    else -> false
}

/** File surface shared by every file bubble; null when file transfers are not available. */
val LocalChatFiles = compositionLocalOf<ChatFileSurface?> { null }

/** True when paused or failed uploads may be retried from the card. */
val LocalChatFilesUpload = compositionLocalOf { false }

/**
 * The icon is chosen only by MIME prefix, so any type outside image, audio and video gets the
 * document icon.
 */
private fun fileIcon(file: ChatEnvelope.FileRef) = when {
    file.mime.startsWith("image/") -> Icons.Rounded.Image
    file.mime.startsWith("audio/") || file.mime.startsWith("video/") -> Icons.Rounded.PlayArrow
    else -> Icons.Rounded.Description
}

/**
 * Multiplying in `Long` keeps large chunk counts from overflowing before the division. For 3 of 8
 * chunks this gives 300 / 8 = 37. A null row or a chunk count of zero or less gives 0 instead of
 * dividing by zero.
 */
private fun percent(row: ChatFileTransferRow?, chunks: Int): Int =
    if (row == null || chunks <= 0) 0 else ((row.doneCount * 100L) / chunks).toInt().coerceIn(0, 100)

/** Chat bubble for a file attachment: transfer state, progress and the matching tap action. */
@Composable
fun TalkFileCard(row: TalkRow, recording: Boolean, onLongPress: () -> Unit) {
    // A row without a file reference draws nothing.
    val file = row.file ?: return
    val files = LocalChatFiles.current
    val canRepair = LocalChatFilesUpload.current
    // `collectAsState` recomposes the card whenever the transfer map changes. Without a file
    // surface the map is empty, so the state depends only on `row.own`.
    val transfers = files?.transfers?.collectAsState()?.value ?: emptyMap()
    val transfer = transfers[file.id]
    val state = fileCardState(row.own, transfer)
    val context = LocalContext.current
    val size = Formatter.formatShortFileSize(context, file.bytes)
    val pct = percent(transfer, file.chunks)
    // Creates a document of the file's MIME type, suggesting `file.name` as its title. The chosen
    // URI is passed to `download` with a "saf:" prefix. If the user cancels, the URI is null and
    // nothing happens.
    val openSaf = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(file.mime),
    ) { uri -> if (uri != null) files?.download(row.id, "saf:$uri") }
    // On Android 10 (API 29, Q) and later the surface downloads without a chosen location. On
    // older versions the user first picks a location through the document picker.
    val save = {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            files?.download(row.id)
        } else {
            openSaf.launch(file.name)
        }
    }
    // A tap pauses a running transfer, starts or resumes a save for remote, paused or failed
    // downloads, and opens or shares a saved file. An unavailable file ignores the tap.
    val onAction: () -> Unit = {
        when (state) {
            FileCardState.UPLOADING -> files?.pause(file.id, "up")
            FileCardState.REMOTE, FileCardState.DOWNLOAD_PAUSED, FileCardState.DOWNLOAD_FAILED,
            FileCardState.CORRUPT, FileCardState.NO_SPACE -> save()
            FileCardState.DOWNLOADING, FileCardState.WAITING -> files?.pause(file.id, "down")
            FileCardState.SAVED -> if (filePreviewable(file.mime, file.bytes)) {
                files?.open(file.id)
            } else {
                files?.share(file.id)
            }
            // A stalled upload can only be retried when `LocalChatFilesUpload` is true; otherwise
            // the tap does nothing.
            FileCardState.UPLOAD_PAUSED, FileCardState.UPLOAD_FAILED ->
                if (canRepair) files?.retryUpload(row.id)
            FileCardState.UNAVAILABLE -> Unit
        }
    }
    val moving = state == FileCardState.UPLOADING || state == FileCardState.DOWNLOADING
    val supporting = when (state) {
        // Only the sender sees a percentage. A row that is still missing still shows "Uploading
        // 0%", because `percent` returns 0 for null.
        FileCardState.UPLOADING -> if (row.own) t("Uploading {a}%", "上传中 {a}%", "a" to pct) else t("Uploading…", "上传中…")
        FileCardState.UPLOAD_PAUSED -> t("Paused · tap to resume", "已暂停 · 点按继续")
        FileCardState.UPLOAD_FAILED -> t("Failed · tap to retry", "失败 · 点按重试")
        FileCardState.UNAVAILABLE -> t("File unavailable", "文件不可用")
        FileCardState.REMOTE -> size
        FileCardState.DOWNLOAD_PAUSED -> t("Paused · tap to resume", "已暂停 · 点按继续")
        FileCardState.DOWNLOAD_FAILED -> t("Failed · tap to retry", "失败 · 点按重试")
        FileCardState.CORRUPT -> t("File is damaged. Retry", "文件已损坏，重试")
        FileCardState.NO_SPACE -> t("Not enough space", "手机空间不足")
        FileCardState.DOWNLOADING -> t("Downloading {a}%", "下载中 {a}%", "a" to pct)
        FileCardState.WAITING -> t("Waiting…", "等待中…")
        FileCardState.SAVED -> t("Saved", "已保存")
    }
    // The whole card carries the tap action and the long press, and its width is capped at 300 dp.
    Row(
        modifier = Modifier
            .widthIn(max = 300.dp)
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Pose.sunken)
            .talkCardGestures(true, onAction, onLongPress)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (moving) {
                // Progress becomes determinate once at least one chunk is done; before that the
                // spinner is indeterminate.
                if (transfer != null && transfer.doneCount > 0) {
                    CircularProgressIndicator(
                        progress = { pct / 100f },
                        modifier = Modifier.size(40.dp),
                        color = Pose.primary,
                        strokeWidth = 2.dp,
                    )
                } else {
                    CircularProgressIndicator(
                        modifier = Modifier.size(40.dp),
                        color = Pose.primary,
                        strokeWidth = 2.dp,
                    )
                }
            } else {
                // When nothing is moving, a plain circle keeps the icon area the same size as the
                // spinner.
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(Pose.sunken),
                )
            }
            val icon = when (state) {
                // Someone else's remote file shows a download arrow. The sender's own file is
                // already uploaded, so it shows its type icon.
                FileCardState.REMOTE -> if (row.own) fileIcon(file) else Icons.Rounded.ArrowDownward
                FileCardState.SAVED -> Icons.Rounded.Check
                // During a transfer the close icon matches the tap action, which pauses it.
                FileCardState.UPLOADING, FileCardState.DOWNLOADING -> Icons.Rounded.Close
                FileCardState.DOWNLOAD_PAUSED, FileCardState.DOWNLOAD_FAILED,
                FileCardState.CORRUPT -> Icons.Rounded.ArrowDownward
                FileCardState.UPLOAD_PAUSED, FileCardState.UPLOAD_FAILED,
                FileCardState.UNAVAILABLE -> fileIcon(file)
                FileCardState.WAITING, FileCardState.NO_SPACE -> fileIcon(file)
            }
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = Pose.textPrimary)
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f, fill = false)) {
            Text(
                file.name,
                style = MaterialTheme.typography.titleSmall,
                color = Pose.textPrimary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // In the `REMOTE` state the supporting text is the size itself, so the size appears
            // once instead of twice.
            Text(
                if (state == FileCardState.REMOTE) size else "$size · $supporting",
                style = MaterialTheme.typography.bodySmall,
                color = Pose.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The Open and Share links appear only for saved files, and are hidden while
            // `recording` is true.
            if (state == FileCardState.SAVED && !recording) {
                Row(modifier = Modifier.padding(top = 2.dp)) {
                    // Open is offered only for previewable files; Share is always offered.
                    if (filePreviewable(file.mime, file.bytes)) {
                        Text(
                            t("Open", "打开"),
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .talkCardGestures(true, { files?.open(file.id) }, null)
                                .heightIn(min = 24.dp),
                            style = MaterialTheme.typography.labelLarge,
                            color = Pose.primary,
                        )
                        Spacer(Modifier.width(16.dp))
                    }
                    Text(
                        t("Share", "分享"),
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .talkCardGestures(true, { files?.share(file.id) }, null)
                            .heightIn(min = 24.dp),
                        style = MaterialTheme.typography.labelLarge,
                        color = Pose.primary,
                    )
                }
            }
        }
    }
}
