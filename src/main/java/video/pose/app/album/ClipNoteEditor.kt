/*
 * Pairs a deviceId with an atMs value; data-class equality and copy cover both fields.
 */
package video.pose.app.album

data class ClipNoteEditor(
    val deviceId: String,
    val atMs: Long,
)
