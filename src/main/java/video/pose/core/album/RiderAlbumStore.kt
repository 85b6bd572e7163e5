package video.pose.core.album

/**
 * The persistence the builder needs.
 *
 * All documents are identity-scoped by [self].
 */
interface RiderAlbumStore {
    /** The local observations for [self], paged after [after]. */
    suspend fun rows(
        self: String,
        after: AlbumRunCursor?,
        limit: Int,
        query: AlbumRunQuery = AlbumRunQuery.All,
    ): List<ServerRunObservation>

    /** One local observation, or null when the run is not held on this device. */
    suspend fun row(self: String, sessionId: String, runId: String): ServerRunObservation?

    /** The persisted manifest-check cache: only the entries that exist. */
    suspend fun manifests(
        self: String,
        keys: Collection<RiderContributionKey>,
    ): Map<RiderContributionKey, ManifestCheck>

    /**
     * Persists one camera-access fence for [self]; it is read back through [fences] under the same
     * identity, since every document is scoped by rider.
     */
    suspend fun putFence(self: String, fence: CameraAccessFence)

    /**
     * Caches [check] under [key] for [self]; [manifests] returns only the keys that have an entry,
     * so a key not yet written is left out rather than mapped to null.
     */
    suspend fun putManifest(self: String, key: RiderContributionKey, check: ManifestCheck)

    /** The persisted camera-access fences. */
    suspend fun fences(self: String): List<CameraAccessFence>

    /** The generation last promoted. */
    suspend fun applied(self: String): Long

    /** Reserve the next build generation. */
    suspend fun allocate(self: String): Long

    /** Persist a completed build without exposing it as the applied projection. */
    suspend fun stage(
        self: String,
        generation: Long,
        rows: List<ServerRunObservation>,
    )

    /**
     * Advance the applied watermark to [generation] for [self].
     * Returns whether the applied projection actually advanced.
     */
    suspend fun promote(self: String, generation: Long): Boolean

    /** Abandon a staged [generation]; [generation] may be null. */
    suspend fun discard(self: String, generation: Long?)

    /** Open a check for [generation]; does nothing by default. */
    suspend fun beginCheck(self: String, generation: Long, scope: AlbumCheckScope) {}

    /** Close the check [beginCheck] opened for [generation]; does nothing by default. */
    suspend fun endCheck(self: String, generation: Long) {}
}
