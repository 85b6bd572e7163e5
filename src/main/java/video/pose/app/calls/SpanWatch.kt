package video.pose.app.calls

import kotlin.ranges.LongRange

/**
 * @param startMs the span's start **as a ms offset into [url]**.
 */
data class SpanWatch(
    val url: String,
    val startMs: Long,
    val endMs: Long,
    val pictureSpans: List<LongRange>,
    val sha256: String = "",
) {
    override fun toString(): String = "SpanWatch(startMs=$startMs, endMs=$endMs, spans=${pictureSpans.size})"

    /**
     * spanMs is span-relative; ranges exclude their end, so 500 misses 200..<500.
     */
    fun picture(spanMs: Long): Boolean = pictureSpans.any { spanMs in it }

    companion object {
        /**
         * `null` when the video has no url, the span has no valid offset, or no watch span
         * overlaps it. Picture spans are relative to the span's start.
         */
        fun of(video: WatchVideo?, spanId: String): SpanWatch? {
            if (video == null || video.url.isBlank()) return null
            val at = video.spanOffsets.firstOrNull { it.spanId == spanId } ?: return null
            // Bounding offset by MAX_VALUE minus duration keeps start plus duration from
            // overflowing Long.
            if (at.offsetMs < 0 || at.durationMs <= 0 || at.offsetMs > Long.MAX_VALUE - at.durationMs) return null
            val start = at.offsetMs
            val end = start + at.durationMs
            if (end <= start) return null
            val spans = video.watchSpans
                .mapNotNull { s ->
                    val a = maxOf(s.startMs, start) - start
                    // Clips to the span and rebases; offset 1000, duration 500, watch 1200..2000
                    // gives 200..<500.
                    val b = minOf(s.endMs, end) - start
                    if (b > a) a..<b else null
                }
                .sortedBy { it.first }
            return if (spans.isEmpty()) null else SpanWatch(video.url, start, end, spans, video.sha256)
        }
    }
}
