package video.pose.app.album.nearby

import kotlinx.coroutines.CoroutineScope

import kotlin.jvm.internal.Ref

import video.pose.core.transfer.ByteStream
import video.pose.core.transfer.SecureChannel

/**
 * Opens the data channel: accepts the secure handshake unless the stream is
 * already authenticated, then checks protocol, pairing and the single-client
 * slot before answering with the opened frame.
 */
internal fun serveStreamOpened(
    authenticated: SecureChannel?,
    stream: ByteStream?,
    server: NearbyAlbumServer,
    session: NearbyAlbumServer.Session,
    exchangeId: String?,
    channelRef: Ref.ObjectRef<SecureChannel>,
    admitted: Ref.BooleanRef,
): suspend CoroutineScope.() -> SecureChannel = {
    val secure = if (authenticated != null) {
        // An already authenticated stream skips the handshake, so the pairing state is taken from
        // it.
        session.peer = authenticated.peerDeviceId
        session.exchangeId = exchangeId
        authenticated
    } else {
        SecureChannel.accept(
            checkNotNull(stream),
            server.cameraId,
            { peer ->
                session.peer = peer
                session.exchangeId = server.pairingExchange(peer)
                // No key for a peer without an exchange or with a revoked session.
                if (session.exchangeId == null || session.invalid) null else server.ltk(peer)
            },
            262160,
        )
    }
    channelRef.element = secure
    secure.also { channel ->
        check(channel.purpose == "data") { "not a media channel" }
        // A null nonce means the first frame is not a supported open request.
        val nonce = AlbumWire.openNonce(channel.receiveRaw())
        if (nonce == null) {
            channel.sendRaw(AlbumWire.refused("unsupported_protocol"))
            throw IllegalStateException("not album/1")
        }
        // Pairing is checked again after the handshake, and the peer gets a refusal frame before
        // the throw.
        if (!server.authorized(session)) {
            channel.sendRaw(AlbumWire.refused("not_paired"))
            throw IllegalStateException("pairing ended")
        }
        // Claims the single-client slot atomically; another stream is refused while one is
        // admitted.
        if (!server.serving.compareAndSet(false, true)) {
            server.report("event=refused reason=one_client")
            channel.sendRaw(AlbumWire.refused("one_client"))
            throw IllegalStateException("one client")
        }
        // Records that this stream claimed the serving slot.
        admitted.element = true
        channel.sendRaw(AlbumWire.opened(nonce))
    }
}
