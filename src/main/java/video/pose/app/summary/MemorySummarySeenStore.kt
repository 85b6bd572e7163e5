package video.pose.app.summary

/** In-memory seen store; stamps last only as long as the process. */
class MemorySummarySeenStore : SummarySeenStore {
    private val stamps = HashMap<String, Long>()
    /**
     * A group never marked reads as 0; each setSeen overwrites the last.
     */
    override fun seen(group: String): Long = stamps[group] ?: 0L
    override fun setSeen(group: String, updatedAt: Long) {
        stamps[group] = updatedAt
    }
}
