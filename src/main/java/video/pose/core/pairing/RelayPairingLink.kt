package video.pose.core.pairing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import video.pose.core.nearby.LocalRoute
import video.pose.core.transfer.ControlLink

/**
 * Internet control link to a peer, exchanging text messages through a [PairingRelay].
 *
 * Outgoing messages are left on the relay with [PairingRelay.leaveEnvelope]; incoming ones are
 * polled every [pollMs] with [PairingRelay.takeEnvelope], de-duplicated and handed to [incoming].
 */
class RelayPairingLink(
    private val relay: PairingRelay,
    /** Remote device id used for every relay call. */
    private val peerId: String,
    scope: CoroutineScope,
    private val pollMs: Long = 700L,
    /** Optional message to deliver first, before any polling. */
    initial: String? = null,
) : ControlLink {

    override val peerHint: String = "relay:$peerId"
    override val route: LocalRoute = LocalRoute.INTERNET

    private val inbox = Channel<ByteArray>(Channel.BUFFERED)
    override val incoming: ReceiveChannel<ByteArray> = inbox
    @Volatile private var closed = false
    private val seen = HashSet<String>()
    /** The first inbound message handed on; [close] clears it from the relay if we have sent anything. */
    @Volatile private var delivered: String? = null
    @Volatile private var outboundSent: Boolean = false

    private val pollJob: Job = scope.launch {
        initial?.let {
            // The initial message enters the seen set, so a poll that returns the same text is not
            // delivered a second time.
            if (seen.add(it)) {
                delivered = it
                runCatching { inbox.send(it.encodeToByteArray()) }
            }
        }
        while (isActive && !closed) {
            // Relay failures are swallowed and polling continues on the next tick.
            runCatching {
                val msg = relay.takeEnvelope(peerId)
                // De-duplication is by exact text, so a later message identical to an earlier one
                // is dropped.
                if (msg != null && seen.add(msg)) {
                    if (delivered == null) delivered = msg
                    inbox.send(msg.encodeToByteArray())
                }
            }
            delay(pollMs)
        }
    }

    override suspend fun send(message: ByteArray) {
        relay.leaveEnvelope(peerId, message.decodeToString())
        // This is set only after leaveEnvelope returns, so a send that throws does not count.
        outboundSent = true
    }

    override suspend fun close() {
        closed = true
        pollJob.cancel()
        inbox.close()
        if (outboundSent) {
            // The first delivered message is cleared from the relay only after this side has sent
            // something. Otherwise it stays there for the peer.
            delivered?.let { runCatching { relay.clearEnvelope(peerId, it) } }
        }
    }
}
