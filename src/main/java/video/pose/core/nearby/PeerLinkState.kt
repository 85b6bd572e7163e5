/*
 * Records a peer link's state, last sighting and signal, connect and loss times, and failure
 * count; the defaults describe an unseen UNKNOWN peer.
 */
package video.pose.core.nearby

data class PeerLinkState(
    val state: PeerConnectionState = PeerConnectionState.UNKNOWN,
    val lastSeenAt: Long? = null,
    val lastRssi: Int? = null,
    val lastConnectedAt: Long? = null,
    val lastLostAt: Long? = null,
    val consecutiveFailures: Int = 0,
    val nextAttemptAt: Long = 0L,
)
