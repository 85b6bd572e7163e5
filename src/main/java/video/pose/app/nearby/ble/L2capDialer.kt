package video.pose.app.nearby.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Opens an insecure outbound LE CoC to a peer's advertised PSM, bounded by a
 * timeout. The blocking `connect()` runs on a cancellable worker while the
 * caller races its completion against the deadline.
 */
class L2capDialer(context: Context) {

    /** Native Bluetooth calls behind a seam so they can be replaced by fakes.
     *  Production wraps the android.bluetooth calls with no extra logic. */
    internal interface NativeCalls {
        @Throws(IOException::class)
        fun create(adapter: BluetoothAdapter, address: String, psm: Int): L2capSocket
    }

    internal var nativeCalls: NativeCalls = object : NativeCalls {
        override fun create(adapter: BluetoothAdapter, address: String, psm: Int): L2capSocket =
            DeviceSocket(adapter.getRemoteDevice(address).createInsecureL2capChannel(psm))
    }

    // A handle that timed out or failed to connect is closed to release the
    // channel, but a close that itself throws means the handle may still be live.
    // Latched: the first failure wins.
    @Volatile var cleanupUnconfirmed: String? = null
        private set

    private fun closeOwned(socket: L2capSocket, what: String) {
        try { socket.close() } catch (e: Exception) {
            // Only the first unconfirmed close is kept.
            if (cleanupUnconfirmed == null) {
                cleanupUnconfirmed = "$what: ${e.javaClass.simpleName}"
            }
        }
    }

    private val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager

    /** Reason for the last failed dial, or null after a successful one. */
    @Volatile var lastError: String? = null
        private set

    /** Returns the connected stream, or null on failure / timeout (reason in [lastError]). */
    suspend fun dial(address: String, psm: Int, timeoutMs: Long = CONNECT_TIMEOUT_MS): BluetoothSocketByteStream? {
        // These checks run before any Bluetooth call and leave only a reason in lastError.
        if (!L2cap.available()) { lastError = "L2CAP needs Android 10+"; return null }
        if (!L2cap.validPsm(psm)) { lastError = "invalid PSM $psm"; return null }
        // Track what this call owns so that, if it is cancelled after the
        // connect resolved but before the return delivers the result, the owned
        // resources can be closed instead of stranding a live channel.
        var connected: L2capSocket? = null
        var built: BluetoothSocketByteStream? = null
        return try {
            withContext(Dispatchers.IO) r@{
                val adapter = manager?.adapter
                if (adapter == null || !adapter.isEnabled) { lastError = "Bluetooth is off"; return@r null }
                val socket = try {
                    nativeCalls.create(adapter, address, psm)
                } catch (e: Exception) {
                    lastError = e.javaClass.simpleName; return@r null
                }
                if (connectBounded(socket, timeoutMs)) {
                    // Recorded before the stream is built so a cancellation in between still finds
                    // the socket to close.
                    connected = socket
                    lastError = null
                    BluetoothSocketByteStream(socket).also { built = it }
                } else {
                    // connectBounded already closed the socket on non-connect.
                    lastError = "L2CAP connect failed or timed out"
                    null
                }
            }
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            // Nothing reached its owner: settle it from here, then keep
            // cancelling. A failed abort latches the unconfirmed cleanup.
            withContext(NonCancellable) {
                val stream = built
                // Once wrapped, the stream is aborted instead of the raw socket; otherwise only
                // the connected socket is closed.
                if (stream != null) {
                    try {
                        stream.abort()
                    } catch (abortError: Exception) {
                        if (cleanupUnconfirmed == null) {
                            cleanupUnconfirmed = "undelivered stream: ${abortError.javaClass.simpleName}"
                        }
                    }
                } else {
                    connected?.let { closeOwned(it, "undelivered socket") }
                }
            }
            // Rethrown so cancellation keeps propagating after cleanup.
            throw e
        }
    }

    private suspend fun connectBounded(socket: L2capSocket, timeoutMs: Long): Boolean = coroutineScope {
        val deferred = CompletableDeferred<Boolean>()
        // A blocking connect() cannot be interrupted by coroutine cancellation, so it runs on its
        // own worker while the caller waits on the deferred with a deadline.
        val worker = launch(Dispatchers.IO) {
            try {
                socket.connect()
                deferred.complete(true)
            } catch (_: Throwable) {
                deferred.complete(false)
            }
        }

        val connected = try {
            // A timeout yields null, treated as false; a connect finishing after the deadline is
            // still closed below.
            withTimeoutOrNull(timeoutMs) { deferred.await() } ?: false
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            // Caller cancelled: close the owned socket so no
            // connected-but-unreferenced L2CAP handle leaks, then wait for the
            // worker without being cancelled ourselves.
            closeOwned(socket, "cancelled connect")
            // The join ensures the worker never outlives this call.
            withContext(NonCancellable) { worker.cancelAndJoin() }
            throw e
        }
        if (!connected) {
            // Timed out or failed: close the socket to release the stuck
            // connect, then cancel the worker and join it without cancellation.
            closeOwned(socket, "failed connect")
            // Closing the socket first releases the blocked connect(), so the join can finish;
            // NonCancellable keeps the join running even if this coroutine is cancelled.
            withContext(NonCancellable) { worker.cancelAndJoin() }
        }
        connected
    }

    companion object {
        const val CONNECT_TIMEOUT_MS = 10_000L
    }
}
