package video.pose.core.album

/**
 * The album's view of the local pairings: every peer pair in a single lookup, keyed by peer.
 */
interface AlbumPairingPort {
    /**
     * One call covers every peer, and a peer absent from the map has no entry.
     */
    suspend fun pairings(self: String): Map<String, LocalPairing>?
}
