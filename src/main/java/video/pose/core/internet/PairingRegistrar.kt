package video.pose.core.internet

import video.pose.core.store.DeviceStore
import video.pose.core.util.fromBase64

/**
 * Registers every paired peer's pairing proof with the backend. Proofs already registered are skipped, except on a
 * full sync, which runs again once [refreshMs] has passed since the last one.
 */
class PairingRegistrar(
    private val backend: MediaSyncBackend,
    private val store: DeviceStore,
    private val selfId: String,
    private val refreshMs: Long = 10 * 60_000L,
) {
    /**
     * Half of Long.MIN_VALUE makes the first sync full while keeping now - lastFullSync from
     * overflowing.
     */
    private var lastFullSync = Long.MIN_VALUE / 2
    private var registered = emptyMap<String, String>() // peer -> proof

    suspend fun sync(now: Long) {
        val wanted = store.pairings().filter { it.peerDeviceId != selfId }.associate { pairing ->
            val proof = InternetEnvelopes.pairingProof(pairing.ltk.fromBase64(), selfId, pairing.peerDeviceId)
            pairing.peerDeviceId to proof
        }
        // A full sync starts from an empty map, so every proof is registered again.
        val fullSync = now - lastFullSync >= refreshMs
        val next = if (fullSync) HashMap<String, String>() else HashMap(registered)
        // Registers only peers that are new or whose proof changed since the last registration.
        for ((peer, proof) in wanted) if (next[peer] != proof) {
            backend.registerPairing(peer, proof)
            next[peer] = proof
        }
        // Forget peers that are no longer paired.
        registered = next.filterKeys(wanted::containsKey)
        // Set only after every registration succeeded; if one throws, registered and lastFullSync
        // stay unchanged and the next call retries.
        if (fullSync) lastFullSync = now
    }
}
