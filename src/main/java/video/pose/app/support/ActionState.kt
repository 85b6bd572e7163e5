package video.pose.app.support

/**
 * States an action can report, with their wire names.
 */
enum class ActionState(val wire: String) {
    PENDING("pending"),
    RUNNING("running"),
    DISPATCHED("dispatched"),
    DONE("done"),
    FAILED("failed"),
    UNKNOWN("unknown"),
    CANCELLED("cancelled"),
    EXPIRED("expired"),
    UNDONE("undone"),
    ;
    /** True for every state except pending, running and dispatched. */
    val settled: Boolean get() = this != PENDING && this != RUNNING && this != DISPATCHED
    /**
     * Matching is exact and case-sensitive; a null or unrecognised name gives null, not UNKNOWN.
     */
    companion object {
        fun of(wire: String?): ActionState? = entries.firstOrNull { it.wire == wire }
    }
}
