/*
 * Runs engine cleanup for the lease once per wake event, surviving ordinary failures.
 */
package video.pose.app.media

import android.util.Log
import java.util.concurrent.CancellationException

/** Runs cleanup after each source-wake event. */
internal class WakeCleanupLoop(
    private val lease: ScreenCaptureEngine.Lease,
    private val engine: ScreenCaptureEngine,
) {
    suspend fun run() {
        for (_wakeEvent in lease.wake) {
            try {
                engine.complete(lease)
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the loop stops rather than logging it.
                throw cancelled
            } catch (failure: Exception) {
                // Other failures wait for the next wake event to retry.
                Log.w("PoseScreen", "source cleanup waits for the next run event", failure)
            }
        }
    }
}
