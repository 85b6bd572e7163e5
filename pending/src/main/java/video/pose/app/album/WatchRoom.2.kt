package video.pose.app.album

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WatchRoom(
    private val remote: WatchRemote,
    private val scope: CoroutineScope,
    private val cleanup: CoroutineScope,
    private val quiet: () -> Boolean,
    private val lifetime: () -> WatchLifetime?,
    private val onMarks: () -> Unit = {},
    private val localClock: () -> Long = System::currentTimeMillis,
    private val waitMs: Long = WAIT_MS,
    private val backoffStartMs: Long = BACKOFF_START_MS,
    private val backoffMaxMs: Long = BACKOFF_MAX_MS,
    private val resampleMs: Long = RESAMPLE_MS,
    private val report: (String) -> Unit = {}
) {
    private val state = MutableStateFlow(WatchRoomView())
    val view: StateFlow<WatchRoomView> = state.asStateFlow()
    val clock = ClockOffset()

    private val generation = AtomicLong()
    private val jobs = mutableListOf<Job>()
    // Conflated, so bursts of kicks wake the consumer once.
    private val kick = Channel<Unit>(Channel.CONFLATED)

    private val lock = Any()

    private var sceneEdit: SceneEdit? = null

    private var syncOp: PendingOp? = null

    private var resumeRetained: WatchScene? = null

    private var rejectedPayload: String? = null

    @Volatile
    private var selfEndpoint: String? = null

    @Volatile
    var tookPart = false
        private set

    private var navIntent: WatchNav? = null
    private var navKnown = false

    private var pictureSource: (() -> WatchPicture)? = null

    private var pictureToken: Any? = null

    private var writtenPicture: WatchPicture = WatchPicture.PLAIN

    // Seeded from the local clock rather than zero.
    private var reportSeq = localClock()

    private var lifetimeBound: WatchLifetime? = null

    private var intent: WatchScene? = null
    private var intentKnown = false

    private var written: WatchScene? = null
    private var writtenKnown = false
    private var writtenNav: WatchNav? = null
    private var writtenRev = 0L

    private var lastLoad: Pair<LocalLoad, Boolean>? = null
    private var lastRecoveryAtMs: Long? = null
    private var lastTransport: Pair<String?, WatchSync>? = null
    private var lastWriteAtMs: Long? = null
    private var loggedWrite: Any? = null
    private var playAnywayAsked = false

    private var presentation: Pair<Any, () -> Unit>? = null
    private val presentationLock = Any()

    private var stateOut: ReadyReport? = null
    private val throttle = ReportThrottle()

    private val readyKick = Channel<Unit>(Channel.CONFLATED)
    private val syncKick = Channel<Unit>(Channel.CONFLATED)

    private fun adoptWritten(scene: WatchScene?, rev: Long, nav: WatchNav? = null) {
        written = scene
        writtenNav = nav
        writtenKnown = true
        // With no scene, the written picture falls back to PLAIN.
        writtenPicture = scene?.view ?: WatchPicture.PLAIN
        writtenRev = rev
    }

    private fun resetWritten() {
        written = null
        writtenNav = null
        writtenKnown = false
        writtenPicture = WatchPicture.PLAIN
        writtenRev = 0L
    }

    fun serverNow(): Long = clock.serverNow(localClock())

    suspend fun discoverCurrent(): WatchDiscovery {
        val life = lifetime() ?: return WatchDiscovery.Unavailable
        // Only a successful answer samples the clock. A conflict still yields a room when one is
        // present, but never None.
        return when (val answer = remote.discover(life.group)) {
            is WatchAnswer.Ok -> {
                clock.sample(answer.sentLocalMs, answer.receivedLocalMs, answer.serverNowMs)
                // A successful answer with no room is None, which is distinct from Unavailable.
                answer.value?.let { WatchDiscovery.Room(it) } ?: WatchDiscovery.None
            }
            is WatchAnswer.Conflict -> answer.value?.let { WatchDiscovery.Room(it) } ?: WatchDiscovery.Unavailable
            is WatchAnswer.Terminal, is WatchAnswer.Rejected, WatchAnswer.Failed -> WatchDiscovery.Unavailable
        }
    }

    val editingScene: Boolean
        get() = synchronized(lock) { sceneEdit != null }

    fun start(): Boolean {
        val life = lifetime() ?: return false
        if (!quiet()) return false
        if (state.value.owns) return false
        // The previous session is ended before the new generation begins, so its teardown sees the
        // old generation.
        abandon(END_REPLACED)
        val gen = begin(life)
        intent = null
        // A presenter starts with a known empty intent. A follower's intent stays unknown until
        // the room reports one.
        intentKnown = true
        resetWritten()
        rejectedPayload = null
        lastWriteAtMs = null
        tookPart = true
        state.value = WatchRoomView(phase = WatchPhase.STARTING, role = WatchRole.PRESENTER, group = life.group, generation = gen)
        cleanup.launch { create(gen, life) }
        return true
    }

    fun join(id: String): Boolean {
        val life = lifetime() ?: return false
        if (!quiet()) return false
        if (state.value.owns) return false
        abandon(END_REPLACED)
        val gen = begin(life)
        intent = null
        intentKnown = false
        resetWritten()
        rejectedPayload = null
        lastWriteAtMs = null
        tookPart = true
        state.value = WatchRoomView(phase = WatchPhase.JOINING, role = WatchRole.FOLLOWER, id = id, group = life.group, generation = gen)
        launch(gen) { joinLoop(gen, id) }
        return true
    }

    private fun begin(life: WatchLifetime): Long {
        // Each session takes a new generation so work launched for an earlier one can recognise it
        // is stale.
        val gen = generation.incrementAndGet()
        lifetimeBound = life
        synchronized(lock) {
            sceneEdit = null
            resumeRetained = null
            lastTransport = null
        }
        loggedWrite = null
        return gen
    }

    fun beginSceneEdit(): SceneEdit? = synchronized(lock) {
        val current = state.value
        // Only an owner may edit, and only one edit may be open at a time. A second caller gets
        // null until the first completes or cancels.
        if (!current.owns || sceneEdit != null) return null
        current.sync.sync?.let { lastTransport = current.id to it }
        val token = SceneEdit(current.generation, current.id, current.sync.sync, current.scene)
        sceneEdit = token
        // Bumping the nonce makes every edit transition observable even when nothing else in the
        // view changes.
        state.value = current.copy(editNonce = current.editNonce + 1)
        token
    }

    fun completeSceneEdit(
        token: SceneEdit,
        selection: List<Pair<MediaRef, String>>,
        keepsClip: Boolean,
        positionDeltaUs: Long = 0L,
        openKey: Any? = null,
        positionUs: Long? = null
    ) {
        synchronized(lock) {
            val current = state.value
            // Stale tokens are ignored: a different token, an older generation, another room, or a
            // token that already holds a selection. Completing twice is therefore a no-op.
            if (sceneEdit !== token || current.generation != token.generation || current.id != token.room || token.selection != null) return
            // Clamped to the largest integer a double holds exactly (2^53 - 1).
            fun shifted(at: Long): Long = (at + positionDeltaUs).coerceIn(0, 9_007_199_254_740_991L)
            // A pending sync op was captured against the pre-edit position, so it is shifted by
            // the same delta as the scene. For example, 500_000 with a delta of -800_000 clamps to
            // 0.
            syncOp = syncOp?.let { pending ->
                pending.copy(op = when (val op = pending.op) {
                    is SyncOp.Speed -> op.copy(positionUs = shifted(op.positionUs))
                    is SyncOp.Seek -> op.copy(positionUs = shifted(op.positionUs))
                    is SyncOp.Play -> op.copy(positionUs = shifted(op.positionUs))
                    is SyncOp.Pause -> op.copy(positionUs = shifted(op.positionUs))
                })
            }
            token.openKey = openKey
            token.selection = selection
            token.keepsClip = keepsClip
            // A resume position is kept only when the clip is kept.
            token.positionUs = positionUs?.takeIf { keepsClip }?.coerceIn(0, 9_007_199_254_740_991L)
            state.update { it.copy(editNonce = it.editNonce + 1) }
        }
        // Sent after the lock is released. The channel is conflated, so repeated kicks collapse
        // into a single wake-up.
        kick.trySend(Unit)
    }

    fun cancelSceneEdit(token: SceneEdit) {
        synchronized(lock) {
            if (sceneEdit !== token) return
            sceneEdit = null
            val current = state.value
            // Restores the intent captured by the token, but only while still presenting in the
            // same generation. An edit from an earlier session leaves the intent alone.
            if (current.presenting && token.generation == current.generation) {
                intent = token.latest
                intentKnown = true
            }
            state.update { it.copy(editNonce = it.editNonce + 1) }
        }
        kick.trySend(Unit)
        syncKick.trySend(Unit)
    }

    companion object {
        const val HEARTBEAT_MS = 5_000L
        const val KEEPALIVE_MS = 30_000L
        const val VIEW_SPACING_MS = 125L
        const val WRITE_SPACING_MS = 100L
        const val AWAY_CAP_MS = 10_000L
        const val RESAMPLE_MS = 30_000L
        // Largest integer a double holds exactly (2^53 - 1).
        const val REPORT_SEQ_CEILING = 9_007_199_254_740_991L
        const val WAIT_MS = 25_000L
        const val BACKOFF_START_MS = 1_000L
        const val BACKOFF_MAX_MS = 30_000L
        const val STALE_SEQ_JUMP = 1_000_000L
        const val DELETE_CAP_MS = 5_000L

        const val END_LEFT = "left"
        const val END_STOPPED = "stopped"
        const val END_ENDED = "ended"
        const val END_REPLACED = "local_replaced"
        const val END_ACCOUNT = "account"
        const val END_CAPTURE = "capture"
        const val END_START_FAILED = "start_failed"

        const val PLAYHEAD_JUMP_US = 1_000_000L

        private const val KICK_MAX_MS = 1_000L
    }
}
