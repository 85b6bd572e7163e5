/*
 * Registers a Wi-Fi-only ConnectivityManager callback and turns its availability, loss and
 * capability events into the labels "available", "lost" and "changed", passed to one
 * caller-supplied handler. start and stop share the stored callback: start records it before
 * registering, and stop clears it before unregistering, so a second stop returns early.
 */
package video.pose.app.nearby.rangetest

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log

/**
 * Observes the process-wide Wi-Fi network and reports raw edges.
 */
internal class WifiNetworkWatch(private val context: Context) {
    /**
     * Null when the service is missing or is not a ConnectivityManager; start then does nothing.
     */
    private val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    fun start(onChange: (String) -> Unit) {
        val cm = manager ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = onChange("available")
            override fun onLost(network: Network) = onChange("lost")
            override fun onCapabilitiesChanged(
                network: Network,
                caps: NetworkCapabilities,
            ) = onChange("changed")
        }
        networkCallback = callback
        // A registration failure is only logged, and the field is reset so stop has nothing to
        // unregister.
        runCatching {
            cm.registerNetworkCallback(
                NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
                callback,
            )
        }.onFailure { error ->
            networkCallback = null
            Log.w("posevideo", "range network watch failed: ${error.javaClass.simpleName}")
        }
    }

    fun stop() {
        val callback = networkCallback ?: return
        networkCallback = null
        runCatching { manager?.unregisterNetworkCallback(callback) }
    }
}
