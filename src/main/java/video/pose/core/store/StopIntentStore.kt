/*
 * Declares suspending storage of StopIntent values: enqueue, list, acknowledge per request and
 * target device, forget per target, and reconcile per owner device.
 */
package video.pose.core.store

import video.pose.core.model.StopIntent

interface StopIntentStore {
    suspend fun enqueueStop(intent: StopIntent)
    suspend fun stopIntents(): List<StopIntent>
    suspend fun acknowledgeStop(requestId: String, targetDeviceId: String, acknowledgedAt: Long)
    suspend fun forgetStopTarget(targetDeviceId: String, at: Long)
    suspend fun reconcileStopTargets(ownerDeviceId: String)
}
