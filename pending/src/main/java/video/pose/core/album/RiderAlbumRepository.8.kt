package video.pose.core.album

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part 8 of 12 of the class RiderAlbumRepository. This part holds the
// settling of a refresh under the gate lock, with the bookkeeping that follows it.
// Members used here and declared in other parts:
//   private suspend fun flush(owner: String)
//   private suspend fun adopt(installed: String)
//   private fun nothingRemembered(): Boolean
//   private fun project()
//   private suspend fun publish()
//   private fun failed(error: Exception)
//   private fun replaced()
class RiderAlbumRepository(
    private val identity: AlbumIdentityPort,
    private val store: RiderAlbumStore,
) {
    private val gate = Mutex()
    private var self: String? = null
    private var epoch = 0L
    private var held: Held? = null
    private var applied = 0L
    private var status = AlbumListStatus.NONE
    private var storageFailed = false

    private class Walk(
        val me: String,
        val epoch: Long,
        val generation: Long,
        val exchanges: Map<String, String>,
    )

    private suspend fun settle(walk: Walk, outcome: AlbumRefresh?): AlbumRefresh =
        gate.withLock {
            try {
                val installed = identity.installed()
                // The walk counts only if identity never left the walked owner.
                if (self == walk.me && epoch == walk.epoch && installed == walk.me) {
                    // A walk that produced no outcome is settled as Unreachable.
                    var result: AlbumRefresh = outcome ?: AlbumRefresh.Unreachable
                    if (result == AlbumRefresh.Applied) {
                        // A refused promotion downgrades the result to Superseded, so the
                        // non-applied branch below discards this walk's snapshot.
                        if (store.promote(walk.me, walk.generation)) {
                            applied = walk.generation
                            status = AlbumListStatus.FRESH
                            replaced()
                        } else {
                            result = AlbumRefresh.Superseded
                        }
                    }
                    if (result != AlbumRefresh.Applied) {
                        // Only a walk newer than the applied snapshot may change the status.
                        if (walk.generation > applied) {
                            // For example, a walk of generation 5 leaves the status alone once
                            // generation 7 is applied.
                            status = when (result) {
                                is AlbumRefresh.NotReady -> AlbumListStatus.INDEX_NOT_READY
                                AlbumRefresh.Interrupted -> AlbumListStatus.REFRESH_INTERRUPTED
                                else ->
                                    if (nothingRemembered()) AlbumListStatus.NONE
                                    else AlbumListStatus.REMEMBERED
                            }
                        }
                        project()
                        store.discard(walk.me, walk.generation)
                    }
                    // Publish only for a newly applied snapshot or when nothing is held.
                    if (result == AlbumRefresh.Applied || held == null) publish()
                    flush(walk.me)
                    // The check is ended unless storage failed; the identity-change branch follows
                    // the same rule.
                    if (result != AlbumRefresh.StorageFailed) store.endCheck(walk.me, walk.generation)
                    // Any other result clears a storage failure left by an earlier walk.
                    storageFailed = result == AlbumRefresh.StorageFailed
                    project()
                    result
                } else {
                    // The walk raced an identity change: drop its snapshot and follow the
                    // installed owner instead.
                    store.discard(walk.me, walk.generation)
                    if (outcome != AlbumRefresh.StorageFailed) store.endCheck(walk.me, walk.generation)
                    adopt(installed)
                    publish()
                    AlbumRefresh.IdentityChanged
                }
            } catch (e: Exception) {
                // Any exception here, including from the identity lookup, is passed to failed and
                // returned as StorageFailed instead of propagating.
                failed(e)
                AlbumRefresh.StorageFailed
            }
        }
}
