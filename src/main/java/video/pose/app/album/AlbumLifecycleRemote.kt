package video.pose.app.album

interface AlbumLifecycleRemote {
    suspend fun list(owner: String): List<AlbumLifecycleRow>
    /** Recycle listing; defaults to [list]. */
    suspend fun bin(owner: String, channel: String?): List<AlbumLifecycleRow> = list(owner)
    /** Changes after [after]; null unless overridden. */
    suspend fun changes(channel: String, after: String?): LifecycleChanges? = null

    suspend fun seal(proof: String): Pair<String, Long>?

    /** Declares preview capture for [streamId]; false unless overridden. */
    suspend fun declarePreviewCapture(streamId: String): Boolean = false

    /**
     * A refused or unknown run surfaces as one of these exceptions rather than as a null result.
     */
    @Throws(LifecycleRefused::class, UnknownRun::class)
    suspend fun put(row: AlbumLifecycleRow): AlbumLifecycleRow?
}
