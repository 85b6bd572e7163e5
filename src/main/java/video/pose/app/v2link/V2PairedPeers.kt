package video.pose.app.v2link

/** Who is paired for v2. */
interface V2PairedPeers {
    /**
     * Device ids of all paired peers, each appearing once.
     */
    suspend fun pairedPeers(): Set<String>

    suspend fun isPaired(peerDeviceId: String): Boolean
}
