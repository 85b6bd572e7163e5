package video.pose.app.nearby.aware

import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.ServerSocket

/** Bind the camera's listening socket on an ephemeral port. */
internal fun openServerSocket(): ServerSocket? =
    runCatching {
        ServerSocket().apply {
            reuseAddress = true
            // The wildcard IPv6 address with port 0 lets the system pick a free port; a bind
            // failure gives null.
            bind(InetSocketAddress(Inet6Address.getByName("::"), 0))
        }
    }.getOrNull()
