package video.pose.app

import kotlinx.coroutines.flow.collectLatest
import video.pose.app.media.originals.OriginalsMount
import video.pose.app.pairing.ProductionPairingSurface

/**
 * Reconciles the pairing surface each time the originals mount becomes active;
 * a newer activity value cancels a reconcile still running.
 */
internal class PairingSurfaceCollector(
    private val mount: OriginalsMount,
    private val surface: ProductionPairingSurface,
) {
    suspend fun run() {
        // An inactive value starts no reconcile but still cancels one in flight.
        mount.activeScope.collectLatest { active ->
            if (active) surface.reconcile()
        }
    }
}
