package video.pose.core.command

/**
 * A pure-data snapshot of the facts the internet-control decision is derived from.
 *
 * @param sessionId capture intent. Null while idle.
 * @param internetPeers open sessions that reach this host over the internet.
 * @param directPeers open sessions that also hold a working LAN path.
 * @param enabled the explicit user choice. Off means off even with stranded peers.
 * @param captureActive whether capture is active right now.
 */
data class InternetControlFacts(
    val sessionId: String?,
    val internetPeers: Int,
    val directPeers: Int,
    val enabled: Boolean,
    val captureActive: Boolean = false,
) {
    /** At least one open session reaches this host without a working LAN path. */
    val wantsInternet: Boolean
        get() = enabled && internetPeers > 0 && directPeers < internetPeers

    /**
     * IDLE has enabled false and zero peers, so wantsInternet is false. With enabled true, 3
     * internet peers and 2 direct peers, wantsInternet is true because 2 < 3.
     */
    companion object {
        /** Nothing connected: no intent, therefore no demand. */
        val IDLE = InternetControlFacts(
            sessionId = null,
            internetPeers = 0,
            directPeers = 0,
            enabled = false,
        )
    }
}
