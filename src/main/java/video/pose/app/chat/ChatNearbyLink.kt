package video.pose.app.chat

import video.pose.core.transfer.ByteStream

/** What the nearby mesh needs of its carriers: peers to dial, a stream to one, and the network it is on. */
interface ChatNearbyLink {
    suspend fun discoverAll(timeoutMs: Long): List<ChatEndpoint>
    suspend fun openStream(endpoint: ChatEndpoint): ByteStream?
    fun gatewayHost(): String?
    fun networkKey(): String?
    fun selfHost(): String?
}
