/*
 * Holds one serializable history span whose defaults let missing fields decode, and derives
 * readability and processing state from its fields.
 */
package video.pose.app.calls

import kotlinx.serialization.Serializable

@Serializable
data class HistorySpan(
    val id: String = "",
    val startedAt: Long? = null,
    val endedAt: Long? = null,
    val archiveStatus: String = "pending",
    val runId: String? = null,
    val durationMs: Long? = null,
    val playable: Boolean? = null,
    val mediaPath: String? = null,
    val transcript: HistoryTranscript? = null,
) {
    /**
     * A non-null playable flag decides; when it is null, status "ready" or "partial" counts as
     * readable.
     */
    val readable get() = playable ?: (archiveStatus == "ready" || archiveStatus == "partial")
    val processing get() = archiveStatus == "pending" || archiveStatus == "copying"
}
