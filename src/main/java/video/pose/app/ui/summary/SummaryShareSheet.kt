/*
 * Shows a bottom sheet for sharing one day's summary in three ways: as a remote link, as a PDF, or
 * as plain text. When a link is already known, it also offers a row to stop sharing. One `busy`
 * flag disables every row while a link, PDF or stop request is running. Only failures reset that
 * flag, because every success dismisses the sheet. A remote call counts as successful only when it
 * returns `SummaryShareFetch.Answer`. The PDF is written on `Dispatchers.Default` and passed to
 * the system chooser through a `FileProvider` URI.
 */
package video.pose.app.ui.summary

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.LinkOff
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material.icons.rounded.TextFields
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import video.pose.app.summary.SummaryPdf
import video.pose.app.summary.SummaryShareFetch
import video.pose.app.summary.SummaryShareLink
import video.pose.app.summary.SummaryShareRemote
import video.pose.app.summary.daySummaryDateLong
import video.pose.app.summary.summaryPdfFileName
import video.pose.app.summary.summaryPlainText
import video.pose.app.summary.summarySections
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

/** 「分享」面板：分享链接 · PDF · 文本。 */
@Composable
fun SummaryShareSheet(
    source: SummaryShareSource,
    remote: SummaryShareRemote?,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // This scope is cancelled when the sheet leaves composition, which ends any link, PDF or stop
    // work still running.
    val scope = rememberCoroutineScope()
    // 远端分享状态（有 remote 时才查询）。拿不到不影响 PDF/文本。
    var shared by remember { mutableStateOf<SummaryShareLink?>(null) }
    var busy by remember { mutableStateOf(false) }
    // The effect is keyed on group and day, so it queries again when a different summary is shown.
    // With no remote, `fetched` is null, so `shared` stays null and the stop row stays hidden.
    LaunchedEffect(source.group, source.dayStartMs) {
        val fetched = remote?.status(source.group, source.dayStartMs)
        // Any result other than `Answer` leaves `shared` as it was, so a failed status query only
        // hides the URL detail and the stop row.
        if (fetched is SummaryShareFetch.Answer) shared = fetched.value.link
    }
    val failed = t("Couldn't share", "分享失败")

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Pose.surface,
    ) {
        Column(Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
            Text(
                t("Share", "分享"),
                Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                color = Pose.textPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
            ShareRow(
                icon = Icons.Rounded.Link,
                text = t("Link", "链接"),
                detail = shared?.url?.removePrefix("https://"),
                enabled = remote != null && !busy,
            ) {
                // Setting `busy` before launching disables every row at once, so a second tap
                // cannot start a second request.
                busy = true
                scope.launch {
                    val fetched = remote?.share(source.group, source.dayStartMs)
                    if (fetched is SummaryShareFetch.Answer) {
                        shared = fetched.value
                        // The sheet closes before the chooser opens, and `busy` is left set
                        // because the sheet is going away.
                        onDismiss()
                        sendText(context, fetched.value.url)
                    } else { busy = false; toast(context, failed) }
                }
            }
            ShareRow(icon = Icons.Rounded.PictureAsPdf, text = "PDF", detail = null, enabled = !busy) {
                // 写 PDF 放到后台线程；回到主线程再弹出选择器。
                busy = true
                scope.launch {
                    // Any exception while writing becomes null and shows the failure toast rather
                    // than crashing; if the sheet's scope was cancelled, the coroutine ends quietly.
                    val file = runCatching { withContext(Dispatchers.Default) { writePdf(context, source) } }.getOrNull()
                    // `runCatching` also turns a cancellation thrown inside `withContext` into
                    // null. This check rethrows it, so a closed sheet gets no failure toast and no
                    // chooser.
                    ensureActive()
                    if (file == null) { busy = false; toast(context, failed) }
                    else { onDismiss(); sendPdf(context, file) }
                }
            }
            // This row works synchronously and needs no remote, so it never sets `busy`.
            ShareRow(icon = Icons.Rounded.TextFields, text = t("Text", "文字"), detail = null, enabled = !busy) {
                onDismiss()
                sendText(context, summaryPlainText(source.day, source.content, source.channel))
            }
            // After a successful stop the sheet closes without clearing `shared`, so the row
            // disappears only when the sheet is shown again.
            if (shared != null) {
                ShareRow(
                    icon = Icons.Rounded.LinkOff,
                    text = t("Stop sharing", "停止分享"),
                    detail = null,
                    enabled = !busy,
                    destructive = true,
                ) {
                    busy = true
                    scope.launch {
                        val stopped = remote?.stop(source.group, source.dayStartMs)
                        if (stopped is SummaryShareFetch.Answer) {
                            onDismiss()
                            toast(context, t("Sharing stopped", "已停止分享"))
                        } else { busy = false; toast(context, failed) }
                    }
                }
            }
        }
    }
}

@Composable
private fun ShareRow(
    icon: ImageVector,
    text: String,
    detail: String?,
    enabled: Boolean,
    destructive: Boolean = false,
    onClick: () -> Unit,
) {
    // The disabled check comes first, so a disabled stop row is grey rather than the destructive
    // colour.
    val tint = when {
        !enabled -> Pose.textDisabled
        destructive -> Pose.recordDot
        else -> Pose.textPrimary
    }
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null description because the text label beside it already names the
        // action.
        Icon(icon, null, Modifier.size(24.dp), tint = tint)
        Column(Modifier.padding(start = 16.dp)) {
            Text(text, color = tint, style = MaterialTheme.typography.bodyLarge)
            if (detail != null) Text(detail, color = Pose.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The folder under the app cache holds only the most recently written PDF.
 */
private const val DIR = "summary-share"

private fun toast(context: Context, text: String) =
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

private fun writePdf(context: Context, source: SummaryShareSource): File {
    val dir = File(context.cacheDir, DIR).apply { mkdirs() }
    // Earlier PDFs are deleted before each write. `listFiles` returns null if the folder could not
    // be created, and then nothing is deleted.
    dir.listFiles()?.forEach { it.delete() }
    // The file name comes from `summaryPdfFileName`, which is given a localized template with
    // channel and date placeholders.
    val name = summaryPdfFileName(source.channel, source.day) { channel, date ->
        t("Summary-{channel}-{date}", "总结-{channel}-{date}", "channel" to channel, "date" to date)
    }
    val file = File(dir, name)
    // Blank parts are dropped so no stray separator appears. "Team" with an empty date gives
    // "Team", and two blank parts give an empty string.
    val meta = listOf(source.channel, daySummaryDateLong(source.day)).filter { it.isNotBlank() }.joinToString(" · ")
    // `use` closes the stream even if writing throws. The exception then reaches the caller's
    // `runCatching` and shows the failure toast.
    FileOutputStream(file).use { SummaryPdf.write(it, source.content, meta, summarySections(source.content)) }
    return file
}

private fun sendPdf(context: Context, file: File) {
    // The URI authority is the package name followed by ".talkfiles".
    val uri = FileProvider.getUriForFile(context, context.packageName + ".talkfiles", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "application/pdf"
        putExtra(Intent.EXTRA_STREAM, uri)
        // URI 同时放进 clipData，读取授权随之传给目标应用
        clipData = ClipData.newRawUri(file.name, uri)
        // This grant lets the receiving app read the cached file through the URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // `runCatching` swallows errors when starting the chooser, so nothing happens if it cannot
    // open. `NEW_TASK` allows starting it from a non-Activity context.
    runCatching { context.startActivity(Intent.createChooser(intent, t("Share", "分享")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

private fun sendText(context: Context, text: String) {
    // The text goes in `EXTRA_TEXT` as `text/plain`; no URI permission is needed.
    val intent = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text) }
    runCatching { context.startActivity(Intent.createChooser(intent, t("Share", "分享")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
