/*
 * Drives Bluetooth LE scanning and advertising through a replaceable NativeCalls layer. Each start
 * first stops the previous registration of its kind and gives up if that release is not confirmed.
 * It then builds a Registration with a fresh ApplicationCleanupOwner, stores it under the lock,
 * and runs the native start inside acquire. Each stop takes the stored registration and nulls it
 * under the lock, then fences and disposes it through release. The volatile status fields are
 * written here and by the callback classes, which get the registration through a Ref and report
 * back through handle and failureText.
 */
package video.pose.app.nearby.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import java.util.UUID
import kotlin.jvm.internal.Ref

import video.pose.core.protocol.BleIds

/**
 * The radio of chat and range discovery: advertises one [BleChatAdvert] payload as service data
 * under [serviceUuid] (an extended set on [primaryPhy]/[secondaryPhy] unless [legacyMode] or the
 * adapter can't, a legacy advert otherwise) and scans for the same service, handing each decoded
 * advert to [onSighting]. Every platform registration is tracked by its own
 * [ApplicationCleanupOwner], so a late callback of a stopped registration changes nothing.
 */
@SuppressLint("MissingPermission")
class BleChatRadio(
    context: Context,
    private val serviceUuid: UUID = UUID.fromString(BleIds.RANGE_SERVICE_UUID),
    private val primaryPhy: Int = BluetoothDevice.PHY_LE_CODED,
    private val legacyMode: Boolean = false,
    private val secondaryPhy: Int = BluetoothDevice.PHY_LE_CODED,
) {
    /**
     * Every platform start and stop goes through this interface. A Registration keeps the
     * NativeCalls it was started with, so its stop uses that same object even if nativeCalls is
     * replaced later.
     */
    internal interface NativeCalls {
        fun capabilities(adapter: BluetoothAdapter?): BleChatCapabilities
        fun startLegacy(advertiser: BluetoothLeAdvertiser, settings: AdvertiseSettings, data: AdvertiseData, callback: AdvertiseCallback)
        fun stopLegacy(advertiser: BluetoothLeAdvertiser, callback: AdvertiseCallback)
        fun startExtended(advertiser: BluetoothLeAdvertiser, parameters: AdvertisingSetParameters, data: AdvertiseData, callback: AdvertisingSetCallback)
        fun stopExtended(advertiser: BluetoothLeAdvertiser, callback: AdvertisingSetCallback)
        fun startScan(scanner: BluetoothLeScanner, filters: List<ScanFilter>, settings: ScanSettings, callback: ScanCallback)
        fun stopScan(scanner: BluetoothLeScanner, callback: ScanCallback)
    }

    /** One platform registration: its native handle, its callback and the owner of its cleanup. */
    internal class Registration<C, N>(
        val native: N,
        val callback: C,
        val calls: NativeCalls,
        val owner: ApplicationCleanupOwner,
    )

    /**
     * Replacing this affects only registrations created after the change.
     */
    internal var nativeCalls: NativeCalls = BleChatRadioNativeCalls()

    /**
     * The safe cast gives null when the service is absent. Then capabilities gets a null adapter,
     * and adapter() returns null, so each start reports itself unavailable.
     */
    private val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    private val service = ParcelUuid(serviceUuid)
    private val lock = Any()
    /**
     * Each field holds the live registration of one kind and is written only under the lock. Stops
     * take the value and null it in one step, so only one caller releases a given registration.
     */
    private var scan: Registration<ScanCallback, BluetoothLeScanner>? = null
    private var legacy: Registration<AdvertiseCallback, BluetoothLeAdvertiser>? = null
    private var extended: Registration<AdvertisingSetCallback, BluetoothLeAdvertiser>? = null

    /**
     * Read at each use, so a replaced listener takes effect from the next sighting or result.
     */
    @Volatile var onSighting: ((BleChatSighting) -> Unit)? = null
    @Volatile var onError: ((String) -> Unit)? = null
    @Volatile var onAdvertiseResult: ((Boolean, Int) -> Unit)? = null

    @Volatile var isScanning: Boolean = false
        internal set
    @Volatile var scanError: String? = null
        internal set
    @Volatile var isAdvertising: Boolean = false
        internal set
    @Volatile var unavailableReason: String? = null
        internal set
    @Volatile var isExtendedAdvertising: Boolean = false
        internal set
    @Volatile var extendedError: String? = null
        internal set

    /** The first stop whose platform cleanup could not be confirmed, or null. */
    @Volatile var cleanupUnconfirmed: String? = null
        private set

    /**
     * Unlike adapter(), this queries the adapter even when Bluetooth is disabled.
     */
    fun capabilities(): BleChatCapabilities = nativeCalls.capabilities(manager?.adapter)

    private fun adapter(): BluetoothAdapter? = manager?.adapter?.takeIf { it.isEnabled }

    fun startScan(): Boolean {
        // An active scan is kept as it is and reports success without being restarted.
        if (isScanning) return true
        // A registration left from a failed scan is released first. If its cleanup is unconfirmed,
        // no second scan is started.
        if (!stopScan()) return false
        val scanner = adapter()?.bluetoothLeScanner ?: run {
            scanError = "BLE scanning unavailable"
            return false
        }
        val filter = ScanFilter.Builder().setServiceUuid(service).build()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setLegacy(legacyMode)
            .setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED)
            .build()
        // The Ref is created empty because the callback must exist before the Registration that
        // holds it. The callback reaches its registration once ref.element is filled.
        val ref = Ref.ObjectRef<Registration<ScanCallback, BluetoothLeScanner>?>()
        val callback = BleChatRadioScanCallback(ref, this)
        val next = Registration<ScanCallback, BluetoothLeScanner>(scanner, callback, nativeCalls, ApplicationCleanupOwner(true))
        ref.element = next
        // The registration is published before the native start, so a stopScan on another thread
        // can find and fence it while the start runs.
        synchronized(lock) {
            scan = next
            isScanning = true
            scanError = null
        }
        acquire(next, { isScanning = false; scanError = it }, { next.calls.stopScan(scanner, callback) }) {
            next.calls.startScan(scanner, listOf(filter), settings, callback)
        }
        // False when the start threw, when a stop fenced it meanwhile, or when isScanning was
        // cleared by the failure handler or a callback before this line.
        return !next.owner.isFenced && isScanning
    }

    /** Stops the scan; true once its platform registration is confirmed released. */
    fun stopScan(): Boolean {
        // also returns the old value after the field is cleared. With no scan stored, there is
        // nothing to release and the result is true.
        val current = synchronized(lock) { scan.also { scan = null; isScanning = false } } ?: return true
        return release(current, "stopScan") { current.calls.stopScan(current.native, current.callback) }
    }

    /**
     * Advertises [role], [shortId] and [psm] (connectable unless [psm] is [BleChatAdvert.NO_PSM]),
     * replacing any advert of this radio. False when no advert could be submitted
     * ([unavailableReason] says why); the outcome arrives through the callbacks.
     */
    fun startAdvertising(role: Int, shortId: String, psm: Int): Boolean {
        // The payload is checked before the current advert is stopped, so invalid arguments leave
        // an existing advert running.
        val payload = try {
            BleChatAdvert.payload(role, shortId, psm)
        } catch (e: IllegalArgumentException) {
            unavailableReason = e.message
            return false
        }
        // The old advert is withdrawn before the adapter checks, so a switched-off adapter still
        // ends this radio's previous advert.
        if (!stopAdvertising()) return false
        val adapter = adapter() ?: run {
            unavailableReason = "Bluetooth is off"
            return false
        }
        val advertiser = adapter.bluetoothLeAdvertiser ?: run {
            unavailableReason = "BLE advertising unavailable on this device"
            return false
        }
        val connectable = psm != BleChatAdvert.NO_PSM
        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .setIncludeTxPowerLevel(false)
            .addServiceData(service, payload)
            .build()
        val caps = capabilities()
        // Extended advertising requires a primary PHY other than 2M, coded PHY support whenever
        // either PHY is coded, and 2M support for a 2M secondary. With the coded defaults on an
        // adapter without coded PHY, this is false and the legacy path runs.
        val phys = primaryPhy != BluetoothDevice.PHY_LE_2M &&
            (caps.codedPhy || BluetoothDevice.PHY_LE_CODED !in setOf(primaryPhy, secondaryPhy)) &&
            (caps.phy2m || secondaryPhy != BluetoothDevice.PHY_LE_2M)
        return if (!legacyMode && caps.extendedAdvertising && phys) {
            startExtended(advertiser, data, connectable)
        } else {
            startLegacy(advertiser, data, connectable)
        }
    }

    /** The range probe's advert: role probe, no L2CAP channel. */
    fun startProbeBeacon(shortId: String): Boolean =
        startAdvertising(BleChatAdvert.ROLE_PROBE, shortId, BleChatAdvert.NO_PSM)

    private fun startLegacy(advertiser: BluetoothLeAdvertiser, data: AdvertiseData, connectable: Boolean): Boolean {
        // A timeout of 0 keeps the advert on until it is stopped.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .setConnectable(connectable)
            .setTimeout(0)
            .build()
        val ref = Ref.ObjectRef<Registration<AdvertiseCallback, BluetoothLeAdvertiser>?>()
        val callback = BleChatRadioLegacySetCallback(ref, this)
        val next = Registration<AdvertiseCallback, BluetoothLeAdvertiser>(advertiser, callback, nativeCalls, ApplicationCleanupOwner(true))
        ref.element = next
        // stopAdvertising already cleared both advert fields, so this assignment replaces nothing
        // live.
        synchronized(lock) { legacy = next }
        acquire(next, { isAdvertising = false; unavailableReason = it }, { next.calls.stopLegacy(advertiser, callback) }) {
            next.calls.startLegacy(advertiser, settings, data, callback)
        }
        // True only means the start was submitted and not fenced. Success or failure arrives later
        // through the callback and onAdvertiseResult.
        return !next.owner.isFenced
    }

    private fun startExtended(advertiser: BluetoothLeAdvertiser, data: AdvertiseData, connectable: Boolean): Boolean {
        val parameters = AdvertisingSetParameters.Builder()
            .setLegacyMode(false)
            .setConnectable(connectable)
            .setScannable(false)
            .setPrimaryPhy(primaryPhy)
            .setSecondaryPhy(secondaryPhy)
            .setInterval(AdvertisingSetParameters.INTERVAL_LOW)
            .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_MEDIUM)
            .build()
        val ref = Ref.ObjectRef<Registration<AdvertisingSetCallback, BluetoothLeAdvertiser>?>()
        val callback = BleChatRadioExtendedSetCallback(ref, this)
        val next = Registration<AdvertisingSetCallback, BluetoothLeAdvertiser>(advertiser, callback, nativeCalls, ApplicationCleanupOwner(true))
        ref.element = next
        synchronized(lock) { extended = next }
        acquire(next, { isExtendedAdvertising = false; extendedError = it }, { next.calls.stopExtended(advertiser, callback) }) {
            next.calls.startExtended(advertiser, parameters, data, callback)
        }
        return !next.owner.isFenced
    }

    /** Withdraws both adverts; true once their platform registrations are confirmed released. */
    fun stopAdvertising(): Boolean {
        // Both adverts are taken and cleared under one lock, so a start that runs next sees
        // neither of them.
        val (old, set) = synchronized(lock) {
            val pair = legacy to extended
            legacy = null
            extended = null
            isAdvertising = false
            isExtendedAdvertising = false
            pair
        }
        // Both releases always run. A failed legacy release does not stop the extended set from
        // being released.
        val legacyReleased = old == null ||
            release(old, "stopAdvertising") { old.calls.stopLegacy(old.native, old.callback) }
        val setReleased = set == null ||
            release(set, "stopAdvertisingSet") { set.calls.stopExtended(set.native, set.callback) }
        return legacyReleased && setReleased
    }

    /** Stops scanning and advertising; true when every registration was released. */
    fun stopAll(): Boolean = stopScan() and stopAdvertising()

    /** Runs a native start; a throwing start fences its registration, and a fence that landed
     *  meanwhile gets its native stop here. */
    private fun <C, N> acquire(next: Registration<C, N>, failed: (String) -> Unit, stop: () -> Unit, start: () -> Unit) {
        // started records whether the native start returned. Without it, a fenced start that threw
        // would also call the platform stop.
        var started = false
        try {
            start()
            started = true
        } catch (e: Exception) {
            // The failure text is the exception's simple class name, for example
            // SecurityException.
            failed(e.javaClass.simpleName)
            next.owner.fence()
        } finally {
            next.owner.acquisitionSettled()
        }
        // When a start threw, the stop is null, so the disposal only claims the registration and
        // settles it.
        if (next.owner.isFenced) dispose(next, "stop after fenced start", stop.takeIf { started })
    }

    private fun <C, N> release(registration: Registration<C, N>, operation: String, stop: () -> Unit): Boolean {
        // The fence comes first, so a start still inside acquire sees it and does not leave a live
        // registration behind.
        registration.owner.fence()
        dispose(registration, operation, stop)
        // The result comes from the owner's state after disposal, not from whether this call ran
        // the stop. A disposal claimed elsewhere can still count as released.
        val released = registration.owner.snapshot().isReleased
        // Only the first unconfirmed operation is kept. Nothing here clears it.
        if (!released && cleanupUnconfirmed == null) cleanupUnconfirmed = operation
        return released
    }

    private fun <C, N> dispose(registration: Registration<C, N>, operation: String, stop: (() -> Unit)?) {
        // Whichever of the start's finally and a stop claims first calls the platform stop.
        if (!registration.owner.claimDisposal()) return
        try {
            if (stop != null) registration.owner.attempt(operation, stop)
        } finally {
            registration.owner.disposalSettled()
        }
    }

    internal fun handle(result: ScanResult) {
        // Results without this service's data, or whose payload does not decode, are dropped
        // without notice.
        val data = result.scanRecord?.getServiceData(service) ?: return
        val advert = BleChatAdvert.decode(data) ?: return
        onSighting?.invoke(
            BleChatSighting(
                result.device, result.device.address, result.rssi, result.primaryPhy,
                advert.role, advert.shortId, advert.psm, result.isConnectable,
            ),
        )
    }

    internal fun failureText(errorCode: Int): String? = when (errorCode) {
        AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE -> "BLE advertisement payload too large"
        AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS -> "Too many BLE advertisers active"
        // An already started advert gives no error text.
        AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED -> null
        AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED -> "BLE advertising unavailable on this device"
        else -> "BLE advertising failed (code $errorCode)"
    }
}
