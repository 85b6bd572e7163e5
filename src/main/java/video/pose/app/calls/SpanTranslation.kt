/*
 * Serializable record whose defaults give status "unavailable" with lang, text and lines all null.
 */
package video.pose.app.calls

import kotlinx.serialization.Serializable

@Serializable
data class SpanTranslation(
    val status: String = "unavailable",
    val lang: String? = null,
    val text: String? = null,
    val lines: List<String>? = null,
)
