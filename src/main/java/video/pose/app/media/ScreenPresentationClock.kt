package video.pose.app.media

/** Uses a positive source time when given, otherwise now, and keeps the result strictly increasing. */
class ScreenPresentationClock {
    private var lastNs = -1L
    fun next(sourceNs: Long?, nowNs: Long): Long {
        val source = sourceNs?.takeIf { it > 0L } ?: nowNs
        // At least 1_000 ns past the previous result: the same source twice gives t, then t +
        // 1_000.
        return maxOf(source, lastNs + 1_000).also { lastNs = it }
    }
}
