package video.pose.app.chat

/** Told of each live voice message the mesh stores from a peer, to play it while it is still live. */
fun interface ChatNearbyLiveSink {
    fun live(id: String)
}
