package video.pose.app.nearby.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Log

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import video.pose.core.nearby.Beacon
import video.pose.core.util.Ids
import video.pose.core.util.toHex

/**
 * Two jobs on one scan: find a host advertising the pairing flag for a given
 * short id, and track which of our companions are near.
 *
 * Low-latency mode engages for ten seconds after a sighting and drops back to
 * low power once that window has passed.
 */
class BleScanner(private val context: Context) {

    private val registryLock = Any()

    private class Registration(
        val scanner: BluetoothLeScanner,
        val callback: ScanCallback,
        val nativeCalls: NativeCalls,
        val owner: ApplicationCleanupOwner,
    )

    @Volatile private var registration: Registration? = null
    private val emptyCleanup = ApplicationCleanupOwner()

    val cleanupResult: ApplicationCleanupResult
        get() = (registration?.owner ?: emptyCleanup).snapshot()
    private val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    private val serviceUuid = ParcelUuid(BleGattServer.SERVICE_UUID)

    @Volatile private var scanner: BluetoothLeScanner? = null
    @Volatile var isScanning: Boolean = false; private set
    // Diagnostics: last scanner error, and how many beacons we've accepted.
    @Volatile var lastError: String? = null; private set
    @Volatile var beaconsSeen: Int = 0; private set
    @Volatile var beaconLastSeenAt: Long = 0L; private set
    // Invoked with the raw frame and RSSI for every accepted beacon.
    @Volatile var onBeacon: ((ByteArray, Int) -> Unit)? = null

    // Our companions' short ids (12 hex) → peer ids. Sightings resolve
    // through this.
    @Volatile private var shortIdToPeer: Map<String, String> = emptyMap()
    fun setPairedPeers(shortIdHexToPeerId: Map<String, String>) {
        shortIdToPeer = shortIdHexToPeerId
        // The paired table covers these now — clear any pending add so the old set can't bloat.
        shortIdHexToPeerId.values.forEach { pendingShortIds.values.remove(it) }
    }
    // Short ids set via addPendingPeer, awaiting the next setPairedPeers.
    // Own map, since setPairedPeers replaces the whole table.
    private val pendingShortIds = ConcurrentHashMap<String, String>()
    fun addPendingPeer(peerId: String) {
        // Entries are keyed by short id, so a later peer with the same short id replaces the
        // earlier one.
        pendingShortIds[Ids.shortId(peerId)] = peerId
    }

    // Last sighting per peer: device, RSSI and time.
    private val lastDevice = ConcurrentHashMap<String, BluetoothDevice>()
    private val lastRssi = ConcurrentHashMap<String, Int>()
    private val lastDeviceAt = ConcurrentHashMap<String, Long>()
    fun deviceFor(peerId: String): BluetoothDevice? = lastDevice[peerId]
    fun rssiFor(peerId: String): Int? = lastRssi[peerId]
    // The paired short id → peer id table.
    fun knownShortIds(): Map<String, String> = shortIdToPeer

    // Called for each of our companions seen in a scan.
    @Volatile var onSighting: ((String, Int) -> Unit)? = null

    // Waits for a sighting newer than the call, so a cached device doesn't count.
    suspend fun awaitDevice(peerId: String, timeoutMs: Long): BluetoothDevice? {
        val since = SystemClock.elapsedRealtime()
        return withTimeoutOrNull(timeoutMs) {
            while (true) {
                val at = lastDeviceAt[peerId] ?: Long.MIN_VALUE
                // A device recorded before this call fails `at >= since`. A peer never seen
                // defaults to Long.MIN_VALUE and always fails it.
                if (at >= since) lastDevice[peerId]?.let { return@withTimeoutOrNull it }
                delay(200)
            }
            // This gives the block a BluetoothDevice? result. The loop only ends through the
            // labelled return or the timeout.
            @Suppress("UNREACHABLE_CODE") null
        }
    }

    // --- pairing -----------------------------------------------------------
    // A host waiting to pair advertises its short id with the 0x10 flag in
    // service data; handle() completes the waiter registered for that id.
    private val pairingHostWaiters =
        java.util.concurrent.ConcurrentHashMap<String, kotlinx.coroutines.CompletableDeferred<BluetoothDevice>>()

    val isAwaitingPairingHost: Boolean get() = pairingHostWaiters.isNotEmpty()

    suspend fun awaitPairingHost(shortIdHex: String, timeoutMs: Long): BluetoothDevice? {
        val waiter = kotlinx.coroutines.CompletableDeferred<BluetoothDevice>()
        // A second waiter for the same short id replaces the first, and the first then just times
        // out. remove(key, waiter) below drops only this call's own entry, so a newer waiter is
        // kept.
        pairingHostWaiters[shortIdHex] = waiter
        return try {
            if (!isScanning) start()
            // The boost makes the next tick switch to low latency while the waiter is pending.
            boost()
            withTimeoutOrNull(timeoutMs) { waiter.await() }
        } finally {
            pairingHostWaiters.remove(shortIdHex, waiter)
        }
    }

    // Platform scan calls behind an interface so they can be swapped.
    interface NativeCalls {
        fun start(
            scanner: BluetoothLeScanner,
            filters: List<ScanFilter>,
            settings: ScanSettings,
            callback: ScanCallback,
        )
        fun stop(scanner: BluetoothLeScanner, callback: ScanCallback)
    }
    /**
     * Each Registration captures this value when it is created, so reassigning it only affects
     * scans started afterwards.
     */
    internal var nativeCalls: NativeCalls = object : NativeCalls {
        @SuppressLint("MissingPermission")
        override fun start(
            scanner: BluetoothLeScanner,
            filters: List<ScanFilter>,
            settings: ScanSettings,
            callback: ScanCallback,
        ) = scanner.startScan(filters, settings, callback)

        @SuppressLint("MissingPermission")
        override fun stop(scanner: BluetoothLeScanner, callback: ScanCallback) =
            scanner.stopScan(callback)
    }

    @SuppressLint("MissingPermission")
    fun start(): Boolean {
        // A running scan whose registration has been fenced falls through, so it is cleaned up and
        // started again.
        if (isScanning && registration?.owner?.isFenced == false) return true
        if (registration != null && stopAndReport().isReleased.not()) return false
        val adapter = manager?.adapter
        if (adapter == null || !adapter.isEnabled) {
            lastError = "Bluetooth is off"
            return false
        }
        val leScanner = adapter.bluetoothLeScanner
        if (leScanner == null) {
            lastError = "BLE scanning unavailable"
            return false
        }
        scanner = leScanner
        return startWith(ScanSettings.SCAN_MODE_LOW_POWER)
    }

    @SuppressLint("MissingPermission")
    private fun startWith(mode: Int): Boolean {
        val scanner = scanner ?: return false
        // The boost window is kept across the re-registration below.
        val boostedUntil = lowLatencyUntil
        // Switching modes stops the current registration first. If its cleanup does not release,
        // no new scan is registered.
        if (registration != null && stopAndReport().isReleased.not()) return false
        lowLatencyUntil = maxOf(lowLatencyUntil, boostedUntil)
        val filter = ScanFilter.Builder().setServiceUuid(serviceUuid).build()
        val settings = ScanSettings.Builder()
            .setScanMode(mode)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
            .setReportDelay(0L)
            .build()
        // Callbacks only act while their own registration is still live.
        lateinit var acquired: Registration
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val owner = acquired.owner
                if (!owner.enter()) return
                try {
                    handle(result)
                } finally {
                    owner.leave()
                }
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                val owner = acquired.owner
                if (!owner.enter()) return
                try {
                    for (result in results) {
                        // This re-checks the fence on every result, so a stop that lands midway
                        // through a batch stops handing on the rest.
                        if (acquired.owner.isFenced) return
                        handle(result)
                    }
                } finally {
                    owner.leave()
                }
            }

            override fun onScanFailed(errorCode: Int) {
                val owner = acquired.owner
                if (!owner.enter()) return
                try {
                    isScanning = false
                    lastError = "BLE scan failed (code $errorCode)"
                    Log.w("posevideo", "BLE scan failed: $errorCode")
                } finally {
                    owner.leave()
                }
            }
        }
        // The owner is bound to `acquired` before the registration is published or the native
        // start runs, so a callback that fires during startScan already finds its own owner.
        val next = Registration(scanner, callback, nativeCalls, ApplicationCleanupOwner(true))
        acquired = next
        synchronized(registryLock) {
            val current = registration
            // This refuses to replace a registration whose cleanup has not released, and returns
            // false without starting a second scan.
            if (current != null && !(current.owner.snapshot().isReleased)) return false
            registration = next
            currentMode = mode
            isScanning = true
            lastError = null
        }
        // If the start throws, or a stop fences this registration while the native start is still
        // running, the finally block disposes it once acquisition has settled, so stopScan is not
        // skipped.
        var acquisitionSucceeded = false
        try {
            next.nativeCalls.start(scanner, listOf(filter), settings, callback)
            acquisitionSucceeded = true
        } catch (e: Exception) {
            lastError = e.javaClass.simpleName
            next.owner.fence()
            isScanning = false
        } finally {
            next.owner.acquisitionSettled()
            if (next.owner.isFenced) dispose(next)
        }
        // This is true only when startScan returned normally, nothing fenced the registration
        // meanwhile, and onScanFailed has not already cleared isScanning.
        return acquisitionSucceeded && !next.owner.isFenced && isScanning
    }

    internal fun handle(result: ScanResult) {
        // Manufacturer data under id 0xFFFF carries beacon frames.
        val md = result.scanRecord?.getManufacturerSpecificData(0xFFFF)
        if (md != null) handleBeacon(md, result.rssi)
        // Service data: [0x01 version][flags][shortId6]. The 0x10 flag marks a
        // host waiting to pair; the short id then resolves to one of our companions.
        val serviceData = result.scanRecord?.getServiceData(serviceUuid)
        // The 8 bytes are version, flags and a 6-byte short id. For example, 01 10 AA BB CC DD EE
        // FF gives the short id "aabbccddeeff" (12 hex characters) with the pairing flag set.
        if (serviceData != null && serviceData.size >= 8 && serviceData[0].toInt() == 1) {
            val short = toHex(serviceData.copyOfRange(2, 8))
            // Infix `and` binds tighter than `!=`, so this tests (flags & 0x10) != 0. Flags 0x11
            // pass, and 0x01 does not.
            if (serviceData[1].toInt() and 0x10 != 0) {
                val waiter = pairingHostWaiters[short]
                if (waiter != null) {
                    waiter.complete(result.device)
                }
            }
            // A pairing waiter is completed even for an unknown short id. The return only skips
            // sighting tracking. The paired table wins over a pending entry.
            val peerId = shortIdToPeer[short] ?: pendingShortIds[short] ?: return
            lastDevice[peerId] = result.device
            lastRssi[peerId] = result.rssi
            lastDeviceAt[peerId] = SystemClock.elapsedRealtime()
            boost()
            onSighting?.invoke(peerId, result.rssi)
        }
    }

    // Beacon frames are 15 bytes; frames carrying the 0x10 flag are skipped.
    private fun handleBeacon(frame: ByteArray, rssi: Int) {
        val listener = onBeacon ?: return
        if (frame.size != Beacon.SERVICE_DATA_BYTES) return
        val decoded = Beacon.decodeServiceData(frame) ?: return
        if (decoded.flags and 0x10 != 0) return
        beaconsSeen++
        beaconLastSeenAt = System.currentTimeMillis()
        boost()
        listener(frame, rssi)
    }

    @Volatile private var lowLatencyUntil = 0L

    // Low latency engages briefly after a sighting, then backs off to low power.
    @Volatile private var currentMode = ScanSettings.SCAN_MODE_LOW_POWER
    private fun boost() {
        // Each sighting pushes the window forward. A boost at time t keeps low latency until t +
        // 10000 ms by the same clock that tick() compares against.
        lowLatencyUntil = System.currentTimeMillis() + LOW_LATENCY_WINDOW_MS
    }

    @Volatile private var adapterWasEnabled = true

    // Periodic check. When the adapter has just come back on, or no scan is
    // running, it does a full stop and start; otherwise it switches between
    // low-latency and low-power scanning around the boost window.
    fun tick() {
        val enabled = manager?.adapter?.isEnabled == true
        // This only detects the off-to-on edge. adapterWasEnabled starts true, so the first tick
        // with the adapter on is not treated as a return.
        val cameBack = enabled && !adapterWasEnabled
        adapterWasEnabled = enabled
        if (cameBack || !isScanning) {
            if (!enabled) return
            // If the old registration's cleanup has not released, this waits for a later tick
            // rather than starting over it.
            if (!stopAndReport().isReleased) return
            // This is cleared so start() fetches a fresh scanner from the adapter after the
            // toggle.
            scanner = null
            if (start()) Log.i("posevideo", "BLE scan restarted after the adapter came back")
            return
        }
        val want = if (System.currentTimeMillis() <= lowLatencyUntil)
            ScanSettings.SCAN_MODE_LOW_LATENCY else ScanSettings.SCAN_MODE_LOW_POWER
        // A mode change is a full re-registration through startWith, which stops the current scan
        // first.
        if (want != currentMode) startWith(want)
    }

    // Re-registers the scan in its current mode, or starts one if none is running.
    fun restart() {
        if (!isScanning) {
            start()
            return
        }
        startWith(currentMode)
    }

    /**
     * Fencing resets the mode and the boost window, so the next start always begins in low power.
     */
    private fun fenceRegistration(): Registration? = synchronized(registryLock) {
        val current = registration
        (current?.owner ?: emptyCleanup).fence()
        isScanning = false
        lowLatencyUntil = 0L
        currentMode = ScanSettings.SCAN_MODE_LOW_POWER
        current
    }

    fun fenceCleanup() {
        fenceRegistration()
    }

    private fun dispose(acquired: Registration) {
        // Both the startWith finally block and the stop paths can reach here for the same
        // registration. claimDisposal decides which one calls stopScan.
        if (!acquired.owner.claimDisposal()) return
        try {
            acquired.owner.attempt("stopScan") {
                acquired.nativeCalls.stop(acquired.scanner, acquired.callback)
            }
        } finally {
            acquired.owner.disposalSettled()
        }
    }

    @SuppressLint("MissingPermission")
    fun stopAndReport(): ApplicationCleanupResult {
        val acquired = fenceRegistration()
        // With no registration, emptyCleanup is claimed and settled, so the returned snapshot
        // reflects a finished stop.
        if (acquired != null) dispose(acquired) else if (emptyCleanup.claimDisposal()) emptyCleanup.disposalSettled()
        return (acquired?.owner ?: emptyCleanup).snapshot()
    }

    suspend fun stopAndAwaitCleanup(): ApplicationCleanupResult {
        val acquired = fenceRegistration()
        val owner = acquired?.owner ?: emptyCleanup
        if (acquired != null) {
            // The IO dispatcher is combined with NonCancellable, so cancelling the caller cannot
            // abandon stopScan partway.
            withContext(Dispatchers.IO + NonCancellable) { dispose(acquired) }
        } else if (owner.claimDisposal()) owner.disposalSettled()
        return owner.awaitSettlement()
    }

    fun stop() {
        stopAndReport()
    }

    companion object {
        private const val LOW_LATENCY_WINDOW_MS = 10_000L
    }
}
