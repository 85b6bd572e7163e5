/*
 * Connects a chat mesh to nearby radio carriers and decides when those carriers run. Changes to
 * wanted, suppression or the roster each post a conflated signal, and one coroutine re-reads
 * admitted() under lifecycleGate, starts or stops the carrier, then pokes the mesh. Incoming
 * streams go through accept, which closes them while suppressed instead of handing them to the
 * mesh. The mesh answers peer lookups through a roster backed by store affiliations. stop() marks
 * the adapter closed and cancels its job, whose loop then stops the carrier.
 */
package video.pose.app.chat

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.core.transfer.ByteStream
import video.pose.core.transfer.SecureChannel

/**
 * 채팅의 인접 surface를 BLE+LAN(+Wi-Fi Aware) 캐리어와 [ChatNearby]로 묶는다.
 *
 * [wanted]가 거짓이거나 차단([suppressed])이 켜지면 캐리어를 멈추고, 차단 중에 들어온
 * 스트림은 메시에 넘기지 않는다.
 */
class ChatNearbyAdapter(
    context: Context,
    private val selfId: String,
    private val store: ChatStore,
    private val sync: ChatSync,
    selfKey: String,
    signer: SecureChannel.Signer,
    liveSink: ChatNearbyLiveSink,
    parent: CoroutineScope,
    clock: TalkClock = SystemTalkClock,
    private val report: (String) -> Unit = {},
    carrierFactory: ((CoroutineScope, () -> Boolean, (ByteStream, ChatCarrier) -> Unit) -> Carrier)? = null,
    private val suppressed: StateFlow<Boolean> = MutableStateFlow(false)
) : ChatNearbyPort {

    // 인접 캐리어의 공통 계약이다.
    interface Carrier : ChatNearbyLink {
        fun start()
        suspend fun stop()
        fun poke(why: String)

        /** 연결된 캐리어 구성이 바뀌었을 때 불린다. */
        fun carriersChanged() {}
    }

    // stop 이후에는 어떤 요청도 받지 않는다.
    @Volatile
    private var closed = false

    // 서비스가 원하는 접속 여부로, [admitted]의 재료다.
    @Volatile
    private var wanted = false
    // A child of the parent's job, so cancelling it in stop() ends every adapter coroutine without
    // cancelling the parent, and one failing child does not cancel its siblings.
    private val job = SupervisorJob(parent.coroutineContext[Job])
    private val scope = CoroutineScope(parent.coroutineContext + job + Dispatchers.IO)

    // 생명주기 재평가 신호. CONFLATED라 재료는 항상 쓰는 시점에 새로 읽고, 신호는 "다시 읽어라"로만 쓴다.
    private val changes = Channel<Unit>(Channel.CONFLATED)
    // Keeps carrier start and stop from the signal loop and standDown() from interleaving.
    private val lifecycleGate = Mutex()

    // 팩토리가 없으면 LAN, BLE, Wi-Fi Aware를 묶은 기본 조합을 쓴다.
    private val carrier: Carrier = carrierFactory?.invoke(scope, ::admitted, ::accept) ?: run {
        val lan = ChatLan(context, scope, selfId, { accept(it, ChatCarrier.LAN) }, ::admitted, report)
        val ble = ChatBle(
            context,
            scope,
            selfId,
            { accept(it, ChatCarrier.BLE) },
            ::admitted,
            report,
        )
        // mesh is assigned after carrier, so the lambdas that read or poke mesh must not be
        // invoked until construction has finished.
        val aware = ChatAware(
            context,
            scope,
            selfId,
            { accept(it, ChatCarrier.AWARE) },
            ::admitted,
            { store.selection()?.groupId },
            { sync.roster.keys },
            ::awareNeeded,
            { mesh.connectedCarriers.value.values.any { it == ChatCarrier.AWARE } },
            // 회복 행동은 메시 쪽이고, 어댑터는 그 메시로 안내만 한다.
            { mesh.poke("aware") },
            report,
        )
        CompositeCarrier(LanCarrier(lan), ble, report, aware)
    }

    // Each lookup scans store.affiliations() and takes the first entry for the peer. invite also
    // needs grant.issue != 0, issued needs a non-empty invite, and epoch throws ChatApprovalNeeded
    // when the peer has no affiliation.
    private val roster = object : ChatNearbyRoster {
        override fun identity(peerId: String): String? =
            store.affiliations().firstOrNull { it.peerId == peerId }?.identity
        override fun invite(peerId: String): String? =
            store.affiliations().firstOrNull { it.peerId == peerId && it.grant.issue != 0L }?.grant?.invite
        override fun epoch(peerId: String): Int =
            store.affiliations().firstOrNull { it.peerId == peerId }?.grant?.epoch
                ?: throw ChatApprovalNeeded()
        override fun requester(peerId: String): String? =
            store.affiliations().firstOrNull { it.peerId == peerId }?.grant?.requester
        override fun issued(peerId: String): Pair<String, Int>? =
            store.affiliations().firstOrNull { it.peerId == peerId && it.grant.invite.isNotEmpty() }
                ?.let { it.grant.invite to it.grant.epoch }
        override fun revoke(identity: String) = sync.revoke(identity)
    }

    internal val mesh = ChatNearby(
        selfId = selfId,
        link = carrier,
        attachments = ChatStoreNearby(store),
        roster = roster,
        signer = signer,
        scope = scope,
        clock = clock,
        liveSink = liveSink,
        blobStore = StoreNearbyBlobs(store),
        locks = ChatNearbyLocks.NONE,
        admitted = ::admitted,
        report = report,
    )

    init {
        // Cleared in stop(), so roster changes stop producing signals after the adapter closes.
        sync.rosterChanged = {
            changes.trySend(Unit)
            poke("roster")
        }
        mesh.start()
        // 신호마다 캐리어를 시작하거나 멈춘다. 루프가 끝나면 캐리어를 멈춘다.
        scope.launch {
            try {
                // The channel is never closed here, so this loop only ends when job is cancelled.
                // The finally block then needs NonCancellable because the coroutine is already
                // cancelled and carrier.stop() suspends.
                for (signal in changes) {
                    lifecycleGate.withLock {
                        // A failing start or stop is only reported, so the loop survives and
                        // evaluates again on the next signal.
                        runCatching {
                            if (admitted()) carrier.start() else carrier.stop()
                        }.onFailure {
                            report("event=chat lan lifecycle failed ${it.javaClass.simpleName}")
                        }
                    }
                    mesh.poke("wanted")
                }
            } finally {
                withContext(NonCancellable) { carrier.stop() }
            }
        }
        // A StateFlow collector first receives the current value. drop(1) skips it, so only later
        // flips post a signal.
        scope.launch { suppressed.drop(1).collect { changes.trySend(Unit) } }
        // drop(1) skips the current map, so carriersChanged runs only on real changes.
        scope.launch { mesh.connectedCarriers.drop(1).collect { carrier.carriersChanged() } }
        scope.launch { store.arrivals.collect { poke("arrival") } }
    }

    override val connectionActive: StateFlow<Boolean>
        get() = mesh.connectionActive
    override val connectedPeers: StateFlow<Set<String>>
        get() = mesh.connectedPeers
    override val connectedCarriers: StateFlow<Map<String, ChatCarrier>>
        get() = mesh.connectedCarriers

    // Example: wanted is true, the adapter is open and not suppressed, and the roster holds selfId
    // and "b", so the result is true. With only selfId in the roster, alone() is true and the
    // carrier stops.
    private fun admitted(): Boolean =
        wanted && !closed && !suppressed.value && !alone()
    // all() is true for an empty roster, so an empty roster counts as alone as well.
    private fun alone() = sync.roster.keys.all { it == selfId }

    /** 로스터에 LAN으로 연결되지 않은 다른 멤버가 있으면 Wi-Fi Aware가 필요하다. */
    private fun awareNeeded(): Boolean {
        val carriers = mesh.connectedCarriers.value
        // Example: the roster is {self, a, b} and carriers is {a: LAN}. carriers[b] is null, not
        // LAN, so Aware is needed.
        return sync.roster.keys.any { it != selfId && carriers[it] != ChatCarrier.LAN }
    }

    // 차단 중이면 스트림을 메시에 넘기지 않는다.
    private fun accept(stream: ByteStream, carrier: ChatCarrier) {
        if (suppressed.value) {
            // accept is not suspending, so the stream is closed in a new coroutine.
            scope.launch { stream.close() }
            return
        }
        scope.launch { mesh.accept(stream, carrier) }
    }

    override fun setWanted(wanted: Boolean) {
        if (closed) return
        this.wanted = wanted
        // A CONFLATED channel never rejects trySend for capacity, and several quick calls can
        // merge into one evaluation.
        changes.trySend(Unit)
    }

    /** 캐리어를 먼저 멈추고, 그 다음 메시를 정리한다. */
    override suspend fun standDown() {
        // closed stays false, so a later setWanted(true) can start the carrier again.
        if (closed) return
        wanted = false
        // 실패는 보고만 한다: 예외가 번지면 뒤따르는 mesh.quiesce()가 건너뛰어진다.
        lifecycleGate.withLock {
            runCatching { carrier.stop() }.onFailure {
                report("event=chat lan lifecycle failed ${it.javaClass.simpleName}")
            }
        }
        // A quiesce failure is dropped silently so the final poke still runs.
        runCatching { mesh.quiesce() }
        mesh.poke("stand-down")
    }

    override fun poke(why: String) {
        if (closed) return
        carrier.poke(why)
        mesh.poke(why)
    }

    override fun liveMessage(id: String) = mesh.liveMessage(id)
    override fun liveChunk(id: String, idx: Int) = mesh.liveChunk(id, idx)
    override fun liveEnd(id: String) = mesh.liveEnd(id)

    override suspend fun stop() {
        // Set first so setWanted, poke and standDown return early from now on.
        closed = true
        wanted = false
        sync.rosterChanged = null
        withContext(NonCancellable) {
            job.cancelAndJoin()
        }
    }
}
