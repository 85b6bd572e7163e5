package video.pose.app.control

/** True when the local trusted-peer store holds a new-work entry for this peer. */
internal class NewWorkPeerCheck(private val bindings: ProductionControlBindings) : suspend (String) -> Boolean {
    /**
     * Only the entry's presence matters; its contents are never read here.
     */
    override suspend fun invoke(it: String): Boolean =
        bindings.mount.db.trustedPeerDao().newWorkPeer(it) != null
}
