/*
 * Groups the size, count and path caps for backups into one immutable value.
 */
package video.pose.app.backup

/**
 * Each default can be overridden per field by name; for example, maxEntryBytes defaults to 16 GiB
 * and maxTotalBytes to 32 GiB.
 */
internal data class BackupLimits(
    val maxManifestBytes: Long = 4L * 1024 * 1024,
    val maxDatasetBytes: Long = 64L * 1024 * 1024,
    val maxDatasetRows: Int = 100_000,
    val maxEntries: Int = 50_000,
    val maxEntryBytes: Long = 16L * 1024 * 1024 * 1024,
    val maxTotalBytes: Long = 32L * 1024 * 1024 * 1024,
    val maxPathLength: Int = 160,
    val maxPathDepth: Int = 8,
    val reserveBytes: Long = 64L * 1024 * 1024,
    val maxExpansionRatio: Long = 200,
    val stepBytes: Long = 4L * 1024 * 1024,
    val maxTextFieldBytes: Long = 64L * 1024,
)
