package video.pose.core.album

/** The manifest's summary of one run. */
public data class ManifestSummary(
    val mediaState: AlbumMediaState,
    val reason: String? = null,
    val truncationReason: String? = null,
    val shortened: Boolean = false,
    val playablePrefix: Boolean = false,
    val timing: AlbumTimingStatus = AlbumTimingStatus.NOT_STATED,
    val execution: AlbumExecutionPhase = AlbumExecutionPhase.UNKNOWN,
    // True only when the run is confirmed to have written no video.
    val confirmedNoVideo: Boolean = false,
)
