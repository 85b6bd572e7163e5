package video.pose.app.album

import java.util.concurrent.CancellationException
import video.pose.core.album.AlbumPairing
import video.pose.core.album.AlbumPairingPort
import video.pose.core.album.LocalPairing

/**
 * Decorator that folds live channel presence into [pairings][AlbumPairingPort.pairings]: every
 * roster camera other than `self` that the inner table doesn't already hold as PAIRED is reported
 * as PAIRED with source "channel". Rows already PAIRED are left untouched. If the roster fails
 * (other than by cancellation), no cameras are added.
 */
class ChannelAlbumPairing(
    private val inner: AlbumPairingPort,
    /** Live channel roster of camera ids. */
    private val roster: suspend () -> Set<String>,
) : AlbumPairingPort {

    override suspend fun pairings(self: String): Map<String, LocalPairing>? {
        // A null from inner passes straight through, and the roster is never queried.
        val base = inner.pairings(self) ?: return null
        val merged = base.toMutableMap()
        // Cancellation is rethrown so the coroutine still stops; any other roster failure just
        // adds no cameras.
        val live = runCatching { roster() }.getOrElse { e ->
            if (e is CancellationException) throw e
            emptySet()
        }
        for (id in live) {
            // Self is never promoted.
            if (id == self) continue
            // Anything not already PAIRED (missing or otherwise) is promoted.
            val row = merged[id]
            if (row?.status != AlbumPairing.PAIRED) {
                merged[id] = LocalPairing(AlbumPairing.PAIRED, "channel")
            }
        }
        return merged
    }
}
