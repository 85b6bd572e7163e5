/*
 * Registers a default-network callback that sends availability booleans into the producer scope,
 * then suspends until the scope closes and unregisters the callback.
 */
package video.pose.app.media.originals

import kotlinx.coroutines.channels.awaitClose

internal suspend inline fun networkAvailableBlock(
    scope: kotlinx.coroutines.channels.ProducerScope<Boolean>,
    manager: android.net.ConnectivityManager?,
) {
    val callback = NetworkAvailableCallback(scope)
    var registered = false
    // With a null manager nothing is ever sent, but the block still suspends until the scope
    // closes.
    if (manager != null) {
        runCatching {
            manager.registerDefaultNetworkCallback(callback)
        }.onSuccess {
            registered = true
        }
    }
    // Only unregister when registration succeeded; failures are ignored.
    scope.awaitClose {
        if (registered) {
            runCatching { manager?.unregisterNetworkCallback(callback) }
        }
    }
}
