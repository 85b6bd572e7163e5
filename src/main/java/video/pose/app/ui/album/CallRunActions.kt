package video.pose.app.ui.album

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext

import java.io.File
import java.time.ZoneId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import video.pose.app.album.ExportFrame
import video.pose.app.album.ExportPlan
import video.pose.app.album.burnt
import video.pose.app.album.exportPlan
import video.pose.app.calls.CallsParts
import video.pose.app.calls.RecordingResult
import video.pose.app.calls.SpanMedia
import video.pose.app.chat.ChatEnvelope
import video.pose.app.chat.files.ChatFileSaver
import video.pose.app.ui.calls.callRecordingNotice
import video.pose.app.ui.t

const val CALL_CAMERA_ID = "call"

/**
 * 600 MiB, i.e. 629,145,600 bytes; callFileOf refuses anything larger.
 */
const val CALL_FILE_MAX_BYTES = 600L * 1024 * 1024

/** Which encode a call clip needs for export, or null when there is nothing to render: non-video
 * mimes and remux plans without a rotation need no encode. */
fun callExportPlan(resolved: ExportFrame, mime: String): ExportPlan.Encode? {
    if (!mime.startsWith("video/")) return null
    return when (val plan = exportPlan(resolved, null)) {
        is ExportPlan.Remux -> if (plan.quarterTurns != 0) plan.burnt(resolved) else null
        is ExportPlan.Encode -> plan
    }
}

/** The rendered file when [rendered] is set, the fetched file otherwise. */
suspend fun callHandOverFile(rendered: Boolean, fetched: File, framed: suspend () -> File?): File? =
    if (rendered) framed() else fetched

/** The hand-over file for a call row, or null when there is nothing safe to open. The merged media
 * wins over a single part; files with bytes outside (0, cap] or without a content hash are refused. */
fun callFileOf(media: SpanMedia?): CallFile? {
    val merged = media?.merged?.takeIf { it.url.isNotEmpty() }?.let {
        CallFile(it.url, it.mime, it.bytes, it.sha256)
    }
    // singleOrNull yields a part only when there is exactly one, so several parts without merged
    // media give null.
    val small = media?.parts?.singleOrNull()?.takeIf { it.url.isNotEmpty() }?.let {
        CallFile(it.url, it.mime, it.bytes, it.sha256)
    }
    val file = merged ?: small
    // A zero or negative byte count is refused as well as one above the cap, so an empty file is
    // never handed over.
    return file?.takeIf { it.bytes in 1..CALL_FILE_MAX_BYTES && it.sha256.isNotEmpty() }
}

/** Hand-over filename extension for a call file's mime. */
fun callFileExtension(mime: String): String = when {
    mime.startsWith("video/") -> ".mp4"
    // Checked after the video prefix, so "video/mpeg" still gets ".mp4" while "audio/mpeg" gets
    // ".mp3".
    mime.contains("mpeg") -> ".mp3"
    else -> ".m4a"
}

/** Hand-over filename for a call row: the title with unsafe characters replaced, "call" when that
 * leaves nothing, and an extension that follows the mime. */
fun callFileName(title: String, mime: String): String {
    // Trim runs after replacement, so a blank title becomes "call", but "a/b" becomes "a.b" and
    // "//" stays "..".
    val base = title.replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]"), ".").trim().ifEmpty { "call" }
    return base + callFileExtension(mime)
}

/** Phone storage filename for a whole recording, stamped with the capture time when it is known,
 * the span id when it is not. */
fun callRecordingFileName(entry: CallRunEntry, mime: String, zone: ZoneId = ZoneId.systemDefault()): String {
    // The entry's own time wins over the span start; with neither, the span id stamps the name.
    val ms = entry.ms ?: entry.span.startedAt
    val stamp = ms?.let { ChatFileSaver.mediaStamp(it, zone) }
    return callFileName("call-" + (stamp ?: entry.span.id), mime)
}

/** The chat card for a call entry; entries without a run id have no card. */
fun callRunCard(entry: CallRunEntry): ChatEnvelope.Run? {
    val runId = entry.runId?.takeIf { it.isNotEmpty() } ?: return null
    val callId = entry.callId ?: return null
    // A negative length is clamped to 0 and an unknown one is sent as 0.
    return ChatEnvelope.Run(callId, runId, "call", entry.title, entry.lengthMs?.coerceAtLeast(0L) ?: 0L)
}

/** Batch share is offered only when the selection holds runs or calls, not both. */
fun batchShareOffered(runs: Int, calls: Int): Boolean = (runs > 0) != (calls > 0)

/** The notice after deleting call recordings: the recording notice wins, a plain move confirmation
 * otherwise, null when nothing was moved. */
fun callDeleteNotice(result: RecordingResult, calls: Int): String? =
    callRecordingNotice(result)
        ?: if (calls > 0) t("Moved {n} calls to the recycle bin.", "已将 {n} 个通话移入回收站。", "n" to calls)
        else null

/** Remembers a [CallExport] for the given parts; null while [parts] is null. */
@Composable
fun rememberCallExport(parts: CallsParts?, say: (String?) -> Unit): CallExport? {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A new CallExport is built whenever parts, context or scope change.
    return remember(parts, ctx, scope) {
        parts?.let { CallExport(ctx, it, scope, say) }
    }
}

/** Sends the entry's card to a chat channel on the IO dispatcher and names the channel once the card
 * went out; does nothing when the entry has no card. */
fun shareCallToTalk(
    scope: CoroutineScope,
    entry: CallRunEntry,
    channelName: String?,
    selection: () -> Pair<String, Long>?,
    send: suspend (ChatEnvelope.Run, Pair<String, Long>?) -> Boolean,
    say: (String?) -> Unit,
) {
    val card = callRunCard(entry) ?: return
    // Read before launching, so the send checks against the selection at share time, not after the
    // IO switch.
    val expect = selection()
    // Clears any earlier notice, so a failed send leaves no stale message.
    say(null)
    scope.launch {
        val sent = withContext(Dispatchers.IO) { send(card, expect) }
        if (sent && channelName != null)
            say(t("Shared to {channel}", "已分享到 {channel}", "channel" to channelName))
    }
}
