/*
 * Declares suspending storage of AssetReplica records, queried by destination, by asset, or by the
 * asset and destination pair.
 */
package video.pose.core.store

import video.pose.core.model.AssetReplica

interface ReplicaStore {
    suspend fun upsertReplica(replica: AssetReplica)
    suspend fun replicas(destinationId: String): List<AssetReplica>
    suspend fun replicasForAsset(assetId: String): List<AssetReplica>
    suspend fun replica(assetId: String, destinationId: String): AssetReplica?
}
