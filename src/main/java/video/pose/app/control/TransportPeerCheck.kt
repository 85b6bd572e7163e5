package video.pose.app.control

/** True when the local trusted-peer store holds a transport entry for this peer. */
internal class TransportPeerCheck(private val bindings: ProductionControlBindings) : suspend (String) -> Boolean {
    /**
     * Any stored transport entry counts; none of its fields are read.
     */
    override suspend fun invoke(it: String): Boolean =
        bindings.mount.db.trustedPeerDao().transportPeer(it) != null
}
