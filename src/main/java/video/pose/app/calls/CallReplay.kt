package video.pose.app.calls

import kotlin.math.abs

data class CallReplay(
    val watch: SpanWatch?,
    val camera: ReplayFile?,
    val parts: List<SpanPart>,
    /** Hash of the merged composite; blank means there is no comparable composite. */
    val mergedSha256: String = "",
    /** Offsets of each span within the merged composite. */
    val spanOffsets: List<SpanOffset> = emptyList(),
) {
    /** Duration of the camera slice, else of the watch span, else the sum of the parts. */
    val durationMs: Long
        get() = camera?.durationMs ?: watch?.let { it.endMs - it.startMs }
            ?: parts.sumOf { it.durationMs }

    /**
     * Reports only presence and part count, keeping URLs and hashes out of logs.
     */
    override fun toString(): String =
        "CallReplay(watch=${watch != null}, camera=${camera != null}, parts=${parts.size})"

    /**
     * A blank hash never matches, so replays without a composite are never the same; the offsets
     * must also be equal.
     */
    fun sameComposite(other: CallReplay): Boolean =
        mergedSha256.isNotBlank() && mergedSha256 == other.mergedSha256 &&
            spanOffsets == other.spanOffsets

    companion object {
        /** Picks one span's media, preferring a non-blank replay composite that holds a valid slice for the span. */
        fun of(media: SpanMedia, spanId: String): CallReplay {
            media.replay?.takeIf { it.url.isNotBlank() }?.let { composite ->
                val offset = composite.spanOffsets.firstOrNull { it.spanId == spanId }
                // Needs a non-negative offset, a positive duration, and offset plus duration that
                // fits in a Long, so the slice end cannot overflow.
                if (offset != null && offset.offsetMs >= 0L && offset.durationMs > 0L &&
                    offset.offsetMs <= Long.MAX_VALUE - offset.durationMs
                ) {
                    return CallReplay(
                        watch = null,
                        camera = ReplayFile(
                            url = composite.url,
                            startMs = offset.offsetMs,
                            durationMs = offset.durationMs,
                            hasVideo = composite.mime.startsWith("video/"),
                        ),
                        parts = media.parts.filter { it.url.isNotBlank() }.sortedBy { it.offsetMs },
                        mergedSha256 = composite.sha256,
                        spanOffsets = composite.spanOffsets,
                    )
                }
            }
            val merged = media.merged
            val watchVideo = media.watchVideo
            // The watch video is only used when it shares the merged file's timeline.
            val sameTimeline = merged == null || merged.url.isNullOrBlank() || watchVideo == null ||
                (watchVideo.spanOffsets == merged.spanOffsets &&
                    (watchVideo.durationMs <= 0L || merged.durationMs <= 0L ||
                        abs(watchVideo.durationMs - merged.durationMs) <= 1_000L))
            // A watch video on a different timeline is dropped rather than played against the
            // wrong offsets.
            val guest = if (sameTimeline) SpanWatch.of(watchVideo, spanId) else null
            // Same slice rules as the composite; a blank or null merged URL gives no camera file.
            val phone = merged?.spanOffsets?.firstOrNull { it.spanId == spanId }
                ?.let { slice ->
                    merged.url?.takeIf { url -> url.isNotBlank() }
                        ?.takeIf { slice.offsetMs >= 0 && slice.durationMs > 0 &&
                            slice.offsetMs <= Long.MAX_VALUE - slice.durationMs }
                        ?.let { url -> ReplayFile(url, slice.offsetMs, slice.durationMs,
                            merged.mime.startsWith("video/")) }
                }
            // Reached when there is no composite or its slice for this span is missing or invalid.
            return CallReplay(
                guest,
                phone,
                media.parts.filter { it.url.isNotBlank() }.sortedBy { it.offsetMs },
                merged?.sha256.orEmpty(),
                merged?.spanOffsets.orEmpty(),
            )
        }
    }
}
