package video.pose.app.lab.aware

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.core.crypto.Crypto
import video.pose.core.transfer.SecureChannel

/**
 * Runs one lab command over the radio: per iteration it attaches, starts discovery, confirms the
 * peer by follow-up messages, requests the data path, connects TCP, opens the secure channel and
 * then pings (acquire, recover) or pulls DATA (transfer). Every radio callback arrives as an
 * [Event] on [events]; events of torn-down sessions are stale and dropped.
 */
internal class AwareLabEngine(
    private val radio: LabRadio,
    private val sockets: LabSockets,
    private val ledger: LabLedger,
    private val gate: AttachGate,
    private val sink: LabSink,
    private val nowMs: () -> Long,
) {
    /** What one iteration's body needs. */
    class Info(val params: LabParams)

    sealed class Event(val generation: Long) {
        class Attached(g: Long, val ticket: AttachGate.Ticket, val session: LabAttachSession) : Event(g)
        class AttachFailed(g: Long, val ticket: AttachGate.Ticket) : Event(g)
        class Started(g: Long, val session: LabDiscoverySession) : Event(g)
        class Discovered(g: Long, val peer: LabPeer, val ssi: ByteArray) : Event(g)
        class Message(g: Long, val peer: LabPeer, val bytes: ByteArray) : Event(g)
        class SendResult(g: Long, val messageId: Int, val delivered: Boolean) : Event(g)
        class Ended(g: Long, val reason: String) : Event(g)
        class Available(g: Long, val network: LabNetwork) : Event(g)
        class Address(g: Long, val address: PeerAddress) : Event(g)
    }

    internal val events = Channel<Event>(Channel.UNLIMITED)
    internal lateinit var keys: LabKeys
    internal lateinit var runId: String
    private lateinit var params: LabParams

    // Attach and discovery events carry the generation of their session, network events that of
    // their request; a new session or request makes the older ones' events stale.
    @Volatile private var attachGeneration = 0L
    @Volatile private var networkGeneration = 0L
    private var generations = 0L
    private val messageIds = java.util.concurrent.atomic.AtomicInteger()

    private var attach: LabAttachSession? = null
    private var discovery: LabDiscoverySession? = null
    private var peer: LabPeer? = null
    private var server: LabServer? = null
    private val kept = OwnedSet()

    suspend fun run(params: LabParams, keys: LabKeys, runId: String) {
        this.params = params
        this.keys = keys
        this.runId = runId
        val role = checkNotNull(params.role)
        if (!radio.available()) throw LabFailure("aware-unavailable")
        if (params.instant && !radio.instantSupported()) throw LabFailure("instant-unsupported")
        gate.newCommand()
        val unwatch = radio.watchAvailability { up -> if (!up) events.trySend(Event.Ended(ANY, "aware-unavailable")) }
        emit("command_started", "role" to role.wire, "n" to params.n, "keys" to keys.source)
        var ok = 0
        var failedInARow = 0
        try {
            if (role == LabRole.PUBLISH) {
                val listening = sockets.listen()
                server = listening
                kept.add(ledger.open(Res.SERVER_SOCKET) { listening.close() })
            }
            for (i in 0 until params.n) {
                if (i > 0) delay(params.spacingMs)
                val failure = iteration(role, i)
                if (failure == null) {
                    ok++
                    failedInARow = 0
                } else if (++failedInARow >= params.maxFail) {
                    throw LabFailure("max-fail", "$failedInARow failed in a row; last ${failure.reason}")
                }
            }
        } finally {
            unwatch()
            kept.close()
            emit("command_finished", "ok" to ok, "iterations" to params.n, *ledger.snapshot().toList().toTypedArray())
        }
    }

    /** One iteration; null when it succeeded, else its failure (already emitted). */
    private suspend fun iteration(role: LabRole, i: Int): LabFailure? {
        val timeline = PhaseTimeline(nowMs)
        val owned = OwnedSet()
        timeline.mark(Phase.REQUEST)
        return try {
            val session = attach ?: attachSession().also { if (params.keep == Keep.NONE) owned.add(it.second) else kept.add(it.second) }.first
            attach = session
            timeline.mark(Phase.ATTACH)
            val (found, disc) = discover(role, session, owned)
            if (role == LabRole.SUBSCRIBE) timeline.mark(Phase.DISCOVERY_MATCH)
            confirm(role, found, disc, timeline)
            timeline.mark(Phase.FOLLOWUP_CONFIRMED)
            val socket = connect(role, found, disc, owned, timeline)
            timeline.mark(Phase.TCP_CONNECTED)
            val channel = watched(this, owned) {
                if (role == LabRole.PUBLISH) publisherChannel(socket) else subscriberChannel(socket)
            }
            timeline.mark(Phase.FINISHED)
            try {
                watched(this, owned) { iterationStep(role, channel, i, Info(params), timeline) }
            } finally {
                runCatching { channel.close() }
            }
            emit("iteration", "i" to i, "ok" to true, *marks(timeline))
            null
        } catch (failure: LabFailure) {
            emit("iteration", "i" to i, "ok" to false, "reason" to failure.reason, "detail" to failure.detail, *marks(timeline))
            forget()
            failure
        } finally {
            owned.close()
            // Events of the released request, and of a discovery that is not kept, are stale now.
            networkGeneration = ++generations
            when (params.keep) {
                Keep.NONE -> forget()
                Keep.ATTACH -> {
                    discovery = null
                    peer = null
                    attachGeneration = ++generations
                }
                Keep.DISCOVERY -> Unit
            }
        }
    }

    /** Drops the kept sessions after a failure or when nothing is kept. */
    private fun forget() {
        if (params.keep != Keep.NONE && attach != null) {
            kept.release(Res.DISCOVERY_SESSION)
            kept.release(Res.ATTACH_SESSION)
        }
        attach = null
        discovery = null
        peer = null
        attachGeneration = ++generations
    }

    private suspend fun attachSession(): Pair<LabAttachSession, LabLedger.Owned> {
        val ticket = when (val decision = gate.tryBegin()) {
            is AttachGate.Decision.Refused -> throw LabFailure(decision.reason, "retry in ${decision.retryInMs} ms")
            is AttachGate.Decision.Granted -> decision.ticket
        }
        val generation = ++generations
        attachGeneration = generation
        radio.attach(object : AttachListener {
            override fun onAttached(session: LabAttachSession) {
                events.trySend(Event.Attached(generation, ticket, session))
            }

            override fun onAttachFailed() {
                events.trySend(Event.AttachFailed(generation, ticket))
            }
        })
        val attached = within {
            await { ev ->
                when (ev) {
                    is Event.Attached -> ev.session.also { gate.succeeded(ticket) }
                    is Event.AttachFailed -> {
                        gate.failed(ticket)
                        throw LabFailure("attach-failed")
                    }
                    else -> null
                }
            }
        } ?: run {
            gate.timedOut(ticket)
            throw LabFailure("timeout", "attach")
        }
        return attached to ledger.open(Res.ATTACH_SESSION) { attached.close() }
    }

    private fun listener(generation: Long) = object : DiscoveryListener {
        override fun onStarted(session: LabDiscoverySession) { events.trySend(Event.Started(generation, session)) }
        override fun onDiscovered(peer: LabPeer, ssi: ByteArray) { events.trySend(Event.Discovered(generation, peer, ssi)) }
        override fun onMessage(peer: LabPeer, message: ByteArray) { events.trySend(Event.Message(generation, peer, message)) }
        override fun onSendResult(messageId: Int, delivered: Boolean) { events.trySend(Event.SendResult(generation, messageId, delivered)) }
        override fun onTerminated() { events.trySend(Event.Ended(generation, "discovery-terminated")) }
        override fun onConfigFailed() { events.trySend(Event.Ended(generation, "discovery-config-failed")) }
    }

    /** Starts (or reuses) discovery; the subscriber waits for the publisher's advert. */
    private suspend fun discover(role: LabRole, session: LabAttachSession, owned: OwnedSet): Pair<LabPeer?, LabDiscoverySession> {
        val disc = discovery ?: run {
            val generation = ++generations
            attachGeneration = generation
            if (role == LabRole.PUBLISH) {
                val port = checkNotNull(server).port
                session.publish(SERVICE, byteArrayOf((port shr 8).toByte(), port.toByte()), params.instant, params.instantBand, listener(generation))
            } else {
                session.subscribe(SERVICE, params.instant, params.instantBand, listener(generation))
            }
            val started = within { await { ev -> (ev as? Event.Started)?.session } }
                ?: throw LabFailure("timeout", "discovery")
            val record = ledger.open(Res.DISCOVERY_SESSION) { started.close() }
            if (params.keep == Keep.DISCOVERY) kept.add(record) else owned.add(record)
            started.also { discovery = it }
        }
        if (role == LabRole.PUBLISH || peer != null) return peer to disc
        val (found, ssi) = within {
            await { ev -> (ev as? Event.Discovered)?.takeIf { it.ssi.size == 2 }?.let { it.peer to it.ssi } }
        } ?: throw LabFailure("timeout", "discovery_match")
        peer = found
        publisherPort = ((ssi[0].toInt() and 0xff) shl 8) or (ssi[1].toInt() and 0xff)
        return found to disc
    }

    private var publisherPort = 0

    /** FIN1 from the subscriber, FIN2 with the same nonce back from the publisher. */
    private suspend fun confirm(role: LabRole, found: LabPeer?, disc: LabDiscoverySession, timeline: PhaseTimeline) {
        if (role == LabRole.SUBSCRIBE) {
            val nonce = Crypto.randomBytes(LabWire.NONCE_BYTES)
            disc.send(checkNotNull(found), messageIds.incrementAndGet(), LabWire.fin1(nonce))
            within {
                await { ev -> (ev as? Event.Message)?.takeIf { LabWire.nonce(it.bytes, LabWire.FIN2)?.contentEquals(nonce) == true } }
            } ?: throw LabFailure("timeout", "followup")
        } else {
            val fin1 = withTimeoutOrNull(params.idleMs) {
                await { ev -> (ev as? Event.Message)?.takeIf { LabWire.nonce(it.bytes, LabWire.FIN1) != null } }
            } ?: throw LabFailure("idle", "no subscriber within ${params.idleMs} ms")
            peer = fin1.peer
            timeline.mark(Phase.DISCOVERY_MATCH)
            val id = messageIds.incrementAndGet()
            disc.send(fin1.peer, id, LabWire.fin2(checkNotNull(LabWire.nonce(fin1.bytes, LabWire.FIN1))))
            val delivered = within { await { ev -> (ev as? Event.SendResult)?.takeIf { it.messageId == id }?.delivered } }
            if (delivered != true) throw LabFailure("followup-not-delivered")
        }
    }

    /** Requests the data path to the confirmed peer and opens the TCP connection over it. */
    private suspend fun connect(role: LabRole, found: LabPeer?, disc: LabDiscoverySession, owned: OwnedSet, timeline: PhaseTimeline): LabSocket {
        val generation = ++generations
        networkGeneration = generation
        val request = disc.requestNetwork(checkNotNull(peer ?: found), params.deadlineMs.toInt(), object : NetworkListener {
            override fun onAvailable(network: LabNetwork) { events.trySend(Event.Available(generation, network)) }
            override fun onLost() { events.trySend(Event.Ended(generation, "network-lost")) }
            override fun onUnavailable() { events.trySend(Event.Ended(generation, "network-unavailable")) }
            override fun onPeerAddress(address: PeerAddress) { events.trySend(Event.Address(generation, address)) }
        })
        owned.add(ledger.open(Res.NETWORK_REQUEST) { request.release() })
        var network: LabNetwork? = null
        var address: PeerAddress? = null
        within {
            await { ev ->
                when (ev) {
                    is Event.Available -> { if (network == null) timeline.mark(Phase.NETWORK_AVAILABLE); network = ev.network }
                    is Event.Address -> address = ev.address
                    else -> return@await null
                }
                if (network != null && address != null) Unit else null
            }
        } ?: throw LabFailure("timeout", if (network == null) "network" else "peer_ipv6")
        timeline.mark(Phase.PEER_IPV6)
        val socket = within {
            if (role == LabRole.SUBSCRIBE) checkNotNull(network).connect(checkNotNull(address), publisherPort, params.deadlineMs.toInt())
            else checkNotNull(server).accept()
        } ?: throw LabFailure("timeout", "tcp")
        owned.add(ledger.open(Res.SOCKET) { socket.close() })
        return socket
    }

    /** The subscriber's side of an iteration: PING/PONG (and a held link for recover) or a pulled transfer. */
    internal suspend fun subscriberBody(channel: SecureChannel, i: Int, info: Info) {
        val p = info.params
        if (p.command == LabCommand.TRANSFER) {
            val paced = p.pattern == Pattern.PACED
            channel.sendRaw(LabWire.pull(LabWire.Pull(0, if (paced) p.partBytes else p.frameBytes,
                if (paced) p.partMs else 0, p.durationS * 1000L)))
            val meter = GoodputMeter(nowMs).apply { start() }
            var frames = 0
            var bytes = 0L
            while (true) {
                val frame = channel.receiveRaw()
                when (LabWire.type(frame)) {
                    LabWire.DATA -> {
                        val data = LabWire.verifyData(frame) ?: throw LabFailure("bad-data", "frame ${frames + 1}")
                        frames++
                        bytes += data.payloadBytes
                        meter.add(data.payloadBytes)
                    }
                    LabWire.END -> {
                        val sent = LabWire.totals(frame, LabWire.END) ?: throw LabFailure("bad-end")
                        val mine = LabWire.Totals(frames, bytes)
                        channel.sendRaw(LabWire.verified(mine))
                        channel.sendRaw(LabWire.bye())
                        emit("transfer", "i" to i, "match" to (sent == mine), "frames" to frames, *meter.summary().toList().toTypedArray())
                        if (sent != mine) throw LabFailure("totals-mismatch", "sent $sent got $mine")
                        return
                    }
                    else -> throw LabFailure("unexpected-frame", "type ${LabWire.type(frame)}")
                }
            }
        }
        ping(channel)
        // Recover holds the link for hold_ms, pinging each second, before it is torn down.
        val until = nowMs() + p.holdMs
        while (nowMs() < until) {
            delay(minOf(1_000L, until - nowMs()))
            ping(channel)
        }
        channel.sendRaw(LabWire.bye())
    }

    private suspend fun ping(channel: SecureChannel) {
        val nonce = Crypto.randomBytes(LabWire.NONCE_BYTES)
        channel.sendRaw(LabWire.ping(nonce))
        if (LabWire.nonce(channel.receiveRaw(), LabWire.PONG)?.contentEquals(nonce) != true) throw LabFailure("bad-pong")
    }

    /** The publisher's side: answers pings and pulls until BYE. */
    internal suspend fun serve(channel: SecureChannel, timeline: PhaseTimeline, i: Int, info: Info) {
        var first = true
        while (true) {
            val frame = channel.receiveRaw()
            if (first) timeline.mark(Phase.FIRST_VERIFIED_BYTES)
            first = false
            when (LabWire.type(frame)) {
                LabWire.PING -> channel.sendRaw(LabWire.pong(checkNotNull(LabWire.nonce(frame, LabWire.PING))))
                LabWire.PULL -> {
                    val pull = LabWire.decodePull(frame) ?: throw LabFailure("bad-pull")
                    val sent = send(channel, pull)
                    channel.sendRaw(LabWire.end(sent))
                    val verified = LabWire.totals(channel.receiveRaw(), LabWire.VERIFIED) ?: throw LabFailure("bad-verified")
                    emit("served", "i" to i, "match" to (verified == sent), "frames" to sent.frames, "bytes" to sent.bytes,
                        "pattern" to info.params.pattern.wire)
                }
                LabWire.BYE -> return
                else -> throw LabFailure("unexpected-frame", "type ${LabWire.type(frame)}")
            }
        }
    }

    private suspend fun send(channel: SecureChannel, pull: LabWire.Pull): LabWire.Totals {
        val started = nowMs()
        val full = LabWire.payload(pull.frameBytes)
        var seq = 0
        var bytes = 0L
        while ((pull.frames == 0 || seq < pull.frames) && (pull.durationMs == 0L || nowMs() - started < pull.durationMs)) {
            val scheduled = seq * pull.intervalMs
            if (pull.intervalMs > 0) delay((started + scheduled - nowMs()).coerceAtLeast(0))
            val payload = if (seq == 0 && pull.intervalMs == 0) full.copyOf(minOf(LabWire.FIRST_FRAME_BYTES, full.size)) else full
            channel.sendRaw(LabWire.data(seq, scheduled, payload))
            seq++
            bytes += payload.size
        }
        return LabWire.Totals(seq, bytes)
    }

    internal fun stale(ev: Event): Boolean =
        ev.generation != ANY && ev.generation != attachGeneration && ev.generation != networkGeneration

    /** An event nobody waited for: an ending fails the current step, anything else is dropped. */
    internal fun absorb(ev: Event) {
        if (ev is Event.Ended) throw LabFailure(ev.reason)
        if (ev is Event.Attached) {
            // A session from a superseded attach is closed; its ticket may already be settled.
            gate.lateCallback(ev.ticket)
            ev.session.close()
        }
    }

    /** Takes events until [pick] answers one; stale events are dropped, others absorbed. */
    internal suspend fun <T> await(pick: (Event) -> T?): T {
        while (true) {
            val ev = events.receive()
            if (stale(ev)) {
                if (ev is Event.Attached) absorb(ev)
                continue
            }
            pick(ev)?.let { return it }
            absorb(ev)
        }
    }

    private suspend fun <T> within(block: suspend () -> T): T? =
        withTimeoutOrNull(params.deadlineMs) { block() }

    private fun marks(timeline: PhaseTimeline): Array<Pair<String, Any?>> =
        timeline.all.map { "${it.phase.wire}_ms" to it.sinceRequestMs }.toTypedArray()

    private fun emit(event: String, vararg fields: Pair<String, Any?>) =
        sink.emit(AwareLab.line(event, runId, params, "role" to params.role?.wire, *fields))

    companion object {
        const val SERVICE = "posevideo_lab"

        /** The generation of events that are never stale (radio availability). */
        private const val ANY = -1L
    }
}
