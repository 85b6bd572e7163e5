package video.pose.app.nearby.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.util.Log
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.core.protocol.BleFraming
import video.pose.core.transfer.ControlLink
import video.pose.core.transfer.LinkClosedException

// Timeout for an unconfirmed notification, in milliseconds.
private const val NOTIFY_TIMEOUT_MS = 5_000L

/**
 * Phones run a GATT **server** exposing the control service so other phones
 * connect to them. A phone can be the peripheral for one peer and the central
 * for another at the same time.
 *
 * Sending a message *to* a central is a notification on [CONTROL_TX_UUID];
 * receiving is a write to [CONTROL_RX_UUID].
 */
@SuppressLint("MissingPermission")
class BleGattServer(
    private val context: Context,
    private val scope: CoroutineScope,
    /** Called once for each newly created central link. */
    private val onLink: (ControlLink) -> Unit,
    private val statusBytesProvider: () -> ByteArray = { ByteArray(0) },
) {
    private val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager

    private val lifecycle = Any()

    /**
     * One complete GATT-server acquisition. An ambiguous `openGattServer`
     * return blocks the child path until [owner] settles the handle through
     * this same epoch.
     */
    inner class Epoch {
        val owner = ApplicationCleanupOwner(true)
        val native = this@BleGattServer.nativeCalls
        // Keyed by device address: at most one record per address, capped at MAX_RECORDS.
        val records = java.util.concurrent.ConcurrentHashMap<String, GattServerLink>()
        val callback = this@BleGattServer.callbackFor(this)

        @Volatile var handle: BluetoothGattServer? = null
        @Volatile var status: BluetoothGattCharacteristic? = null
        @Volatile var tx: BluetoothGattCharacteristic? = null
    }
    private val emptyCleanup = ApplicationCleanupOwner()

    @Volatile private var epoch: Epoch? = null

    /** Native GATT calls; each new epoch captures the current instance. */
    internal var nativeCalls = NativeCalls()

    val connectedCount: Int get() = epoch?.records?.values?.count { !it.closed } ?: 0
    // Closed records whose cleanup is not released; each one blocks its address in linkFor.
    val quarantinedCount: Int get() =
        epoch?.records?.values?.count { it.closed && !it.cleanupResult.isReleased } ?: 0
    @Volatile var lastError: String? = null
        private set
    // Turns false as soon as fenceCleanup runs, even while the epoch is still being disposed.
    val isRunning: Boolean get() = server != null

    /** Peers this phone has an outgoing dial to — not centrals of ours. */
    private val dialled = HashMap<String, Int>()

    // Holds are counted, so overlapping dials to one address need as many releases. Any inbound
    // record for the address is fenced after the lock is released.
    internal fun holdDialled(address: String) {
        synchronized(lifecycle) {
            dialled.merge(address, 1, Int::plus)
            // A now-busy address cannot accept an inbound server callback.
            epoch?.records?.get(address)
        }?.onDisconnected()
    }

    internal fun releaseDialled(address: String) {
        synchronized(lifecycle) {
            // The key is dropped at zero, so isDialled means at least one hold; releasing an
            // unheld address does nothing.
            dialled.computeIfPresent(address) { _, n -> if (n > 1) n - 1 else null }
        }
    }

    private fun isDialled(address: String) = synchronized(lifecycle) {
        dialled.containsKey(address)
    }

    /** Combined cleanup state of the current epoch and every record admitted to it. */
    val cleanupResult: ApplicationCleanupResult get() {
        val old = epoch ?: return emptyCleanup.snapshot()
        return ApplicationCleanupResult.combine(
            listOf(old.owner.snapshot()) + old.records.values.map { it.cleanupResult },
        )
    }

    @Volatile private var adapterWasEnabled = true

    @Volatile private var server: BluetoothGattServer? = null

    fun start(): Boolean {
        // A published, unfenced server is reused. With no epoch the null-safe check is false, so
        // acquisition proceeds.
        if (server != null && epoch?.owner?.isFenced == false) return true
        // A previous epoch must be fully released before a new acquisition.
        if (epoch != null && !cleanupResult.isReleased) return false
        val m = manager ?: run { lastError = "Bluetooth unavailable"; return false }
        if (m.adapter?.isEnabled != true) { lastError = "Bluetooth is off"; return false }
        val candidate = Epoch()
        // The release check is repeated under [lifecycle] because two starts can both pass the
        // unlocked check, and only one may install its epoch. A return here leaves before the try,
        // so the rejected candidate is never disposed.
        var added = synchronized(lifecycle) {
            if (epoch != null && !cleanupResult.isReleased) return false
            epoch = candidate
            false
        }
        try {
            // The handle is stored before the null check so dispose can close it on every later
            // failure path, including an exception from addService.
            val s = candidate.native.open(m, context, candidate.callback)
            candidate.handle = s
            if (s == null) {
                // A null handle leaves nothing to close, so the owner is marked ambiguous rather
                // than released.
                candidate.owner.ambiguity() // openGattServer reported no handle
                lastError = "GATT server acquisition returned no handle"
                return false
            }
            // stop may fence the epoch while open runs; the finally block then disposes the fresh
            // handle.
            if (candidate.owner.isFenced) return false

            val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)

            val rx = BluetoothGattCharacteristic(
                CONTROL_RX_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE,
            )
            val tx = BluetoothGattCharacteristic(
                CONTROL_TX_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ,
            )
            // CCCD so the central can subscribe.
            tx.addDescriptor(
                BluetoothGattDescriptor(
                    CCCD_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
                ),
            )
            val status = BluetoothGattCharacteristic(
                STATUS_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ,
            )
            status.addDescriptor(
                BluetoothGattDescriptor(
                    CCCD_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
                ),
            )
            service.addCharacteristic(rx)
            service.addCharacteristic(tx)
            service.addCharacteristic(status)
            // Set before addService so send and notifyStatus find the characteristics as soon as
            // callbacks are admitted.
            candidate.tx = tx
            candidate.status = status

            added = candidate.native.add(s, service)
            if (!added) { lastError = "GATT addService refused" }
            // Publishing under the same lock as fenceCleanup means a stop that fenced the epoch
            // during addService is not undone by setting [server] afterwards.
            synchronized(lifecycle) {
                if (added && !candidate.owner.isFenced) {
                    server = s
                    lastError = null
                }
            }
        } catch (e: Exception) {
            // Only an exception thrown before a handle was stored is ambiguous; once a handle
            // exists, dispose closes it.
            if (candidate.handle == null) candidate.owner.ambiguity()
            lastError = e.javaClass.simpleName
        } finally {
            // Every path that did not add the service fences the epoch. acquisitionSettled then
            // ends the acquiring phase, during which every callback returns early. A fenced epoch
            // is disposed here, and claimDisposal admits only one disposer.
            if (!added) candidate.owner.fence()
            candidate.owner.acquisitionSettled()
            if (candidate.owner.isFenced) dispose(candidate)
        }
        return added && !candidate.owner.isFenced
    }

    /** Call periodically from the host loop: bring the peripheral up when BT returns. */
    fun tick() {
        val on = manager?.adapter?.isEnabled == true
        val wasOn = adapterWasEnabled
        adapterWasEnabled = on
        if (!on) {
            // Links are fenced only on the on-to-off edge; the server itself stays published until
            // the adapter returns.
            if (wasOn) closeLinks("adapter left STATE_ON")
            return
        }
        if (server == null) {
            if (start()) Log.i(TAG, "GATT server: started once the adapter was available")
            return
        }
        // The adapter is back on while a server is still published, so the old handle is torn down
        // and acquired again. If the old epoch is not yet released, start returns false with
        // server null, and later ticks retry through the branch above.
        if (!wasOn) {
            Log.i(TAG, "GATT server: rebuilding after the adapter came back")
            stop()
            start()
        }
    }

    /**
     * All accepted connections share this lifecycle. This is distinct from
     * process disposal: the links remain addressable until their individual
     * callbacks or cancellations prove cleanup.
     */
    private fun closeLinks(reason: String) {
        // Only records are fenced. The epoch owner and [server] stay, so isRunning remains true
        // while the adapter is off.
        epoch?.records?.values?.forEach { it.fenceCleanup() }
        Log.i(TAG, "GATT server: logical links fenced ($reason)")
    }

    /** Excludes service publication and notification while clearing their state. */
    fun fenceCleanup() {
        // Runs under [lifecycle] so start cannot publish [server] after this clears it. With no
        // epoch, emptyCleanup is fenced instead.
        synchronized(lifecycle) {
            (epoch?.owner ?: emptyCleanup).fence()
            epoch?.records?.values?.forEach { it.fenceCleanup() }
            server = null
        }
    }

    /**
     * Run the one admitted disposal: cancel every connection of [candidate],
     * then clear and close its server handle.
     */
    private fun dispose(candidate: Epoch) {
        // Only one disposer gets past claimDisposal. A null handle skips the native calls, but
        // disposal still settles in finally.
        if (!candidate.owner.claimDisposal()) return
        try {
            val current = candidate.handle ?: return
            // Order matters: cancel every central, then clear services, then close the handle.
            candidate.records.values.forEach { it.disposeConnection() }
            candidate.owner.attempt("clearServices") { candidate.native.clear(current) }
            candidate.owner.attempt("closeGattServer") { candidate.native.close(current) }
            resolveDisposedEpoch(candidate)
        } finally {
            candidate.owner.disposalSettled()
        }
    }

    /** A returned close resolves the notification ambiguity of every record in the epoch. */
    fun resolveDisposedEpoch(candidate: Epoch) {
        // Depends on the attempt label being exactly "closeGattServer". Only a close that returned
        // resolves record ambiguity; a thrown close leaves records with unanswered notifications
        // unreleased.
        val closeReturned = candidate.owner.snapshot().calls.any {
            it.operation == "closeGattServer" && it.returned
        }
        if (closeReturned) {
            candidate.records.values.forEach { it.owner.ambiguityResolved() }
        }
    }

    /** Non-suspending final ownership barrier for owners without async shutdown. */
    fun stopAndReport(): ApplicationCleanupResult {
        // The epoch is read before fencing so that the same epoch is disposed.
        val candidate = epoch
        fenceCleanup()
        // With no epoch, emptyCleanup's disposal is claimed and settled once so that waiters on it
        // finish.
        if (candidate != null) dispose(candidate) else if (emptyCleanup.claimDisposal()) emptyCleanup.disposalSettled()
        return cleanupResult
    }

    /** Wait for the server epoch and every endpoint admitted to it. */
    suspend fun stopAndAwaitCleanup(): ApplicationCleanupResult = coroutineScope {
        val candidate = epoch
        fenceCleanup()
        if (candidate == null) {
            stopAndReport()
            return@coroutineScope emptyCleanup.awaitSettlement()
        }
        // Records are copied before disposal, so only endpoints admitted to this epoch are
        // awaited.
        val records = candidate.records.values.toList()
        // If another path already claimed disposal, this call only waits for it to settle.
        if (candidate.owner.claimDisposal()) {
            // NonCancellable: a caller cancelled while stopping still closes the native handle.
            withContext(NonCancellable) {
                try {
                    val current = candidate.handle
                    if (current != null) {
                        records.forEach { it.disposeConnection() }
                        candidate.owner.attempt("clearServices") { candidate.native.clear(current) }
                        candidate.owner.attempt("closeGattServer") { candidate.native.close(current) }
                        resolveDisposedEpoch(candidate)
                    }
                } finally {
                    candidate.owner.disposalSettled()
                }
            }
        }
        // Existing endpoints and pre-fence notifications decide this operation;
        // a post-fence replacement belongs to the next epoch and cannot be adopted.
        val owner = candidate.owner
        owner.awaitSettlement()
        val results = records.map { it.owner.awaitSettlement() }
        // Cancellation is reported only after every owner has settled, never partway through.
        coroutineContext.ensureActive()
        ApplicationCleanupResult.combine(listOf(owner.snapshot()) + results)
    }

    fun stop() { stopAndReport() }

    /** Native GATT server calls, open so they can be substituted. */
    open class NativeCalls {
        open fun open(
            manager: BluetoothManager,
            context: Context,
            callback: BluetoothGattServerCallback,
        ): BluetoothGattServer? = manager.openGattServer(context, callback)

        open fun add(server: BluetoothGattServer, service: BluetoothGattService): Boolean =
            server.addService(service)

        open fun clear(server: BluetoothGattServer) = server.clearServices()

        open fun close(server: BluetoothGattServer) = server.close()

        open fun cancel(server: BluetoothGattServer, device: BluetoothDevice) =
            server.cancelConnection(device)

        open fun notify(
            server: BluetoothGattServer,
            device: BluetoothDevice,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ): Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // false requests a notification rather than an indication, so the central sends no
                // confirmation.
                server.notifyCharacteristicChanged(device, characteristic, false, value)
            } else {
                // Before API 33 the value travels on the shared characteristic object, and the
                // boolean result is mapped to 0 or GATT_FAILURE. Callers therefore compare against
                // 0 on every version.
                @Suppress("DEPRECATION")
                characteristic.value = value
                @Suppress("DEPRECATION")
                if (server.notifyCharacteristicChanged(device, characteristic, false)) 0
                else BluetoothGatt.GATT_FAILURE
            }
    }

    // Each epoch gets its own callback object. Every handler drops events once the epoch has been
    // replaced, so a superseded server cannot create records in the current one.
    private fun callbackFor(candidate: Epoch) = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            // Android delivers before native acquisition returns. Keep such a
            // callback from publishing or rooting a child until the handle is
            // either active or settled as absent.
            if (epoch != candidate || candidate.owner.isAcquiring) return
            // Each admitted handler pairs enter() with leave() in finally; when enter is refused,
            // the event is dropped.
            if (!candidate.owner.enter()) return
            try {
                val addr = device.address ?: return
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        if (isDialled(addr)) {
                            Log.i(TAG, "GATT server: $addr is this phone's own dial, not a central (status $status)")
                        } else {
                            Log.i(TAG, "GATT server: central $addr connected (status $status)")
                        }
                        // The MTU callback normally precedes the connected
                        // callback. Preserve an already-negotiated value rather
                        // than creating a second logical record.
                        linkFor(candidate, device)
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        Log.i(TAG, "GATT server: central $addr disconnected (status $status)")
                        // Disconnection only fences an existing record; it never creates one.
                        candidate.records[addr]?.onDisconnected()
                    }
                    else -> {}
                }
            } finally {
                candidate.owner.leave()
            }
        }

        override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
            if (epoch != candidate || candidate.owner.isAcquiring) return
            if (!candidate.owner.enter()) return
            try {
                // An MTU change can arrive before STATE_CONNECTED and then creates the record. The
                // later connected callback finds that record open and keeps this value.
                linkFor(candidate, device)?.mtu = mtu
            } finally {
                candidate.owner.leave()
            }
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice, requestId: Int,
            characteristic: BluetoothGattCharacteristic, preparedWrite: Boolean,
            responseNeeded: Boolean, offset: Int, value: ByteArray,
        ) {
            if (epoch != candidate || candidate.owner.isAcquiring) return
            if (!candidate.owner.enter()) return
            try {
                if (characteristic.uuid == CONTROL_RX_UUID) {
                    // Only RX writes reach the reassembler. Writes to other characteristics, or
                    // from an address linkFor refuses, are still answered with success.
                    linkFor(candidate, device)?.onFragment(value)
                }
                if (responseNeeded) {
                    runCatching { candidate.handle?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null) }
                }
            } finally {
                candidate.owner.leave()
            }
        }

        override fun onCharacteristicReadRequest(
            device: BluetoothDevice,
            requestId: Int,
            offset: Int,
            characteristic: BluetoothGattCharacteristic,
        ) {
            if (epoch != candidate || candidate.owner.isAcquiring) return
            if (!candidate.owner.enter()) return
            try {
                // Only STATUS has readable content; any other read gets an empty value.
                val value = if (characteristic.uuid == STATUS_UUID) statusBytesProvider() else ByteArray(0)
                // Long reads: for a 10-byte status, offset 4 returns bytes 4..9, and any offset of
                // 10 or more returns an empty value.
                val slice = if (offset >= value.size) ByteArray(0) else value.copyOfRange(offset, value.size)
                runCatching { candidate.handle?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, slice) }
            } finally {
                candidate.owner.leave()
            }
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray,
        ) {
            if (epoch != candidate || candidate.owner.isAcquiring) return
            if (!candidate.owner.enter()) return
            try {
                if (descriptor.uuid == CCCD_UUID && descriptor.characteristic.uuid == CONTROL_TX_UUID) {
                    // Any non-zero first byte counts as subscribed, so both the notify and the
                    // indicate value enable it; an empty value disables. STATUS CCCD writes are
                    // acknowledged but not tracked.
                    linkFor(candidate, device)?.notificationsEnabled =
                        value.isNotEmpty() && value[0] != 0.toByte()
                }
                if (responseNeeded) {
                    runCatching { candidate.handle?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null) }
                }
            } finally {
                candidate.owner.leave()
            }
        }

        override fun onDescriptorReadRequest(
            device: BluetoothDevice,
            requestId: Int,
            offset: Int,
            descriptor: BluetoothGattDescriptor,
        ) {
            if (epoch != candidate || candidate.owner.isAcquiring) return
            if (!candidate.owner.enter()) return
            try {
                // Every descriptor here is a CCCD, so answer with the real
                // subscription state.
                val subscribed = candidate.records[device.address]?.notificationsEnabled == true
                // Looks up records directly rather than through linkFor, so reading a CCCD never
                // creates a record.
                val value = if (subscribed) {
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                } else {
                    BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                }
                runCatching { candidate.handle?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value) }
            } finally {
                candidate.owner.leave()
            }
        }

        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            if (epoch != candidate || candidate.owner.isAcquiring) return
            if (!candidate.owner.enter()) return
            try {
                // A completion for an address that has no record is dropped.
                candidate.records[device.address]?.onNotificationSent(status)
            } finally {
                candidate.owner.leave()
            }
        }
    }

    private fun linkFor(candidate: Epoch, device: BluetoothDevice): GattServerLink? {
        if (candidate.owner.isFenced || epoch != candidate) return null
        val address = device.address ?: return null
        var record: GattServerLink? = null
        val created = synchronized(lifecycle) {
            // Checked again under [lifecycle] because stop can fence or replace the epoch between
            // the two checks.
            if (candidate.owner.isFenced || epoch != candidate) return null
            // A physical two-way dial owns this address. Inbound GATT is another
            // client role, not another logical endpoint, so existing records,
            // MTU, and CCCD state must remain untouched.
            if (isDialled(address)) return null
            // An open record is reused and onLink is not called again. A closed one blocks its
            // address until its cleanup is released.
            val existing = candidate.records[address]
            record = existing
            when {
                existing == null || existing.closed -> {
                    if (existing != null) {
                        // Centrals reconnect. Once a closed record is released,
                        // registry growth is bounded by live central cardinality
                        // rather than connection history.
                        if (!existing.cleanupResult.isReleased) return null
                        candidate.records.remove(address, existing)
                    }
                    // At the cap, released records are pruned before refusing. With 8 records of
                    // which 3 are released, 5 remain and the new central becomes the sixth.
                    if (candidate.records.size >= MAX_RECORDS) {
                        candidate.records.values.removeIf { it.cleanupResult.isReleased }
                    }
                    if (candidate.records.size >= MAX_RECORDS) return null
                    GattServerLink(device, candidate).also {
                        record = it
                        candidate.records[address] = it
                    }
                }
                else -> null
            }
        }
        // onLink runs outside the lock, and only for a newly created record.
        created?.let { onLink(it) }
        return record
    }

    /**
     * Replace a logical server record only after the old connection's owner has
     * settled, then hand [first] to the record now holding the address.
     */
    internal suspend fun restartLink(old: GattServerLink, first: ByteArray): Boolean {
        val candidate = old.acquired
        val address = old.device.address ?: return false
        // Only the registered, still-open record can be restarted.
        if (old.closed || candidate.records[address] !== old) return false
        // The connection itself stays up, so the old record is fenced and settled without
        // cancelConnection, and the replacement waits for that settlement.
        old.onDisconnected()
        old.owner.awaitSettlement()
        lateinit var record: GattServerLink
        val created = synchronized(lifecycle) {
            // Re-checked after the suspension: meanwhile the epoch may have been fenced, the
            // address dialled, or another record created.
            if (candidate.owner.isFenced || epoch != candidate || isDialled(address)) return false
            val existing = candidate.records[address]
            if (existing == null || existing === old || existing.closed) {
                if (existing != null) {
                    // If the old record's cleanup is not released, for example because
                    // notifications are still unanswered, the address is not reused and the
                    // message is dropped.
                    if (!existing.cleanupResult.isReleased) return false
                    candidate.records.remove(address, existing)
                }
                GattServerLink(old.device, candidate).also {
                    record = it
                    candidate.records[address] = it
                }
            } else {
                // Another live record already holds this address; it takes the message.
                record = existing
                null
            }
        }
        val replacement = record
        replacement.mtu = old.mtu
        // The local service and its CCCDs survive a peer reconnect. Seed the
        // replacement so a phone starting over is not stranded by a fresh
        // logical record that fails closed as "not subscribed".
        replacement.notificationsEnabled = old.notificationsEnabled
        Log.i(TAG, "GATT server: central $address started over on its connection, link replaced")
        // first is queued before onLink exposes the inbox, so the handler sees it as the first
        // message.
        replacement.startWith(first)
        created?.let { onLink(it) }
        // Also true when an already-live record took the message; onLink is not called in that
        // case.
        return true
    }


    /** Notify every connected central that our status changed. */
    fun notifyStatus() {
        val candidate = epoch ?: return
        if (!candidate.owner.enter()) return
        try {
            val s = candidate.handle ?: return
            val ch = candidate.status ?: return
            val bytes = statusBytesProvider()
            // Every record gets the same bytes, subscribed or not; closed records are skipped by
            // notifyUntracked.
            candidate.records.values.forEach { link ->
                link.notifyUntracked {
                    candidate.native.notify(s, link.device, ch, bytes)
                }
            }
        } finally {
            candidate.owner.leave()
        }
    }

    /** A ControlLink over a central that connected to OUR peripheral. */
    inner class GattServerLink internal constructor(
        val device: BluetoothDevice,
        internal val acquired: Epoch,
    ) : ControlLink {
        override val peerHint: String = device.address ?: "unknown"
        @Volatile var mtu: Int = DEFAULT_MTU
        @Volatile var closed: Boolean = false; private set
        internal val owner = ApplicationCleanupOwner()
        // The central must subscribe before we can notify it.
        @Volatile var notificationsEnabled: Boolean = false
        private val reassembler = BleFraming.Reassembler()
        private val inbox = Channel<ByteArray>(Channel.BUFFERED)
        private val sendMutex = Mutex()
        private val sendSeq = AtomicInteger(0)
        /** Guards [unanswered] and the hand-off of [inFlight]. */
        private val state = Any()
        /**
         * Notifications handed to the stack and not yet answered by onNotificationSent or released
         * as refused.
         */
        private var unanswered = 0
        @Volatile private var inFlight: CompletableDeferred<Int>? = null
        /** Completions in hand-off order, guarded by [state]; null marks an untracked notification. */
        private val acks = ArrayDeque<CompletableDeferred<Int>?>()
        /** Keeps the order of [acks] equal to the order notifications reach the stack. */
        private val handOff = Any()

        val cleanupResult: ApplicationCleanupResult get() = owner.snapshot()

        override val incoming: Channel<ByteArray> get() = inbox

        internal fun startWith(message: ByteArray) {
            if (!owner.enter()) return
            try {
                // Only the replacement owns the inbox until [onLink] exposes it.
                inbox.trySend(message)
            } finally {
                owner.leave()
            }
        }

        fun onFragment(value: ByteArray) {
            if (!owner.enter()) return
            try {
                // Fragments are joined under the reassembler's lock; a null result means the
                // message is not complete yet.
                val msg = synchronized(reassembler) { reassembler.accept(value) } ?: return
                val delivered = inbox.trySend(msg)
                if (delivered.isFailure && !closed) {
                    // Oversized/spammy peers or a control flood can outrun
                    // the handler; say so instead of vanishing a message.
                    Log.w(TAG, "control inbox full for $peerHint; dropping message")
                }
            } finally {
                owner.leave()
            }
        }

        fun onNotificationSent(status: Int) {
            val pending: CompletableDeferred<Int>?
            synchronized(state) {
                // The count is released before enter(), so a completion that arrives after the
                // link is fenced still settles it. When the count reaches zero on a closed link,
                // the owner's notification ambiguity is resolved.
                if (unanswered > 0) {
                    unanswered--
                    if (unanswered == 0 && closed) owner.ambiguityResolved()
                }
                pending = acks.removeFirstOrNull()
            }
            if (!owner.enter()) return
            try {
                pending?.complete(status)
            } finally {
                owner.leave()
            }
        }

        /** Count a notification handed to the stack; refused once the link is closed. */
        private fun handingToStack(ack: CompletableDeferred<Int>?): Boolean = synchronized(state) {
            // Taking the count and checking closed under one lock means each notification is
            // either refused here or counted before fenceCleanup reads unanswered. A close
            // therefore never misses an outstanding call.
            if (closed) return false
            unanswered++
            if (ack != null) inFlight = ack
            acks.addLast(ack)
            true
        }

        private fun refused() = synchronized(state) {
            acks.removeLastOrNull()
            if (unanswered > 0) {
                unanswered--
                if (unanswered == 0 && closed) owner.ambiguityResolved()
            }
        }

        /** Notify without awaiting the callback; a refused call releases its count. */
        internal fun notifyUntracked(notify: () -> Int) {
            synchronized(handOff) {
            if (!handingToStack(null)) return
            // A non-zero status means the stack refused the call. No completion will follow, so
            // the count is released.
            if (notify() != 0) refused()
            }
        }

        override suspend fun send(message: ByteArray) {
            if (!owner.enter()) throw LinkClosedException("gatt server link closed")
            try {
                val s = acquired.handle ?: throw LinkClosedException("gatt server stopped")
                val ch = acquired.tx ?: throw LinkClosedException("CONTROL_TX missing")
                // The sequence number wraps to one byte: the 256th message uses 255 and the 257th
                // uses 0.
                val fragments = BleFraming.fragment(message, mtu, sendSeq.getAndIncrement() and 0xFF)
                // Fragments go out one at a time under [sendMutex], each waiting for its
                // completion. Messages therefore never interleave, and at most one ack per link is
                // in flight.
                sendMutex.withLock {
                    for (fragment in fragments) {
                        val ack = CompletableDeferred<Int>()
                        synchronized(handOff) {
                        if (!handingToStack(ack)) throw LinkClosedException("gatt server link closed")
                        val r = try {
                            acquired.native.notify(s, device, ch, fragment)
                        } catch (_: SecurityException) {
                            // The count taken by handingToStack is kept here. A later close then
                            // reports ambiguity until a callback drains the count or the server
                            // close resolves it.
                            inFlight = null; throw LinkClosedException("BLUETOOTH_CONNECT revoked")
                        }
                        if (r != BluetoothGatt.GATT_SUCCESS) {
                            refused(); inFlight = null
                            throw java.io.IOException("notifyCharacteristicChanged failed: $r")
                        }
                        }
                        // No completion within ACK_TIMEOUT_MS fences the link; the count stays and
                        // marks the owner ambiguous.
                        val status = withTimeoutOrNull(ACK_TIMEOUT_MS) { ack.await() }
                        if (status == null) {
                            fenceCleanup()
                            throw java.io.IOException("notification completion unknown")
                        }
                        inFlight = null
                        // A completion delivered by fenceCleanup arrives as GATT_FAILURE, so both
                        // cases surface as a closed link.
                        if (status != BluetoothGatt.GATT_SUCCESS || closed) {
                            throw LinkClosedException("notification interrupted by close")
                        }
                    }
                }
            } finally {
                owner.leave()
            }
        }

        /**
         * Sets closed and reads unanswered under [state]. If notifications are still waiting for
         * onNotificationSent, the owner is marked ambiguous. It stays that way until the count
         * drains or a returned server close resolves it.
         */
        fun fenceCleanup() {
            synchronized(state) {
                owner.fence()
                closed = true
                if (unanswered > 0) owner.ambiguity()
            }
            // Wakes a send that is blocked on its ack at once, with GATT_FAILURE, instead of
            // leaving it to wait out ACK_TIMEOUT_MS.
            inFlight?.complete(BluetoothGatt.GATT_FAILURE)
            inbox.close()
        }

        internal fun onDisconnected() {
            fenceCleanup()
            // The stack has already disconnected, so disposal is settled without calling
            // cancelConnection.
            if (owner.claimDisposal()) owner.disposalSettled()
        }

        internal fun disposeConnection() {
            fenceCleanup()
            if (!owner.claimDisposal()) return
            try {
                owner.attempt("cancelConnection") {
                    // A missing handle throws inside attempt rather than skipping the cancel
                    // silently.
                    acquired.native.cancel(acquired.handle ?: error("no server handle"), device)
                }
            } finally {
                owner.disposalSettled()
            }
        }

        suspend fun closeAndReport(): ApplicationCleanupResult {
            fenceCleanup()
            // Stack cancellation remains shielded so production has an owner.
            // The caller may still observe its own exit before that owner settles.
            withContext(Dispatchers.IO + NonCancellable) { disposeConnection() }
            return owner.awaitSettlement()
        }

        /** Cancel only this central connection, not the shared server. */
        override suspend fun close() { closeAndReport() }
    }

    companion object {
        /**
         * 23 is the default ATT MTU before any exchange.
         */
        const val DEFAULT_MTU = 23
        private const val MAX_RECORDS = 8
        private const val TAG = "posevideo"
        /**
         * Applies per fragment, not per message.
         */
        private const val ACK_TIMEOUT_MS = 5_000L

        val SERVICE_UUID: UUID = UUID.fromString("7a1e5f10-9a2b-4c3d-8e0f-706f73655631")
        val CONTROL_RX_UUID: UUID = UUID.fromString("7a1e5f10-9a2b-4c3d-8e0f-706f73655632")
        val CONTROL_TX_UUID: UUID = UUID.fromString("7a1e5f10-9a2b-4c3d-8e0f-706f73655633")
        val STATUS_UUID: UUID = UUID.fromString("7a1e5f10-9a2b-4c3d-8e0f-706f73655634")
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
