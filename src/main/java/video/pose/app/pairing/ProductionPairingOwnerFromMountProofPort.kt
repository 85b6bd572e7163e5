/*
 * Implements the proof port the same way. Every put and delete asks ProductionPairingOwner for an
 * HTTP proof adapter built from the mount, the shared proofRef and the credential supplier, then
 * forwards the call.
 */
package video.pose.app.pairing

import kotlin.jvm.internal.Ref

import video.pose.app.media.originals.OriginalsMount

/** Delega cada chamada à prova HTTP obtida a partir do mount. */
class ProductionPairingOwnerFromMountProofPort internal constructor(
    private val mount: OriginalsMount,
    private val proofRef: Ref.ObjectRef<HttpPairingProof?>,
    private val credential: () -> String,
) : PairingProofPort {
    override suspend fun put(peer: String, proof: String): Boolean =
        ProductionPairingOwner.`fromMount$proofAdapter`(mount, proofRef, credential)
            .put(peer, proof)

    /**
     * delete returns nothing, so any failure surfaces only as an exception propagated from the
     * adapter.
     */
    override suspend fun delete(peer: String, proof: String, exchangeId: String) {
        ProductionPairingOwner.`fromMount$proofAdapter`(mount, proofRef, credential)
            .delete(peer, proof, exchangeId)
    }
}
