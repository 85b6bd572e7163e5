package video.pose.app.nearby.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.util.Log
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.core.protocol.BleFraming
import video.pose.core.transfer.ControlLink
import video.pose.core.transfer.LinkClosedException

/**
 * The client side of the BLE control link: writes to CONTROL_RX and receives
 * CONTROL_TX notifications, each carrying one fragment of an application
 * frame under [BleFraming].
 *
 * Every native GATT call goes through [NativeCalls] and runs one at a time on
 * [GattQueue], with a per-operation timeout so a silent stack degrades into an
 * error instead of a hang. Callbacks arrive on binder threads, hence the locks.
 */
class GattClientLink private constructor(
    private val device: BluetoothDevice,
    private val nativeCalls: NativeCalls,
) : ControlLink {

    /**
     * The address is nullable on the platform type, so a placeholder keeps log lines well formed.
     */
    override val peerHint: String = device.address ?: "unknown"

    /**
     * This channel is bounded. Overflow is handled in deliver by dropping the message, never by
     * blocking.
     */
    private val inbox = Channel<ByteArray>(Channel.BUFFERED)

    override val incoming: Channel<ByteArray>
        get() = inbox

    private val reassembler = BleFraming.Reassembler()
    private val queue = GattQueue()
    private val connected = CompletableDeferred<Unit>()
    private val servicesDiscovered = CompletableDeferred<Unit>()
    private val sendMutex = Mutex()
    private val sendSeq = AtomicInteger(0)
    private val owner = ApplicationCleanupOwner()
    private val handleLock = Any()

    @Volatile private var gatt: BluetoothGatt? = null

    /** A second handle returned by the stack while [gatt] was already claimed. */
    @Volatile private var unexpectedGatt: BluetoothGatt? = null

    @Volatile private var acquisitionAttempted = false

    @Volatile private var controlRx: BluetoothGattCharacteristic? = null

    @Volatile private var controlTx: BluetoothGattCharacteristic? = null

    /** Write-without-response unless CONTROL_RX only supports acknowledged writes. */
    @Volatile private var writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE

    /** The ATT default until a larger MTU is negotiated. */
    @Volatile private var mtu = BleGattServer.DEFAULT_MTU

    @Volatile private var closed = false

    val cleanupResult: ApplicationCleanupResult
        get() = owner.snapshot()

    val negotiatedMtu: Int
        get() = mtu

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (!ownsCallback(g)) return
            if (!owner.enter()) return
            try {
                when (newState) {
                    // complete is a no-op if already completed. Only a non-success status on a
                    // connected state is turned into a failure.
                    BluetoothProfile.STATE_CONNECTED -> if (status == BluetoothGatt.GATT_SUCCESS) {
                        connected.complete(Unit)
                    } else if (!connected.isCompleted) {
                        connected.completeExceptionally(IOException("GATT connect failed with status $status"))
                    }

                    BluetoothProfile.STATE_DISCONNECTED -> {
                        Log.i("posevideo", "GATT client: ${device.address} disconnected (status $status)")
                        if (!connected.isCompleted) {
                            connected.completeExceptionally(IOException("GATT disconnected (status $status)"))
                        }
                        // A disconnect mid-discovery would otherwise strand `open`
                        // on its await, blocking forever.
                        if (!servicesDiscovered.isCompleted) {
                            servicesDiscovered.completeExceptionally(IOException("GATT disconnected (status $status)"))
                        }
                        // A dead link closes the inbox so readers fail once the
                        // buffered frames are drained.
                        fenceCleanup()
                    }
                }
            } finally {
                owner.leave()
            }
        }

        override fun onServiceChanged(g: BluetoothGatt) {
            if (!ownsCallback(g)) return
            if (!owner.enter()) return
            try {
                Log.i("posevideo", "GATT client: ${device.address} changed its services, link ended")
                fenceCleanup()
            } finally {
                owner.leave()
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (!ownsCallback(g)) return
            if (!owner.enter()) return
            try {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    servicesDiscovered.complete(Unit)
                } else if (!servicesDiscovered.isCompleted) {
                    servicesDiscovered.completeExceptionally(IOException("service discovery failed: $status"))
                }
            } finally {
                owner.leave()
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, newMtu: Int, status: Int) {
            if (!ownsCallback(g)) return
            if (!owner.enter()) return
            try {
                // The MTU changes only on success, but the queue is completed either way so run
                // sees the status.
                if (status == BluetoothGatt.GATT_SUCCESS) mtu = newMtu
                queue.complete(status)
            } finally {
                owner.leave()
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (!ownsCallback(g)) return
            if (!owner.enter()) return
            try {
                queue.complete(status)
            } finally {
                owner.leave()
            }
        }

        override fun onCharacteristicWrite(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            if (!ownsCallback(g)) return
            if (!owner.enter()) return
            try {
                queue.complete(status)
            } finally {
                owner.leave()
            }
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            if (!ownsCallback(g)) return
            if (!owner.enter()) return
            try {
                if (characteristic.uuid == BleGattServer.CONTROL_TX_UUID) deliver(value)
            } finally {
                owner.leave()
            }
        }

        // API < 33 delivery path: the value arrives on the characteristic
        // object. On 33+ the (gatt, char, value) overload above is used.
        @Deprecated("kept for API < 33; API 33+ uses the value-carrying overload")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            if (!ownsCallback(g)) return
            if (!owner.enter()) return
            try {
                // On 33+ only the value-carrying overload delivers, so a fragment never reaches
                // the reassembler twice if the stack calls both.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return
                if (characteristic.uuid == BleGattServer.CONTROL_TX_UUID) {
                    @Suppress("DEPRECATION")
                    deliver(characteristic.value ?: return)
                }
            } finally {
                owner.leave()
            }
        }
    }

    /**
     * Connects, discovers the service, negotiates the MTU and enables
     * CONTROL_TX notifications. Disposes the native handle if the link was
     * fenced while this ran.
     */
    internal suspend fun open(context: Context) {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        if (manager?.adapter?.isEnabled != true) throw IOException("Bluetooth is off")
        if (!owner.beginAcquisition()) throw LinkClosedException("client acquisition fenced")
        try {
            val g = withContext(Dispatchers.IO) {
                try {
                    // This is set before the native call, so dispose can tell "never tried" from
                    // "tried but got no handle back", and only the latter is reported as
                    // ambiguous.
                    acquisitionAttempted = true
                    val returned = nativeCalls.connect(context, device, callback)
                    synchronized(handleLock) {
                        when {
                            returned == null -> {
                                owner.ambiguity()
                            }
                            gatt == null -> {
                                gatt = returned
                            }
                            // The callback claimed one handle and connectGatt returned another.
                            // This is reported as ambiguous, and the extra handle is kept so
                            // dispose releases it too.
                            gatt !== returned -> {
                                owner.ambiguity()
                                unexpectedGatt = returned
                            }
                        }
                    }
                    returned ?: throw IOException("connectGatt returned null")
                } catch (e: Exception) {
                    // connectGatt threw before any handle was claimed, but the stack may still
                    // hold one, so the outcome is reported as ambiguous rather than released.
                    if (gatt == null) owner.ambiguity()
                    throw e
                } finally {
                    // Acquisition is settled before checking the fence, so no later callback can
                    // claim a handle that dispose misses.
                    owner.acquisitionSettled()
                    if (owner.isFenced) dispose()
                }
            }
            // If the link was fenced while connecting, stop here instead of awaiting a connection
            // whose handle is being disposed.
            if (owner.isFenced) throw LinkClosedException("client acquisition fenced")
            // A disconnect or fenceCleanup completes this exceptionally, so the await cannot
            // outlive the link.
            connected.await()
            if (!nativeCalls.discover(g)) throw IOException("discoverServices refused")
            servicesDiscovered.await()
            val service = nativeCalls.service(g)
                ?: throw IOException("pose.video GATT service not found on ${device.address}")
            val rx = service.getCharacteristic(BleGattServer.CONTROL_RX_UUID)
                ?: throw IOException("CONTROL_RX characteristic not found")
            val tx = service.getCharacteristic(BleGattServer.CONTROL_TX_UUID)
                ?: throw IOException("CONTROL_TX characteristic not found")
            controlRx = rx
            controlTx = tx
            // The write type is fixed before open returns, so every fragment of every send uses
            // the same one.
            writeType = if ((rx.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            } else {
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            }
            // An MTU refusal, timeout or failure is tolerated: the link keeps working at the
            // smaller MTU.
            queue.run(OP_TIMEOUT_MS, onFailure = { Log.w("posevideo", "MTU request failed; staying at $mtu") }) {
                nativeCalls.requestMtu(g, REQUESTED_MTU)
            }
            // setCharacteristicNotification only arms local delivery. The peer starts notifying
            // once the CCCD write below succeeds.
            if (!nativeCalls.enableNotifications(g, tx)) {
                throw IOException("could not enable CONTROL_TX notifications")
            }
            val cccd = tx.getDescriptor(BleGattServer.CCCD_UUID)
                ?: throw IOException("CONTROL_TX has no CCCD descriptor")
            // There is no onFailure here, so a failed CCCD write fails the whole open.
            queue.run(OP_TIMEOUT_MS) {
                writeDescriptor(g, cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            }
        } finally {
            owner.acquisitionSettled()
            owner.leave()
            if (owner.isFenced) {
                // open may be ending because its timeout cancelled it, so disposal must not be
                // cancellable.
                withContext(Dispatchers.IO + NonCancellable) { dispose() }
            }
        }
    }

    override suspend fun send(message: ByteArray) {
        if (!owner.enter()) throw LinkClosedException("gatt client link closed")
        try {
            val g = gatt ?: throw LinkClosedException("gatt not connected")
            val rx = controlRx ?: throw LinkClosedException("CONTROL_RX unavailable")
            // Only the low byte goes on the wire, so the 256th message reuses seq 0. The Int
            // wrapping past its maximum still keeps the low byte counting in step.
            val seq = sendSeq.getAndIncrement() and 0xFF
            // The fragments are sized from the MTU at call time, which is 23 until onMtuChanged
            // reports success.
            val fragments = BleFraming.fragment(message, mtu, seq)
            // Fragments of one message must not interleave with another message's:
            // the receiver reassembles strictly in order. The GATT queue would
            // serialize the writes anyway (it holds the one outstanding operation),
            // so the mutex is what keeps the sequence intact.
            sendMutex.withLock {
                for (fragment in fragments) {
                    // This is checked between fragments, so a fenced link stops mid-message
                    // instead of writing the rest.
                    if (closed) throw LinkClosedException("gatt client link closed")
                    queue.run(OP_TIMEOUT_MS) { writeCharacteristic(g, rx, fragment) }
                }
            }
        } finally {
            owner.leave()
        }
    }

    /** Fences the owner and fails everything waiting on this link. */
    fun fenceCleanup() {
        // Fencing comes first, so callbacks and new sends are refused before any waiter wakes. The
        // completeExceptionally calls are no-ops on deferreds that already completed.
        owner.fence()
        closed = true
        queue.failAll(LinkClosedException("gatt client link closed"))
        connected.completeExceptionally(LinkClosedException("disconnected before connect"))
        servicesDiscovered.completeExceptionally(LinkClosedException("disconnected before discovery"))
        // Closing rather than cancelling lets readers still drain the messages already buffered
        // before they see the close.
        inbox.close()
    }

    /** Releases the native handles once; a handle the stack never returned is reported as ambiguous. */
    private fun dispose() {
        // Disposal runs once even though open's two finally paths and closeAndReport can all reach
        // it.
        if (!owner.claimDisposal()) return
        try {
            val handle = gatt
            if (handle == null && acquisitionAttempted) {
                owner.ambiguity()
            } else if (handle != null) {
                owner.attempt("disconnectGatt") { nativeCalls.disconnect(handle) }
                owner.attempt("closeGatt") { nativeCalls.close(handle) }
            }
            val unexpected = unexpectedGatt
            if (unexpected != null) {
                owner.attempt("disconnectUnexpectedGatt") { nativeCalls.disconnect(unexpected) }
                owner.attempt("closeUnexpectedGatt") { nativeCalls.close(unexpected) }
            }
        } finally {
            owner.disposalSettled()
        }
    }

    suspend fun closeAndReport(): ApplicationCleanupResult {
        fenceCleanup()
        withContext(Dispatchers.IO + NonCancellable) { dispose() }
        // This waits until acquisition and disposal have both settled, so the result reflects
        // every native release attempt.
        return owner.awaitSettlement()
    }

    override suspend fun close() {
        closeAndReport()
    }

    /** Whether a callback for [handle] belongs to this link, claiming the handle while acquiring. */
    private fun ownsCallback(handle: BluetoothGatt): Boolean = synchronized(handleLock) {
        // After a fence every callback is ignored, including late ones from a handle being torn
        // down.
        if (owner.isFenced) {
            false
        } else if (gatt === handle) {
            true
        } else if (gatt == null && owner.isAcquiring) {
            gatt = handle
            true
        } else {
            false
        }
    }

    private fun deliver(fragment: ByteArray) {
        // Binder callbacks can overlap, so the reassembler is locked. It returns null until a
        // fragment completes a message.
        val message = synchronized(reassembler) { reassembler.accept(fragment) } ?: return
        // trySend never suspends a binder thread. Once the buffer is full the message is dropped,
        // and after close a failure is expected and not logged.
        val result = inbox.trySend(message)
        if (result.isFailure && !closed) {
            Log.w("posevideo", "rider control inbox full for $peerHint; dropping message")
        }
    }

    /**
     * Runs native operations one at a time off a single queue, so at most one
     * callback is ever waiting, and [run] owns the per-operation timeout.
     */
    private class GattQueue {
        private val mutex = Mutex()
        @Volatile private var pending: CompletableDeferred<Int>? = null

        /**
         * @param op issues the operation and returns whether the stack accepted
         *   it. A rejection, callback timeout or failed status throws unless
         *   [onFailure] is given, in which case that receives the status
         *   instead (GATT_FAILURE for a rejection or timeout).
         */
        suspend fun run(timeoutMs: Long, onFailure: ((Int) -> Unit)? = null, op: () -> Boolean) {
            mutex.withLock {
                val deferred = CompletableDeferred<Int>()
                // Pending is published before op runs, because the stack may invoke the callback
                // before op returns.
                pending = deferred
                val accepted = try {
                    op()
                } catch (e: SecurityException) {
                    // A revoked permission surfaces as a closed link rather than a generic error,
                    // and the operation slot is freed first.
                    pending = null
                    throw LinkClosedException("BLUETOOTH_CONNECT revoked")
                } catch (e: Throwable) {
                    pending = null
                    throw e
                }
                if (!accepted) {
                    pending = null
                    if (onFailure != null) {
                        onFailure(BluetoothGatt.GATT_FAILURE)
                        return
                    }
                    throw IOException("GATT operation was refused by the stack")
                }
                val status = withTimeoutOrNull(timeoutMs) { deferred.await() }
                // Clearing pending after the wait means a callback arriving after a timeout
                // completes nothing.
                pending = null
                if (status == null) {
                    if (onFailure != null) {
                        onFailure(BluetoothGatt.GATT_FAILURE)
                        return
                    }
                    throw IOException("GATT operation timed out")
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    if (onFailure != null) {
                        onFailure(status)
                        return
                    }
                    throw IOException("GATT operation failed with status $status")
                }
            }
        }

        fun complete(status: Int) {
            pending?.complete(status)
        }

        fun failAll(cause: Throwable) {
            // This wakes the one waiter with the cause, so a run blocked on a callback fails at
            // once instead of waiting out its timeout.
            pending?.completeExceptionally(cause)
            pending = null
        }
    }

    private fun writeDescriptor(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, value: ByteArray): Boolean =
        nativeCalls.descriptor(g, descriptor, value)

    private fun writeCharacteristic(
        g: BluetoothGatt,
        ch: BluetoothGattCharacteristic,
        value: ByteArray,
    ): Boolean = nativeCalls.characteristic(g, ch, value, writeType)

    /**
     * Intercepts the native calls so the queue's timeout and the guard paths
     * can be driven without a real stack.
     */
    internal open class NativeCalls {
        open fun connect(
            context: Context,
            device: BluetoothDevice,
            callback: BluetoothGattCallback,
        ): BluetoothGatt? = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)

        open fun discover(gatt: BluetoothGatt): Boolean = gatt.discoverServices()

        open fun service(gatt: BluetoothGatt): BluetoothGattService? = gatt.getService(BleGattServer.SERVICE_UUID)

        open fun requestMtu(gatt: BluetoothGatt, mtu: Int): Boolean = gatt.requestMtu(mtu)

        open fun enableNotifications(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic): Boolean =
            gatt.setCharacteristicNotification(characteristic, true)

        open fun descriptor(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, value: ByteArray): Boolean =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On 33+ the call returns a status code, which is compared against success to get
                // the Boolean the queue expects.
                gatt.writeDescriptor(descriptor, value) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run {
                    descriptor.value = value
                    gatt.writeDescriptor(descriptor)
                }
            }

        open fun characteristic(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            writeType: Int,
        ): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(characteristic, value, writeType) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            run {
                // Before 33 the write type and value ride on the shared characteristic object, so
                // both are set immediately before the write.
                characteristic.writeType = writeType
                characteristic.value = value
                gatt.writeCharacteristic(characteristic)
            }
        }

        open fun disconnect(gatt: BluetoothGatt) {
            gatt.disconnect()
        }

        open fun close(gatt: BluetoothGatt) {
            gatt.close()
        }
    }

    companion object {
        /** The ATT MTU this client requests; the stack clamps to what it can do. */
        private const val REQUESTED_MTU = 517

        /** How long one GATT operation may wait for its callback. */
        private const val OP_TIMEOUT_MS = 8_000L

        /** Budget for one whole open attempt: connect, discovery and setup. */
        private const val CONNECT_TIMEOUT_MS = 8_000L

        /** How many times [connect] runs the whole connect-discover-setup sequence before giving up. */
        private const val CONNECT_ATTEMPTS = 3

        /** Lets the stack finish tearing the old link down before the next one starts. */
        private const val RETRY_BACKOFF_MS = 1_000L

        /**
         * What a failed connect costs in the worst case, in wall time before
         * [connect] throws: every attempt spends its full [CONNECT_TIMEOUT_MS],
         * and every retry waits out [RETRY_BACKOFF_MS] first.
         */
        const val WORST_CASE_CONNECT_MS =
            CONNECT_ATTEMPTS * CONNECT_TIMEOUT_MS + (CONNECT_ATTEMPTS - 1) * RETRY_BACKOFF_MS


        /**
         * Dials [device], discovers the pose.video service, and returns a
         * [ControlLink]. The caller is responsible for [ControlLink.close] once
         * the session ends.
         *
         * A failed pass is cleaned up, waits [RETRY_BACKOFF_MS], and starts over,
         * up to [CONNECT_ATTEMPTS] times.
         */
        suspend fun connect(
            context: Context,
            device: BluetoothDevice,
            onAttemptOwned: (GattClientLink) -> Unit = {},
        ): GattClientLink =
            connect(context, device, NativeCalls(), CONNECT_TIMEOUT_MS, onAttemptOwned)

        /**
         * [onAttemptOwned] receives each attempt's link before it starts opening,
         * so its owner can close it concurrently with [connect].
         */
        internal suspend fun connect(
            context: Context,
            device: BluetoothDevice,
            calls: NativeCalls,
            timeoutMs: Long,
            onAttemptOwned: (GattClientLink) -> Unit = {},
        ): GattClientLink {
            var lastFailure: Throwable? = null
            repeat(CONNECT_ATTEMPTS) { attempt ->
                currentCoroutineContext().ensureActive()
                // Each attempt uses a fresh link, because its deferreds and disposal can only
                // complete once.
                val link = GattClientLink(device, calls)
                try {
                    onAttemptOwned(link)
                } catch (t: Throwable) {
                    // If the owner callback throws, the link it may have stored is still released
                    // before rethrowing.
                    withContext(NonCancellable) { link.closeAndReport() }
                    throw t
                }
                try {
                    val opened = withTimeoutOrNull(timeoutMs) {
                        link.open(context)
                        true
                    } ?: false
                    // A timeout returns null, but an outer cancel must not be mistaken for one.
                    // This throws into the cancellation branch, which closes the link.
                    currentCoroutineContext().ensureActive()
                    if (opened) return link
                    lastFailure = IOException("GATT connect timed out")
                } catch (e: CancellationException) {
                    withContext(NonCancellable) { link.closeAndReport() }
                    throw e
                } catch (e: Exception) {
                    lastFailure = e
                }
                // Cleanup runs under NonCancellable so a cancel during a connect
                // attempt cannot leak the native GATT resources, then cancellation
                // is re-asserted before continuing to the next attempt.
                val cleanup = withContext(NonCancellable) { link.closeAndReport() }
                // Cancellation is re-checked after the non-cancellable cleanup, so a cancel during
                // cleanup stops the loop before the backoff.
                currentCoroutineContext().ensureActive()
                // An unreleased cleanup ends the retries with the cleanup result attached, as does
                // a failure on the last attempt. The backoff only runs between attempts, giving at
                // most 3 × 8,000 + 2 × 1,000 = 26,000 ms of connect and wait time.
                if (!cleanup.isReleased || attempt == CONNECT_ATTEMPTS - 1) {
                    throw ApplicationCleanupException(link, cleanup, lastFailure ?: IOException("connect failed"))
                }
                delay(RETRY_BACKOFF_MS)
            }
            throw lastFailure ?: IOException("GATT connect failed")
        }
    }
}
