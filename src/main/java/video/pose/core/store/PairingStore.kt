/*
 * Declares suspending pairing storage keyed by peer device id, with a two-step forget flow.
 */
package video.pose.core.store

import video.pose.core.model.Pairing

interface PairingStore {
    suspend fun pairings(): List<Pairing>
    suspend fun pairing(peerDeviceId: String): Pairing?
    suspend fun upsertPairing(pairing: Pairing)
    suspend fun deletePairing(peerDeviceId: String)
    /**
     * Takes the caller's expected Ltk and reports the outcome as a Boolean, which callers must
     * check.
     */
    suspend fun forgetPairing(
        peerDeviceId: String,
        expectedLtk: String,
        intent: PairingForgetIntent,
        at: Long,
    ): Boolean
    suspend fun completePairingForget(peerDeviceId: String, proof: String)
    suspend fun pairingForgets(): List<PairingForgetIntent>
}
