package video.pose.app.album.nearby

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.withTimeout
import video.pose.core.transfer.ByteStream
import video.pose.core.transfer.SecureChannel

public class NearbyAlbumServer(
    private val peer: LocalPeer,
    private val dynamicPairingEnabled: () -> Boolean,
    private val serving: AtomicBoolean,
    private val report: (String) -> Unit,
    private val active: () -> Unit,
    private val ended: () -> Unit,
) {
    @Volatile
    private var client: String? = null
    private val streams = AtomicInteger()
    private val sessions: ConcurrentHashMap.KeySetView<Session, Boolean> = ConcurrentHashMap.newKeySet()

    public companion object

    internal class Session(val close: suspend () -> Unit) {
        @Volatile var peer: String? = null
        @Volatile var invalid = false
        @Volatile var exchangeId: String? = null
    }

    private suspend fun serveStream(
        stream: ByteStream?,
        authenticated: SecureChannel?,
        exchangeId: String?,
    ) {
        // At most four streams are served at once; further ones are closed and refused.
        if (streams.incrementAndGet() > 4) {
            // Undoes the increment so the count matches running streams.
            streams.decrementAndGet()
            runCatching { authenticated?.close() ?: stream?.close() }
            report("event=refused reason=too_many_streams")
            return
        }
        var channel: SecureChannel? = authenticated
        var admitted = false
        // Closes the authenticated channel once the handshake has set it, otherwise the raw
        // stream, so closing works at any stage.
        val session = Session {
            val current = channel
            if (current != null) current.close() else stream?.close()
        }
        sessions += session
        try {
            // Bounds the handshake and trust check to ten seconds; a timeout is a
            // CancellationException and is rethrown below, not reported.
            val opened = withTimeout(10_000L) {
                // With no authenticated channel, stream must be non-null.
                val current = authenticated ?: Handshake.authenticate(
                    stream = stream!!,
                    role = Role.RESPONDER,
                    local = peer,
                    trusted = peer::trustedInitiator,
                )
                channel = current
                session.peer = current.peerDeviceId
                session.exchangeId = exchangeId
                if (!current.trusted && !dynamicPairingEnabled())
                    throw IOException("untrusted_pairing_disabled")
                // Only a stream that finds no client set becomes the admitted one; only it clears
                // client and serving when it ends.
                if (client == null) admitted = true
                current
            }
            client = opened.peerDeviceId
            report("event=client peer=${opened.peerDeviceId.takeLast(6)}")
            active()
            requests(opened, opened.peerDeviceId, session)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (failure: Exception) {
            report("event=closed reason=${failure::class.simpleName}")
        } finally {
            runCatching { session.close() }
            sessions -= session
            if (admitted) {
                client = null
                serving.set(false)
            }
            // ended fires only when the last running stream finishes.
            if (streams.decrementAndGet() == 0) ended()
        }
    }

}
