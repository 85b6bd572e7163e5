package video.pose.app.chat

/** The nearby mesh as the chat graph tells it of live voice: a stored talk, chunk or end to offer at once. */
interface ChatNearbyPort {
    fun liveMessage(id: String)
    fun liveChunk(id: String, idx: Int)
    fun liveEnd(id: String)
}
