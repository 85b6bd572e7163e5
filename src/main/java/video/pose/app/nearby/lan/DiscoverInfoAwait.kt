package video.pose.app.nearby.lan

import android.net.nsd.NsdServiceInfo
import kotlinx.coroutines.CompletableDeferred

/** Suspends until discovery finds the camera service; rethrows discovery failure. */
internal class DiscoverInfoAwait(private val found: CompletableDeferred<NsdServiceInfo>) {
    /**
     * There is no timeout; this waits until found completes or the caller is cancelled.
     */
    suspend fun run(): NsdServiceInfo = found.await()
}
