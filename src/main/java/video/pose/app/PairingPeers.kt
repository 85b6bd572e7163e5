package video.pose.app

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map

import video.pose.app.pairing.ProductionPairingSurface

/**
 * Follow changes to the pairing peers, keyed by peer id; the first (current) value is skipped so
 * only later changes are handled.
 */
internal suspend fun watchPeers(surface: ProductionPairingSurface, graph: AppGraph) {
    // Only peer ids and digests are compared, so other peer changes emit nothing; drop(1) skips
    // the starting map.
    surface.peers
        .map { it.mapValues { (_, p) -> p.exchange } }
        .distinctUntilChanged()
        .drop(1)
        .collect {
            graph.trustedPeers.set(it.keys.toList())
            PairingChangedCollector(graph).emit(it)
        }
}
