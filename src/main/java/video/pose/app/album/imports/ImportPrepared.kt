package video.pose.app.album.imports

/**
 * The probe's result plus the source facts gathered for an import: [sourceSha256] is the hash of
 * the source file, [sourceSizeBytes] its size, [takenAtMs] the capture time, [dateSource] where
 * that time came from, [defaultTitle] the derived title, and [sourceName] the origin filename, if known.
 */
data class ImportPrepared(
    val probe: ImportProbe,
    val sourceSha256: String,
    val sourceSizeBytes: Long,
    val takenAtMs: Long,
    val dateSource: String,
    val defaultTitle: String,
    val sourceName: String?,
)
