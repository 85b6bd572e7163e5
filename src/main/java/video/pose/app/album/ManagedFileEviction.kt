package video.pose.app.album

import video.pose.app.media.ManagedMediaLeases

/**
 * Deletes locally-saved mark files. Unless already committed, the files'
 * leases are claimed first and [evict]'s commit step runs under that claim;
 * if the commit fails the claim is reopened, otherwise it is made durable
 * before the files are removed.
 */
class ManagedFileEviction(
    private val leases: ManagedMediaLeases,
    private val remove: (String) -> Boolean,
) {
    suspend fun evict(
        paths: Set<String>,
        committed: Boolean,
        commit: suspend () -> Unit,
    ): Boolean {
        if (!committed) {
            val claim = leases.claim(paths, READERS_OUT_MS)
                // If the claim is not held, return false before commit runs, so nothing is
                // committed or removed.
                as? ManagedMediaLeases.Claim.Held ?: return false
            try {
                commit()
            } catch (error: Throwable) {
                // Reopen before rethrowing so a failed commit does not leave the leases claimed.
                leases.reopen(claim)
                throw error
            }
            leases.makeDurable(claim)
        }
        // map calls remove on every path before all is checked, so one failed removal does not
        // skip the rest.
        return paths.map { remove(it) }.all { it }
    }

    private companion object {
        const val READERS_OUT_MS = 5_000L
    }
}
