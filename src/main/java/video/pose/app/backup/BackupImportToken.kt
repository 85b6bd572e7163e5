package video.pose.app.backup

/**
 * Identity of a backup archive + the manifest's declared payload summary.
 */
data class BackupImportToken(
    val jobId: String,
    val archiveId: String,
    val manifestSha256: String,
    val namespaces: List<String>,
    val entries: Int,
    val files: Int,
    val totalBytes: Long,
)
