/*
 * Implements the Wi-Fi RangeLink by dialing the gateway host from ChatLan, then forwarding open,
 * send, receive, drain and snapshot to the StreamRangeLink it gets back. A RangeLedger collects
 * cleanup checks from the dialer and from each dialed stream, and cleanupFailure reports the first
 * unresolved one. retire sets a flag that stays set, and open checks it again after each
 * suspension point, so a retire racing an open ends with the link closed and "retired" returned.
 */
package video.pose.app.nearby.rangetest

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import video.pose.app.chat.ChatLan

/**
 * The Wi-Fi carrier: dials the local gateway and delegates to the resulting stream link.
 */
internal class WifiProbeLink(
    private val context: Context,
    scope: CoroutineScope,
    private val log: RangeLog,
) : RangeLink {
    override val carrier = "wifi"
    private val dialer = WifiRangeDialer(context, scope)
    private val ledger = RangeLedger()
    @Volatile private var delegate: StreamRangeLink? = null
    @Volatile private var retired = false

    init {
        ledger.register("dialer") { dialer.cleanupUnconfirmed }
    }

    override val lastArrivalMs: Long? get() = super.lastArrivalMs
    override val lastDisconnectStatus: Int? get() = super.lastDisconnectStatus
    override val cleanupFailure: String? get() = ledger.unresolved().firstOrNull()

    override suspend fun open(
        hello: RangeWire.Hello,
        verify: (RangeWire.Hello) -> String?,
        timeoutMs: Long,
    ): String? {
        close()
        if (retired) return "retired"
        val gateway = ChatLan.gatewayHostOf(context) ?: return "no Wi-Fi gateway"
        // The connect timeout is at least 1000 ms; for example, timeoutMs 300 dials with 1000.
        val socket = dialer.dial(gateway, timeoutMs.toInt().coerceAtLeast(1_000))
            ?: return dialer.lastError ?: "wifi dial failed"
        ledger.register("stream") { socket.cleanupFailure }
        val cond = WifiFacts.probe(context)
        log.net("dial", cond.band, cond.frequencyMhz)
        delegate = socket
        if (retired) {
            close()
            return "retired"
        }
        val rejected = socket.open(hello, verify, timeoutMs)
        if (rejected != null || retired) close()
        // Returns the rejection text if verify rejected; otherwise "retired" if the link was
        // retired during the handshake; otherwise null for success.
        return if (rejected == null) if (retired) "retired" else null else rejected
    }

    override suspend fun retire() {
        retired = true
        close()
    }

    override suspend fun close() {
        delegate?.close()
        delegate = null
    }

    override suspend fun send(frame: ByteArray): Boolean = delegate?.send(frame) ?: false

    override suspend fun receive(timeoutMs: Long): ByteArray? = delegate?.receive(timeoutMs)

    override fun drain(): Int = delegate?.drain() ?: 0

    override fun snapshot(): LinkSnapshot = delegate?.snapshot() ?: LinkSnapshot("down")
}
