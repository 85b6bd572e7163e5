/*
 * Decides whether commands or replicated state objects carry a target selection, and names the
 * header, capability and protocol tied to it.
 */
package video.pose.core.interval

import video.pose.core.replication.StateObject

object TargetFiltering {
    const val HTTP_HEADER = "X-Pose-Target-Protocol"
    const val CAPABILITY = "target-filtering-v1"
    const val COMMAND_PROTOCOL = "recording-intervals-v4-target"

    /**
     * True only for a begin or end command whose plan has a target selection.
     */
    fun required(command: IntervalCommand): Boolean =
        (command as? BeginInterval)?.plan?.targetSelection != null ||
            (command as? EndInterval)?.plan?.targetSelection != null

    /**
     * Decodes by key kind; command results defer to the command check, and unknown kinds give
     * false.
     */
    fun required(obj: StateObject): Boolean = when (obj.key.kind) {
        "interval_execution" ->
            V2Json.strict.decodeFromString(IntervalExecution.serializer(), obj.content).plan.targetSelection != null
        "command_result" ->
            required(V2Json.strict.decodeFromString(CommandRecord.serializer(), obj.content).command)
        "rider_plan" ->
            V2Json.strict.decodeFromString(RiderPlanRecord.serializer(), obj.content).plan.targetSelection != null
        else -> false
    }
}
