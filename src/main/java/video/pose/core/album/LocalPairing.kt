/*
 * Holds a pairing status and an optional exchange id, null unless given.
 */
package video.pose.core.album

data class LocalPairing(
    val status: AlbumPairing,
    val exchangeId: String? = null,
)
