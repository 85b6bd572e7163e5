/*
 * Holds validated per-stream storage needs: a byte limit, one or two tracks, and a write limit.
 */
package video.pose.core.media

/** Stream-dependent storage requirements. */
data class StorageDemand(
    val admittedByteLimit: Long,
    val tracks: Int,
    val writeLimit: Int,
) {
    /**
     * Throws IllegalArgumentException unless both limits are positive and tracks is 1 or 2.
     */
    init { require(admittedByteLimit > 0 && tracks in 1..2 && writeLimit > 0) }
}
