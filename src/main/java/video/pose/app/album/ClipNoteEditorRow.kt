/*
 * Holds the same deviceId and atMs fields as ClipNoteEditor, plus owner, sessionId and runId.
 */
package video.pose.app.album

data class ClipNoteEditorRow(
    val owner: String,
    val sessionId: String,
    val runId: String,
    val deviceId: String,
    val atMs: Long,
)
