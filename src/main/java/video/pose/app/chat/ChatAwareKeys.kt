package video.pose.app.chat

import video.pose.core.crypto.Crypto
import video.pose.core.nearby.AwareDiscovery

// Chat's use of aware discovery: each member's key is an HMAC-SHA256 keyed by
// the group id over the label, a zero byte and the member's device id, so it
// follows from chat state alone.
object ChatAwareKeys {
    /** Service type for chat over aware discovery. */
    const val SERVICE_NAME = "_posechat._tcp"

    // Versioned label mixed into every member key.
    private val LABEL = "pose.chat.aware/1".encodeToByteArray()

    /**
     * Every member derives the same key for a given device id, so peers' keys need no exchange.
     * The zero byte separates the label from the device id.
     */
    fun memberKey(groupId: String, deviceId: String): ByteArray =
        Crypto.hmacSha256(groupId.encodeToByteArray(), LABEL, byteArrayOf(0), deviceId.encodeToByteArray())

    fun advert(epoch: Long, nonce: ByteArray, groupId: String, selfId: String): ByteArray =
        AwareDiscovery.encodeAdvert(epoch, nonce, listOf(memberKey(groupId, selfId)))

    fun matchAdvert(ssi: ByteArray, groupId: String, members: Collection<String>, selfId: String): String? {
        val advert = AwareDiscovery.decodeAdvert(ssi) ?: return null
        return AwareDiscovery.matchCamera(advert, keysOf(groupId, members, selfId))
    }

    fun connect(groupId: String, selfId: String, peerNonce: ByteArray, selfNonce: ByteArray, selfPort: Int?): ByteArray =
        AwareDiscovery.encodeConnect(memberKey(groupId, selfId), peerNonce, selfNonce, selfPort)

    /** An accepted connect: the member who sent it, the accept to send back,
     *  and the port the peer named. */
    class Answer(val peerId: String, val accept: ByteArray, val peerPort: Int?)

    /** Answers a connect from another group member whose camera nonce is
     *  still live. */
    fun answer(
        message: ByteArray,
        port: Int,
        groupId: String,
        selfId: String,
        members: Collection<String>,
        live: (ByteArray) -> Boolean,
    ): Answer? {
        val connect = AwareDiscovery.decodeConnect(message) ?: return null
        // A stale camera nonce is rejected before any member keys are computed.
        if (!live(connect.cameraNonce)) return null
        val peer = AwareDiscovery.matchRider(connect, keysOf(groupId, members, selfId)) ?: return null
        // The accept is signed with our own key and echoes both nonces from the connect.
        return Answer(peer, AwareDiscovery.encodeAccept(memberKey(groupId, selfId), connect.cameraNonce, connect.riderNonce, port), connect.riderPort)
    }

    /** The port named in the peer's accept, if the accept verifies against
     *  our connect. */
    fun acceptedPort(
        message: ByteArray,
        groupId: String,
        peerId: String,
        peerNonce: ByteArray,
        selfNonce: ByteArray,
    ): Int? {
        val accept = AwareDiscovery.decodeAccept(message) ?: return null
        // Checked against the peer's key, since the peer built the accept.
        if (!AwareDiscovery.verifyAccept(accept, memberKey(groupId, peerId), peerNonce, selfNonce)) return null
        return accept.port
    }

    /**
     * Our own id is left out, so our own advert or connect never matches. Duplicate ids collapse
     * into one entry.
     */
    private fun keysOf(groupId: String, members: Collection<String>, selfId: String): Map<String, ByteArray> =
        members.filter { it != selfId }.associateWith { memberKey(groupId, it) }
}
