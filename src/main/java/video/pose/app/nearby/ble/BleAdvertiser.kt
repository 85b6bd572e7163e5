package video.pose.app.nearby.ble

import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

import video.pose.core.util.Ids
import video.pose.core.util.hexToBytes

/**
 * Phone-side BLE advertising with two independent sets:
 *
 *  - Device set: connectable advert carrying the GATT service UUID, with a
 *    scan response whose service data holds the flags byte and this
 *    device's short id.
 *  - Beacon set: non-connectable advert carrying the service UUID, with the
 *    caller's beacon frame as manufacturer data in the scan response.
 */
class BleAdvertiser(
    context: Context,
    deviceId: String,
    /** Advertising priority coordinator; defaults to the shared instance. */
    private val priority: BleAdvertPriority = BleAdvertPriority.shared,
    /** Schedules the TOO_MANY_ADVERTISERS retry; defaults to a main-looper delay. */
    private val retryAfter: (delayMs: Long, block: () -> Unit) -> Unit = { delayMs, block ->
        Handler(Looper.getMainLooper())
            .postDelayed({ block() }, delayMs)
    },
) {
    @Volatile private var advertiser: BluetoothLeAdvertiser? = null

    @Volatile private var deviceRegistration: Registration? = null
    @Volatile private var currentFlags: AdvertFlags? = null
    @Volatile var isAdvertising: Boolean = false
        private set

    @Volatile private var beaconRegistration: Registration? = null
    @Volatile private var currentBeacon: ByteArray? = null
    @Volatile var isBeaconing: Boolean = false
        private set

    /** Last beacon start error, for the UI. Cleared on a successful beacon start. */
    @Volatile var beaconError: String? = null
        private set

    // TOO_MANY_ADVERTISERS self-heal: retry with capped backoff instead of
    // staying silent until the next toggle.
    @Volatile private var deviceRetries = 0
    @Volatile private var beaconRetries = 0

    // Bluetooth off→on revokes advertising without any callback firing.
    // tick() records each adapter-enabled reading here and restarts on the
    // false→true edge. Starts true so a process born with the adapter already
    // off doesn't see a phantom edge on the first tick.
    @Volatile private var adapterWasEnabled: Boolean = true

    // False when there is no Bluetooth manager or adapter.
    val isSupported: Boolean get() = manager?.adapter?.isMultipleAdvertisementSupported == true

    private val manager: BluetoothManager? =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    private val shortIdBytes = Ids.shortId(deviceId).hexToBytes()
    private val serviceUuid = ParcelUuid(BleGattServer.SERVICE_UUID)

    /**
     * Last unrecoverable start error, for the UI. Cleared on the next
     * successful onStartSuccess. Null when we're advertising OK or haven't
     * tried yet.
     */
    @Volatile var unavailableReason: String? = null
        private set

    /** Combined cleanup state of the current device and beacon registrations. */
    val cleanupResult: ApplicationCleanupResult
        get() = ApplicationCleanupResult.combine(
            listOf(
                (deviceRegistration?.owner ?: emptyDevice).snapshot(),
                (beaconRegistration?.owner ?: emptyBeacon).snapshot(),
            ),
        )

    /** Delay before retry `attempt` (1-based); null once exhausted. */
    internal fun retryDelayMs(attempt: Int): Long? =
        if (attempt <= TOO_MANY_RETRIES) TOO_MANY_RETRY_BASE_MS shl (attempt - 1) else null

    /**
     * Advertise this device's presence to nearby phones running the same
     * app. Returns false if no advertiser is available ([unavailableReason]
     * says why) or the start was refused; [isAdvertising] stays false until
     * the start succeeds.
     */
    fun start(flags: AdvertFlags): Boolean {
        resolveAdvertiser() ?: return false   // unavailableReason set
        return startDevice(flags)
    }

    /**
     * Re-advertise with new flags. No-op if the flags are unchanged and
     * advertising is running.
     */
    fun update(flags: AdvertFlags) {
        // Equal flags still restart when advertising is not running.
        if (currentFlags == flags && isAdvertising) return
        if (advertiser == null) {
            resolveAdvertiser() ?: return
        }
        startDevice(flags)
    }

    /**
     * Install or replace the beacon frame. Pass null to stop. Idempotent.
     */
    fun setBeacon(frame: ByteArray?): Boolean {
        if (frame == null) {
            currentBeacon = null
            priority.controlBeaconOff()
            val result = stopBeaconInternal()
            // The error is kept while the old registration's release is still pending.
            if (result.isReleased) beaconError = null
            return result.isReleased
        }
        val current = currentBeacon
        // Compared by content, so a new array holding the same bytes is a no-op while beaconing.
        if (current != null && current.contentEquals(frame) && isBeaconing) return true
        resolveAdvertiser() ?: run {
            beaconError = unavailableReason
            return false
        }
        return startBeaconSet(frame)
    }

    /**
     * Reconcile against the system adapter. Restarts a wanted set on the
     * Bluetooth off→on edge, or whenever it is wanted but not running while
     * the adapter is on. Never restarts while the adapter is off.
     */
    fun tick() {
        // The adapter reading is recorded before the off check, so the off→on edge shows up on the
        // first tick after Bluetooth returns.
        val adapter = manager?.adapter ?: return
        val on = adapter.isEnabled
        val cameBack = on && !adapterWasEnabled
        adapterWasEnabled = on
        if (!on) return   // adapter off ⇒ grant dead; record it, restart nothing
        val wantDevice = currentFlags != null
        val wantBeacon = currentBeacon != null
        // Edge restart (BT off→on) OR observed grant-loss: advertise intended but
        // not us-advertising while the adapter is on.
        val restartDevice = wantDevice && (!isAdvertising || cameBack)
        val restartBeacon = wantBeacon && (!isBeaconing || cameBack)
        if (!restartDevice && !restartBeacon) return
        // Restart only once every stale set is confirmed released; a native
        // stop still in flight keeps the old registrations attached.
        val deviceReleased = !restartDevice || stopDeviceInternal().isReleased
        val beaconReleased = !restartBeacon || stopBeaconInternal().isReleased
        if (!deviceReleased || !beaconReleased) return
        // Re-resolve a fresh advertiser: the old instance's callbacks may be dead.
        val adv = adapter.bluetoothLeAdvertiser ?: return
        // Replaces the cached advertiser that resolveAdvertiser would otherwise keep returning.
        advertiser = adv
        if (restartDevice) currentFlags?.let { startDevice(it) }
        if (restartBeacon) currentBeacon?.let { startBeaconSet(it) }
        Log.i("posevideo",
            "BLE advertising restarted after the adapter came back")
    }

    /**
     * Fence both current registrations and clear the wanted state under the
     * lifecycle lock; returns the registrations for native cleanup.
     */
    private fun fenceRegistrations(): Pair<Registration?, Registration?> = synchronized(lifecycle) {
        // Clearing the wanted flags and frame keeps tick() from restarting and makes pending retry
        // guards fail.
        val acquiredDevice = deviceRegistration
        val acquiredBeacon = beaconRegistration
        (acquiredDevice?.owner ?: emptyDevice).fence()
        (acquiredBeacon?.owner ?: emptyBeacon).fence()
        isAdvertising = false
        isBeaconing = false
        currentFlags = null
        currentBeacon = null
        priority.controlStopped()
        acquiredDevice to acquiredBeacon
    }

    // Issues no native stop; the registrations stay attached, so a later stop call still finds and
    // disposes them.
    fun fenceCleanup() {
        fenceRegistrations()
    }

    fun stopAndReport(): ApplicationCleanupResult {
        val (device, beacon) = fenceRegistrations()
        return ApplicationCleanupResult.combine(
            listOf(
                stopPart(device, emptyDevice),
                stopPart(beacon, emptyBeacon),
            ),
        )
    }

    suspend fun stopAndAwaitCleanup(): ApplicationCleanupResult = coroutineScope {
        val (device, beacon) = fenceRegistrations()
        val deviceOwner = device?.owner ?: emptyDevice
        val beaconOwner = beacon?.owner ?: emptyBeacon
        // A false claim means another path owns the native stop; awaitSettlement below waits for
        // it.
        val deviceClaim = deviceOwner.claimDisposal()
        val beaconClaim = beaconOwner.claimDisposal()
        // Disposal is claimed before this block, so a cancelled caller must not abandon it; no
        // other path will issue the native stop.
        withContext(NonCancellable) {
            val deviceStop = if (deviceClaim) {
                async(Dispatchers.IO) { disposeClaimed(device, deviceOwner) }
            } else {
                null
            }
            val beaconStop = if (beaconClaim) {
                async(Dispatchers.IO) { disposeClaimed(beacon, beaconOwner) }
            } else {
                null
            }
            deviceStop?.await()
            beaconStop?.await()
        }
        // This wait is outside NonCancellable, so the caller can still be cancelled here.
        ApplicationCleanupResult.combine(
            listOf(deviceOwner.awaitSettlement(), beaconOwner.awaitSettlement()),
        )
    }

    fun stop() {
        stopAndReport()
    }

    private fun resolveAdvertiser(): BluetoothLeAdvertiser? {
        // A cached advertiser is returned without checking the adapter again; tick() is what
        // replaces it.
        advertiser?.let { return it }
        val adapter = manager?.adapter
        if (adapter == null || !adapter.isEnabled) {
            unavailableReason = "Bluetooth is off"
            return null
        }
        if (!adapter.isMultipleAdvertisementSupported) {
            unavailableReason = "BLE advertising unavailable on this device"
            return null
        }
        val adv = adapter.bluetoothLeAdvertiser
        if (adv == null) {
            unavailableReason = "BLE advertising unavailable on this device"
            return null
        }
        advertiser = adv
        return adv
    }

    private fun startDevice(flags: AdvertFlags): Boolean {
        val adv = advertiser ?: return false
        // The old registration must be released before a new one is made; a stop still pending
        // makes this start return false.
        if (deviceRegistration != null && !stopDeviceInternal().isReleased) return false
        // Low-latency advertising while armed, recording, hosting pairing or
        // in fast mode; balanced otherwise. The advert is always connectable.
        val connectable = flags.armed || flags.recording || flags.pairingHost || flags.fast
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(
                if (connectable) AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY
                else AdvertiseSettings.ADVERTISE_MODE_BALANCED,
            )
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .setConnectable(true) // legacy scannable+connectable
            .setTimeout(0)
            .build()

        // Service-data block: a leading 0x01 byte, the flags byte, then the short id.
        val data = ByteArray(shortIdBytes.size + 2)
        data[0] = 0x01
        data[1] = flags.toByte()
        System.arraycopy(shortIdBytes, 0, data, 2, shortIdBytes.size)

        val advertiseData = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .setIncludeTxPowerLevel(false)
            .addServiceUuid(serviceUuid)
            .build()
        // Each legacy packet holds at most 31 bytes, so the UUID goes in the advert and the
        // service data goes in the scan response.
        val scanResp = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .setIncludeTxPowerLevel(false)
            .addServiceData(serviceUuid, data)
            .build()

        // Declared before the callback so the callback can reach its own owner; it is assigned
        // before the native start call, so callbacks always find it set.
        lateinit var registration: Registration
        val cb = object : AdvertiseCallback() {
            override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
                // The coordinator hears every outcome, even for a fenced registration, so each
                // controlStarting is matched by one controlSettled.
                priority.controlSettled(success = true)
                val owner = registration.owner
                // enter() fails once this registration is fenced, so a late callback from a
                // replaced or stopped registration leaves the current state alone.
                if (owner.enter()) {
                    try {
                        isAdvertising = true
                        unavailableReason = null
                        deviceRetries = 0
                    } finally {
                        owner.leave()
                    }
                }
            }

            override fun onStartFailure(errorCode: Int) {
                val tooMany = errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS
                priority.controlSettled(success = false, tooMany = tooMany)
                val owner = registration.owner
                if (owner.enter()) {
                    try {
                        isAdvertising = false
                        // ADVERTISE_FAILED_ALREADY_STARTED maps to null, which clears the reason.
                        unavailableReason = failureText(errorCode)
                        Log.w("posevideo", "BLE advertise failed: $errorCode")
                        if (tooMany) {
                            // The count spans registrations and resets only on success. Five
                            // TOO_MANY failures in a row stop the retries until some later start
                            // succeeds.
                            deviceRetries++
                            retryDelayMs(deviceRetries)?.let { delayMs ->
                                retryAfter(delayMs) {
                                    // Re-assert only while this registration is
                                    // still current and unfenced and the flags
                                    // are unchanged.
                                    if (synchronized(lifecycle) {
                                            // Identity check: a newer registration or a fence in
                                            // the meantime cancels this retry.
                                            deviceRegistration === registration &&
                                                currentFlags == flags &&
                                                !registration.owner.isFenced
                                        }
                                    ) {
                                        Log.i("posevideo",
                                            "BLE advertise retry after TOO_MANY #$deviceRetries")
                                        // Stops this failed registration first, through the guard
                                        // at the top of startDevice, then registers anew.
                                        startDevice(flags)
                                    }
                                }
                            }
                        }
                    } finally {
                        owner.leave()
                    }
                }
            }
        }
        registration = Registration(adv, cb, nativeCalls, ApplicationCleanupOwner(true))

        // Registration and flags are published together under the lock that the retry guard reads,
        // so the guard sees a consistent pair.
        synchronized(lifecycle) {
            // A previous registration whose cleanup is still pending blocks the start.
            if (deviceRegistration?.owner?.snapshot()?.isReleased == false) return false
            deviceRegistration = registration
            currentFlags = flags
        }

        var accepted = true
        // Matched by one controlSettled, from a callback or from the catch below.
        priority.controlStarting(recording = flags.recording)
        try {
            registration.native.start(adv, settings, advertiseData, scanResp, cb)
        } catch (e: Exception) {
            // The callback won't fire after a throw; record the reason and
            // fence this registration.
            accepted = false
            // The exception class name stands in as the reason, since no error code exists.
            unavailableReason = e.javaClass.simpleName
            registration.owner.fence()
            isAdvertising = false
            // No callback will follow a throw, so the coordinator is settled here.
            priority.controlSettled(success = false)
        } finally {
            // A fence that landed while the native start was in flight, from a stop on another
            // thread, gets its native stop here rather than being left registered.
            registration.owner.acquisitionSettled()
            if (registration.owner.isFenced) {
                dispose(registration)
            }
        }
        // True only if the start call did not throw and nothing fenced this registration
        // meanwhile; success is still reported later through the callback.
        return accepted && !registration.owner.isFenced
    }

    private fun startBeaconSet(frame: ByteArray): Boolean {
        val adv = advertiser ?: return false
        if (beaconRegistration != null && !stopBeaconInternal().isReleased) return false
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .setConnectable(false)
            .setTimeout(0)
            .build()
        val advertiseData = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .setIncludeTxPowerLevel(false)
            .addServiceUuid(serviceUuid)
            .build()
        val scanResp = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .setIncludeTxPowerLevel(false)
            .addManufacturerData(BEACON_COMPANY_ID, frame)
            .build()

        lateinit var registration: Registration
        val cb = object : AdvertiseCallback() {
            override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
                priority.controlSettled(success = true)
                val owner = registration.owner
                if (owner.enter()) {
                    try {
                        isBeaconing = true
                        beaconError = null
                        beaconRetries = 0
                    } finally {
                        owner.leave()
                    }
                }
            }

            override fun onStartFailure(errorCode: Int) {
                val tooMany = errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS
                priority.controlSettled(success = false, tooMany = tooMany)
                val owner = registration.owner
                if (owner.enter()) {
                    try {
                        isBeaconing = false
                        beaconError = failureText(errorCode)
                        Log.w("posevideo", "BLE beacon advertise failed: $errorCode")
                        if (tooMany) {
                            beaconRetries++
                            retryDelayMs(beaconRetries)?.let { delayMs ->
                                retryAfter(delayMs) {
                                    // Same guard as the device set: re-assert only
                                    // the frame we still want.
                                    if (synchronized(lifecycle) {
                                            beaconRegistration === registration &&
                                                currentBeacon?.contentEquals(frame) == true &&
                                                !registration.owner.isFenced
                                        }
                                    ) {
                                        startBeaconSet(frame)
                                    }
                                }
                            }
                        }
                    } finally {
                        owner.leave()
                    }
                }
            }
        }
        registration = Registration(adv, cb, nativeCalls, ApplicationCleanupOwner(true))

        synchronized(lifecycle) {
            // A previous registration whose cleanup is still pending blocks the start.
            if (beaconRegistration?.owner?.snapshot()?.isReleased == false) return false
            beaconRegistration = registration
            // Stores a copy, so later changes to the caller's array cannot change the wanted frame
            // that the retry guard compares against.
            currentBeacon = frame.copyOf()
        }

        var accepted = true
        priority.controlStarting(beacon = true)
        try {
            registration.native.start(adv, settings, advertiseData, scanResp, cb)
        } catch (e: Exception) {
            accepted = false
            beaconError = e.javaClass.simpleName
            registration.owner.fence()
            isBeaconing = false
            priority.controlSettled(success = false)
        } finally {
            registration.owner.acquisitionSettled()
            if (registration.owner.isFenced) {
                dispose(registration)
            }
        }
        return accepted && !registration.owner.isFenced
    }

    private fun failureText(errorCode: Int): String? = when (errorCode) {
        AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE -> "BLE advertisement payload too large"
        AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS -> "Too many BLE advertisers active"
        AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED -> null   // idempotent restart — ignore
        AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED -> "BLE advertising unavailable on this device"
        // Same text as the default branch.
        AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR -> "BLE advertising failed (code $errorCode)"
        else -> "BLE advertising failed (code $errorCode)"
    }

    /** Seam over the platform advertising start/stop calls. */
    interface NativeCalls {
        fun start(
            advertiser: BluetoothLeAdvertiser,
            settings: AdvertiseSettings,
            data: AdvertiseData,
            response: AdvertiseData,
            callback: AdvertiseCallback,
        )

        fun stop(advertiser: BluetoothLeAdvertiser, callback: AdvertiseCallback)
    }

    // Each Registration captures the instance current when it is made, so a replacement affects
    // only later starts and their stops.
    internal var nativeCalls: NativeCalls = object : NativeCalls {
        override fun start(
            advertiser: BluetoothLeAdvertiser,
            settings: AdvertiseSettings,
            data: AdvertiseData,
            response: AdvertiseData,
            callback: AdvertiseCallback,
        ) {
            advertiser.startAdvertising(settings, data, response, callback)
        }

        override fun stop(advertiser: BluetoothLeAdvertiser, callback: AdvertiseCallback) {
            advertiser.stopAdvertising(callback)
        }
    }

    // One native advertising registration and the owner that tracks its cleanup.
    private class Registration(
        val advertiser: BluetoothLeAdvertiser,
        val callback: AdvertiseCallback,
        val native: NativeCalls,
        val owner: ApplicationCleanupOwner,
    )

    private fun disposeClaimed(
        registration: Registration?,
        owner: ApplicationCleanupOwner,
    ) {
        try {
            if (registration != null) {
                owner.attempt("stopAdvertising") {
                    @Suppress("MissingPermission")
                    registration.native.stop(registration.advertiser, registration.callback)
                }
            }
        } finally {
            // Settles in finally so awaiters are released even when the native stop throws.
            owner.disposalSettled()
        }
    }

    private fun dispose(registration: Registration) {
        // The claim makes sure each registration gets at most one native stop.
        if (registration.owner.claimDisposal()) {
            disposeClaimed(registration, registration.owner)
        }
    }

    private fun stopPart(
        registration: Registration?,
        empty: ApplicationCleanupOwner,
    ): ApplicationCleanupResult {
        // A missing registration falls back to the empty owner, so the combined result still has
        // both parts.
        val owner = registration?.owner ?: empty
        owner.fence()
        if (owner.claimDisposal()) {
            disposeClaimed(registration, owner)
        }
        return owner.snapshot()
    }

    /** Stop the device set and report its release outcome. */
    private fun stopDeviceInternal(): ApplicationCleanupResult {
        // Cleared first so tick() treats the set as not running, even if the release is still
        // pending.
        isAdvertising = false
        return stopPart(deviceRegistration, emptyDevice)
    }

    private fun stopBeaconInternal(): ApplicationCleanupResult {
        isBeaconing = false
        return stopPart(beaconRegistration, emptyBeacon)
    }

    private val emptyDevice = ApplicationCleanupOwner()
    private val emptyBeacon = ApplicationCleanupOwner()
    private val lifecycle = Any()

    companion object {
        // Company ID 0xFFFF, which the Bluetooth SIG reserves rather than assigns.
        const val BEACON_COMPANY_ID = 0xFFFF

        // TOO_MANY_ADVERTISERS retry backoff: five attempts, doubling from
        // 200 ms (~6.2 s in total).
        const val TOO_MANY_RETRY_BASE_MS = 200L
        const val TOO_MANY_RETRIES = 5
    }
}
