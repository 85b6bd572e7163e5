package video.pose.app.album

import video.pose.core.album.AlbumPairing
import video.pose.core.album.AlbumPairingPort
import video.pose.core.album.LocalPairing

/**
 * Asks the phone for its pairings, then marks every camera the account
 * grants as readable as paired under the account, unless the phone
 * already reports it paired.
 *
 * A phone that could not answer answers nothing, and the account's
 * grants are not consulted.
 */
class AccountAlbumPairing(
    private val inner: AlbumPairingPort,
    private val readable: () -> Set<String>,
) : AlbumPairingPort {
    /**
     * Null from the phone passes through without calling readable(); otherwise a copy is edited,
     * leaving inner's map untouched.
     */
    override suspend fun pairings(self: String): Map<String, LocalPairing>? {
        val phones = inner.pairings(self)
        return phones?.toMutableMap()?.apply {
            readable().forEach { cam ->
                if (this[cam]?.status != AlbumPairing.PAIRED)
                    // Any non-PAIRED status the phone reports is replaced; a PAIRED entry keeps
                    // the phone's own peer.
                    this[cam] = LocalPairing(
                        AlbumPairing.PAIRED,
                        LOCAL_PEER,
                    )
            }
        }
    }

    private companion object {
        // Peer recorded for a pairing the account grants.
        const val LOCAL_PEER = "account"
    }
}
