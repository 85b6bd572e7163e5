package video.pose.core.album

/**
 * What this camera is sharing with the owner, from the state held locally,
 * and whether each part of it is current.
 *
 * [access] is the camera's belief about its own pairing.  [server]/[manifest]
 * are what the cloud last reported for this camera, each with its freshness.
 */
internal data class CameraShare(
    val access: AlbumPairing,
    val server: ServerShare?,
    val serverFreshness: Freshness,
    val manifest: ManifestCheck?,
    val manifestFreshness: Freshness,
    val withheld: Boolean,
)
