/*
 * Runs a read under a lease from ManagedMediaLeases and blocks on the suspending acquire, so
 * callers on ordinary threads can use it.
 */
package video.pose.app.media

import kotlinx.coroutines.runBlocking

/** Runs [block] while holding a lease on the paths for the owner, or returns
 *  [refused] when no lease is granted. The lease is released when the call
 *  returns. */
internal class LeasedMedia(val leases: ManagedMediaLeases) {
    fun <T> read(
        owner: String,
        paths: Set<String>,
        refused: () -> T,
        block: () -> T,
    ): T {
        var lease: ManagedMediaLeases.Lease? = null
        try {
            // runBlocking holds the calling thread until acquire returns; if acquire throws, lease
            // stays null and the finally block has nothing to release.
            runBlocking { lease = leases.acquire(owner, paths) }
            if (lease == null) return refused()
            return block()
        } finally {
            // Runs on every exit, including when block or refused throws.
            lease?.release()
        }
    }
}
