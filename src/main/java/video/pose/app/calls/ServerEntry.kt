/*
 * Immutable record of a sequenced text entry with a string-to-string map.
 */
package video.pose.app.calls

data class ServerEntry(
    val seq: Long,
    val id: String,
    val speaker: String,
    val at: Long,
    val lang: String,
    val text: String,
    val tr: Map<String, String>,
    val state: String,
)
