/*
 * Two outcomes: Ready pairs a preview with its token, while Refused carries only a reason string.
 */
package video.pose.app.backup

public sealed interface BackupPrepareResult {
    public data class Ready(
        val preview: BackupImportPreview,
        val token: BackupImportToken,
    ) : BackupPrepareResult

    public data class Refused(val reason: String) : BackupPrepareResult
}
