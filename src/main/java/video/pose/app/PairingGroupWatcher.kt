package video.pose.app

import kotlinx.coroutines.channels.Channel
import video.pose.app.media.originals.OriginalsMount
import video.pose.app.pairing.ProductionPairingSurface

/**
 * Watches database invalidations and re-reads the local device's group fences.
 * Whenever the set of group ids changes, the membership offers are kicked and
 * the pairing surface is poked.
 */
internal class PairingGroupWatcher(
    private val mount: OriginalsMount,
    private val graph: AppGraph,
    private val surface: ProductionPairingSurface,
) {
    suspend fun run() {
        // Conflated, so a burst of invalidations collapses into one pending re-read, and trySend
        // never blocks the tracker's callback.
        val changed = Channel<Unit>(Channel.CONFLATED)
        // The chat's group fences: joining, leaving or making a channel.
        val observer = ChatGroupFencesObserver(changed, emptyArray())
        mount.db.invalidationTracker.addObserver(observer)
        try {
            // A failed first read leaves last null, so the first successful read always counts as
            // a change.
            var last = runCatching { groupFences() }.getOrNull()
            for (tick in changed) {
                // A failed read is skipped and keeps the previous set for comparison.
                val now = runCatching { groupFences() }.getOrNull() ?: continue
                if (now == last) continue // group set unchanged
                last = now
                graph.pairingOwner?.membershipOffers?.kick()
                surface.poke()
            }
        } finally {
            // Runs on cancellation too, so the observer never outlives this loop.
            mount.db.invalidationTracker.removeObserver(observer)
        }
    }

    private suspend fun groupFences(): Set<String> =
        mount.db.chatDao().groupFences(mount.deviceId).map { it.groupId }.toHashSet()
}
