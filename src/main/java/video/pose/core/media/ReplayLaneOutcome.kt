/*
 * Lists lane outcomes with their wire strings; of returns null for any unknown string.
 */
package video.pose.core.media

enum class ReplayLaneOutcome(val wire: String) {
    RECORDING("recording"),
    COMPLETE("complete"),
    INCOMPLETE("incomplete"),
    MISSING("missing");

    companion object {
        fun of(wire: String): ReplayLaneOutcome? = entries.firstOrNull { it.wire == wire }
    }
}
