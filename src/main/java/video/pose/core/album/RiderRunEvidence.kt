package video.pose.core.album

/**
 * Every independent fact about one (run, camera) pair, gathered without being reconciled with
 * each other at gathering time.
 */
data class RiderRunEvidence(
    /** [AlbumPairing.UNKNOWN] must not be treated as "unpaired". */
    val pairing: AlbumPairing,
    val localPlan: LocalPlanStatus? = null,
    val server: ServerRunAvailability? = null,
    val serverNotices: Set<RunNotice> = emptySet(),
    val serverFreshness: Freshness = Freshness.FRESH,
    val manifest: ManifestSummary? = null,
    val refusal: ManifestRefusal? = null,
    val manifestFreshness: Freshness = Freshness.FRESH,
    /** The run has expired. */
    val expired: Boolean = false,
    /** The server withheld this camera's media. */
    val serverWithheld: Boolean = false,
    /** Local state confirms this camera produced no video. */
    val localConfirmedNoVideo: Boolean = false,
    /** A video from this camera was observed locally. */
    val localVideoObserved: Boolean = false,
)
