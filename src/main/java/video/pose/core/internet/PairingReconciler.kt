package video.pose.core.internet

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import video.pose.core.store.DeviceStore
import video.pose.core.util.fromBase64

/** Serializes durable forget publication with every full-state read from the mailbox. */
class PairingReconciler(
    private val backend: MediaSyncBackend,
    private val store: DeviceStore,
    private val selfId: String,
) {
    private val mutex = Mutex()

    /**
     * Publishes every durable tombstone, then reads signed revocation state for every stored
     * pairing other than this device. The first failure is rethrown once all entries were tried.
     */
    suspend fun reconcile(
        onPublished: suspend (peerDeviceId: String) -> Unit = {},
        onRevoked: suspend (peerDeviceId: String, proof: String) -> Unit,
    ): Unit = mutex.withLock {
        var failure: Exception? = null
        for (intent in store.pairingForgets()) {
            try {
                backend.unregisterPairing(intent.peerDeviceId, intent.proof, intent.exchangeId)
                // The tombstone is cleared only after the mailbox accepts it, so a failed publish
                // leaves it stored for the next reconcile.
                store.completePairingForget(intent.peerDeviceId, intent.proof)
            } catch (e: CancellationException) {
                // Cancellation propagates at once instead of being recorded as a failure.
                throw e
            } catch (e: Exception) {
                // Only the first error is kept; later ones are dropped.
                if (failure == null) failure = e
                // A failed entry skips onPublished and moves on to the next tombstone.
                continue
            }
            try {
                onPublished(intent.peerDeviceId)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // The mailbox and local delete already succeeded; callback failures are ignored.
            }
        }
        // A pairing with this device itself is never checked.
        val pairs = store.pairings().filter { it.peerDeviceId != selfId }
        for (pair in pairs) {
            val proof = InternetEnvelopes.pairingProof(fromBase64(pair.ltk), selfId, pair.peerDeviceId)
            try {
                if (backend.pairingRevoked(pair.peerDeviceId, proof)) onRevoked(pair.peerDeviceId, proof)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (failure == null) failure = e
            }
        }
        failure?.let { throw it }
    }
}
