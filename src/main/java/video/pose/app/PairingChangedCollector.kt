package video.pose.app

import kotlinx.coroutines.flow.FlowCollector

/** Runs a BLE sync whenever the trusted-peer map changes. */
class PairingChangedCollector(
    private val graph: AppGraph,
) : FlowCollector<Map<String, String>> {
    override suspend fun emit(value: Map<String, String>) {
        // The map's contents are ignored. Every emission triggers a sync.
        graph.bleSync("pairing_changed", bleOn = true)
    }
}
