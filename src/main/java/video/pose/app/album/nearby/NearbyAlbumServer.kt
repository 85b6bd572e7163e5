package video.pose.app.album.nearby

import java.util.concurrent.atomic.AtomicBoolean

import video.pose.core.transfer.ByteStream

/**
 * Serves the album to one nearby client at a time over a secure channel.
 */
class NearbyAlbumServer(
    internal val cameraId: String,
    internal val ltk: suspend (String) -> ByteArray?,
    internal val pairingExchange: suspend (String) -> String?,
    private val decision: (String) -> Boolean,
    internal val report: (String) -> Unit = {},
) {
    /**
     * Sealed assets by target and id; the least recently used are dropped
     * past the cap.
     */
    internal val retained = Retained()

    /** Set while a client is admitted; only one at a time. */
    internal val serving = AtomicBoolean(false)

    /** Pairing state of one served stream. */
    internal class Session {
        // Written during the handshake and read by authorized(); volatile keeps these writes
        // visible across threads.
        @Volatile
        var peer: String? = null

        @Volatile
        var exchangeId: String? = null

        @Volatile
        var invalid: Boolean = false
    }

    /** Whether the session's peer may be served now. */
    internal suspend fun authorized(session: Session): Boolean {
        // A session whose peer was never set is not authorized.
        val peer = session.peer ?: return false
        // The decision callback is only consulted when the session is not invalid.
        return !session.invalid && decision(peer)
    }

    fun serveStream(stream: ByteStream?) {}
}
