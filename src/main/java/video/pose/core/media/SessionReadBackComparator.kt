package video.pose.core.media

/** Orders read-back spans by their start PTS. */
internal class SessionReadBackComparator : Comparator<LivePtsSpan> {
    /**
     * Spans sharing a start PTS compare equal whatever their end.
     */
    override fun compare(a: LivePtsSpan, b: LivePtsSpan): Int = compareValues(a.fromPtsUs, b.fromPtsUs)
}
