package video.pose.app.calls

import kotlinx.serialization.Serializable

/**
 * Transcript info: the transcript's status and language, an optional preview text and its id.
 */
@Serializable
data class HistoryTranscript(
    val status: String = "none",
    val lang: String? = null,
    val previewText: String? = null,
    val transcriptId: String? = null
)
