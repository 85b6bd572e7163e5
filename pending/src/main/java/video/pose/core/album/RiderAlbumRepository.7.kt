package video.pose.core.album

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RiderAlbumRepository(
    private val store: RiderAlbumStore,
    private val gate: Mutex,
) {
    private var epoch = 0L
    private var self: String? = null

    private class Walk(
        val me: String,
        val epoch: Long,
        val generation: Long,
        val exchanges: Map<String, String>,
    )

    // One check and the restart it requests run under the gate and cannot be cancelled.
    // Nothing restarts once the rider or the epoch has changed.
    private suspend fun restart(walk: Walk): Restart = withContext(NonCancellable) {
        gate.withLock {
            try {
                // The old generation is discarded first, even when the check below then returns
                // Nobody.
                store.discard(walk.me, walk.generation)
                if (self != walk.me || epoch != walk.epoch) return@withLock Restart.Nobody
                val fresh = store.allocate(walk.me)
                val next =
                    Walk(walk.me, walk.epoch, fresh, exchanges(walk.me))
                store.beginCheck(walk.me, next.generation, AlbumCheckScope.RunList)
                // The old check ends only after the new one has begun, leaving no gap between
                // them.
                store.endCheck(walk.me, walk.generation)
                Restart.Again(next)
            } catch (error: Exception) {
                failed(error)
                Restart.Failed
            }
        }
    }

}
