package video.pose.core.album

/**
 * One Camera's contribution to a Run.
 *
 * [access] is the per-camera entry access descriptor.
 *
 * [coverageVersion] is the entry's current availability generation on its
 * camera, if known.
 *
 * [notices] are the run notices this contribution reports for its run.
 */
data class ServerRunContribution(
    val cameraId: String,
    val access: AlbumPairing,
    val availability: ServerRunAvailability,
    val coverageVersion: Long? = null,
    val notices: Set<RunNotice> = emptySet(),
    /** The playable duration reported for this contribution, if any. */
    val playableDurationMs: Long? = null,
)
