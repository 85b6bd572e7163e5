/*
 * Serializable transcript of a span that defaults to status "none", with language, text, cues and
 * translation absent.
 */
package video.pose.app.calls

import kotlinx.serialization.Serializable

@Serializable
data class SpanTranscript(
    val status: String = "none",
    val lang: String? = null,
    val text: String? = null,
    val cues: List<SpanCue>? = null,
    /** Перевод транскрипта. */
    val translation: SpanTranslation? = null,
)
