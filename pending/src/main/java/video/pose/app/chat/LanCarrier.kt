package video.pose.app.chat

import java.io.IOException
import video.pose.core.transfer.ByteStream

/**
 * [ChatLan] as a [ChatNearbyAdapter.Carrier]; every call delegates straight to the wrapped
 * [ChatLan], and only [ChatEndpoint.Lan] endpoints can be opened.
 */
class LanCarrier(
    private val lan: ChatLan,
) : ChatNearbyAdapter.Carrier {
    override fun start() = lan.start()

    override suspend fun stop() {
        lan.stop()
    }

    override fun poke(why: String) = lan.poke(why)

    /**
     * Each discovered peer keeps its shortId, host and port as a Lan endpoint, the only kind this
     * carrier can open.
     */
    override suspend fun discoverAll(timeoutMs: Long): List<ChatEndpoint> =
        lan.discoverAll(timeoutMs).map { ChatEndpoint.Lan(it.shortId, it.host, it.port) }

    /**
     * Non-LAN endpoints throw rather than return null, so a null result only ever comes from the
     * wrapped lan.
     */
    override suspend fun openStream(endpoint: ChatEndpoint): ByteStream? =
        when (endpoint) {
            is ChatEndpoint.Lan -> lan.openStream(endpoint.host, endpoint.port)
            is ChatEndpoint.Ble, is ChatEndpoint.Aware -> throw IOException("not a LAN endpoint")
        }

    override fun gatewayHost(): String? = lan.gatewayHost()

    override fun networkKey(): String? = lan.networkKey()

    /** The own host ([Carrier.selfHost]). */
    override fun selfHost(): String? = lan.selfHost()
}
