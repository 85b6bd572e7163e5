/*
 * Decides whether a command or replicated state object uses a countdown below the ordinary
 * five-second minimum, by reading its plan's countdown seconds, and holds the identifiers for that
 * protocol.
 */
package video.pose.core.interval

import kotlinx.serialization.decodeFromString
import video.pose.core.replication.StateObject

object ShortCountdown {
    const val CAPABILITY = "countdown-short-v1"

    const val COMMAND_PROTOCOL = "recording-intervals-v4-countdown-short"

    const val HTTP_HEADER = "X-Pose-Countdown-Protocol"
    const val ORDINARY_MINIMUM = 5
    val RANGE = 0..600

    fun valid(seconds: Int) = seconds in RANGE
    /**
     * For example 4 is short and 5 is not; negative values also count as short, so range checks
     * belong to valid.
     */
    fun short(seconds: Int) = seconds < ORDINARY_MINIMUM

    fun required(command: IntervalCommand) = when (command) {
        is BeginInterval -> short(command.plan.countdownSeconds)
        is EndInterval -> short(command.plan.countdownSeconds)
        else -> false
    }

    /**
     * Decodes the content by kind; a command record defers to the command overload, camera state
     * and unknown kinds give false, and malformed content fails while decoding.
     */
    fun required(obj: StateObject) = when (obj.key.kind) {
        "interval_execution" -> V2Json.strict.decodeFromString<IntervalExecution>(obj.content).plan.countdownSeconds.let(::short)
        "command_result" -> required(V2Json.strict.decodeFromString<CommandRecord>(obj.content).command)
        "rider_plan" -> V2Json.strict.decodeFromString<RiderPlanRecord>(obj.content).plan.countdownSeconds.let(::short)
        "camera_state" -> false
        else -> false
    }
}
