/*
 * Capability request outcome: a grant with generation and revision, or a refusal with an optional
 * PoseBlock.
 */
package video.pose.app.calls

sealed interface CapabilityAnswer {
    data class Granted(
        val generation: Long,
        val capability: Capability,
        val revision: Long,
    ) : CapabilityAnswer

    data class Refused(val block: PoseBlock?) : CapabilityAnswer
}
