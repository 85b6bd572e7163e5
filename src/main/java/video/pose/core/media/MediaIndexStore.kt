package video.pose.core.media

/** Durable index of streams, tracks and media assets. */
interface MediaIndexStore {
    /**
     * Every write method declares IndexDatabaseFullException, while the read methods declare none.
     */
    @Throws(IndexDatabaseFullException::class)
    suspend fun putTrack(track: TrackDescriptor)

    @Throws(IndexDatabaseFullException::class)
    suspend fun openStream(stream: StreamDescriptor)

    @Throws(IndexDatabaseFullException::class)
    suspend fun stage(asset: SealedAsset): Long

    @Throws(IndexDatabaseFullException::class)
    suspend fun seal(asset: SealedAsset): Long

    /**
     * endMs is nullable, so a stream can be ended without a known end time.
     */
    @Throws(IndexDatabaseFullException::class)
    suspend fun endStream(
        id: String,
        status: StreamStatus,
        endMs: Long?,
        reason: String?,
    )

    /** Streams for [cameraId] that have not been ended. */
    suspend fun unfinishedStreams(cameraId: String): List<StreamDescriptor>

    /** Cursor over a track's assets after part [afterPart], at most [limit] at a time. */
    suspend fun assets(
        streamId: String,
        trackId: Int,
        afterPart: Long,
        limit: Int,
    ): List<SealedAsset>
}
