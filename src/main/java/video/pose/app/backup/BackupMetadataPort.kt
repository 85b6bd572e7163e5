/*
 * Supplies backup metadata through a single suspending call, visible only inside its module.
 */
package video.pose.app.backup

internal interface BackupMetadataPort {
    suspend fun captureMetadata(): BackupMetadata
}
