package video.pose.app.nearby.lan

/** A peer's LAN endpoint: its short id, host and port. */
data class LanEndpoint(val shortId: String, val host: String, val port: Int)
