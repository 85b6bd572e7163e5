/*
 * Maps each card lifecycle state to its wire string, with a lookup from wire text back to the
 * state.
 */
package video.pose.app.summary

/**
 * Lifecycle state of an action card.
 */
enum class CardState(val wire: String) {
    PENDING("pending"),
    RUNNING("running"),
    DISPATCHED("dispatched"),
    DONE("done"),
    FAILED("failed"),
    UNKNOWN("unknown"),
    CANCELLED("cancelled"),
    EXPIRED("expired"),
    UNDONE("undone");

    companion object {
        /**
         * Returns null for any unlisted string; UNKNOWN matches only the literal "unknown".
         */
        fun of(wire: String): CardState? = entries.firstOrNull { it.wire == wire }
    }
}
