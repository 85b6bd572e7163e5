package video.pose.app.chat

import java.io.EOFException
import kotlinx.coroutines.coroutineScope
import video.pose.core.transfer.ByteStream
import video.pose.core.transfer.SecureChannel
import video.pose.core.util.Ids

/**
 * Runs the signed outbound handshake towards [peer] over [stream]. If the peer closes the stream
 * before its hello arrives, the failure is reported as a [SecureChannel.HandshakeException].
 */
internal suspend fun ChatNearby.establishOutbound(
    stream: ByteStream,
    peer: String,
): SecureChannel =
    coroutineScope {
        // Only EOFException is translated; every other handshake failure propagates unchanged.
        try {
            SecureChannel.connectSigned(
                stream, selfId, peer, Ids.session(), signer, { hello -> helloBlock(hello) }, 65536,
            )
        } catch (eof: EOFException) {
            // Callers then catch one handshake failure type, with the EOF kept as its cause.
            throw SecureChannel.HandshakeException("peer closed before hello", eof)
        }
    }
