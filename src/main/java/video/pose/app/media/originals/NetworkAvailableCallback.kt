package video.pose.app.media.originals

/**
 * Forwards default-network availability into the producer scope:
 * `true` when a network becomes available, `false` when it is lost.
 */
internal class NetworkAvailableCallback(
    private val producerScope: kotlinx.coroutines.channels.ProducerScope<Boolean>,
) : android.net.ConnectivityManager.NetworkCallback() {
    override fun onAvailable(
        network: android.net.Network,
    ) {
        // trySend never suspends the system callback; if the channel is full or closed, the value
        // is dropped.
        producerScope.trySend(true)
    }

    override fun onLost(network: android.net.Network) {
        producerScope.trySend(false)
    }
}
