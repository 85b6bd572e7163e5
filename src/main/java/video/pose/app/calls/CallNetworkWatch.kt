package video.pose.app.calls

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper

/**
 * Watches Android's default network and reports whether it is currently usable.
 */
class CallNetworkWatch(
    context: Context,
    private val report: (Boolean) -> Unit,
) : AutoCloseable {
    private val manager = context.getSystemService(ConnectivityManager::class.java)
    private var current: Network? = null

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            current = network
            report(true)
        }

        override fun onLost(network: Network) {
            // A loss of a network that is no longer the default is ignored, because onAvailable
            // has already replaced current and reported usable.
            if (network == current) {
                current = null
                report(false)
            }
        }
    }

    init {
        // Callbacks are delivered on the main thread; with no active network at
        // registration time, "unusable" is reported right away.
        val registered =
            manager != null &&
                runCatching { manager!!.registerDefaultNetworkCallback(callback, Handler(Looper.getMainLooper())) }.isSuccess
        // When registration failed, nothing is reported at all.
        if (registered && manager?.activeNetwork == null) {
            report(false)
        }
    }

    override fun close() {
        // Unregistering never throws here, even after failed registration or a repeated close.
        runCatching { manager?.unregisterNetworkCallback(callback) }
    }
}
