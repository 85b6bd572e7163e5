/*
 * Summary of one archive namespace: two timestamps, counts, byte total and media flag.
 */
package video.pose.app.album.archive

data class ArchiveNamespace(
    val namespace: String,
    val capturedAtMs: Long,
    val importedAtMs: Long,
    val entries: Int,
    val files: Int,
    val mediaIncluded: Boolean,
    val totalBytes: Long,
)
