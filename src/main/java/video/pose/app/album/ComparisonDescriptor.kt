package video.pose.app.album

/**
 * The whole comparison as one value: its ordered sources, each source's offset, and the display
 * state (focus + titles, plus an optional [ComparisonView]).
 */
data class ComparisonDescriptor(
    /** Ordered sources of the comparison. */
    val sources: List<ComparisonRef>,
    /** Per-source offset in µs, index-aligned with [sources]. */
    val offsetsUs: List<Long>,
    /** Index of the focused source. */
    val focus: Int,
    /** Per-source display titles, index-aligned. */
    val titles: List<String>,
    /** The whole view as one comparable value, if any. */
    val view: ComparisonView? = null,
)
