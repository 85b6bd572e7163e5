package video.pose.core.album

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RiderAlbumRepository(
    private val list: AlbumRunListPort,
    private val pairing: AlbumPairingPort,
    private val store: RiderAlbumStore,
) {
    private val gate = Mutex()

    private var epoch: Long = 0L

    /** True once the pilot's starting state has been published. */
    private var loaded = false

    private var pairings: Map<String, LocalPairing>? = null

    /** The pilot the held projections and the view were loaded for. */
    private var self: String? = null

    private var storageFailed = false

    /** One walk's snapshot: the pilot, the epoch and generation it ran under, and its exchanges. */
    private class Walk(
        val me: String,
        val epoch: Long,
        val generation: Long,
        val exchanges: Map<String, String>,
    )

    /**
     * Records what one walk saw. Returns false when the walk no longer matches the
     * current pilot or epoch, null when a read or write failed, and true otherwise.
     * Runs to completion even if the caller is cancelled.
     */
    private suspend fun observe(walk: Walk, items: List<ServerRun>): Boolean? =
        withContext(NonCancellable) {
            /**
             * Walks are serialized under the gate, so fences noted by one walk are flushed before
             * the next walk reads the state.
             */
            gate.withLock {
                val mine = self == walk.me
                val contributions = items.flatMap { it.contributions }
                // Each camera is noted once per walk, however many runs carry it.
                val denied = contributions
                    .filter { it.access == AlbumPairing.UNPAIRED }
                    .map { it.cameraId }
                    .distinct()
                // Denials are noted even for a walk whose pilot is no longer current; only the
                // projection waits on the pilot matching.
                for (camera in denied) {
                    note(walk.me, CameraAccessFence(camera).denied(walk.generation, walk.exchanges[camera]))
                }
                if (mine && denied.isNotEmpty()) project()
                try {
                    // Affirmations wait until the starting state has been published.
                    if (mine && loaded) {
                        val now = pairing.pairings(walk.me)
                        // Only paired contributions whose pairing is still in force are affirmed.
                        val affirmed = contributions
                            .filter {
                                it.access == AlbumPairing.PAIRED &&
                                    inForce(now?.get(it.cameraId), walk.exchanges[it.cameraId])
                            }
                            .map { it.cameraId }
                            .distinct()
                        for (camera in affirmed) {
                            note(walk.me, CameraAccessFence(camera).affirmed(walk.generation, walk.exchanges[camera]))
                        }
                        pairings = now
                        if (affirmed.isNotEmpty()) project()
                    }
                    // Flushing comes before the staleness check, so a stale walk's fences still
                    // persist.
                    flush(walk.me)
                    // A stale walk returns before staging, so its runs never overwrite a newer
                    // pilot's or epoch's data.
                    if (!mine || epoch != walk.epoch) return@withLock false
                    store.stage(
                        walk.me,
                        walk.generation,
                        items.map { ServerRunObservation(it, walk.generation, walk.exchanges, Freshness.FRESH) },
                    )
                    // A successful stage clears an earlier storage failure and republishes.
                    if (storageFailed) {
                        storageFailed = false
                        project()
                    }
                    true
                } catch (e: Exception) {
                    failed(e)
                    null
                }
            }
        }
}
