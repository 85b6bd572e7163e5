package video.pose.app

import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.pairing.ProductionPairingOwner

/**
 * Forwards only the locally trusted peers, each mapped to its exchange value.
 */
internal class PairingTrustMapCollector(
    private val downstream: FlowCollector<Map<String, String>>,
) : FlowCollector<Map<String, ProductionPairingOwner.PeerProgress>> {
    override suspend fun emit(value: Map<String, ProductionPairingOwner.PeerProgress>) {
        // When no peer is trusted, an empty map is still emitted downstream, so the collector
        // still runs.
        downstream.emit(
            value
                .filterValues { it.locallyTrusted }
                .mapValues { it.value.exchange },
        )
    }
}
