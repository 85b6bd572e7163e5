package video.pose.app.album

import androidx.compose.runtime.Immutable

/**
 * The playback anchor every peer maps positions from: a content timestamp
 * pinned to one server-ordered instant. A peer's position at any instant is
 * `ptsUs + speed × (now − atMs)`, so a late joiner lands where the room is
 * instead of restarting at zero.
 */
@Immutable
data class WatchAnchor(
    val cameraId: String,
    val streamId: String,
    val sourcePtsUs: Long,
    val playing: Boolean,
    val speed: Float,
    val atMs: Long,
) {
    /** Where the room is at server-time [nowServerMs]. Pinned to the content
     *  duration when known, so the position never drifts past the last frame
     *  (`playing` can remain true while paused at the end). */
    fun positionUsAt(nowServerMs: Long, durationUs: Long? = null): Long {
        // A paused anchor never advances, and a server clock behind atMs clamps to zero so the
        // position never runs back before the anchor.
        val elapsedMs = if (playing) (nowServerMs - atMs).coerceAtLeast(0L) else 0L
        // Milliseconds become microseconds scaled by speed: 2,000 ms at speed 1.5 adds 3,000,000
        // µs.
        val pts = sourcePtsUs + (1_000L * elapsedMs * speed).toLong()
        // Last valid frame: a duration of 10,000,000 µs caps at 9,999,999; zero or negative
        // durations mean no cap.
        val capUs = durationUs?.takeIf { it > 0 }?.minus(1)
        return if (capUs != null) pts.coerceIn(0L, capUs) else pts.coerceAtLeast(0L)
    }

    /** Whether the anchored moment is at or past the content end — callers
     *  freeze there even though the clock still reads playing. */
    fun pausedAtEnd(nowServerMs: Long, durationUs: Long?): Boolean =
        playing && durationUs != null && durationUs > 0 &&
            sourcePtsUs + ((nowServerMs - atMs).coerceAtLeast(0L) * 1_000L * speed).toLong() >= durationUs
}
