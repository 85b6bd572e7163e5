/*
 * Reads encoded samples past a PTS for one capture token and track kind, capped by maxParts.
 */
package video.pose.core.media

interface LiveBacklogSource {
    suspend fun read(
        captureToken: Long,
        kind: TrackKind,
        init: InitResult,
        afterPtsUs: Long,
        maxParts: Int,
    ): LiveBacklogRead
    /**
     * Null is allowed, so callers must handle having no sealed-through time.
     */
    suspend fun sealedThroughUs(captureToken: Long, kind: TrackKind): Long?
}
