package video.pose.core.interval

import kotlinx.serialization.Serializable

/**
 * Disposition of a live interval. The plan must target this camera, be past its
 * first revision and carry an early end.
 */
@Serializable
data class EndInterval(
    override val commandId: String,
    override val issuerDeviceId: String,
    override val cameraId: String,
    val plan: RunPlan,
) : IntervalCommand {
    override val runId: String get() = plan.key.runId
    override val sessionId: String get() = plan.key.sessionId
    init {
        // Blank command ids are rejected, and only the plan's rider device may issue the end.
        require(commandId.isNotBlank() && issuerDeviceId == plan.riderDeviceId)
        // A revision above 1 means the plan is past its first revision.
        require(cameraId in plan.targetCameraIds && plan.revision > 1 &&
            plan.earlyEnd != null)
    }
}
