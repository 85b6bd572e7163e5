package video.pose.app.calls

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Both fields have defaults, so a body lacking items or next still decodes.
 */
@Serializable
data class CallHistory(
    val items: List<CallHistoryItem> = emptyList(),
    val next: JsonElement? = null,
) {
    // Text content of a primitive `next`; null for a JSON null or a non-primitive.
    val cursor: String?
        get() = (next as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

    override fun toString(): String = "CallHistory(items=$items, next=$next)"
}
