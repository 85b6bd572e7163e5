/*
 * Decides whether this device accepts a replicated state object written by another device, based
 * on the object's kind. Objects this device wrote always pass. Rider plans and interval executions
 * must name this device as a target camera or as the rider, and the writer must either be a paired
 * transport peer or send a plan matching one already stored here. Unknown kinds and undecodable
 * content are refused.
 */
package video.pose.app.interval

import video.pose.core.interval.CommandRecord
import video.pose.core.interval.IntervalExecution
import video.pose.core.interval.RiderPlanRecord
import video.pose.core.interval.RunPlan
import video.pose.core.interval.V2Json
import video.pose.core.replication.StateDelivery
import video.pose.core.replication.StateObject
import video.pose.core.replication.StateObjectAuthorizer

internal class RoomStateObjectAuthorizer(
    private val localDeviceId: String,
    private val peers: TrustedPeerDao,
    private val camera: CameraJournalDao,
    private val riderPlans: RiderPlanDao
) : StateObjectAuthorizer {
    init {
        require(localDeviceId.isNotBlank())
    }

    override suspend fun canRead(update: StateObject, delivery: StateDelivery): Boolean {
        val writer = update.key.writerDeviceId
        if (writer == localDeviceId) return true
        return when (update.key.kind) {
            "rider_plan" -> {
                val plan = decode(update.content) { V2Json.strict.decodeFromString<RiderPlanRecord>(it).plan }
                    ?: return false
                // When the writer is unpaired, the plan is accepted only if it repeats one this
                // camera already locked.
                localDeviceId in plan.targetCameraIds && (paired(writer) || establishedAsCamera(plan))
            }
            "interval_execution" -> {
                val plan = decode(update.content) { V2Json.strict.decodeFromString<IntervalExecution>(it).plan }
                    ?: return false
                // In an execution the writer acts as the camera, so it must appear among the
                // targets of the rider's own stored plan.
                localDeviceId == plan.riderDeviceId && (paired(writer) || establishedAsRider(plan, writer))
            }
            "command_result" -> decode(update.content) { V2Json.strict.decodeFromString<CommandRecord>(it).command.issuerDeviceId } == localDeviceId
            "camera_state" -> paired(writer)
            else -> false
        }
    }

    private suspend fun paired(peerDeviceId: String): Boolean = peers.transportPeer(peerDeviceId) != null

    private suspend fun establishedAsCamera(plan: RunPlan): Boolean {
        if (localDeviceId !in plan.targetCameraIds) return false
        // The locked plan is the execution this camera stored for the same session and run.
        val stored = camera.interval(localDeviceId, plan.key.sessionId, plan.key.runId) ?: return false
        val locked = decode(stored.payloadJson) {
            V2Json.strict.decodeFromString<IntervalExecution>(it).plan
        } ?: return false
        return locked.sameFrozenContent(plan)
    }

    private suspend fun establishedAsRider(plan: RunPlan, targetCameraId: String): Boolean {
        if (localDeviceId != plan.riderDeviceId) return false
        val stored = riderPlans.plan(plan.key.sessionId, plan.key.runId) ?: return false
        // The stored plan counts only if this device is its rider.
        if (stored.riderDeviceId != localDeviceId) return false
        val localPlan = decode(stored.payloadJson) {
            V2Json.strict.decodeFromString<RiderPlanRecord>(it).plan
        } ?: return false
        return targetCameraId in localPlan.targetCameraIds && localPlan.sameFrozenContent(plan)
    }

    // Any failure while decoding yields null.
    private fun <T> decode(value: String, block: (String) -> T): T? = runCatching { block(value) }.getOrNull()
}
