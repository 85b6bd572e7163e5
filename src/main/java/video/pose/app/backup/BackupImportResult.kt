/*
 * Represents how a backup import ends: imported, refused with a reason, or cancelled.
 */
package video.pose.app.backup

/**
 * Outcome of a backup import.
 */
sealed interface BackupImportResult {
    /**
     * Carries imported namespaces, counts, and separate tallies of added and repaired assets.
     */
    data class Imported(
        val namespaces: List<String>,
        val counts: BackupCounts,
        val alreadyImported: Boolean,
        val assetsAdded: Int,
        val assetsRepaired: Int,
    ) : BackupImportResult

    data class Refused(val reason: String) : BackupImportResult
    data object Cancelled : BackupImportResult
}
