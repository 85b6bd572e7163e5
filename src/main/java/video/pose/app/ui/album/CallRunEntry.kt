package video.pose.app.ui.album

import video.pose.app.calls.CallHistoryItem
import video.pose.app.calls.CallSpan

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
