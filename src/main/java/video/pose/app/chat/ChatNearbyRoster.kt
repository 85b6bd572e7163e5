package video.pose.app.chat

/** Who may talk to this device nearby: a member's identity key (base64 SPKI) and its grant. */
interface ChatNearbyRoster {
    fun identity(peerId: String): String?
    fun invite(peerId: String): String?
    fun epoch(peerId: String): Int
    fun requester(peerId: String): String?
    fun issued(peerId: String): Pair<String, Int>?
    fun revoke(identity: String)
}
