package video.pose.app.backup

/** Captures the live content that an export writes. */
interface BackupSnapshotPort {
    suspend fun capture(mediaIncluded: Boolean): BackupSnapshot
}
