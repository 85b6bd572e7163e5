package video.pose.core.sync

data class Plan(
    /** Start/Pause decisions for this tick. */
    val decisions: List<Decision>,
    /** The current queue with scores. */
    val queue: List<ScoredItem>,
) {
    /**
     * These getters refilter decisions on every read, building a new list each time.
     */
    val starts: List<Decision.Start> get() = decisions.filterIsInstance<Decision.Start>()
    val pauses: List<Decision.Pause> get() = decisions.filterIsInstance<Decision.Pause>()
}
