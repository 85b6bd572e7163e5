/*
 * Waits for one camera during NSD discovery. The first found service whose name matches the camera
 * id and the link's service completes the deferred, and a start failure completes it with an
 * IOException.
 */
package video.pose.app.nearby.lan

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred

internal class DiscoverListener(
    private val cameraId: String,
    private val link: LanLink,
    private val found: CompletableDeferred<NsdServiceInfo>,
) : NsdManager.DiscoveryListener {
    override fun onDiscoveryStarted(serviceType: String) = Unit

    override fun onServiceFound(info: NsdServiceInfo) {
        val expected = matchesLanInstance(info.serviceName, cameraId, link.service)
        // Later matches change nothing, since complete has no effect once the deferred is done.
        if (expected) found.complete(info)
    }

    override fun onServiceLost(info: NsdServiceInfo) = Unit

    override fun onDiscoveryStopped(serviceType: String) = Unit

    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
        link.report("event=lan discovery failed code=$errorCode")
        // If a match already completed the deferred, the failure is only reported.
        if (!found.isCompleted) {
            found.completeExceptionally(IOException("mDNS discovery failed: $errorCode"))
        }
    }

    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
}
