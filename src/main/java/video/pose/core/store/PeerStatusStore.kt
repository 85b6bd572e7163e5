/*
 * Declares suspending list, lookup, upsert and delete of PeerStatus records keyed by peer device
 * id.
 */
package video.pose.core.store

import video.pose.core.model.PeerStatus

interface PeerStatusStore {
    suspend fun peerStatuses(): List<PeerStatus>
    suspend fun peerStatus(peerDeviceId: String): PeerStatus?
    suspend fun upsertPeerStatus(status: PeerStatus)
    suspend fun deletePeerStatus(peerDeviceId: String)
}
