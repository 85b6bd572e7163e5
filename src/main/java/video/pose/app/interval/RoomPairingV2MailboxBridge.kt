/*
 * Carries v2 pairing messages between two devices through a mailbox. On the scanner side,
 * sendRequest posts a request to the host's inbox. drainBatch reads this device's inbox page by
 * page and checks each page's ordering and cursor. It validates each envelope, sends requests to
 * the host, and sends responses to the scanner. A request the host answers causes a response to be
 * posted back to its sender, and a message is acknowledged only when its handler reports it
 * usable.
 */
package video.pose.app.interval

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import video.pose.core.crypto.Crypto
import video.pose.core.pairing.MintedPairing
import video.pose.core.pairing.PairingV2Qr
import video.pose.core.pairing.PairingV2Wire
import video.pose.core.util.toHex

/**
 * Device-to-device v2 pairing transport over the mailbox. The scanner puts its request
 * in the host's mailbox, then the host puts its response in the scanner's mailbox.
 * A mailbox message is acknowledged only after it was handled successfully.
 */
internal class RoomPairingV2MailboxBridge(
    private val localDeviceId: String,
    private val mailbox: PairingV2MailboxPort,
    private val scannerStore: RoomPairingScannerIntentStore,
    private val scanner: RoomPairingV2Scanner,
    private val host: RoomPairingV2Host,
) {
    /**
     * Serializes drainBatch calls so that only one drain at a time reads and updates
     * rememberedAfter. sendRequest does not take this lock.
     */
    private val drainLock = Mutex()
    /** Cursor carried between calls; reset once the mailbox is drained. */
    private var rememberedAfter = 0L

    /**
     * nextAfter is the id of the last message passed over, hasMore copies the last page read, and
     * the counters tally each message's outcome.
     */
    data class DrainReport(
        val nextAfter: Long,
        val hasMore: Boolean,
        val acknowledged: Int,
        val ignored: Int,
        val failed: Int = 0,
        val unknownAccountRequests: Int = 0,
    )

    /**
     * Returns null when the scanner reports the exchange already completed. It throws
     * IllegalStateException when there is no ready request or when the stored intent no longer
     * matches it.
     */
    suspend fun sendRequest(requestId: String): PairingV2MailboxReceipt? {
        val start = scanner.resume(requestId)
        if (start == RoomPairingV2Scanner.Start.AlreadyCompleted) return null
        check(start is RoomPairingV2Scanner.Start.Ready) {
            "no verified pending v2 pairing request for $requestId"
        }
        val intent = scannerStore.intent(requestId)
            ?: error("pending v2 pairing request disappeared")
        /**
         * The stored intent must name this device as scanner and carry the same wire and request
         * id the scanner resumed with, so the request goes to the intended host.
         */
        check(
            intent.scannerDeviceId == localDeviceId &&
                intent.requestWire == start.requestWire &&
                intent.requestId == start.requestId,
        ) {
            "v2 pairing request identity changed"
        }
        val receipt = mailbox.put(
            recipient = intent.hostDeviceId,
            exchangeId = intent.exchangeId,
            requestId = intent.requestId,
            kind = PairingV2MailKind.REQUEST,
            wire = start.requestWire,
        )
        validateReceipt(receipt, start.requestWire)
        return receipt
    }

    /**
     * Continues from the last processed mailbox id, reading at most `maxPages` pages
     * per call.
     */
    @Throws(IOException::class)
    suspend fun drainBatch(
        liveQr: PairingV2Qr?,
        after: Long? = null,
        maxPages: Int = 4,
        /** Resolves an offer other than [liveQr] by its exchange id. */
        offerQr: suspend (String) -> PairingV2Qr? = { null },
    ): DrainReport = drainLock.withLock {
        // With at most 4 pages of 32 messages, one call handles no more than 128 messages.
        require(maxPages in 1..4)
        val requestedAfter = after
        require(requestedAfter == null || requestedAfter >= 0L)
        // An explicit after overrides the remembered cursor, and null resumes where the previous
        // drain stopped.
        var cursor = requestedAfter ?: rememberedAfter
        var acknowledged = 0
        var ignored = 0
        var failed = 0
        var unknownAccountRequests = 0
        var hasMore = false
        repeat(maxPages) {
            val page = mailbox.inbox(after = cursor, limit = 32)
            // A page that is empty but claims more would never advance the cursor, so it is
            // rejected along with any page over the requested limit.
            if (page.messages.size > 32 ||
                (page.messages.isEmpty() && page.hasMore)
            ) throw IOException("invalid v2 pairing mailbox page")
            // Ids must rise strictly above the cursor, and nextAfter must equal the last id, or
            // the cursor itself when the page is empty. For example, cursor 10 with ids 11, 14, 20
            // requires nextAfter 20.
            var previousId = cursor
            for (message in page.messages) {
                if (message.id <= previousId) throw IOException("unordered v2 pairing mailbox page")
                previousId = message.id
            }
            if (page.nextAfter != previousId) {
                throw IOException("invalid v2 pairing mailbox cursor")
            }
            hasMore = page.hasMore
            for (message in page.messages) {
                try {
                    // An invalid envelope is ignored but still advances the cursor.
                    if (!validEnvelope(message)) {
                        ignored++
                    } else {
                        val usable = when (message.kind) {
                            "request" -> handleRequest(
                                message,
                                liveQr,
                                offerQr,
                            ) { unknownAccountRequests++ }
                            "response" -> handleResponse(message)
                            else -> false
                        }
                        if (usable) {
                            // If ack returns false, the message is counted in none of the tallies.
                            if (mailbox.ack(message.id, message.wireHash)) acknowledged++
                        } else {
                            ignored++
                        }
                    }
                } catch (error: CancellationException) {
                    // Rethrown so that coroutine cancellation is not counted as a failed message.
                    throw error
                } catch (e: Exception) {
                    // Failed messages are counted and not acknowledged; the cursor still
                    // moves past them.
                    failed++
                } finally {
                    // This runs for every outcome, including a rethrown cancellation, so the
                    // cursor and rememberedAfter move past this message.
                    cursor = message.id
                    rememberedAfter = cursor
                }
            }
            // Once the inbox is exhausted, the remembered cursor resets to 0, so the next call
            // without after starts over from the beginning, while the report still returns the
            // last id.
            if (!hasMore) {
                rememberedAfter = 0L
                return DrainReport(
                    nextAfter = cursor,
                    hasMore = false,
                    acknowledged = acknowledged,
                    ignored = ignored,
                    failed = failed,
                    unknownAccountRequests = unknownAccountRequests,
                )
            }
        }
        // Every allowed page was read and the inbox still has more, so rememberedAfter keeps the
        // last id for the next call.
        return DrainReport(
            nextAfter = cursor,
            hasMore = hasMore,
            acknowledged = acknowledged,
            ignored = ignored,
            failed = failed,
            unknownAccountRequests = unknownAccountRequests,
        )
    }

    private suspend fun handleRequest(
        message: PairingV2MailboxMessage,
        liveQr: PairingV2Qr?,
        offerQr: suspend (String) -> PairingV2Qr?,
        /**
         * Called when the host refuses a request for an exchange minted here that
         * [offerQr] doesn't know.
         */
        unknownOffer: () -> Unit,
    ): Boolean {
        // Unparseable routing, or routing that disagrees with the envelope's ids, sender, or this
        // device as host, makes the message unusable rather than failed.
        val routing = PairingV2Wire.requestRouting(message.wire) ?: return false
        if (routing.exchangeId != message.exchangeId ||
            routing.requestId != message.requestId ||
            routing.scannerDeviceId != message.sender ||
            routing.hostDeviceId != localDeviceId
        ) return false
        // Looked up once here; offerStillCurrent calls offerQr again so a withdrawn offer is seen
        // before the pairing is committed.
        val targetOffer = offerQr(routing.exchangeId)
        val result = host.receive(
            requestWire = message.wire,
            liveQr = liveQr,
            authenticatedMailboxSenderId = message.sender,
            offeredQr = targetOffer,
            offerStillCurrent = { offerQr(routing.exchangeId) != null },
        )
        val reply = result as? RoomPairingV2Host.Result.Reply ?: run {
            // A refused request for an exchange minted here without a known offer is
            // reported to the caller.
            if (targetOffer == null && MintedPairing.isMinted(routing.exchangeId)) {
                unknownOffer()
            }
            return false
        }
        // The reply goes back to the request's sender under the same exchange and request ids.
        val receipt = mailbox.put(
            recipient = message.sender,
            exchangeId = message.exchangeId,
            requestId = message.requestId,
            kind = PairingV2MailKind.RESPONSE,
            wire = reply.wire,
        )
        validateReceipt(receipt, reply.wire)
        return true
    }

    private suspend fun handleResponse(message: PairingV2MailboxMessage): Boolean {
        // A response is used only if a stored intent for its request id names the same exchange,
        // this sender as host and this device as scanner. It returns true only when the scanner
        // reports the wire stored.
        val intent = scannerStore.intent(message.requestId) ?: return false
        if (intent.exchangeId != message.exchangeId ||
            intent.hostDeviceId != message.sender ||
            intent.scannerDeviceId != localDeviceId
        ) return false
        return scanner.complete(intent.requestId, message.wire, message.sender) is
            RoomPairingV2Scanner.Completion.Stored
    }

    /**
     * Envelope rules: positive id, addressed to this device, not sent by it, UTF-8 wire of 1 to
     * 16384 bytes, and a hash matching the wire.
     */
    private fun validEnvelope(message: PairingV2MailboxMessage): Boolean =
        message.id > 0L &&
            message.recipient == localDeviceId &&
            message.sender != localDeviceId &&
            message.wire.encodeToByteArray().size in 1..16384 &&
            message.wireHash == hash(message.wire)

    /**
     * Confirms the mailbox stored exactly the wire that was sent by comparing its returned hash.
     */
    private fun validateReceipt(receipt: PairingV2MailboxReceipt, wire: String) {
        if (receipt.id <= 0L || receipt.wireHash != hash(wire)) {
            throw IOException("v2 pairing mailbox accepted a different wire")
        }
    }

    /**
     * Hex of the SHA-256 digest over the wire's UTF-8 bytes, used both for envelopes and for
     * receipts.
     */
    private fun hash(wire: String): String = Crypto.sha256(wire.encodeToByteArray()).toHex()
}
