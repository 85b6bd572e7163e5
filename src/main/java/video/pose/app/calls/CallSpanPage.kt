package video.pose.app.calls

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Both fields have defaults, so JSON missing either one still decodes.
 */
@Serializable
data class CallSpanPage(
    val spans: List<CallSpan> = emptyList(),
    // Pagination cursor, kept as a raw JSON value.
    val next: JsonElement? = null,
)
