package video.pose.app.nearby.aware

/** Waits until the data path has its network, peer address and interface. */
internal suspend fun awaitPeerReady(ndp: WifiAwareLink.PeerNdp) {
    // Throws the IOException from onUnavailable if the path never became ready.
    ndp.ready.await()
}
