package video.pose.core.album

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RiderAlbumRepository(
    private val store: RiderAlbumStore,
) {
    private var applied = 0L
    private var epoch = 0L
    private var self: String? = null
    private val gate = Mutex()

    /**
     * An issued manifest check still awaiting its outcome.
     */
    private class Out(
        val token: ManifestCheckToken,
        /**
         * Set once a later-generation request for the same run and camera
         * has resolved before this one.
         */
        var superseded: Boolean = false,
    )

    private companion object {
        /**
         * Wraps a refusal reason as a refused admission.
         */
        fun refusedAdmission(reason: ManifestCheckRefusal): ManifestCheckAdmission.Refused =
            ManifestCheckAdmission.Refused(reason)
    }

    /**
     * Outstanding requests keyed by generation, in insertion order.
     */
    private val outstanding = LinkedHashMap<Long, Out>()

    /**
     * Runs as NonCancellable so a cancelled caller cannot stop it between removing the outstanding
     * entry and ending the check in the store.
     */
    suspend fun completeManifestCheck(
        token: ManifestCheckToken,
        outcome: ManifestOutcome,
    ) = withContext(NonCancellable) {
        gate.withLock {
            val key = RiderContributionKey(token.run, token.cameraId)
            // A NOT_PAIRED refusal records a denial fence for the token's owner.
            val denial = outcome is ManifestOutcome.Refused &&
                outcome.refusal == ManifestRefusal.NOT_PAIRED
            if (denial) {
                note(token.self, CameraAccessFence(token.cameraId).denied(token.generation, token.exchangeId))
                // Refresh the projection when the denial concerns the current owner.
                if (token.self == self) project()
            }
            // Identity match, not equality: only the exact token still outstanding is honored.
            val out = outstanding[token.generation]?.takeIf { it.token === token }
            // Read after the denial handling above, so applied sees epoch as of that point.
            val snapshot = epoch
            // A stale or unknown token still records any denial and still reaches applied, with
            // out null; only the exact outstanding token is removed and supersedes others.
            if (out != null) {
                // This generation is resolved; earlier outstanding requests for the
                // same run and camera are marked as superseded.
                outstanding.remove(token.generation)
                for (other in outstanding.values) {
                    // Only strictly lower generations are marked; later outstanding requests stay
                    // live.
                    if (other.token.generation < token.generation &&
                        other.token.cameraId == token.cameraId &&
                        other.token.run == token.run
                    ) {
                        other.superseded = true
                    }
                }
                unconfirmed(key, token.generation)
            }
            // An exception from applying or ending the check is passed to failed and returned as
            // STORAGE_FAILED.
            try {
                val result = applied(token, outcome, key, denial, out, snapshot)
                store.endCheck(token.self, token.generation)
                result
            } catch (e: Exception) {
                failed(e)
                ManifestCheckResult.STORAGE_FAILED
            }
        }
    }
}
