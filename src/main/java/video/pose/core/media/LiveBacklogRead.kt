/*
 * Carries the samples from a backlog read alongside unreadable PTS spans, which default to none.
 */
package video.pose.core.media

class LiveBacklogRead(
    val samples: List<EncodedSample>,
    val unreadable: List<LivePtsSpan> = emptyList(),
) {
    companion object {
        val EMPTY = LiveBacklogRead(samples = emptyList())
    }
}
