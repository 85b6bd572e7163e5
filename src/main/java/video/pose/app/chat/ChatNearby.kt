/*
 * Keeps a set of authenticated peer links and moves the chat store's rows across them. A loop
 * started by start wakes every ten seconds or on a kick, discovers endpoints and hands at most one
 * dial to its own coroutine. Dialed and accepted streams both end in run, which registers the
 * connection under connectionsGate, publishes it to the state flows and keeps its workers going
 * until supervision ends. Every outgoing frame is encoded into the connection's bounded outbox and
 * written by one loop, while conflated kick channels wake the scan, inventory, prefetch, media and
 * ack waits. Incoming frames go through handle, which stores messages, acks, voice and picture
 * bytes and answers requests.
 */
package video.pose.app.chat

import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.core.transfer.ByteStream
import video.pose.core.transfer.SecureChannel
import video.pose.core.util.Ids
import video.pose.core.util.fromBase64

/**
 * The offline nearby mesh of one device. It dials the channel's members that its carriers find
 * ([link], the lower id dials, [ChatLanDialRule]), accepts their streams, opens each with the
 * signed handshake against the members' keys ([roster]) and then trades the selected channel's
 * messages, acks, voice and pictures as [ChatWire] frames, one [Connection] a peer.
 */
class ChatNearby(
    internal val selfId: String,
    private val link: ChatNearbyLink,
    private val attachments: ChatNearbyStore,
    private val roster: ChatNearbyRoster,
    internal val signer: SecureChannel.Signer,
    scope: CoroutineScope,
    internal val clock: TalkClock,
    private val liveSink: ChatNearbyLiveSink,
    private val blobStore: ChatNearbyBlobs,
    private val locks: ChatNearbyLocks,
    private val admitted: () -> Boolean,
    private val report: (String) -> Unit = {},
) {
    /** A child of the caller's scope; a failing connection never cancels the others. */
    internal val scope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))

    /** Which authority a write needs: link control (ping, pong, credit) only a live connection. */
    enum class Boundary { Idle, Connection }

    /** One open, authenticated link to [peerId]. */
    class Connection internal constructor(
        val peerId: String,
        val inbound: Boolean,
        val carrier: ChatCarrier,
        internal val channel: SecureChannel,
        openedMs: Long,
    ) {
        /**
         * Volatile, so workers on other threads see a close at once; only close and abortTransport
         * clear it, and authorize refuses any connection whose flag is cleared.
         */
        @Volatile var alive = true
            private set
        /**
         * Bounded at OUTBOX (64) encoded frames, so send suspends once the writer falls that far
         * behind; closing it makes later sends throw ClosedSendChannelException, which send
         * swallows.
         */
        internal val outbox = Channel<ByteArray>(OUTBOX)
        /**
         * Conflated: any number of trySend calls before the receiver wakes collapse into one
         * pending signal, so kicks never block and never pile up.
         */
        internal val scanKick = Channel<Unit>(Channel.CONFLATED)
        internal val ackKick = Channel<Unit>(Channel.CONFLATED)
        internal val mediaKick = Channel<Unit>(Channel.CONFLATED)
        internal val inventoryKick = Channel<Unit>(Channel.CONFLATED)
        internal val prefetchKick = Channel<Unit>(Channel.CONFLATED)
        /**
         * Both stamps start at the open time, so the watchdogs give a fresh connection a full
         * PING_TIMEOUT_MS (20 s); handle restamps them on each Pong and Ping.
         */
        @Volatile internal var lastPongMs = openedMs
        @Volatile internal var lastPeerPingMs = openedMs
        /** Ids offered (or asked for) on this connection, so a rescan does not repeat them. */
        internal val sent: MutableSet<String> = ConcurrentHashMap.newKeySet()
        /**
         * At most one picture download per connection; a new Blob header releases the earlier
         * reservation before replacing it.
         */
        @Volatile internal var incoming: Incoming? = null

        /**
         * A second call returns at once through the alive check. The outbox is closed before the
         * channel so no new frame is queued, and a failing channel.close is swallowed.
         */
        suspend fun close(why: String) {
            if (!alive) return
            alive = false
            outbox.close()
            runCatching { channel.close() }
        }

        /**
         * Unlike close, it skips the alive check, so it still runs after close, and it aborts the
         * channel rather than closing it; failures are swallowed.
         */
        suspend fun abortTransport() {
            alive = false
            outbox.close()
            runCatching { channel.abort() }
        }
    }

    /** A picture being received: its announced size and mime, and the reservation it is stored under. */
    internal class Incoming(val id: String, val mime: String, val size: Long, val token: String) {
        /**
         * Grows as Data frames arrive; handle appends only while the total stays within size, so
         * the buffer never exceeds the announced length.
         */
        val bytes = ByteArrayOutputStream()
    }

    // At most one entry per peer id; run inserts under connectionsGate, while poke and the loops
    // iterate without the lock and see a weakly consistent view.
    internal val connections = ConcurrentHashMap<String, Connection>()
    internal val connectionsGate = Mutex()
    // Observers read these flows; run adds the peer, its carrier and the active flag on each
    // registration.
    internal val _connectedPeers = MutableStateFlow<Set<String>>(emptySet())
    val connectedPeers: StateFlow<Set<String>> = _connectedPeers
    internal val _connectedCarriers = MutableStateFlow<Map<String, ChatCarrier>>(emptyMap())
    val connectedCarriers: StateFlow<Map<String, ChatCarrier>> = _connectedCarriers
    internal val _connectionActive = MutableStateFlow(false)
    val connectionActive: StateFlow<Boolean> = _connectionActive
    // Conflated wake-up for the dial loop; poke and the end of every dial send it, so the next
    // round need not wait the ten-second interval.
    internal val dialKick = Channel<Unit>(Channel.CONFLATED)
    // Device id to the clock time before which dialOnce skips it, set PARK_MS (15 s) ahead after a
    // failed open or handshake.
    private val parked = ConcurrentHashMap<String, Long>()
    // Devices with a dial in flight, handed to nextDial; an id is added before the dial coroutine
    // launches and removed in its finally.
    private val dialing: MutableSet<String> = ConcurrentHashMap.newKeySet()
    @Volatile internal var beforeCleanupForTest: ((String, Boolean) -> Unit)? = null
    internal val writeTimeoutMs = WRITE_TIMEOUT_MS

    // Each call launches another loop. It dials only while admitted, reports and survives any
    // failure other than cancellation, then waits up to DIAL_INTERVAL_MS for dialKick; a timeout
    // yields null, so both paths lead to the next round.
    fun start() {
        scope.launch {
            while (true) {
                if (admitted()) {
                    try { dialOnce() } catch (e: CancellationException) { throw e } catch (e: Exception) {
                        report("event=chat nearby dial failed ${e.javaClass.simpleName}")
                    }
                }
                withTimeoutOrNull(DIAL_INTERVAL_MS) { dialKick.receive() }
            }
        }
    }

    // Does not suspend: trySend on conflated channels never blocks, so this can be called from any
    // thread.
    fun poke(why: String) {
        dialKick.trySend(Unit)
        for (c in connections.values) {
            c.scanKick.trySend(Unit); c.inventoryKick.trySend(Unit); c.prefetchKick.trySend(Unit); c.mediaKick.trySend(Unit)
        }
    }

    /** Closes every connection; the mesh dials again once admitted. */
    suspend fun quiesce() {
        // The snapshot is taken under the gate but closing happens outside it, since close
        // suspends and run needs the same gate.
        val held = connectionsGate.withLock { connections.values.toList() }
        for (c in held) closeConnection(c, "quiesce")
    }

    // Both only wake every connection's media loop; mediaLoop rereads the store, so the id and
    // index are not needed.
    fun liveMessage(id: String) = kickMedia()
    fun liveChunk(id: String, idx: Int) = kickMedia()
    // Sends only when both the end JSON and its signature are stored; otherwise the launched
    // coroutine returns without sending.
    fun liveEnd(id: String) {
        scope.launch {
            val state = attachments.voiceState(id)
            val json = state.endJson ?: return@launch
            val sig = state.endSig ?: return@launch
            for (c in connections.values) send(c, ChatWire.End(json, sig))
        }
    }

    private fun kickMedia() { for (c in connections.values) c.mediaKick.trySend(Unit) }

    /** A stream a carrier accepted: answered with the signed handshake, then run as a connection. */
    suspend fun accept(stream: ByteStream, carrier: ChatCarrier) {
        // A handshake that exceeds HANDSHAKE_MS (10 s) yields null just like a failure, while
        // cancellation is rethrown so the caller's scope can still stop it.
        val channel = try {
            withTimeoutOrNull(HANDSHAKE_MS) {
                SecureChannel.acceptSigned(stream, selfId, { peer -> helloBlock(peer) }, signer, ChatWire.MAX_FRAME_BYTES)
            }
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            report("event=chat nearby accept failed ${e.javaClass.simpleName}")
            null
        }
        // Admission is checked again after the handshake, since it can change during those
        // seconds; a refused stream is aborted rather than closed.
        if (channel == null || !admitted()) {
            runCatching { stream.abort() }
            return
        }
        // An inbound connection is keyed by the peer id the handshake proved.
        run(Connection(channel.peerDeviceId, true, carrier, channel, clock.nowMs()))
    }

    /** The pinned key of member [peer] for the handshake; null for anyone else. */
    internal fun helloBlock(peer: String): ByteArray? =
        roster.identity(peer)?.let { runCatching { it.fromBase64() }.getOrNull() }

    private suspend fun dialOnce() {
        // Keyed by Ids.shortId because discovered endpoints carry only a short id; the own id is
        // dropped so the device never dials itself, and if two members share a short id,
        // associateBy keeps the last.
        val members = attachments.members().filter { it != selfId }.associateBy { Ids.shortId(it) }
        if (members.isEmpty()) return
        val now = clock.nowMs()
        // The peers already connected on each carrier, which nextDial receives separately for LAN,
        // BLE and Aware.
        val held = connections.values.groupBy({ it.carrier }, { it.peerId }).mapValues { it.value.toSet() }
        val candidates = link.discoverAll(DISCOVERY_MS).mapNotNull { e ->
            val device = members[e.shortId] ?: return@mapNotNull null
            // A parked device is skipped until now passes its park time; a missing entry counts as
            // 0, meaning not parked.
            if ((parked[device] ?: 0L) > now) return@mapNotNull null
            val source = when (e) {
                is ChatEndpoint.Lan -> ChatLanDialRule.Source.NSD
                is ChatEndpoint.Aware -> ChatLanDialRule.Source.AWARE
                is ChatEndpoint.Ble -> ChatLanDialRule.Source.BLE
            }
            ChatLanDialRule.Candidate(device, e, source)
        }
        // nextDial yields at most one dial per round; null ends the round without dialing.
        val dial = ChatLanDialRule.nextDial(
            selfId, candidates, held[ChatCarrier.LAN].orEmpty(), held[ChatCarrier.BLE].orEmpty(),
            dialing, held[ChatCarrier.AWARE].orEmpty(),
        ) ?: return
        // Marked before the launch, so a round that runs before this dial finishes sees it in
        // flight; the finally clears it even on failure or cancellation and kicks the loop to try
        // the next candidate at once.
        dialing += dial.deviceId
        scope.launch {
            try { dial(dial) } finally {
                dialing -= dial.deviceId
                dialKick.trySend(Unit)
            }
        }
    }

    private suspend fun dial(dial: ChatLanDialRule.Dial) {
        // A failure to open becomes null and falls through to parking, the same as a failed
        // handshake.
        val stream = try { link.openStream(dial.endpoint) } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
        val channel = stream?.let {
            try { withTimeoutOrNull(HANDSHAKE_MS) { establishOutbound(it, dial.deviceId) } } catch (e: CancellationException) { throw e } catch (e: Exception) {
                report("event=chat nearby handshake failed ${e.javaClass.simpleName}")
                null
            }
        }
        if (channel == null) {
            stream?.let { runCatching { it.abort() } }
            // parked is keyed by device alone, so the device is skipped on every carrier for 15 s;
            // the carrier appears only in the report.
            parkDial(dial.deviceId, dial.endpoint.carrier, clock.nowMs() + PARK_MS)
            return
        }
        // An outbound connection is keyed by the dialed member id, the one passed to
        // establishOutbound.
        run(Connection(dial.deviceId, false, dial.endpoint.carrier, channel, clock.nowMs()))
    }

    internal fun parkDial(peer: String, carrier: ChatCarrier, untilMs: Long) {
        parked[peer] = untilMs
        report("event=chat nearby parked peer=${Ids.shortId(peer)} carrier=$carrier")
    }

    /** Registers [c] (a better carrier replaces a held one, a worse one is closed) and runs it until it ends. */
    private suspend fun run(c: Connection) {
        // Decided under the gate, so two connections to one peer always see each other. The block
        // returns c itself to mean rejected, the previous holder to close, or null for a first
        // connection. Example: a live held connection and a newcomer whose carrier does not
        // supersede it give back c, and the newcomer closes as duplicate.
        val replaced = connectionsGate.withLock {
            val held = connections[c.peerId]
            // A dead held connection is replaced whatever its carrier.
            if (held != null && held.alive && !ChatLanDialRule.supersedes(c.carrier, held.carrier)) return@withLock c
            connections[c.peerId] = c
            _connectedPeers.update { it + c.peerId }
            _connectedCarriers.update { it + (c.peerId to c.carrier) }
            _connectionActive.value = true
            held
        }
        if (replaced === c) {
            c.close("duplicate")
            return
        }
        // The superseded connection is closed outside the gate, after the map already points at c,
        // so authorize refuses its writes.
        replaced?.close("superseded")
        refreshLocks()
        report("event=chat nearby connected peer=${Ids.shortId(c.peerId)} carrier=${c.carrier} inbound=${c.inbound}")
        // coroutineScope waits for all four workers, which are cancelled once superviseConnection
        // returns or throws; cleanup runs under NonCancellable so it completes even when the mesh
        // scope is cancelled.
        try {
            coroutineScope {
                val workers = listOf(
                    launch { heartbeatWorker(c) }, launch { inventoryWorker(c) },
                    launch { scanWorker(c) }, launch { writerWorker(c) },
                )
                try { superviseConnection(c) } catch (e: CancellationException) { throw e } catch (e: Exception) {
                    report("event=chat nearby read ended ${e.javaClass.simpleName}")
                } finally {
                    workers.forEach { it.cancel() }
                }
            }
        } finally {
            withContext(NonCancellable) { cleanupConnection(c) }
        }
    }

    internal fun refreshLocks() {
        // Holds the "chat" lock while any connection is registered and releases it when none is;
        // heartbeatLoop repeats this so the lock follows the map.
        if (connections.isEmpty()) locks.release("chat") else locks.hold("chat")
    }

    /** Runs one worker of [c]; its failure closes the connection instead of escaping. */
    internal suspend fun contained(c: Connection, name: String, block: suspend () -> Unit) {
        // Cancellation passes through so structured cancellation still works; any other failure
        // closes only this connection.
        try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) {
            report("event=chat nearby worker=$name failed ${e.javaClass.simpleName}")
            closeConnection(c, name)
        }
    }

    internal suspend fun closeConnection(c: Connection, why: String) = c.close(why)

    // True only for the registered, live connection of its peer, so a superseded one is refused;
    // Connection-level writes also need admission, Idle ones do not.
    internal fun authorize(c: Connection, boundary: Boundary): Boolean =
        c.alive && connections[c.peerId] === c && (boundary == Boundary.Idle || admitted())

    internal suspend fun abandonWrite(write: kotlinx.coroutines.Deferred<Boolean>, c: Connection) =
        chatNearbyWriteWithDeadlineAbort(write, c)

    internal suspend fun releaseIncoming(c: Connection) {
        // The field is cleared before the release, so a repeated call finds null and never
        // releases a token twice.
        val held = c.incoming ?: return
        c.incoming = null
        attachments.release(held.token)
    }

    private suspend fun send(c: Connection, frame: ChatWire.Frame) {
        // A closed outbox drops the frame silently, so callers need no check for a closing
        // connection.
        try { c.outbox.send(ChatWire.encode(frame)) } catch (_: ClosedSendChannelException) {}
    }

    // Decode failures propagate to the caller.
    internal suspend fun readFrame(c: Connection): ChatWire.Frame = ChatWire.decode(c.channel.receiveRaw())

    // ── workers ──

    internal suspend fun writerLoop(c: Connection) {
        // Ends when writeWithDeadline returns false, or when the outbox is closed and emptied.
        for (bytes in c.outbox) if (!writeWithDeadline(bytes, c)) return
    }

    internal suspend fun pingLoop(c: Connection) {
        // Pings every PING_MS (5 s); while the outbox is full, the send suspends and delays the
        // next ping.
        while (true) {
            send(c, ChatWire.Ping)
            delay(PING_MS)
        }
    }

    internal suspend fun pingWatchdog(c: Connection) {
        while (true) {
            delay(PING_MS)
            // Checked every 5 s against a 20 s limit, so a silent peer is closed 20 to 25 s after
            // its last pong. Example: last pong at 0, the check at 20 s sees 20, which is not
            // over, and the one at 25 s closes.
            if (clock.nowMs() - c.lastPongMs > PING_TIMEOUT_MS) return closeConnection(c, "pong_timeout")
        }
    }

    internal suspend fun peerPingWatchdog(c: Connection) {
        while (true) {
            delay(PING_MS)
            // Same timing applied to the peer's pings, guarding the other direction.
            if (clock.nowMs() - c.lastPeerPingMs > PING_TIMEOUT_MS) return closeConnection(c, "ping_timeout")
        }
    }

    /** Rescans, re-announces and re-fetches now and then, so nothing waits on a lost kick. */
    internal suspend fun heartbeatLoop(c: Connection) {
        while (true) {
            delay(HEARTBEAT_MS)
            c.scanKick.trySend(Unit); c.inventoryKick.trySend(Unit); c.prefetchKick.trySend(Unit); c.mediaKick.trySend(Unit)
            refreshLocks()
        }
    }

    /** Offers the peer every forwardable message of the channel it has not acked, oldest first. */
    internal suspend fun scanLoop(c: Connection) {
        while (true) {
            // Each pass starts at lanScanStart and pages by arrivalSeq, PAGE (100) rows at a time;
            // a short page ends the pass. Example: 250 rows give pages of 100, 100 and 50, and the
            // 50 ends it.
            var after = attachments.lanScanStart()
            while (true) {
                val page = attachments.messagesPage(after, PAGE)
                for (row in page) {
                    // Skips the peer's own rows, rows the store calls unforwardable, and ids
                    // already offered here; sent is never cleared in this loop, so each row is
                    // offered once per connection even if no ack comes.
                    if (row.sender == c.peerId || !attachments.forwardable(row) || row.id in c.sent) continue
                    if (attachments.hasAck(c.peerId, row.id)) continue
                    // Marked before sending, so no later pass offers it again.
                    c.sent += row.id
                    // Sent as a stored, not live, message with remaining 0; live rows go out
                    // through mediaLoop.
                    send(c, ChatWire.Msg(false, 0L, row.generation, row.envelope, row.sig))
                    if (row.kind == "voice") offerVoice(c, row.id)
                }
                if (page.size < PAGE) break
                after = page.last().arrivalSeq
            }
            c.awaitScanOrAck()
        }
    }

    /** Tells the peer, per author and key epoch, which seqs this device holds. */
    internal suspend fun inventoryLoop(c: Connection) {
        while (true) {
            // Only rows with a full-length hex epoch (two characters per byte), an author seq from
            // 1 to 0xFFFFFFFF and a device-id sender are summarized.
            val authors = attachments.messages()
                .filter { it.epoch.length == ChatWire.EPOCH_BYTES * 2 && it.authorSeq in 1..0xFFFF_FFFFL && ChatWire.isDeviceId(it.sender) }
                .groupBy { it.sender to it.epoch }
                .map { (key, rows) ->
                    val seqs = rows.map { it.authorSeq }.toSortedSet()
                    // Each author is summarized as low..high plus listed gaps. When the gaps
                    // exceed MAX_MISSING_PER_AUTHOR, high stops just before the first unlisted
                    // gap, so the range never claims a seq it lacks. Example, if the limit were 2:
                    // seqs 1, 2, 4, 6, 8 give gaps 3, 5, 7, missing 3, 5 and high 7 - 1 = 6.
                    val low = seqs.first()
                    val gaps = (low..seqs.last()).filter { it !in seqs }
                    val missing = gaps.take(ChatWire.MAX_MISSING_PER_AUTHOR)
                    val high = if (gaps.size > missing.size) gaps[missing.size] - 1 else seqs.last()
                    ChatWire.HaveAuthor(key.first, ChatWire.epochBytes(key.second), low, high, missing)
                }
            // Split into pages of MAX_HAVE_AUTHORS, with the first argument true on every page but
            // the last; with no authors, no Have is sent.
            val pages = authors.chunked(ChatWire.MAX_HAVE_AUTHORS)
            pages.forEachIndexed { i, page -> send(c, ChatWire.Have(i < pages.lastIndex, page)) }
            // Sends again only after an inventory kick, which heartbeatLoop supplies every 30 s.
            c.inventoryKick.receive()
        }
    }

    /** Asks the peer for pictures and voice this device lacks. */
    internal suspend fun prefetch(c: Connection) {
        while (true) {
            val start = attachments.lanScanStart()
            for (row in attachments.blobMessages(start, PAGE)) {
                val blob = row.blobId ?: continue
                // The blob: and voice: prefixes keep these ids apart from message ids in the
                // shared sent set; add returns false on a repeat, so each is asked for once per
                // connection.
                if (!blobStore.held(blob) && c.sent.add("blob:$blob")) send(c, ChatWire.GetBlob(blob))
            }
            for (row in attachments.incompleteVoices(start, PAGE)) {
                if (c.sent.add("voice:${row.id}")) send(c, ChatWire.GetVoice(row.id))
            }
            c.prefetchKick.receive()
        }
    }

    /** Sends live voice as it is recorded, with the time it has left to play. */
    internal suspend fun mediaLoop(c: Connection) {
        while (true) {
            // Waits first, so nothing is sent until a kick arrives.
            c.receiveMediaKick()
            val now = clock.nowMs()
            for (row in attachments.liveMessages(now, PAGE)) {
                if (row.sender == c.peerId || !c.sent.add("live:${row.id}")) continue
                send(c, ChatWire.Msg(true, remaining(row.liveUntilMs, now), row.generation, row.envelope, row.sig))
            }
            for (chunk in attachments.liveChunks(now, PAGE)) {
                if (!c.sent.add("live:${chunk.messageId}/${chunk.idx}")) continue
                send(c, chunkFrame(chunk, true, remaining(chunk.liveUntilMs, now)))
            }
        }
    }

    // Time left to play, clamped to 0..MAX_REMAINING_MS. Example: until 12_000 and now 10_000 give
    // 2_000; an until in the past or a null until gives 0.
    private fun remaining(until: Long?, now: Long) = ((until ?: now) - now).coerceIn(0L, ChatWire.MAX_REMAINING_MS)

    // A chunk is marked live only when time remains, and a non-live chunk always carries 0
    // remaining.
    private fun chunkFrame(chunk: ChatVoiceChunkRow, live: Boolean, remainingMs: Long) =
        ChatWire.Chunk(live && remainingMs > 0, if (live) remainingMs else 0L, chunk.messageId, chunk.idx, chunk.auCount, chunk.bytes, chunk.sig)

    private suspend fun offerVoice(c: Connection, id: String) {
        val state = attachments.voiceState(id)
        for (i in state.have) attachments.chunk(id, i)?.let { send(c, chunkFrame(it, false, 0L)) }
        if (state.endJson != null && state.endSig != null) send(c, ChatWire.End(state.endJson, state.endSig))
    }

    // ── frames from the peer ──

    internal suspend fun handle(c: Connection, frame: ChatWire.Frame) {
        // One timestamp per frame serves the ping stamps and the live deadlines.
        val now = clock.nowMs()
        when (frame) {
            is ChatWire.Ping -> { c.lastPeerPingMs = now; send(c, ChatWire.Pong) }
            is ChatWire.Pong -> c.lastPongMs = now
            is ChatWire.Msg -> receive(c, frame, now)
            is ChatWire.Ack -> { attachments.recordAck(c.peerId, frame.id); c.ackKick.trySend(Unit) }
            is ChatWire.Have -> adoptHave(c, frame)
            is ChatWire.Chunk -> attachments.putChunk(frame.id, frame.idx, frame.bytes, frame.sig, frame.auCount, if (frame.live) now + frame.remainingMs else null)
            is ChatWire.End -> runCatching { ChatEnvelope.decodeEnd(frame.json).id }.getOrNull()?.let { attachments.putEnd(it, frame.json, frame.sig) }
            is ChatWire.GetVoice -> if (attachments.message(frame.id) != null) offerVoice(c, frame.id)
            is ChatWire.GetBlob -> serveBlob(c, frame.id)
            is ChatWire.Blob -> {
                // Any unfinished download is released first. A size of zero or less reserves
                // nothing and leaves no download open, so the following Data frames are ignored.
                releaseIncoming(c)
                if (frame.size > 0) c.incoming = Incoming(frame.id, frame.mime, frame.size, attachments.reserve(frame.size, "nearby"))
            }
            is ChatWire.Data -> c.incoming?.let { held ->
                if (held.bytes.size() + frame.bytes.size <= held.size) held.bytes.write(frame.bytes) else releaseIncoming(c)
            }
            is ChatWire.BlobEnd -> finishBlob(c)
            is ChatWire.Bye -> closeConnection(c, "bye")
            is ChatWire.Refused -> report("event=chat nearby refused code=${frame.code}")
            else -> Unit
        }
    }

    /** Stores a peer's message once its envelope checks out and its author's signature holds, then acks it. */
    private suspend fun receive(c: Connection, m: ChatWire.Msg, now: Long) {
        // Checks run in order: decodable, valid envelope, the currently selected group, then a
        // known member key whose signature verifies; any failure drops the frame without an ack.
        val e = runCatching { ChatEnvelope.decodeEnvelope(m.json) }.getOrNull()
        if (e == null || ChatEnvelope.validateEnvelope(e) != null) return report("event=chat nearby message refused rule=envelope")
        // A message for another group, or for any group while nothing is selected, is dropped
        // without a report.
        if (attachments.selection()?.groupId != e.group) return
        val key = helloBlock(e.from)
        if (key == null || !runCatching { ChatEnvelope.verifyEnvelope(key, m.json, m.sig) }.getOrDefault(false)) {
            return report("event=chat nearby message unattested id=${e.id}")
        }
        // A live flag with no time left is stored as not live.
        val live = m.live && m.remainingMs > 0
        val stored = attachments.insert(
            ChatStore.Insert(
                id = e.id, groupId = e.group, sender = e.from, epoch = e.epoch, authorSeq = e.seq, kind = e.kind,
                sentAtMs = e.sentAtMs, envelope = m.json, sig = m.sig, generation = m.generation, live = live,
                liveUntilMs = if (live) now + m.remainingMs else null, blobId = e.blob?.id, via = c.carrier.name.lowercase(),
            ),
        )
        // New and duplicate rows are both acked, so a peer that missed an earlier ack stops
        // offering the row; any other outcome gets no ack.
        if (stored != ChatStore.Stored.NEW && stored != ChatStore.Stored.DUPLICATE) return
        attachments.recordAck(c.peerId, e.id)
        send(c, ChatWire.Ack(e.id))
        // Only a new row reaches the live sink, the relay kicks and the picture prefetch.
        if (stored != ChatStore.Stored.NEW) return
        if (live) liveSink.live(e.id)
        // Relayed on: every other peer's scan sees the new row.
        for (other in connections.values) if (other !== c) other.scanKick.trySend(Unit)
        if (e.blob != null) c.prefetchKick.trySend(Unit)
    }

    /** Marks as acked what the peer says it holds, so the scan stops offering it. */
    private suspend fun adoptHave(c: Connection, have: ChatWire.Have) {
        // Each announced author is compared against every stored message, so the cost grows with
        // authors times rows; a row counts as held when sender and epoch match and its seq lies in
        // low..high outside missing.
        val rows = attachments.messages()
        for (a in have.authors) {
            val epoch = ChatWire.epochHex(a.epoch)
            for (row in rows) {
                if (row.sender == a.from && row.epoch == epoch && row.authorSeq in a.low..a.high && row.authorSeq !in a.missing) {
                    attachments.recordAck(c.peerId, row.id)
                }
            }
        }
        // Wakes any wait on acks so the new records take effect without waiting for the next kick.
        c.ackKick.trySend(Unit)
    }

    private suspend fun serveBlob(c: Connection, id: String) {
        // An unknown id is answered with Refused("missing") instead of a header.
        val held = blobStore.read(id) ?: return send(c, ChatWire.Refused("missing"))
        send(c, ChatWire.Blob(id, held.bytes.size.toLong(), held.mime))
        var at = 0
        // Cut into Data frames of at most MAX_DATA_BYTES, each waiting for outbox space, so a
        // large picture streams at the writer's pace; an empty blob sends only the header and
        // BlobEnd.
        while (at < held.bytes.size) {
            val end = minOf(held.bytes.size, at + ChatWire.MAX_DATA_BYTES)
            send(c, ChatWire.Data(held.bytes.copyOfRange(at, end)))
            at = end
        }
        send(c, ChatWire.BlobEnd)
    }

    private suspend fun finishBlob(c: Connection) {
        val held = c.incoming ?: return
        c.incoming = null
        val bytes = held.bytes.toByteArray()
        // The blob store releases the token itself once it is handed one.
        if (bytes.size.toLong() == held.size) blobStore.store(held.id, held.mime, bytes, held.token) else attachments.release(held.token)
    }

    companion object {
        /**
         * Times are in milliseconds of the clock and delay; PAGE bounds each store query and
         * OUTBOX the frame queue of each connection.
         */
        private const val OUTBOX = 64
        private const val PAGE = 100
        private const val DIAL_INTERVAL_MS = 10_000L
        private const val DISCOVERY_MS = 3_000L
        private const val HANDSHAKE_MS = 10_000L
        private const val PARK_MS = 15_000L
        private const val WRITE_TIMEOUT_MS = 10_000L
        private const val PING_MS = 5_000L
        private const val PING_TIMEOUT_MS = 20_000L
        private const val HEARTBEAT_MS = 30_000L
    }
}
