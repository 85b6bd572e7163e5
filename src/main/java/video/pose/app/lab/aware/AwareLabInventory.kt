/*
 * Builds one ordered snapshot of Wi-Fi Aware support and the Wi-Fi, connectivity, permission,
 * Bluetooth, power and battery state around it. collect fills the map section by section. Most
 * platform calls go through attempt, so a call that throws is recorded as null and the rest of the
 * collection still runs. transports and cipherSuites turn capability objects and bit masks into
 * short strings for the map. Keys in SDK-gated blocks are left out entirely on older releases,
 * while a key that could not be read is present with a null value.
 */
package video.pose.app.lab.aware

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.net.wifi.aware.WifiAwareManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import java.net.NetworkInterface

/**
 * Inventory of the device's Wi-Fi Aware plane together with related radio, connectivity, power
 * and battery state, collected as a flat key/value map. No MAC addresses, BSSIDs or device
 * identifiers are collected.
 */
object AwareLabInventory {
    /**
     * A LinkedHashMap keeps keys in the order they are put below, so callers see the sections in a
     * fixed order. A value of null means unknown, while a missing key means the running SDK is too
     * old for that check.
     */
    fun collect(context: Context): Map<String, Any?> = LinkedHashMap<String, Any?>().apply {
        // Platform build identity.
        put("fingerprint", Build.FINGERPRINT)
        put("manufacturer", Build.MANUFACTURER)
        put("model", Build.MODEL)
        put("sdk", Build.VERSION.SDK_INT)
        put("release", Build.VERSION.RELEASE)
        put("security_patch", Build.VERSION.SECURITY_PATCH)
        put("build_incremental", Build.VERSION.INCREMENTAL)
        put("radio_version", attempt { Build.getRadioVersion() })

        // Wi-Fi Aware system surface.
        put("feature_wifi_aware", context.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_AWARE))
        val manager = context.getSystemService(WifiAwareManager::class.java)
        put("aware_manager", manager != null)
        // This is null when there is no WifiAwareManager at all. False means the service exists
        // but Aware is not available right now.
        put("aware_available", manager?.isAvailable)
        @Suppress("SwallowedException")
        val chars = attempt { manager?.characteristics }
        // This records only whether the characteristics could be read. When chars is null, every
        // length and count taken from it below is null as well.
        put("characteristics", chars != null)
        put("max_service_name_len", chars?.maxServiceNameLength)
        put("max_ssi_len", chars?.maxServiceSpecificInfoLength)
        put("max_match_filter_len", chars?.maxMatchFilterLength)
        if (Build.VERSION.SDK_INT >= 30) {
            // cipherSuites runs only when both chars and its mask are non-null. Otherwise the
            // entry is null.
            put("cipher_suites", chars?.supportedCipherSuites?.let(::cipherSuites))
        }
        if (Build.VERSION.SDK_INT >= 31) {
            put("instant_supported", chars?.isInstantCommunicationModeSupported)
            // Each of these reads is wrapped separately, so one call that throws nulls only its
            // own key.
            put("instant_enabled_now", attempt { manager?.isInstantCommunicationModeEnabled })
            put("device_attached", attempt { manager?.isDeviceAttached })
            @Suppress("SwallowedException")
            val resources = attempt { manager?.availableAwareResources }
            // resources is null when the manager is absent or the call threw. In that case all
            // three free counts are null.
            put("free_data_paths", resources?.availableDataPathsCount)
            put("free_publish_sessions", resources?.availablePublishSessionsCount)
            put("free_subscribe_sessions", resources?.availableSubscribeSessionsCount)
        }
        if (Build.VERSION.SDK_INT >= 33) {
            put("data_paths", chars?.numberOfSupportedDataPaths)
            put("data_interfaces", chars?.numberOfSupportedDataInterfaces)
            put("publish_sessions", chars?.numberOfSupportedPublishSessions)
            put("subscribe_sessions", chars?.numberOfSupportedSubscribeSessions)
            put("set_channel_on_data_path", attempt { manager?.isSetChannelOnDataPathSupported })
        }
        if (Build.VERSION.SDK_INT >= 34) {
            put("pairing_supported", chars?.isAwarePairingSupported)
            put("pairing_cipher_suites", chars?.supportedPairingCipherSuites?.let(::cipherSuites))
            put("suspension_supported", chars?.isSuspensionSupported)
        }

        // Permissions (live grant state) and the location-services switch.
        for (perm in listOf(
            "android.permission.NEARBY_WIFI_DEVICES",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.CHANGE_WIFI_STATE",
            "android.permission.CHANGE_NETWORK_STATE",
        )) {
            // The key is built from the last segment of the name, in lower case. For example,
            // "android.permission.NEARBY_WIFI_DEVICES" becomes "perm_nearby_wifi_devices".
            val key = perm.substringAfterLast('.').lowercase()
            put("perm_$key", context.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED)
        }
        @Suppress("SwallowedException")
        put(
            "perm_declared",
            attempt {
                // This lists which of three permissions the manifest requests, by short name, for
                // example "CHANGE_WIFI_STATE". It is an empty list when none are requested. It is
                // null when requestedPermissions is null or the lookup threw.
                context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
                    .requestedPermissions
                    ?.filter { it.endsWith("NEARBY_WIFI_DEVICES") || it.endsWith("ACCESS_FINE_LOCATION") || it.endsWith("CHANGE_WIFI_STATE") }
                    ?.map { it.substringAfterLast('.') }
            },
        )
        put(
            "location_enabled",
            attempt {
                val lm = context.getSystemService(LocationManager::class.java)
                // From SDK 28 the LocationManager flag is used. Before that, the LOCATION_MODE
                // secure setting is read with a default of 0, and any nonzero mode counts as
                // enabled.
                if (Build.VERSION.SDK_INT >= 28) lm?.isLocationEnabled
                else Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE, 0) != 0
            },
        )

        // Radio / link plane: Wi-Fi switch, band and concurrency support, interfaces that are up.
        val wifi = context.applicationContext.getSystemService(WifiManager::class.java)
        put("wifi_enabled", attempt { wifi?.isWifiEnabled })
        put("wifi_5ghz", attempt { wifi?.is5GHzBandSupported })
        if (Build.VERSION.SDK_INT >= 30) {
            put("wifi_6ghz", attempt { wifi?.is6GHzBandSupported })
            put("sta_ap_concurrency", attempt { wifi?.isStaApConcurrencySupported })
        }
        @Suppress("DEPRECATION")
        put("wifi_p2p_supported", attempt { wifi?.isP2pSupported })
        // Soft AP state is not probed.
        put("hotspot", "unknown")
        // isUp is guarded for each interface on its own, so an interface that throws counts as
        // down and does not drop the whole list. Names are sorted so the output is stable from run
        // to run.
        put("interfaces_up", attempt { NetworkInterface.getNetworkInterfaces()?.toList()?.filter { runCatching { it.isUp }.getOrDefault(false) }?.map { it.name }?.sorted() })

        // Connectivity: default network and per-network transports.
        val cm = context.getSystemService(ConnectivityManager::class.java)
        @Suppress("SwallowedException")
        val active = attempt { cm?.getNetworkCapabilities(cm.activeNetwork) }
        // "none" covers both no active network and a failed capability lookup. Otherwise the value
        // is a transport string such as "wifi+vpn".
        put("default_network", active?.let(::transports) ?: "none")
        // This is null when active is null. Otherwise it reports whether the default network has
        // the validated capability.
        put("default_validated", active?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
        put(
            "networks",
            attempt {
                // Each entry has the form transports:interface, for example "wifi:wlan0". A
                // network with null capabilities is skipped. A missing LinkProperties or interface
                // name shows as "?".
                cm?.allNetworks?.mapNotNull { net ->
                    @Suppress("SwallowedException")
                    val caps = cm.getNetworkCapabilities(net) ?: return@mapNotNull null
                    transports(caps) + ":" + (cm.getLinkProperties(net)?.interfaceName ?: "?")
                }
            },
        )
        @Suppress("MissingPermission")
        put("bluetooth_enabled", attempt { context.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled })

        // Power conditions.
        val pm = context.getSystemService(PowerManager::class.java)
        // Unlike most reads here, the PowerManager calls are not wrapped in attempt. Only a
        // missing PowerManager yields null.
        put("screen_interactive", pm?.isInteractive)
        put("power_save", pm?.isPowerSaveMode)
        put("doze", pm?.isDeviceIdleMode)
        put("battery_exempt", pm?.isIgnoringBatteryOptimizations(context.packageName))
        // Thermal status is read only on SDK 29 and above. It is the raw integer status, or null
        // if the call threw.
        if (Build.VERSION.SDK_INT >= 29) put("thermal_status", attempt { pm?.currentThermalStatus })

        // One sticky broadcast read covers battery level, temperature and plugged state; a failed
        // read leaves those fields null.
        @Suppress("SwallowedException")
        val battery = attempt { context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) }
        // Guard scale > 0 so a missing or zero scale reports null instead of dividing by zero.
        put("battery_pct", battery?.let { val scale = it.getIntExtra(BatteryManager.EXTRA_SCALE, -1); if (scale > 0) it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / scale else null })
        // Int.MIN_VALUE marks a missing temperature extra, which reports as null.
        put("battery_temp_c", battery?.let { val t = it.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE); if (t != Int.MIN_VALUE) t / 10.0 else null })
        // A missing EXTRA_PLUGGED extra defaults to -1 and reports false. Any positive plug type
        // reports true.
        put("battery_plugged", battery?.let { it.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) > 0 })
    }

    // Any failure maps to null (property unsupported/unknown).
    @Suppress("TooGenericExceptionCaught")
    private fun <T : Any> attempt(block: () -> T?): T? = try { block() } catch (_: Throwable) { null }

    /**
     * Six transports are checked in a fixed order and the matches are joined with "+". For
     * example, Wi-Fi plus VPN gives "wifi+vpn". A network with none of these transports gives an
     * empty string, which is replaced by "other".
     */
    private fun transports(caps: NetworkCapabilities): String = buildList {
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("wifi")
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("cellular")
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) add("aware")
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("ethernet")
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) add("vpn")
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) add("bluetooth")
    }.joinToString("+").ifEmpty { "other" }

    // WIFI_AWARE_CIPHER_SUITE_* flags: the hex mask followed by the names of the set bits.
    private fun cipherSuites(mask: Int): String {
        // Each listed bit that is set in mask keeps its name, in table order. For example, mask
        // 0x05 keeps NCS_SK_128 and NCS_PK_128.
        val names = listOf(
            0x01 to "NCS_SK_128",
            0x02 to "NCS_SK_256",
            0x04 to "NCS_PK_128",
            0x08 to "NCS_PK_256",
            0x10 to "NCS_PK_PASN_128",
            0x20 to "NCS_PK_PASN_256",
        ).filter { (bit, _) -> mask and bit != 0 }.map { it.second }
        // For mask 0x05 the result is "0x5[NCS_SK_128+NCS_PK_128]", and for 0 it is "0x0[]". Set
        // bits outside the table appear only in the hex part.
        return "0x" + Integer.toHexString(mask) + names.joinToString("+", "[", "]")
    }
}
