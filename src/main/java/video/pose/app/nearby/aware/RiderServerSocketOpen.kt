package video.pose.app.nearby.aware

import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.ServerSocket

/** Bind the rider's reverse-connection listening socket on an ephemeral port. */
internal fun openRiderSocket(): ServerSocket? =
    runCatching {
        ServerSocket().apply {
            reuseAddress = true
            // The wildcard IPv6 address with port 0 lets the system choose a free port; any
            // failure gives null.
            bind(InetSocketAddress(Inet6Address.getByName("::"), 0))
        }
    }.getOrNull()
