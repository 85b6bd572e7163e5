/*
 * Holds one A/B loop and tests positions and sources against it.
 */
package video.pose.app.ui.album

import video.pose.app.album.ClipPlaybackSource

/** An A/B loop over one item, endpoints in milliseconds. */
data class PlaybackLoop(val item: Int, val aMs: Long, val bMs: Long) {
    fun contains(itemIndex: Int, offsetMs: Long) =
        itemIndex == item && offsetMs <= bMs && aMs <= offsetMs

    fun valid(sources: List<ClipPlaybackSource>): Boolean {
        if (aMs < 0L || bMs <= aMs) return false
        val source = sources.getOrNull(item) ?: return false
        // Scales bMs to microseconds to compare it with durationUs: a bMs of 2500 needs at least
        // 2500000.
        return bMs * 1_000L <= source.durationUs
    }
}
