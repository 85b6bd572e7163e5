/*
 * Implements BleChatRadio.NativeCalls by passing each start and stop straight to the platform
 * advertiser or scanner, with no state of its own. Each stop must be given the same callback
 * object that was passed to the matching start, because the platform identifies the running
 * advertisement, set or scan by that callback. capabilities() builds BleChatCapabilities from the
 * adapter's LE feature flags and its maximum advertising data length, and it falls back to a floor
 * when the read throws.
 */
package video.pose.app.nearby.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.os.Build

/**
 * Drives the real Bluetooth radio by forwarding each call to the platform advertiser and scanner.
 */
internal class BleChatRadioNativeCalls : BleChatRadio.NativeCalls {
    /**
     * A read of the adapter's own hardware claims. A missing adapter reports no optional feature;
     * any exception reports the same floor, never a capability the hardware has not demonstrated.
     */
    override fun capabilities(adapter: BluetoothAdapter?): BleChatCapabilities =
        runCatching {
            // The values are passed by position, so their order must match the BleChatCapabilities
            // constructor. The == true checks turn a null adapter into false.
            BleChatCapabilities(
                Build.VERSION.SDK_INT,
                adapter?.isLeCodedPhySupported == true,
                adapter?.isLeExtendedAdvertisingSupported == true,
                adapter?.isLe2MPhySupported == true,
                adapter?.leMaximumAdvertisingDataLength ?: 0,
            )
        }.getOrElse { BleChatCapabilities(Build.VERSION.SDK_INT, false, false, false, 0) }

    override fun startLegacy(
        advertiser: BluetoothLeAdvertiser,
        settings: AdvertiseSettings,
        data: AdvertiseData,
        callback: AdvertiseCallback,
    ) = advertiser.startAdvertising(settings, data, callback)

    override fun stopLegacy(advertiser: BluetoothLeAdvertiser, callback: AdvertiseCallback) =
        advertiser.stopAdvertising(callback)

    override fun startExtended(
        advertiser: BluetoothLeAdvertiser,
        parameters: AdvertisingSetParameters,
        data: AdvertiseData,
        callback: AdvertisingSetCallback,
    ) = advertiser.startAdvertisingSet(parameters, data, null, null, null, callback)

    override fun stopExtended(
        advertiser: BluetoothLeAdvertiser,
        callback: AdvertisingSetCallback,
    ) {
        advertiser.stopAdvertisingSet(callback)
    }

    /**
     * An empty filter list means the scan is not filtered, so every advertisement the settings
     * allow is reported.
     */
    override fun startScan(
        scanner: BluetoothLeScanner,
        filters: List<ScanFilter>,
        settings: ScanSettings,
        callback: ScanCallback,
    ) = scanner.startScan(filters, settings, callback)

    override fun stopScan(scanner: BluetoothLeScanner, callback: ScanCallback) =
        scanner.stopScan(callback)

}
