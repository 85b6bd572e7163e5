package video.pose.app.ui.media

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.FileUpload
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.LifecycleStartEffect
import video.pose.app.album.imports.ImportOverall
import video.pose.app.ui.PrimaryButton
import video.pose.app.ui.ProgressEta
import video.pose.app.ui.etaSuffix
import video.pose.app.ui.rememberEtaReading
import video.pose.app.ui.t
import video.pose.app.ui.album.overallSubline
import video.pose.app.ui.library.LibrarySheet
import video.pose.app.ui.library.SheetRow
import video.pose.app.ui.theme.Pose

/// The link-import store; null where none is provided.
val LocalLinkImport: ProvidableCompositionLocal<LinkImportStore?> = staticCompositionLocalOf<LinkImportStore?> { null }

/** The one-line words for a job's stage. Only the converting stage may carry
 * the server's own pace; the other stages use [eta]. */
fun linkStageWords(job: LinkJob, eta: ProgressEta.Reading = ProgressEta.Reading.None): String = when (job.stage) {
    // A queued job always shows 0%, whatever its pct holds.
    LinkStage.QUEUED -> stageLine(t("Preparing", "准备中"), 0, eta)
    LinkStage.DOWNLOADING -> stageLine(t("Downloading", "下载中"), job.pct, eta)
    LinkStage.CONVERTING ->
        stageLine(t("Converting", "转码中"), job.pct,
            job.etaSec?.let { ProgressEta.Reading.Eta(it.toDouble()) } ?: eta)
    LinkStage.UPLOADING -> stageLine(t("Uploading", "上传中"), job.pct, eta)
    LinkStage.PUBLISHING -> stageLine(t("Publishing", "发布中"), job.pct, eta)
    // The job carries a failure code; the words come from here.
    LinkStage.FAILED -> linkFailureWords(job.error)
}

private fun stageLine(stage: String, percent: Int, eta: ProgressEta.Reading): String {
    // The percent is clamped before display. For example, 120 reads as "Downloading · 100%" and -5
    // as "Downloading · 0%", each followed by the ETA suffix.
    val pct = percent.coerceIn(0, 100)
    return "$stage · $pct%${etaSuffix(eta)}"
}

/** The words for a failure code; an unknown or missing code reads as a plain
 * import failure. */
fun linkFailureWords(code: String?): String = when (code) {
    "invalid_url" -> t("This link is not supported", "不支持这个链接")
    "blocked" -> t("This address can’t be opened", "这个地址不能访问")
    "region" -> t("Not available in the server’s region", "该视频在服务器所在地区不可用")
    "gone" -> t("The video was removed", "视频已被删除")
    "private" -> t("Needs sign-in or is not a public video", "需要登录或不是公开视频")
    "live" -> t("This link is not supported", "不支持这个链接")
    "no_video" -> t("No video in this link", "这个链接里没有视频")
    "convert_failed" -> t("Couldn't convert", "无法转码")
    "interrupted" -> t("Conversion interrupted", "转码中断")
    "rate_limited" -> t("The site is limiting requests. Try again later", "对方网站暂时限流，稍后再试")
    "bot_check" -> t("The site is limiting requests. Try again later", "对方网站暂时限流，稍后再试")
    "unsupported" -> t("This link is not supported", "不支持这个链接")
    "import_quota_exceeded" -> t("Upload storage full", "上传空间已满")
    "disk_low" -> t("Import from link is unavailable right now", "暂时无法从链接导入")
    "network" -> t("The site is limiting requests. Try again later", "对方网站暂时限流，稍后再试")
    "import_unavailable" -> t("Import from link is unavailable right now", "暂时无法从链接导入")
    else -> t("Import failed", "导入失败")
}

// Dialogs here take the whole width rather than the platform's default.
private fun fullScreen(): DialogProperties = DialogProperties(usePlatformDefaultWidth = false)

// The link faces: a sheet asking how to add, the address sheet, and the rows
// that watch the jobs at a spot.

/** The sheet that asks how to add: "From device" or "Import from link". */
@Composable
fun UploadChoiceSheet(onDevice: () -> Unit, onLink: () -> Unit, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss, properties = fullScreen()) {
        LibrarySheet(t("Upload", "上传"), onDismiss = onDismiss) {
            SheetRow(
                t("From device", "从设备"),
                Icons.Rounded.FileUpload,
                { onDismiss(); onDevice() },
            )
            SheetRow(
                t("Import from link", "从链接导入"),
                Icons.Rounded.Link,
                { onDismiss(); onLink() },
            )
        }
    }
}

/** The address sheet: a URL field with "Import" enabled only once the text
 * looks like a link, and the clipboard's link as a one-tap chip when there is
 * one. [initial] pre-fills the field. */
@Composable
fun LinkUrlSheet(initial: String = "", onGo: (String) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    var text by rememberSaveable { mutableStateOf(initial) }
    // The clipboard is read once when the sheet opens.
    val copied = remember { copiedLink(context) }
    val focus = remember { FocusRequester() }
    // Focus the field on open only when it starts empty.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once per opening, so a pre-filled field does not take focus or
        // raise the keyboard.
        if (initial.isEmpty()) focus.requestFocus()
    }
    val ok = LinkImportWire.looksLikeUrl(text)
    Dialog(onDismissRequest = onDismiss, properties = fullScreen()) {
        LibrarySheet(t("Import from link", "从链接导入"), onDismiss = onDismiss) {
            Column(
                modifier = Modifier.fillMaxWidth().imePadding(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    placeholder = { Text("https://") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Uri,
                        imeAction = ImeAction.Go,
                    ),
                    keyboardActions = KeyboardActions(onGo = { if (ok) { onDismiss(); onGo(text.trim()) } }),
                    modifier = Modifier.fillMaxWidth().focusRequester(focus),
                )
                // The chip shows only while the field is blank. Tapping it fills the field but
                // does not start the import.
                if (copied != null && text.isBlank()) {
                    AssistChip(
                        onClick = { text = copied },
                        label = {
                            // The chip names the copied link's host.
                            Text(
                                t("Paste link", "粘贴链接") + " · " + LinkImportWire.host(copied),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        },
                        leadingIcon = { Icon(Icons.Rounded.Link, contentDescription = null) },
                    )
                }
                PrimaryButton(
                    t("Import", "导入"),
                    { onDismiss(); onGo(text.trim()) },
                    Modifier.fillMaxWidth(),
                    enabled = ok,
                )
            }
        }
    }
}

/** The clipboard's link, when it holds one; null when reading fails. */
private fun copiedLink(context: Context): String? = runCatching {
    // Any failure here, from the service lookup to the cast to reading the clip, is caught by
    // runCatching and yields null.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE)
        as ClipboardManager
    val clip = clipboard.primaryClip ?: return@runCatching null
    if (clip.itemCount == 0) return@runCatching null
    // Only the first clip item is read, trimmed, and kept only when it looks like a link.
    clip.getItemAt(0).coerceToText(context)?.toString()?.trim()
        ?.takeIf { LinkImportWire.looksLikeUrl(it) }
}.getOrNull()

/** The rows for the given jobs; nothing when there are none. */
@Composable
fun LinkJobStrip(jobs: List<LinkJob>, store: LinkImportStore) {
    // An empty list draws no column at all, so it leaves no gap in the layout.
    if (jobs.isEmpty()) return
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        jobs.forEach { job ->
            LinkJobRow(job, onRetry = { store.retry(job) }, onRemove = { store.remove(job) })
        }
    }
}

/** One import row: a ring (the link glyph once failed), the job's name, the
 * shared percent when the server reports one, and the stage line; a failure
 * offers retry and remove. */
@Composable
fun LinkJobRow(job: LinkJob, onRetry: () -> Unit, onRemove: () -> Unit) {
    val failed = job.stage == LinkStage.FAILED
    // The server's overall report, passed through the shared import tracker.
    val primary = if (failed) null else job.overall?.let { report ->
        ImportOverall.shared.server(
            "link:${job.id}",
            report.pct,
            ImportOverall.Label.of(report.label) ?: ImportOverall.Label.PROCESSING,
            report.etaSec,
        )
    }
    // Without an overall report the stage line paces itself from the job's percent.
    val detail = if (primary != null) overallSubline(primary) else linkStageWords(
        job,
        rememberEtaReading(
            key = "${job.id}:${job.stage}",
            percent = if (failed) null else job.pct,
        ),
    )
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = Pose.gutter)
            // The row's spoken description: name, percent when known, status line.
            .semantics {
                // For example, a job named "Trip" at an overall 40% reads as "Trip, 40%, "
                // followed by the subline. Without an overall report, the percent is left out and
                // only the stage line follows the name.
                contentDescription = "${job.name}, ${if (primary != null) "${primary.pct}%, " else ""}$detail"
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (failed) {
            // A failed job shows the link glyph instead of a ring.
            Icon(Icons.Rounded.Link, null, Modifier.size(28.dp), tint = Pose.textSecondary)
        } else if (job.stage == LinkStage.QUEUED) {
            // A queued job has no percent yet, so its ring is indeterminate.
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp), strokeWidth = 3.dp, color = Pose.primary,
            )
        } else {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp), strokeWidth = 3.dp, color = Pose.primary,
                progress = { (primary?.pct ?: job.pct) / 100f },
            )
        }
        Spacer(Modifier.width(12.dp))
        // This column takes all the width left over after the ring, so the name ellipsizes rather
        // than pushing the buttons off the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                job.name,
                style = MaterialTheme.typography.titleMedium,
                color = Pose.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (primary != null) {
                Text("${primary.pct}%", style = MaterialTheme.typography.titleLarge, color = Pose.textPrimary)
            }
            Text(
                detail,
                style = MaterialTheme.typography.bodySmall,
                color = if (failed) Pose.recordDot else Pose.textSecondary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // A failed row offers retry and remove; a running one only remove.
        // Both are at least 48dp.
        if (failed) {
            TextButton(onClick = onRetry, modifier = Modifier.heightIn(min = 48.dp)) {
                Text(t("Try again", "重试"))
            }
            TextButton(onClick = onRemove, modifier = Modifier.heightIn(min = 48.dp)) {
                Text(t("Remove", "移除"), color = Pose.recordDot)
            }
        } else {
            IconButton(onClick = onRemove, modifier = Modifier.size(48.dp)) {
                Icon(Icons.Rounded.Close, t("Remove", "移除"), Modifier.size(20.dp), tint = Pose.textSecondary)
            }
        }
    }
}

/** The rows for the jobs at one spot of a channel; nothing without a store or
 * a channel. */
@Composable
fun LinkJobsHere(channel: String?, folder: String?, isPublic: Boolean, knownFolders: Set<String>) {
    val store = LocalLinkImport.current ?: return
    if (channel == null) return
    val all by store.jobs.collectAsState()
    // Watch the channel's jobs while started.
    LifecycleStartEffect(store, channel) {
        store.watch(channel)
        onStopOrDispose { }
    }
    // The job list is one of the keys, so the filter reruns whenever the store's jobs change, not
    // just when the spot changes.
    val here = remember(all, channel, folder, isPublic, knownFolders) {
        store.at(channel, folder, isPublic, knownFolders)
    }
    LinkJobStrip(jobs = here, store = store)
}

/** Returns the upload tap handler for a folder: with a store and a channel it
 * first asks device or link; otherwise it goes straight to [onDevice]. */
@Composable
fun rememberUploadDoor(
    store: LinkImportStore?,
    channel: String?,
    isPublic: Boolean,
    onDevice: (folder: String?) -> Unit,
): (String?) -> Unit {
    // The step is saved, so an open sheet survives recreation. It returns to 0 on every dismiss
    // path.
    var step by rememberSaveable { mutableStateOf(0) } // 0 closed, 1 choice, 2 url
    var folder by rememberSaveable { mutableStateOf<String?>(null) }
    if (step == 1) {
        UploadChoiceSheet(
            onDevice = { onDevice(folder) },
            onLink = { step = 2 },
            onDismiss = { if (step == 1) step = 0 },
        )
    }
    // The address sheet needs both the store and the channel. If either is null at step 2, nothing
    // is drawn.
    if (step == 2 && store != null && channel != null) {
        LinkUrlSheet(
            onGo = { url ->
                store.start(url, channel, folder, isPublic)
            },
            onDismiss = { step = 0 },
        )
    }
    // Only this handler moves step to 1, and only with both a store and a channel. Without them
    // every tap goes straight to onDevice and no sheet opens.
    return { into ->
        if (store == null || channel == null) onDevice(into)
        else {
            // The folder is saved with the step, so the chosen folder still reaches onDevice or
            // start after the activity is recreated.
            folder = into
            step = 1
        }
    }
}
