/*
 * Defines a serializable command that starts an interval run on one camera, checked against its
 * run plan when it is constructed.
 */
package video.pose.core.interval

import kotlinx.serialization.Serializable

@Serializable
public data class BeginInterval(
    override val commandId: String,
    override val issuerDeviceId: String,
    override val cameraId: String,
    public val plan: RunPlan,
) : IntervalCommand {
    init {
        // Construction throws unless the command id is non-blank and the issuer is the plan's
        // rider device.
        require(commandId.isNotBlank() && issuerDeviceId == plan.riderDeviceId)
        require(cameraId in plan.targetCameraIds)
        // Only a first-revision plan with no early end can begin a run.
        require(plan.revision == 1L && plan.earlyEnd == null)
    }

    override val sessionId: String
        get() = plan.key.sessionId

    override val runId: String
        get() = plan.key.runId
}
