/*
 * Local storage the replicator reads committed and pending objects from, merges remote objects
 * into, and records backend storage in.
 */
package video.pose.core.replication

interface StateObjectStore {
    suspend fun local(key: StateObjectKey): StateObject?
    suspend fun pendingLocal(after: StateObjectKey?, limit: Int): List<StateObject>
    suspend fun mergeRemote(update: StateObject): MergeResult
    suspend fun confirmBackendStored(update: StateObject): Boolean
}
