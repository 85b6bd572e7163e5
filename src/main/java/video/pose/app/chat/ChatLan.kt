package video.pose.app.chat

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import video.pose.app.nearby.lan.LanLink
import video.pose.app.nearby.lan.LanService
import video.pose.app.nearby.lan.LanEndpoint
import video.pose.core.transfer.ByteStream

/**
 * Связь чата по локальной сети поверх [LanLink] со службой [LanService.CHAT].
 */
class ChatLan(
    private val context: Context,
    scope: CoroutineScope,
    selfId: String,
    onStream: (ByteStream) -> Unit,
    wanted: () -> Boolean,
    report: (String) -> Unit = {},
    /**
     * Определяет адрес шлюза текущей Wi‑Fi сети.
     */
    private val gatewayResolver: () -> String? = { gatewayHostOf(context) },
) {
    // The link is bound to the CHAT service, so discovery and streams stay within chat peers.
    private val link = LanLink(context, scope, selfId, onStream, wanted, report, LanService.CHAT)

    // The resolver runs on every call, so the result is never cached here.
    fun gatewayHost(): String? = gatewayResolver()

    /** Ключ текущей сети: дескриптор Wi‑Fi сети и адрес шлюза; null, если Wi‑Fi сети нет. */
    fun networkKey(): String? {
        val wifi = dialedWifiNetworkOf(context) ?: return null
        // The key changes when either the Wi-Fi handle or the gateway changes. An unresolved
        // gateway still gives a non-null key ending in "/null".
        return "${wifi.networkHandle}/${gatewayHost()}"
    }

    fun selfHost(): String? = selfHostOf(context)

    fun start() = link.start()

    suspend fun stop() {
        link.stop()
    }

    fun poke(why: String) = link.poke(why)

    suspend fun discoverAll(
        timeoutMs: Long = DISCOVERY_WINDOW_MS,
    ): List<LanEndpoint> = link.discoverAll(timeoutMs)

    @Throws(IOException::class)
    suspend fun openStream(host: String, port: Int): ByteStream? = link.openStream(host, port)

    companion object {
        /**
         * Первый Wi‑Fi-подобный IPv4-адрес устройства.
         */
        fun selfHostOf(context: Context): String? = wifiLikeAddresses().firstOrNull()?.hostAddress

        /** Адрес шлюза маршрута по умолчанию в Wi‑Fi сети; null при любой ошибке. */
        fun gatewayHostOf(context: Context): String? {
            // Any exception from the system service becomes null, and so does a missing Wi-Fi
            // network via the early return.
            return runCatching {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                val network = dialedWifiNetworkOf(context) ?: return@runCatching null
                // Only the first default route with an IPv4 gateway counts, so IPv6-only gateways
                // yield null.
                cm?.getLinkProperties(network)?.routes
                    ?.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }
                    ?.gateway?.hostAddress
            }.getOrNull()
        }

        /**
         * Первая сеть с транспортом Wi‑Fi; null, если такой нет или при ошибке.
         */
        fun dialedWifiNetworkOf(context: Context): Network? = runCatching {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // When several Wi-Fi networks exist, only the first in the returned order is used.
            cm?.allNetworks?.firstOrNull { network ->
                cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            }
        }.getOrNull()

        /**
         * Wi‑Fi-подобные IPv4-адреса поднятых не-loopback интерфейсов; пустой список при ошибке.
         */
        fun wifiLikeAddresses(): List<Inet4Address> = runCatching {
            // A null interface enumeration gives an empty list instead of failing.
            val interfaces = NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) }
                ?: return@runCatching emptyList()
            wifiLikeAddresses(
                interfaces.filter { it.isUp && !it.isLoopback }
                    .map { it.name.orEmpty() to Collections.list(it.inetAddresses) },
            )
        }.getOrElse { emptyList() }

        /**
         * IPv4-адреса, кроме loopback, с интерфейсов, чьё имя начинается с "wlan", "ap" или "swlan".
         */
        fun wifiLikeAddresses(
            interfaces: List<Pair<String, List<InetAddress>>>,
        ): List<Inet4Address> = interfaces
            .asSequence()
            .filter { (name, _) -> name.startsWith("wlan") || name.startsWith("ap") || name.startsWith("swlan") }
            .flatMap { (_, addresses) -> addresses.asSequence() }
            .filterIsInstance<Inet4Address>()
            .filter { !it.isLoopbackAddress }
            .toList()

        // Default discovery wait of 3 seconds.
        const val DISCOVERY_WINDOW_MS = 3_000L
    }
}
