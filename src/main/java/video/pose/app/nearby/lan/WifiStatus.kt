package video.pose.app.nearby.lan

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Device-local Wi-Fi state.
 *
 * This deliberately answers one question — "is THIS device on a network a peer
 * could reach me on, and which one?" — and knows nothing about peers.
 *
 * Two sources: the Wi-Fi network this device has joined, or a hotspot it is
 * serving. Reading the SSID is an enhancement, never a requirement; the address
 * and the link state are what the state is built from.
 */
class WifiStatus(context: Context) {

    private val app = context.applicationContext
    private val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    @Suppress("DEPRECATION") // Read-only fallback for the SSID below API 31.
    private val wifiManager = app.getSystemService(Context.WIFI_SERVICE) as? WifiManager

    private val _state = MutableStateFlow(WifiState())
    val state: StateFlow<WifiState> = _state

    private var callback: ConnectivityManager.NetworkCallback? = null
    private var pollJob: Job? = null
    @Volatile private var network: Network? = null

    fun start(scope: CoroutineScope) {
        if (pollJob == null) {
            pollJob = scope.launch {
                while (isActive) {
                    refresh()
                    delay(POLL_MS)
                }
            }
        }
        val cm = connectivity ?: return
        if (callback != null) return
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(net: Network) { network = net; refresh() }
            override fun onLost(net: Network) { if (network == net) network = null; refresh() }
            override fun onCapabilitiesChanged(net: Network, capabilities: NetworkCapabilities) { network = net; refresh() }
            override fun onLinkPropertiesChanged(net: Network, properties: LinkProperties) { network = net; refresh() }
        }
        runCatching {
            cm.registerNetworkCallback(request, cb)
        }.onSuccess { callback = cb }
            .onFailure { Log.w("posevideo", "wifi status callback unavailable: ${it.message}") }
    }

    fun stop() {
        pollJob?.cancel(); pollJob = null
        val cm = connectivity
        val cb = callback
        if (cb != null && cm != null) runCatching { cm.unregisterNetworkCallback(cb) }
        callback = null
        network = null
        _state.value = WifiState()
    }

    fun refresh() {
        val fresh = joined() ?: serving() ?: WifiState()
        if (fresh != _state.value) _state.value = fresh
    }

    /** The Wi-Fi network this device is a client of, with whatever we can read. */
    private fun joined(): WifiState? {
        val cm = connectivity ?: return null
        val net = network ?: allWifiNetwork(cm) ?: return null
        val caps = cm.getNetworkCapabilities(net) ?: return null
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return null
        val address = cm.getLinkProperties(net)
            ?.linkAddresses?.firstOrNull { isOwnIpv4(it) }
        val ssid = ssidOf(caps)
        return WifiState(
            connected = true,
            hotspot = false,
            ssid = ssid,
            ipv4 = address?.address?.hostAddress,
            prefixLength = address?.prefixLength ?: 24,
        )
    }

    /** Fallback when no callback has reported a network yet: the first Wi-Fi network the system knows. */
    private fun allWifiNetwork(cm: ConnectivityManager): Network? = runCatching {
        cm.allNetworks.firstOrNull { n ->
            cm.getNetworkCapabilities(n)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    }.getOrNull()

    /** A hotspot this device is serving has an address on an interface, but no Wi-Fi Network. */
    private fun serving(): WifiState? = runCatching {
        val address = NetworkInterface.getNetworkInterfaces()
            ?.let { Collections.list(it) }
            .orEmpty()
            .asSequence()
            .filter { it.isUp && !it.isLoopback }
            .filter { nic ->
                val name = nic.name.orEmpty()
                // Interface name prefixes accepted for Wi-Fi and hotspot.
                name.startsWith("") || name.startsWith("wlan") ||
                    name.startsWith("swlan")
            }
            .flatMap { nic -> nic.interfaceAddresses.orEmpty().asSequence() }
            .firstOrNull { it.address is Inet4Address && it.address?.isLoopbackAddress == false }
            ?: return@runCatching null
        WifiState(
            connected = false,
            hotspot = true,
            ssid = null,
            ipv4 = address.address.hostAddress,
            prefixLength = address.networkPrefixLength.toInt().takeIf { it in 1..32 } ?: 24,
        )
    }.getOrNull()

    private fun isOwnIpv4(address: LinkAddress): Boolean =
        address.address is Inet4Address && !address.address.isLoopbackAddress

    private fun ssidOf(caps: NetworkCapabilities): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // API 31+: the Wi-Fi details come with the capabilities' transport info.
            val info = caps.transportInfo as? WifiInfo
            info?.ssid?.let { raw -> cleanSsid(raw)?.let { return it } }
        }
        // Fallback: the deprecated connection info.
        return runCatching {
            @Suppress("DEPRECATION")
            wifiManager?.connectionInfo?.ssid
        }.getOrNull()?.let { cleanSsid(it) }
    }

    private fun cleanSsid(raw: String): String? {
        val s = raw.trim().trim(*charArrayOf()).trim()
        if (s.isBlank() || s == "" || s.equals("<unknown ssid>", true)) return null
        return s
    }

    private companion object {
        const val POLL_MS = 5_000L
    }
}

/**
 * Classifies a missing LAN link from this device's side only.
 *
 * This is DELIBERATELY local-only: it never asks the peer anything, so
 * [LanGap.CONNECTED] is never produced here. Without Wi-Fi on this device the
 * answer is [LanGap.NO_WIFI_HERE]; if this device and [peerLanHost] are known to
 * share a subnet it is [LanGap.LOOKING]; otherwise, including when either
 * address is missing, it is [LanGap.DIFFERENT_WIFI].
 */
fun lanGapFor(wifi: WifiState, peerLanHost: String?): LanGap = when {
    !wifi.usable -> LanGap.NO_WIFI_HERE
    wifi.sameNetworkAs(peerLanHost) == true -> LanGap.LOOKING
    else -> LanGap.DIFFERENT_WIFI
}

/** Grace period, in milliseconds, for the Aware link. */
const val AWARE_LINK_GRACE_MS = 45_000L

/** Packs the four octets of an IPv4 address into an Int, or null if it does not parse. */
internal fun ipv4Bits(text: String): Int? {
    val parts = text.trim().substringBefore('%').split(*charArrayOf())
    if (parts.size != 4) return null
    var bits = 0
    for (part in parts) {
        val octet = part.toIntOrNull() ?: return null
        if (octet !in 0..255) return null
        bits = (bits shl 8) or octet
    }
    return bits
}
