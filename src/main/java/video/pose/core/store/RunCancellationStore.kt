/*
 * Declares suspending recording and listing of RunCancellation records.
 */
package video.pose.core.store

import video.pose.core.model.RunCancellation

interface RunCancellationStore {
    suspend fun cancelRun(cancellation: RunCancellation)
    suspend fun runCancellations(): List<RunCancellation>
}
