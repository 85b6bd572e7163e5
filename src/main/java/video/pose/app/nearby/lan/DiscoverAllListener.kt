/*
 * Keeps a live map of discovered NSD services keyed by service name. Found entries are added, lost
 * ones are removed, and a start failure is reported and flagged through the shared AtomicBoolean.
 */
package video.pose.app.nearby.lan

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

internal class DiscoverAllListener(
    private val found: ConcurrentHashMap<String, NsdServiceInfo>,
    private val link: LanLink,
    private val failed: AtomicBoolean,
) : NsdManager.DiscoveryListener {
    override fun onDiscoveryStarted(serviceType: String) = Unit

    override fun onServiceFound(info: NsdServiceInfo) {
        // A service found again under the same name replaces the earlier entry.
        found[info.serviceName] = info
    }

    override fun onServiceLost(info: NsdServiceInfo) {
        found.remove(info.serviceName)
    }

    override fun onDiscoveryStopped(serviceType: String) = Unit

    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
        link.report("event=lan discovery failed code=$errorCode")
        failed.set(true)
    }

    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
}
