package video.pose.app.album.review

// Maps a source timestamp to its position, in milliseconds, within the concatenation of the
// moment ranges. Returns null if a range is invalid or no range holds the timestamp.
fun reviewMomentPosition(
    ranges: List<ReviewMomentRange>,
    streamId: String,
    sourcePtsUs: Long,
): Long? {
    var consumedUs = 0L
    ranges.forEach { range ->
        if (range.fromUs < 0L || range.toUs <= range.fromUs) return null
        if (range.streamId == streamId && sourcePtsUs >= range.fromUs && sourcePtsUs < range.toUs) {
            val selected = Math.addExact(consumedUs, sourcePtsUs - range.fromUs)
            // For example, ranges s1 [0, 2_000_000) and s2 [500_000, 1_500_000) with s2 at
            // 1_000_000 give 2_500_000 µs, which is 2500 ms, truncated.
            return selected / 1_000L
        }
        consumedUs = Math.addExact(consumedUs, range.toUs - range.fromUs)
    }
    return null
}
