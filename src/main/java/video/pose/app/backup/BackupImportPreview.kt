package video.pose.app.backup

/** What a verified, staged archive holds, shown before the import is committed. */
data class BackupImportPreview(
    val archiveId: String,
    val formatVersion: Int,
    val capturedAtMs: Long,
    val mediaIncluded: Boolean,
    val content: List<NamespaceContent>,
    val counts: BackupCounts,
    val totalBytes: Long,
    val remoteOnlyCount: Int,
    val pendingBytes: Long,
    val alreadyImported: Boolean,
    val manifestSha256: String,
)
