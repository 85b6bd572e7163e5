package video.pose.app.lab.aware

/**
 * Timed phases of a lab run; [wire] is the name written to records.
 */
enum class Phase(val wire: String) {
    REQUEST("request"),
    ATTACH("attach"),
    DISCOVERY_MATCH("discovery_match"),
    FOLLOWUP_CONFIRMED("followup_confirmed"),
    NETWORK_AVAILABLE("network_available"),
    PEER_IPV6("peer_ipv6"),
    TCP_CONNECTED("tcp_connected"),
    FINISHED("finished"),
    FIRST_VERIFIED_BYTES("first_verified_bytes"),
}
