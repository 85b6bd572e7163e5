package video.pose.app.album.nearby

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import video.pose.app.album.AlbumNearby
import video.pose.core.transfer.SecureChannel

class NearbyAlbumSource(
    private val scope: CoroutineScope,
    private val pairingExchange: suspend (cameraId: String) -> String?,
    private val engaged: (Boolean) -> Unit,
    /** Reports a failed exchange with the camera id and a reason. */
    private val onStreamFailed: (cameraId: String, reason: String) -> Unit,
    internal val nowMs: () -> Long,
) : AlbumNearby {

    @Volatile
    private var connection: Connection? = null

    private val liveHolders = AtomicInteger(0)

    /** Every exchange runs one at a time. */
    private val gate = Mutex()

    /**
     * Runs [block] on the held connection's channel. Returns null when the connection is no
     * longer current or the exchange failed, and [paused] when an album exchange must wait.
     */
    private suspend fun <T> exchange(
        held: Connection,
        album: Boolean,
        paused: T,
        block: suspend (SecureChannel) -> T,
    ): T? {
        gate.withLock {
            // If the connection was replaced after the caller took it, the stale one is left alone
            // and nothing runs.
            if (connection !== held) return null
            if (held.invalid) {
                drop(held, "pairing_ended")
                return null
            }
            // The pairing is read again on every exchange; if its id no longer matches this
            // connection's, the connection ends.
            val cameFromPairing = pairingExchange(held.cameraId)
            if (cameFromPairing != held.exchangeId) {
                drop(held, "pairing_ended")
                return null
            }
            // Album exchanges wait while any live holder is counted; the connection is neither
            // engaged nor dropped.
            if (album && liveHolders.get() > 0) return paused
            engaged(true)
            try {
                val answer = withTimeout(EXCHANGE_TIMEOUT_MS) { block(held.channel) }
                held.usedAt = nowMs()
                idleAfter(held)
                return answer
            } catch (e: CancellationException) {
                // A timeout is also a CancellationException, so it is singled out here: it closes
                // the channel and ends the connection, but returns null instead of propagating.
                if (e is TimeoutCancellationException) {
                    runCatching { held.channel.close() }
                    onStreamFailed(held.cameraId, "transfer_timeout")
                    withContext(NonCancellable) { drop(held, "abandoned") }
                    return null
                }
                // NonCancellable: drop() suspends and must finish before the cancellation
                // propagates.
                withContext(NonCancellable) { drop(held, "abandoned") }
                throw e
            } catch (e: Exception) {
                // Any other failure ends the connection.
                val reason = e.message?.takeIf { it.startsWith("nearby_") } ?: "link"
                runCatching { held.channel.close() }
                onStreamFailed(held.cameraId, reason)
                drop(held, reason)
                return null
            }
        }
    }

    companion object {
        private const val EXCHANGE_TIMEOUT_MS = 60_000L
    }
}
