/*
 * Snapshot the playback controls render from, with helpers that decide whether seeking is allowed
 * and where a seek lands.
 */
package video.pose.app.ui.album

data class PlaybackControlsState(
    val playing: Boolean,
    val positionMs: Long,
    val durationMs: Long?,
    val seekLimitMs: Long = durationMs ?: 0L,
    val pendingTail: Boolean = false,
    val unavailable: List<UnavailableSpan> = emptyList(),
    val sound: PlaybackSound = PlaybackSound.UNAVAILABLE_IN_REPLAY,
    val notices: Set<PlaybackNotice> = emptySet(),
) {
    val seekEnabled: Boolean get() = durationMs != null && durationMs > 0L && seekLimitMs > 0L

    fun seekTarget(requestedMs: Long): Long? = if (!seekEnabled) {
        null
    } else {
        // Example: with a duration of 10000, a limit of 6000 and a request of 8000, the seek lands
        // at 6000; a request of -5 lands at 0.
        requestedMs.coerceIn(0L, minOf(seekLimitMs, durationMs ?: 0L))
    }
}
