package video.pose.app.calls

import kotlinx.serialization.Serializable

/**
 * Serialized layout of one transcript entry, including its `seq` cursor.
 * Converted to the shared [ServerEntry] by [toServer].
 */
@Serializable
data class WireEntry(
    val seq: Long = 0,
    val id: String = "",
    val speaker: String = "",
    val at: Long = 0,
    val lang: String = "",
    val text: String = "",
    val tr: Map<String, String> = emptyMap(),
    val state: String = "tentative",
) {
    /**
     * Copies every field unchanged, so keys missing from the payload reach ServerEntry as their
     * defaults: seq 0 and state "tentative".
     */
    fun toServer() = ServerEntry(
        seq = seq,
        id = id,
        speaker = speaker,
        at = at,
        lang = lang,
        text = text,
        tr = tr,
        state = state,
    )
}
