package video.pose.core.rider

/**
 * Host, port and service name of an endpoint on the local network.
 */
data class LanEndpointHint(
    val host: String,
    val port: Int,
    val serviceName: String,
)
