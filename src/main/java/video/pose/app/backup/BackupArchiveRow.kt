/*
 * Holds one backup archive's summary; its fields match the backup_archives_v1 columns by name and
 * order, with mediaIncluded stored as an integer.
 */
package video.pose.app.backup

data class BackupArchiveRow(
    val archiveId: String,
    val format: String,
    val formatVersion: Int,
    val capturedAtMs: Long,
    val importedAtMs: Long,
    val mediaIncluded: Boolean,
    val entries: Int,
    val files: Int,
    val totalBytes: Long,
    val remoteOnly: Int,
    val pendingBytes: Long,
    val manifestSha256: String,
    val contentSha256: String,
    val originArchiveId: String?,
)
