/*
 * Opens an insecure BLE L2CAP server channel on the enabled adapter and runs an accept loop on the
 * IO dispatcher. The loop wraps each accepted socket in a BluetoothSocketByteStream and hands it
 * to onAccepted one at a time. The stopped flag is shared by start, stop and the loop: it blocks a
 * second start, tells the loop to exit, and keeps closes caused by stop from being reported.
 * Platform calls go through the replaceable nativeCalls. Failures are recorded as exception class
 * names in lastError and cleanupFailure.
 */
package video.pose.app.nearby.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.util.Log
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Accept loop for BLE L2CAP sockets. */
class L2capListener(
    context: Context,
    private val onAccepted: suspend (BluetoothSocketByteStream) -> Unit,
    private val onError: (String) -> Unit = {},
) {
    private val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    // Code in the same module can replace this to substitute listen and accept; the default opens
    // an insecure channel and delegates accept to the server.
    internal var nativeCalls: NativeCalls = object : NativeCalls {
        @android.annotation.SuppressLint("MissingPermission")
        override fun listen(adapter: BluetoothAdapter): L2capServer =
            DeviceServer(adapter.listenUsingInsecureL2capChannel())

        override fun accept(server: L2capServer): L2capSocket = server.accept()
    }
    @Volatile private var server: L2capServer? = null
    @Volatile private var job: Job? = null
    // Holds only an exception's simple class name or a fixed message; a successful start clears
    // it.
    @Volatile var lastError: String? = null; private set
    // Keeps only the first close failure, because it is written only while still null.
    @Volatile var cleanupFailure: String? = null; private set
    private val stopped = AtomicBoolean(true)
    // Null until a server is open, and again once stop or an accept failure clears it.
    val psm: Int? get() = server?.localPsm
    val isListening: Boolean get() = !stopped.get() && server != null

    fun start(scope: CoroutineScope): Boolean {
        if (!L2cap.available()) return false.also { lastError = "L2CAP needs Android 10+" }
        val adapter = manager?.adapter?.takeIf { it.isEnabled } ?: return false.also { lastError = "Bluetooth is off" }
        // When already running, this reports whether a server is held instead of opening a second
        // one.
        if (!stopped.get()) return server != null
        // Only one of two racing callers gets past this compareAndSet; the other gets the same
        // answer as the check above.
        if (!stopped.compareAndSet(true, false)) return server != null
        val opened = try { nativeCalls.listen(adapter) } catch (e: Exception) {
            stopped.set(true); lastError = e.javaClass.simpleName; return false
        }
        // listen may return null under the NativeCalls contract, so null is handled like a thrown
        // failure.
        if (opened == null) {
            stopped.set(true); lastError = "L2CAP listener unavailable"; return false
        }
        server = opened
        // A stop that ran after the compareAndSet saw server still null and returned early, so
        // this start closes the channel itself.
        if (stopped.get()) {
            server = null
            closeServer(opened)
            return false
        }
        lastError = null
        job = scope.launch(Dispatchers.IO) {
            try {
                while (isActive && !stopped.get()) {
                    val socket = try { nativeCalls.accept(opened) } catch (e: Exception) {
                        // A failure after stop is expected from the closing server, so it ends the
                        // loop without onError.
                        if (!stopped.get()) {
                            lastError = e.javaClass.simpleName
                            Log.w("posevideo", "L2CAP accept failed: ${e.javaClass.simpleName}")
                            closeServer(opened)
                            // The identity check leaves alone a server set by a later start.
                            if (server === opened) server = null
                            onError(lastError ?: "L2CAP accept failed")
                        }
                        return@launch
                    }
                    val stream = BluetoothSocketByteStream(socket)
                    // A socket accepted while stopping is aborted instead of being handed on.
                    if (stopped.get()) { discard(stream); return@launch }
                    // onAccepted runs inline, so no further accept happens until it returns.
                    // Cancellation aborts the stream and rethrows; any other exception aborts only
                    // that stream and the loop continues.
                    try {
                        onAccepted(stream)
                    } catch (e: CancellationException) { discard(stream); throw e }
                    catch (_: Exception) { discard(stream) }
                }
            } finally {
                // Every exit, including cancellation or a failed accept, marks the listener
                // stopped so a later start can open a new server.
                stopped.set(true)
            }
        }
        return true
    }

    suspend fun stop() {
        // Set before reading and closing the server so the accept failure that the close causes is
        // not reported through onError, and a start that assigns its server after this read sees it.
        stopped.set(true)
        // Returns without joining the job when no server is held, for example after an accept
        // failure cleared it.
        val current = server ?: return
        closeServer(current)
        // NonCancellable lets the wait for the loop finish even when the caller is cancelled.
        withContext(kotlinx.coroutines.NonCancellable) { job?.cancelAndJoin() }
        server = null; job = null
    }

    private fun closeServer(opened: L2capServer) {
        try { opened.close() } catch (e: Exception) {
            if (cleanupFailure == null) cleanupFailure = "server close: ${e.javaClass.simpleName}"
        }
    }

    // abort runs under NonCancellable so a cancelled caller still closes the socket.
    private suspend fun discard(stream: BluetoothSocketByteStream) {
        try { withContext(kotlinx.coroutines.NonCancellable) { stream.abort() } } catch (e: Exception) {
            if (cleanupFailure == null) cleanupFailure = "accepted socket close: ${e.javaClass.simpleName}"
        }
    }

    interface NativeCalls {
        @Throws(IOException::class)
        fun listen(adapter: BluetoothAdapter): L2capServer?
        fun accept(server: L2capServer): L2capSocket
    }
}
