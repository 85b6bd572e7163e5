/*
 * Suspending operations an exit flow uses to read ExitFacts, confirm listening and availability
 * are off, manage leases, stop recording and finish the task.
 */
package video.pose.app.exit

import video.pose.app.camera.BackgroundAvailability

interface ExitPorts {
    suspend fun readFacts(): ExitFacts?

    suspend fun releaseLiveWork()

    suspend fun listenOffConfirmed(): Boolean

    suspend fun availabilityOffAck(): BackgroundAvailability.OffAck?

    suspend fun acquireLeases(): Boolean

    suspend fun stopRecording(): Boolean

    suspend fun releaseLeases()

    suspend fun finishTask()
}
