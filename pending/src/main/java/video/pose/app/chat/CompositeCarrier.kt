package video.pose.app.chat

import java.io.IOException
import java.util.concurrent.CancellationException
import video.pose.core.transfer.ByteStream

/**
 * [ChatNearbyAdapter.Carrier] that spans several carriers: [lan] always, plus [ble] and [aware]
 * when present.
 *
 * [discoverAll] returns the LAN results followed by the Aware and BLE results. [openStream]
 * picks the carrier from the endpoint type.
 *
 * Failures of [ble] and [aware] are reported and swallowed, so LAN keeps working without them.
 */
class CompositeCarrier(
    private val lan: ChatNearbyAdapter.Carrier,
    private val ble: ChatBleCarrier? = null,
    private val report: (String) -> Unit = { },
    /** Optional Wi-Fi Aware carrier. */
    private val aware: ChatAware? = null,
) : ChatNearbyAdapter.Carrier {

    override fun start() {
        // BLE and Aware are started even when LAN fails; the LAN failure is rethrown afterwards.
        try { lan.start() } catch (e: Throwable) {
            bleSafely("start") { ble?.start() }
            awareSafely("start") { aware?.start() }
            throw e
        }
        bleSafely("start") { ble?.start() }
        awareSafely("start") { aware?.start() }
    }

    override suspend fun stop() {
        // A LAN stop failure is held until BLE and Aware have also been stopped, then rethrown.
        var rethrow: Throwable? = null
        try { lan.stop() } catch (e: Throwable) { rethrow = e }
        bleSafely("stop") { ble?.stop() }
        awareSafely("stop") { aware?.stop() }
        rethrow?.let { throw it }
    }

    override fun poke(why: String) {
        // One LAN poke, then best-effort BLE and Aware pokes.
        try { lan.poke(why) } catch (e: Throwable) {
            bleSafely("poke") { ble?.poke() }
            awareSafely("poke") { aware?.poke(why) }
            throw e
        }
        bleSafely("poke") { ble?.poke() }
        awareSafely("poke") { aware?.poke(why) }
    }

    override fun carriersChanged() {
        // Only the Aware carrier is poked when the set of carriers changes.
        awareSafely("poke") { aware?.poke("carriers") }
    }

    override suspend fun discoverAll(timeoutMs: Long): List<ChatEndpoint> {
        val out = ArrayList<ChatEndpoint>()
        // A LAN discovery failure propagates and skips the Aware and BLE lookups. A failing Aware
        // or BLE lookup just adds nothing.
        out.addAll(lan.discoverAll(timeoutMs))
        awareSafely("discover") { aware?.discoverAll() }?.let(out::addAll)
        bleSafely("discover") { ble?.discoverAll() }?.let(out::addAll)
        return out
    }

    override suspend fun openStream(endpoint: ChatEndpoint): ByteStream? = when (endpoint) {
        // The wire follows from the endpoint type alone.
        is ChatEndpoint.Lan -> lan.openStream(endpoint)
        is ChatEndpoint.Aware -> (aware
            ?: throw IOException("no Wi-Fi Aware carrier")).openStream(endpoint)
        is ChatEndpoint.Ble -> (ble
            ?: throw IOException("no BLE carrier")).openStream(endpoint)
    }

    // These values always come from the LAN carrier, whichever carrier an endpoint uses.
    override fun gatewayHost(): String? = lan.gatewayHost()
    override fun networkKey(): String? = lan.networkKey()
    override fun selfHost(): String? = lan.selfHost()

    /** Advisory: a failing non-LAN carrier never breaks chat on another one. */
    private inline fun <T> bleSafely(what: String, block: () -> T): T? =
        try {
            block()
        } catch (cancelled: CancellationException) {
            // Coroutine cancellation is rethrown so a cancelled caller still stops. Only Exception
            // is swallowed, so an Error still propagates.
            throw cancelled
        } catch (e: Exception) {
            // Only the exception's class name is reported, not its message.
            report("event=chat ble $what failed ${e.javaClass.simpleName}")
            null
        }

    private inline fun <T> awareSafely(what: String, block: () -> T): T? =
        try {
            block()
        } catch (cancelled: CancellationException) {
            // Same cancellation rule as in bleSafely.
            throw cancelled
        } catch (e: Exception) {
            report("event=chat aware $what failed ${e.javaClass.simpleName}")
            null
        }
}
