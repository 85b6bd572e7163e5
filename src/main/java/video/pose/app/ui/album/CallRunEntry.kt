package video.pose.app.ui.album

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import video.pose.app.calls.CallHistoryItem
import video.pose.app.calls.CallSpan
import video.pose.app.album.library.LibraryRef
import video.pose.app.ui.calls.LocalCallsParts
import video.pose.app.ui.t
import video.pose.app.ui.talk.TalkModel

/** One call entry in the album, backed by its cloud [span]. */
data class CallRunEntry(
    val span: CallSpan,
    val call: CallHistoryItem?,
    val title: String,
    /** Epoch-ms of the call start, null when unknown. */
    val ms: Long?,
    /** Call length in ms, null when unknown. */
    val lengthMs: Long?,
    /** Status label, null when there is none. */
    val status: String?,
) {
    /**
     * Derived from the span, so two entries for one span share an id; span "x7" gives "call:x7".
     */
    val id: String get() = "call:" + span.id
    val callId: String? get() = span.callId
    val runId: String? get() = span.runId
}

/**
 * The call recordings of the channel selected in [talk], one entry per span the calls part holds
 * for it, with its call from the history when known; empty without calls or a selected channel.
 */
@Composable
fun rememberCallRunEntries(talk: TalkModel): List<CallRunEntry> {
    val parts = LocalCallsParts.current ?: return emptyList()
    val selected = talk.groups.firstOrNull { it.selected } ?: return emptyList()
    val group = selected.id
    // The spans of the channel are fetched once it is watched, again as its generation changes.
    LaunchedEffect(group, selected.generation) { parts.spans.watch(group, selected.generation) }
    val spans by parts.spans.spans.collectAsStateWithLifecycle()
    val history by parts.history.items.collectAsStateWithLifecycle()
    return remember(group, spans, history) {
        val calls = history[group].orEmpty().associateBy { it.callId }
        spans[group].orEmpty().map { span ->
            val length = span.endedAt?.let { end -> span.startedAt?.let { end - it } }
            CallRunEntry(span, calls[span.callId], t("Call", "通话"), span.startedAt, length, null)
        }
    }
}

/** A call recording's ref in the channel's library (its run under the call rider), or null while its call or run is unknown. */
fun libraryRef(entry: CallRunEntry): String? {
    val call = entry.callId ?: return null
    val run = entry.runId?.takeIf { it.isNotEmpty() } ?: return null
    return LibraryRef.Run(CallClips.RIDER, call, run).text
}
