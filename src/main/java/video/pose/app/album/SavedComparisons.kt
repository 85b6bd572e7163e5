package video.pose.app.album

import kotlinx.coroutines.flow.StateFlow

/**
 * Non-blocking access to local saved comparisons.
 */
interface SavedComparisons {
    suspend fun load(): List<SavedComparison>
    suspend fun rename(id: String, title: String, expectedRevision: Long): SavedComparisonResult
    suspend fun rename(
        id: String,
        title: String,
        expectedRevision: Long,
        expectedIdentity: SavedComparisonIdentity,
    ): SavedComparisonResult = SavedComparisonResult.Refused("explicit_identity_unavailable")
    suspend fun delete(id: String, expectedRevision: Long): SavedComparisonResult
    suspend fun delete(
        id: String,
        expectedRevision: Long,
        expectedIdentity: SavedComparisonIdentity,
    ): SavedComparisonResult = SavedComparisonResult.Refused("explicit_identity_unavailable")
    suspend fun save(
        id: String?,
        title: String,
        descriptor: ComparisonDescriptor,
        expectedRevision: Long,
    ): SavedComparisonResult
    suspend fun save(
        id: String?,
        title: String,
        descriptor: ComparisonDescriptor,
        expectedRevision: Long,
        expectedIdentity: SavedComparisonIdentity,
    ): SavedComparisonResult = SavedComparisonResult.Refused("explicit_identity_unavailable")
    suspend fun snapshotForTalk(
        id: String,
        expectedRevision: Long,
        expectedIdentity: SavedComparisonIdentity,
    ): SavedComparisonTalkSnapshot? = null
    /** Live list of tombstones of deleted comparisons. */
    val tombstones: StateFlow<List<SavedComparisonTombstone>>
    suspend fun restore(id: String, expectedRevision: Long): SavedComparisonResult
        = SavedComparisonResult.Refused("restore_unavailable")
    suspend fun resolve(
        id: String,
        expectedRevision: Long,
        expectedRemoteRevision: Long?,
        resolution: SavedComparisonResolution,
    ): SavedComparisonResult
        = SavedComparisonResult.Refused("resolution_unavailable")
    /** Retained projects; defaults to [projects]. */
    val retainedProjects: StateFlow<List<SavedComparison>>
        get() = projects
    /**
     * Reactive view of the saved-comparison collection.
     */
    val projects: StateFlow<List<SavedComparison>>
}
