/*
 * Holds a peer device's identifiers, display name and an optional revocation time.
 */
package video.pose.app.album

data class AlbumPeer(
    val peerDeviceId: String,
    val exchangeId: String,
    val displayName: String,
    val revokedAt: Long?,
)
