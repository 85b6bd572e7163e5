package video.pose.app.album.nearby

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import video.pose.app.album.AlbumNearby
import video.pose.core.transfer.ByteStream

internal class NearbyAlbumSource(
    private val ltk: suspend (String) -> ByteArray?,
    private val pairingExchange: suspend (String) -> String,
    private val open: suspend (String) -> ByteStream?,
    private val release: (String) -> Unit,
    private val onStreamFailed: (composite: String, reason: String) -> Unit,
) : AlbumNearby {
    @Volatile
    private var acquiring: Acquiring? = null

    /**
     * Loads the key, checks the pairing exchange, opens a stream and runs the
     * handshake under a timeout, retrying after a short pause until the owner
     * is invalidated or the exchange changes.
     */
    private suspend fun attempt(
        cameraId: String,
        owner: Acquiring,
        why: (String) -> Unit,
    ): Connection? {
        // Without a key there is no retry.
        val key = ltk(cameraId) ?: run {
            why("not_paired")
            return null
        }
        while (true) {
            if (owner.invalid) return null
            val exchangeId = pairingExchange(cameraId)
            // A changed exchange ends this attempt.
            if (exchangeId != owner.exchangeId) return null
            var stream: ByteStream? = null
            var reason: Exception? = null
            var cancel: CancellationException? = null
            try {
                stream = open(cameraId)
            } catch (c: CancellationException) {
                cancel = c
            } catch (e: IOException) {
                // why may itself throw; a cancellation from it takes the close-and-rethrow path.
                try {
                    why(if (recentlyAccepted(cameraId)) "no_data_path" else "no_stream")
                } catch (c: CancellationException) {
                    cancel = c
                } catch (other: Exception) {
                    reason = other
                }
            } catch (e: Exception) {
                reason = e
            }
            if (cancel == null && reason == null && stream != null) {
                try {
                    why("handshake")
                    return withTimeout(HANDSHAKE_MS) {
                        connectionFor(stream, cameraId, key, owner)
                    }
                } catch (c: CancellationException) {
                    cancel = c
                } catch (e: Exception) {
                    reason = e
                }
            }
            if (cancel != null) {
                // NonCancellable lets the stream close even while this coroutine is being
                // cancelled.
                withContext(NonCancellable) { stream.closeQuietly() }
                // withTimeout throws TimeoutCancellationException, a subclass of
                // CancellationException; only that timeout is retried, any other cancellation
                // propagates.
                if (cancel !is TimeoutCancellationException) throw cancel
                why("stream_silent")
                onStreamFailed(cameraId, "stream_silent")
            } else if (reason != null) {
                runCatching { stream?.close() }
                if (reason is RefusedException) {
                    why("refused")
                } else {
                    val raw = reason.message
                    // Only "nearby_"-prefixed messages reach why; onStreamFailed still gets the
                    // raw message.
                    why(if (raw != null && raw.startsWith("nearby_")) raw else "handshake")
                    onStreamFailed(cameraId, raw ?: "handshake")
                }
            }
            // Release only when a stream was opened and this owner is still current, so a newer
            // acquisition keeps its stream.
            if ((stream != null) && acquiring === owner) release(cameraId)
            // The loop ends only by return or a thrown cancellation.
            delay(BACKOFF_MS)
        }
    }

    companion object {
        private const val HANDSHAKE_MS = 5_000L
        private const val BACKOFF_MS = 300L
    }
}
