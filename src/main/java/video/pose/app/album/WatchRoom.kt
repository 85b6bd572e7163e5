/*
 * Runs one shared watch session against a remote service: starting or joining a room, leading it
 * as presenter or following, claiming the lead, suspending and resuming, and ending or abandoning
 * it. The room's visible state is a single WatchRoomView held in a state flow, and most writes to
 * it happen under `lock`. Every transition increments `generation` and cancels the tracked jobs,
 * and every loop and guard compares the generation it was started with against the current one, so
 * work from an earlier session stops at its next check. The presenter's publish loop, the poll
 * loop, the ready loop and the sync loop are woken through conflated kick channels. Server answers
 * are merged through applyCanonical, which orders versions by presenter epoch, then content epoch,
 * then rev.
 */
package video.pose.app.album

import video.pose.app.account.AccountState
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.abs
import kotlin.math.min
import kotlinx.coroutines.coroutineScope
import kotlin.Pair

/** The lifetime of a watch session for the given owner and selection;
 * null when either of them is missing. */
fun watchLifetimeOf(
    owner: String?,
    account: AccountState?,
    accountEpoch: Long,
    selection: Pair<String, Long>?,
): WatchLifetime? =
    if (owner != null && selection != null) {
        // A bound account uses its account id; otherwise the owner stands in.
        val accountId = (account as? AccountState.Bound)?.accountId ?: owner
        // The two parts of the selection come first, then the owner, the resolved account id and
        // the account epoch. A change in any of these makes a lifetime unequal to the one the room
        // was bound to, and lifeOk then stops the loops.
        WatchLifetime(selection.first, selection.second, owner, accountId, accountEpoch)
    } else {
        // A missing account alone does not give null: with owner "a", a null account and a
        // selection present, the lifetime uses "a" as its account id.
        null
    }

/** Whether the lifetime has changed between the two observations. */
fun watchLifetimeMoved(
    seen: WatchLifetime?,
    now: WatchLifetime?,
): Boolean = seen != now

/**
 * `scope` runs the tracked loops that cancelJobs stops. `cleanup` runs untracked work (create,
 * claim, end and away writes), which is stopped by generation and lifetime guards instead. `quiet`
 * gates start, join and claim, and a false value during join or resume abandons the room with
 * "capture". `lifetime` is read again on every check and compared with `lifetimeBound`.
 */
class WatchRoom(
    internal val remote: WatchRemote,
    private val scope: CoroutineScope,
    private val cleanup: CoroutineScope,
    private val quiet: () -> Boolean,
    internal val lifetime: () -> WatchLifetime?,
    private val onMarks: () -> Unit = {},
    internal val localClock: () -> Long = System::currentTimeMillis,
    private val waitMs: Long = WAIT_MS,
    internal val backoffStartMs: Long = BACKOFF_START_MS,
    internal val backoffMaxMs: Long = BACKOFF_MAX_MS,
    private val resampleMs: Long = RESAMPLE_MS,
    internal val report: (String) -> Unit = {},
) {
    // The generation stored in the view is the counter value at the last transition, and loops use
    // it to tell whether a view they read still belongs to them.
    internal val state = MutableStateFlow(WatchRoomView())

    // Observers get a read-only view. Only this class writes to `state`.
    val view: StateFlow<WatchRoomView> = state.asStateFlow()

    // The clock is fed by sample or sampleServer after each successful answer, and serverNow()
    // uses it to convert local time to server time.
    val clock = ClockOffset()

    // start, join, end, suspendSession, resumeSession, abandon and finish increment the counter.
    // current(gen) compares against it, so a coroutine holding an older value gives up at its next
    // check.
    internal val generation = AtomicLong()

    // This list holds every job started through launch(gen). It is guarded by its own monitor, and
    // cancelJobs empties it.
    private val jobs = mutableListOf<Job>()

    // Being conflated, any number of trySend calls leave at most one pending wake, and trySend
    // never suspends the caller. The publish loop receives it through awaitKick.
    internal val kick = Channel<Unit>(Channel.CONFLATED)

    // Guards sceneEdit, intent, intentKnown, written, syncOp, navIntent, resumeRetained,
    // lastTransport, lastLoad, stateOut and the throttle. It does not guard the presentation
    // fields, which have their own lock.
    internal val lock = Any()

    // At most one edit is open: beginSceneEdit returns null while this is set, and every
    // transition clears it.
    internal var sceneEdit: SceneEdit? = null

    // Holds only the most recent one-shot op. completeSceneEdit shifts its position by the edit's
    // delta.
    internal var syncOp: PendingOp? = null

    // Set only in suspendSession, for a follower with a pending claim. resumeLive uses it as the
    // intent when the resume makes this device the presenter, and then clears it.
    private var resumeRetained: WatchScene? = null

    // The exact JSON the server last refused. The publish loop will not resend an identical
    // payload, and start, join, becomePresenter and a resume that takes over all clear it.
    private var rejectedPayload: String? = null

    @Volatile
    internal var selfEndpoint: String? = null

    // Only start and join assign it, always to true, and nothing here sets it back to false.
    @Volatile
    var tookPart = false
        private set

    // The nav requested through presentNav. navPending compares it with the nav last adopted as
    // written.
    internal var navIntent: WatchNav? = null

    // Stays false until presentNav is first called, so navPending is false until then even when
    // navIntent and writtenNav differ.
    private var navKnown = false

    // Read under presentationLock but called outside it by takePicture. Exceptions it throws are
    // swallowed.
    private var pictureSource: (() -> WatchPicture)? = null

    private var pictureToken: Any? = null

    // The picture of the last adopted written scene, or PLAIN when that scene is null. viewChanged
    // compares the live picture against it.
    private var writtenPicture: WatchPicture = WatchPicture.PLAIN

    // Seeded from the local clock rather than zero. readyLoop increments it before each report and
    // caps it at REPORT_SEQ_CEILING.
    private var reportSeq = localClock()

    // The lifetime captured by begin(). lifeOk and the write guards compare the current lifetime
    // against it.
    internal var lifetimeBound: WatchLifetime? = null

    // Read only when intentKnown is true. A known null intent asks for an empty scene, which is
    // different from having no intent at all.
    private var intent: WatchScene? = null

    // When false, the written scene stands in for the intent. start sets it true with a null
    // intent, so a new presenter writes an empty scene until present() supplies one. join leaves
    // it false.
    private var intentKnown = false

    private var written: WatchScene? = null

    // While false, commandChanged reports a change and viewChanged reports none, so the first
    // write after a reset is spaced by WRITE_SPACING_MS.
    private var writtenKnown = false

    private var writtenNav: WatchNav? = null

    // The publish loop adopts a returned scene as written only when its rev is higher than this
    // value.
    internal var writtenRev = 0L

    // The last offered load and its download flag. It is replayed when the reporting key moves or
    // the throttle is reset.
    private var lastLoad: Pair<LocalLoad, Boolean>? = null

    internal var lastRecoveryAtMs: Long? = null

    // The room id paired with the last sync seen. It is recorded when an edit opens, when the lead
    // is taken and when a non-idle sync arrives, and every transition clears it.
    internal var lastTransport: Pair<String?, WatchSync>? = null

    // Null means a write is due at once, because writeDueAtMs returns `now`. It is set before each
    // send, so failed sends are spaced like successful ones.
    private var lastWriteAtMs: Long? = null

    // Either the last logged stored binding or the last logged line. It stops logSceneWrite from
    // reporting the same outcome twice in a row.
    private var loggedWrite: Any? = null

    // Set by playAnyway and cleared when a Pause op is queued.
    internal var playAnywayAsked = false

    // The token and release callback of the current binding. releasePresentation takes it out and
    // calls it once.
    private var presentation: Pair<Any, () -> Unit>? = null

    private val presentationLock = Any()

    // A report without progress waiting to be sent. readyLoop takes it ahead of whatever the
    // throttle has due.
    private var stateOut: ReadyReport? = null

    private val throttle = ReportThrottle()

    // Wakes readyLoop. Because the channel is conflated, offers in a burst collapse into a single
    // wake.
    internal val readyKick = Channel<Unit>(Channel.CONFLATED)

    // Wakes the sync loop. cancelSceneEdit, present (while an edit is open), syncOp and playAnyway
    // send to it.
    internal val syncKick = Channel<Unit>(Channel.CONFLATED)

    // Records what the server holds for this presenter and marks it known. A null scene gives the
    // PLAIN picture. Callers pass the server's rev, which later write answers are measured
    // against.
    internal fun adoptWritten(scene: WatchScene?, rev: Long, nav: WatchNav? = null) {
        written = scene
        writtenNav = nav
        writtenKnown = true
        writtenPicture = scene?.view ?: WatchPicture.PLAIN
        writtenRev = rev
    }

    // Returns to "unknown", so commandChanged treats the next desired scene as a change and the
    // following write is spaced by WRITE_SPACING_MS.
    private fun resetWritten() {
        written = null
        writtenNav = null
        writtenKnown = false
        writtenPicture = WatchPicture.PLAIN
        writtenRev = 0L
    }

    fun serverNow(): Long = clock.serverNow(localClock())

    // Only an Ok answer samples the clock. Ok with a null value means the group has no room
    // (None), Conflict with a room still yields that room, and every other answer, or a missing
    // lifetime, gives Unavailable.
    suspend fun discoverCurrent(): WatchDiscovery {
        val life = lifetime() ?: return WatchDiscovery.Unavailable
        return when (val answer = remote.discover(life.group)) {
            is WatchAnswer.Ok -> {
                clock.sample(answer.sentLocalMs, answer.receivedLocalMs, answer.serverNowMs)
                answer.value?.let { WatchDiscovery.Room(it) } ?: WatchDiscovery.None
            }
            is WatchAnswer.Conflict -> answer.value?.let { WatchDiscovery.Room(it) } ?: WatchDiscovery.Unavailable
            is WatchAnswer.Terminal, is WatchAnswer.Rejected, WatchAnswer.Failed -> WatchDiscovery.Unavailable
        }
    }

    // Read under `lock` because edits are opened and closed from other threads.
    val editingScene: Boolean
        get() = synchronized(lock) { sceneEdit != null }

    // Refused when there is no lifetime, when the room is not quiet, or when this screen already
    // owns a session. abandon(END_REPLACED) runs first and clears whatever was there before;
    // begin() then increments the generation again for the new session.
    fun start(): Boolean {
        val life = lifetime() ?: return false
        if (!quiet()) return false
        if (state.value.owns) return false
        abandon(END_REPLACED)
        val gen = begin(life)
        intent = null
        intentKnown = true
        resetWritten()
        rejectedPayload = null
        lastWriteAtMs = null
        tookPart = true
        state.value = WatchRoomView(phase = WatchPhase.STARTING, role = WatchRole.PRESENTER, group = life.group, generation = gen)
        // Runs on `cleanup`, so cancelJobs does not cancel it. The guard passed to create and the
        // current(gen) checks stop a stale create instead.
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
        // Unlike start, the intent stays unknown, so if this follower later leads, the scene the
        // server holds is republished until present() is called.
        intentKnown = false
        resetWritten()
        rejectedPayload = null
        lastWriteAtMs = null
        tookPart = true
        state.value = WatchRoomView(phase = WatchPhase.JOINING, role = WatchRole.FOLLOWER, id = id, group = life.group, generation = gen)
        // joinLoop starts its own tracked job, so this call holds one job that only launches
        // another.
        launch(gen) { joinLoop(gen, id) }
        return true
    }

    // The generation is incremented before the lifetime is bound. Clearing loggedWrite makes the
    // first write outcome of the new session always reported.
    private fun begin(life: WatchLifetime): Long {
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

    // Only an owner may open an edit, and only one at a time. The token records the generation,
    // room, sync and scene at this moment so that later calls can tell whether the edit still
    // applies. Incrementing editNonce lets observers notice the open edit.
    fun beginSceneEdit(): SceneEdit? = synchronized(lock) {
        val current = state.value
        if (!current.owns || sceneEdit != null) return null
        current.sync.sync?.let { lastTransport = current.id to it }
        val token = SceneEdit(current.generation, current.id, current.sync.sync, current.scene)
        sceneEdit = token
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
            // Ignored if the token is no longer the open edit, if the room or generation moved, or
            // if the token was already completed (its selection set). A second completion of the
            // same token does nothing.
            if (sceneEdit !== token || current.generation != token.generation || current.id != token.room || token.selection != null) return
            // Clamped to the largest integer a double holds exactly (2^53 - 1).
            fun shifted(at: Long): Long = (at + positionDeltaUs).coerceIn(0, 9_007_199_254_740_991L)
            // Shifts the position of any queued op by the edit's delta. For example, a Seek at
            // 5_000_000 µs with a delta of -7_000_000 is clamped to 0.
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
            // The position is kept only when the clip is kept. For example, positionUs 3_000_000
            // with keepsClip false is stored as null.
            token.positionUs = positionUs?.takeIf { keepsClip }?.coerceIn(0, 9_007_199_254_740_991L)
            state.update { it.copy(editNonce = it.editNonce + 1) }
        }
        // Sent outside the lock. trySend does not suspend, and the conflated channel keeps a
        // single wake.
        kick.trySend(Unit)
    }

    // Only the open edit may be cancelled. A presenter of the same generation takes the latest
    // scene reported during the edit as its intent. Both the publish loop and the sync loop are
    // woken so the dropped edit takes effect.
    fun cancelSceneEdit(token: SceneEdit) {
        synchronized(lock) {
            if (sceneEdit !== token) return
            sceneEdit = null
            val current = state.value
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
        /**
         * Spacing between writes while the first item is playing and nothing else changed.
         */
        const val HEARTBEAT_MS = 5_000L

        /**
         * Spacing between writes when nothing changed and playback is paused. It is also the
         * interval at which a held edit rewrites the written scene.
         */
        const val KEEPALIVE_MS = 30_000L

        /**
         * Spacing used when only the picture differs from the written one.
         */
        const val VIEW_SPACING_MS = 125L

        /**
         * Spacing used when the command or the nav changed.
         */
        const val WRITE_SPACING_MS = 100L

        /**
         * Upper bound on one away write run on the cleanup scope.
         */
        const val AWAY_CAP_MS = 10_000L

        /**
         * Default for resampleMs.
         */
        const val RESAMPLE_MS = 30_000L

        // Largest integer a double holds exactly (2^53 - 1).
        const val REPORT_SEQ_CEILING = 9_007_199_254_740_991L

        /**
         * Default wait passed to each long poll.
         */
        const val WAIT_MS = 25_000L

        /**
         * First retry delay. Each failure doubles it, as in 1 s, 2 s, 4 s, up to BACKOFF_MAX_MS.
         */
        const val BACKOFF_START_MS = 1_000L

        const val BACKOFF_MAX_MS = 30_000L

        /**
         * Step added to the report sequence after a stale refusal that names no server sequence.
         */
        const val STALE_SEQ_JUMP = 1_000_000L

        /**
         * Upper bound on a background end request.
         */
        const val DELETE_CAP_MS = 5_000L

        /**
         * Reason strings used in ended views. The transitions here pass the same text as literals,
         * so changing a value here does not change those.
         */
        const val END_LEFT = "left"

        const val END_STOPPED = "stopped"

        const val END_ENDED = "ended"

        /**
         * The reason start and join use when they replace an earlier session. abandon writes no
         * farewell for it.
         */
        const val END_REPLACED = "local_replaced"

        const val END_ACCOUNT = "account"

        const val END_CAPTURE = "capture"

        const val END_START_FAILED = "start_failed"

        /**
         * Largest playhead drift, in microseconds, that commandChanged still treats as unchanged
         * while playing.
         */
        const val PLAYHEAD_JUMP_US = 1_000_000L

        /**
         * Longest a loop waits on a kick before it checks the state again.
         */
        private const val KICK_MAX_MS = 1_000L
    }

    /** Place the room on [scene].
     *
     * While a scene edit is open, only the caller holding its [openKey] is answered; a scene
     * that no longer matches the edit's selection ends the edit.
     */
    fun present(scene: WatchScene?, openKey: Any? = null) {
        // The sync loop is woken only when an edit was open when this call arrived.
        var wakeSync = false
        synchronized(lock) {
            val edit = sceneEdit
            wakeSync = edit != null
            if (edit != null) {
                // An edit of another media generation or another room no longer applies.
                if (edit.generation != state.value.generation || edit.room != state.value.id) {
                    sceneEdit = null
                }
                // Only the caller that opened the edit may answer it.
                else if (edit.openKey != null && edit.openKey !== openKey) {
                    return
                }
                // The identity of a projection is `(ref, cameraId)`, matching the scene
                // binding — not ref alone.
                else {
                    // The pairs are compared as lists, so the same items in a different order
                    // count as a different selection.
                    val reported = scene?.items?.map { it.ref to it.state.cameraId }
                    // No selection yet: remember the latest scene and change nothing else.
                    if (edit.selection == null) {
                        // The intent stays untouched. cancelSceneEdit and suspendSession can later
                        // adopt this latest scene.
                        edit.latest = scene
                        return
                    }
                    else if (scene == null) {
                        // A null scene during an edit with a selection leaves both the edit and
                        // the intent as they were.
                        return
                    }
                    // The scene no longer matches what is being edited.
                    else if (reported != edit.selection) {
                        // Unless it still matches the edit's own scene while no binding is known.
                        if (edit.binding == null) {
                            val kept = edit.scene?.items?.map { it.ref to it.state.cameraId }
                            if (reported == kept) {
                                return
                            }
                        }
                        sceneEdit = null
                    } else {
                        // Storing the binding does not close the edit. The edit closes only once
                        // the room's own scene has the same binding and a sync is running, which
                        // may happen on a later call.
                        edit.binding = scene.binding()
                        // The edit ends once the room shows the same binding and sync is running.
                        val now = state.value
                        if (edit.binding == now.scene?.binding() && now.sync.sync != null) sceneEdit = null
                    }
                }
            }
            // Reached with no edit, with an edit that was just dropped, or with a matching
            // binding. In each of these cases the scene becomes the intent.
            intent = scene
            intentKnown = true
        }
        kick.trySend(Unit)
        if (wakeSync) syncKick.trySend(Unit)
    }

    /** Record [nav] as the nav to write and wake the writer. */
    fun presentNav(nav: WatchNav?) {
        // Recorded under `lock` so the publish loop reads the nav and its flag together.
        synchronized(lock) {
            navIntent = nav
            navKnown = true
        }
        kick.trySend(Unit)
    }

    /** Whether a requested nav has not yet been written. */
    fun navPending(): Boolean = synchronized(lock) { navKnown && navIntent != writtenNav }

    // Read from the current view without taking `lock`.
    val presenting: Boolean
        get() = state.value.presenting

    /** Ask the server for the lead. Returns whether a claim was started. */
    fun claim(): Boolean {
        // A claim needs a live room where this device is not already leading, no claim already
        // pending, and a bound lifetime.
        val current = state.value
        val room = current.id ?: return false
        if (current.phase != WatchPhase.LIVE || current.role == WatchRole.PRESENTER || current.claimPending) {
            return false
        }
        val life = lifetimeBound ?: return false
        val generation = current.generation
        // Clears the flag only if the view still belongs to the claim's generation, so a claim
        // that finishes late cannot change a newer session.
        fun clearPending() {
            state.update { if (it.generation == generation) it.copy(claimPending = false) else it }
        }
        state.update { v -> if (v.generation == generation) v.copy(claimPending = true) else v }
        cleanup.launch {
            val answer = try {
                // The guard rechecks, at send time, that the generation, lifetime, quiet state and
                // room still match and that this device has not become the presenter meanwhile.
                remote.claim(room, current.presenterEpoch) {
                    current(generation) && lifetime() == life && quiet() && state.value.id == room &&
                        state.value.role != WatchRole.PRESENTER
                }
            } catch (cancelled: CancellationException) {
                // Rethrowing keeps coroutine cancellation working. Every other exception becomes
                // Failed.
                throw cancelled
            } catch (_: Throwable) {
                WatchAnswer.Failed
            }
            // Everything past this point needs the same generation, room, lifetime and quiet state
            // as when the claim was sent. Otherwise only the pending flag is cleared.
            if (!current(generation) || state.value.generation != generation ||
                state.value.id != room || lifetime() != life || !quiet()
            ) {
                clearPending()
                return@launch
            }
            when (answer) {
                is WatchAnswer.Ok -> {
                    clock.sample(answer.sentLocalMs, answer.receivedLocalMs, answer.serverNowMs)
                    val won = answer.value
                    when {
                        won.ended -> finish(generation, won.endReason ?: "ended")
                        // A success alone does not make this device the lead; the leader
                        // named in the returned session decides.
                        won.leader == life.owner -> becomePresenter(generation, won)
                        else -> {
                            applyCanonical(generation, won, false)
                            // This clear runs without the generation check that clearPending
                            // applies.
                            state.update { it.copy(claimPending = false) }
                        }
                    }
                }
                is WatchAnswer.Conflict -> {
                    clearPending()
                    // An ended session in a conflict is not applied and does not finish the room.
                    answer.value?.takeIf { !it.ended }?.let { applyCanonical(generation, it, false) }
                    report("event=watch claim conflict")
                }
                is WatchAnswer.Terminal -> finish(generation, answer.code)
                is WatchAnswer.Rejected -> {
                    clearPending()
                    report("event=watch claim refused code=${answer.code}")
                }
                WatchAnswer.Failed -> {
                    // After a failure the room is probed for the actual session. A probe that
                    // throws counts as null, and the result is applied only when it is Ok and the
                    // room is still current.
                    val read = try {
                        remote.probe(room)
                    } catch (_: Throwable) {
                        null
                    }
                    if (current(generation) && lifetime() == life && quiet() &&
                        read is WatchAnswer.Ok
                    ) {
                        applyCanonical(generation, read.value.session, read.value.marks)
                    }
                    clearPending()
                    report("event=watch claim failed")
                }
            }
        }
        return true
    }

    /** Take the lead after a won claim, if [won] is still for this room and at least as new as
     * what is shown. Otherwise only the pending claim is cleared. */
    private fun becomePresenter(gen: Long, won: WatchSessionWire) {
        // Runs entirely under `lock`, so no other thread can change the role or the written scene
        // while the lead is being taken.
        synchronized(lock) {
            val s = state.value
            if (s.generation != gen || s.id != won.id) return
            // Only a claim at least as new may take the lead; already leading at this epoch
            // changes nothing.
            if (won.presenterEpoch < s.presenterEpoch ||
                (s.role == WatchRole.PRESENTER && won.presenterEpoch == s.presenterEpoch)
            ) {
                state.value = s.copy(claimPending = false)
                return
            }
            val newer = isNewer(s, won)
            s.sync.sync?.let { lastTransport = s.id to it }
            // The generation does not change here, so the follower loops are cancelled directly
            // and the presenter loops started afterwards share the same gen.
            cancelJobs()
            val displaces = newer
            // The server's target becomes the written scene. Because the intent is known and null,
            // the next outgoing scene is empty unless present() supplies one.
            adoptWritten(won.target, won.rev, won.nav)
            rejectedPayload = null
            // Counting the takeover as a write makes the first publish wait for the spacing
            // instead of going out at once.
            lastWriteAtMs = localClock()
            intentKnown = true
            intent = null
            val leader = won.leader
            // Epochs and rev never go backwards. For example, a shown content epoch 7 and a won 6
            // give 7, unless the won session is newer, in which case its 6 is taken.
            val presenterEpoch = max(s.presenterEpoch, won.presenterEpoch)
            val contentEpoch = if (displaces) won.contentEpoch else max(s.contentEpoch, won.contentEpoch)
            val rev = max(s.rev, won.rev)
            // The session's content replaces what is shown only when it is newer.
            val scene = if (displaces) won.target else s.scene
            val nav = if (displaces) won.nav else s.nav
            val sync = if (displaces) won.syncView else s.sync
            val content = if (displaces) won.contentStatus else s.content
            state.value = s.copy(
                phase = WatchPhase.LIVE, role = WatchRole.PRESENTER, leader = leader,
                presenterEpoch = presenterEpoch, contentEpoch = contentEpoch, rev = rev, target = scene,
                nav = nav, sync = sync, content = content, claimPending = false,
            )
        }
        report(
            "event=watch claim won ce=${won.contentEpoch} " +
                "target=${if (won.target == null) "empty" else "kept"} edit=$editingScene",
        )
        // The loops are started after `lock` is released. They take the lock themselves.
        startPresenterLoops(gen, won.id)
    }

    /** Leave a room this screen owns while not leading it. Returns whether it left. */
    fun leave(): Boolean {
        val s = state.value
        // A presenter has to use end(), which ends the session on the server.
        if (!s.owns || s.role == WatchRole.PRESENTER) return false
        abandon("left")
        return true
    }

    /**
     * Ends the session on the server when this device presents it. The remote
     * call runs on [cleanup], not [scope], and is bounded so an unreachable
     * server cannot keep it running.
     */
    fun end(): Boolean {
        val s = state.value
        val id = s.id ?: return false
        if (!s.owns || s.role != WatchRole.PRESENTER) return false
        // Captured before the generation moves, so the end request names the epoch this device led
        // at.
        val epoch = s.presenterEpoch
        // Captured once, so the end request carries the lifetime the session was bound to.
        val life = lifetimeBound
        // The generation is incremented and the jobs are cancelled before the request goes out, so
        // no loop can write after the end.
        val gen = synchronized(lock) {
            sceneEdit = null
            lastTransport = null
            val g = generation.incrementAndGet()
            cancelJobs()
            if (s.owns)
                state.value = s.copy(
                    phase = WatchPhase.ENDED,
                    ended = "left",
                    generation = g,
                )
            g
        }
        // Unlike abandon, end releases the presentation whatever the reason.
        releasePresentation()
        cleanup.launch {
            // A timeout only stops this process from waiting on the request forever.
            runCatching {
                // Because the guard requires the generation captured above, a start or join that
                // happens before the request is sent makes the guard false.
                withTimeoutOrNull(DELETE_CAP_MS) { remote.end(id, epoch) { generation.get() == gen && lifetime() == life } }
            }
        }
        return true
    }

    /**
     * Stops the session from advancing while the surface is away. A session
     * that is still starting is abandoned instead.
     */
    fun suspendSession() {
        var away: Pair<Triple<String, Long, Long>, WatchScene?>? = null
        var gen = 0L
        var starting: Boolean
        synchronized(lock) {
            val value = state.value
            // Stays true for STARTING, which falls through to abandon. JOINING, LIVE and RESUMING
            // clear it, and every other phase returns without change.
            starting = true
            when (value.phase) {
                WatchPhase.STARTING -> {}
                WatchPhase.JOINING, WatchPhase.LIVE, WatchPhase.RESUMING -> {
                    gen = generation.incrementAndGet()
                    cancelJobs()
                    // Only an edit without a selection is carried over.
                    val edit = sceneEdit?.takeIf { it.selection == null }
                    if (value.phase == WatchPhase.LIVE && value.role == WatchRole.PRESENTER &&
                        value.id != null
                    ) {
                        if (edit != null) {
                            intent = edit.latest
                            intentKnown = true
                        }
                        // For example, a presenter whose intent plays item A from 10 s gets an
                        // away scene with A stopped and stamped at the current server time. A
                        // known intent is also replaced by that paused copy, so a later resume
                        // republishes it stopped.
                        val kept = if (intentKnown) intent else written
                        if (intentKnown) intent = kept?.let { pausedScene(it) }
                        away = Triple(value.id, value.presenterEpoch, value.contentEpoch) to
                            kept?.let { pausedScene(it) }
                    }
                    // A follower with a pending claim keeps its latest scene for the resume.
                    resumeRetained = edit
                        ?.takeIf { value.claimPending && value.role == WatchRole.FOLLOWER }
                        ?.latest
                        ?.let { pausedScene(it) }
                    // Any edit is closed, and only its latest scene survives, through intent or
                    // resumeRetained.
                    sceneEdit = null
                    state.value = value.copy(
                        phase = WatchPhase.SUSPENDED,
                        claimPending = false,
                        generation = gen,
                    )
                    starting = false
                }
                else -> return
            }
        }
        if (starting) {
            abandon("stopped")
            return
        }
        // Reason "stopped" releases the bound presentation while the session stays suspended.
        releasePresentationFor("stopped")
        // The farewell is guarded by the new generation, so a resume that increments it first
        // stops a farewell that has not been sent yet.
        away?.let { (held, scene) -> enqueueAway(held.first, held.second, held.third, scene, gen, lifetimeBound) }
    }

    /**
     * Resumes a suspended session. [visible] is checked before the probe and
     * again after it returns, since the answer can change while the call is
     * in flight.
     */
    fun resumeSession(visible: () -> Boolean): Boolean {
        val myGen: Long
        val st: WatchRoomView
        synchronized(lock) {
            st = state.value
            // Refused unless the room is suspended with a known id, visible and quiet. These
            // checks and the phase change happen together under `lock`.
            if (st.phase != WatchPhase.SUSPENDED || st.id == null || !visible() || !quiet()) return false
            myGen = generation.incrementAndGet()
            state.value = st.copy(generation = myGen, phase = WatchPhase.RESUMING)
        }
        val id = st.id ?: return false
        launch(myGen) {
            var backoff = backoffStartMs
            // Each pass checks the generation and the lifetime, so a newer transition or a moved
            // account ends this loop.
            while (current(myGen) && lifeOk()) {
                val answer = remote.probe(id)
                if (!current(myGen) || !lifeOk()) return@launch
                if (!quiet()) {
                    abandon("capture")
                    return@launch
                }
                // Becoming invisible while the probe was in flight suspends the room again.
                // suspendSession treats RESUMING like a live room.
                if (!visible()) {
                    suspendSession()
                    return@launch
                }
                when (answer) {
                    is WatchAnswer.Ok -> {
                        clock.sample(answer.sentLocalMs, answer.receivedLocalMs, answer.serverNowMs)
                        val s = answer.value.session
                        if (s.ended) {
                            finish(myGen, s.endReason ?: "ended"); break
                        }
                        // False means another transition took the generation during the probe, and
                        // that transition now owns the state.
                        if (!resumeLive(myGen, id, st, s)) return@launch
                        if (answer.value.marks) runCatching { onMarks() }
                        return@launch
                    }

                    // A conflict may still carry the session; only without one
                    // is the probe retried after the current backoff.
                    is WatchAnswer.Conflict -> {
                        val s = answer.value?.session
                        if (s != null) {
                            if (s.ended) {
                                finish(myGen, s.endReason ?: "ended"); break
                            }; resumeLive(myGen, id, st, s); break
                        }
                        delay(backoff)
                    }

                    is WatchAnswer.Terminal -> {
                        finish(myGen, answer.code); break
                    }

                    is WatchAnswer.Rejected -> {
                        finish(myGen, answer.code); break
                    }

                    WatchAnswer.Failed -> {
                        // Only failures double the delay, capped at backoffMaxMs: 1 s, 2 s, 4 s, …
                        // 30 s.
                        delay(backoff); backoff = (backoff * 2).coerceAtMost(backoffMaxMs)
                    }
                }
                if (!current(myGen)) return@launch
            }
        }
        return true
    }

    /** Enters the live loops from [wire]. Returns false when the generation
     * changed since the probe began. */
    private fun resumeLive(myGen: Long, id: String, st: WatchRoomView, wire: WatchSessionWire): Boolean {
        // This device presents only when the server names its owner as leader.
        val myRole =
            if (wire.leader == lifetimeBound?.owner) WatchRole.PRESENTER
            else
                WatchRole.FOLLOWER

        // The decision to commit and the state write happen together under `lock`, so a concurrent
        // transition either wins completely or sees the committed state.
        val committed = synchronized(lock) {
            // A restart or another resume since the probe began owns the state now.
            if (state.value.generation != myGen) {
                return@synchronized false
            }
            if (myRole == WatchRole.PRESENTER) {
                // Taking over from a follower: keep its transport and the scene
                // retained at suspend.
                if (st.role != WatchRole.PRESENTER) {
                    // The follower's sync transport is remembered before the role switches.
                    st.sync.sync?.let { lastTransport = st.id to it }
                    intentKnown = true
                    intent = resumeRetained
                    rejectedPayload = null
                    lastWriteAtMs = localClock()
                }
                // A presenter always takes the server's target and rev as written, whatever role
                // it had before.
                adoptWritten(wire.target, wire.rev, wire.nav)
            }
            // Cleared on both paths, so a retained scene is used at most once.
            resumeRetained = null
            state.value = st.copy(
                generation = myGen, phase = WatchPhase.LIVE,
                role = myRole, group = wire.group, leader = wire.leader,
                presenterEpoch = wire.presenterEpoch, contentEpoch = wire.contentEpoch,
                rev = wire.rev, target = wire.target, nav = wire.nav,
                content = wire.contentStatus, away = wire.away, sync = wire.syncView,
            )
            true
        }
        if (!committed) return false
        // The loops are started outside `lock`, under the generation this resume took.
        if (myRole == WatchRole.PRESENTER) startPresenterLoops(myGen, id)
        else startFollowerLoops(myGen, id)
        if (myRole == WatchRole.PRESENTER && st.role != WatchRole.PRESENTER)
            report("event=watch resume leads")
        return true
    }

    /** The account was lost: the session is abandoned locally rather than ended. */
    fun lifetimeLost() = abandon("account")

  /**
   * Ends the room for [reason]. A live presenter ending for capture, stop or an
   * account change leaves a paused farewell behind.
   */
  fun abandon(reason: String) {
    // The edit and transport are cleared in a first, separate lock section.
    synchronized(lock) {
      sceneEdit = null
      lastTransport = null
    }
    var gen: Long
    var away: Pair<Triple<String, Long, Long>, WatchScene?>? = null
    synchronized(lock) {
      // The generation moves even when the room is not owned, so stale loops and guards stop in
      // either case.
      gen = generation.incrementAndGet()
      cancelJobs()
      val view = state.value
      if (view.owns) {
        // A farewell is written only for a live presenter with a known id, and only for "capture",
        // "stopped" or "account". Other reasons, such as "left" or "local_replaced", leave none.
        if (view.role == WatchRole.PRESENTER && view.phase == WatchPhase.LIVE &&
            view.id != null && (reason == "capture" || reason == "stopped" || reason == "account")
        ) {
          // The intent when it is known, otherwise the written scene.
          val basis = if (intentKnown) intent else written
          away = Triple(view.id, view.presenterEpoch, view.contentEpoch) to
            basis?.let { pausedScene(it) }
        }
        // A room this screen does not own is not marked ENDED. Only its generation moves.
        state.value = view.copy(
          phase = WatchPhase.ENDED,
          ended = reason,
          generation = gen,
        )
      }
    }
    // Deliberately not while holding the lock.
    releasePresentationFor(reason)

    // The farewell runs on the cleanup scope, bounded by a timeout. A lost lifetime has already moved from the one the room
    // was bound to, so its farewell holds to the lifetime now in force (against the bound one it never went out).
    away?.let { (held, scene) ->
      val (id, presenterEpoch, contentEpoch) = held
      enqueueAway(id, presenterEpoch, contentEpoch, scene, gen, if (reason == "account") lifetime() else lifetimeBound)
    }
  }

  // The result and any exception are dropped. The gen and lifetime given here become the guard, so
  // a transition before the write is sent makes that guard false.
  private fun enqueueAway(
    id: String,
    presenterEpoch: Long,
    contentEpoch: Long,
    scene: WatchScene?,
    gen: Long,
    lifetime: WatchLifetime?,
  ) {
    cleanup.launch {
      runCatching {
        withTimeoutOrNull(AWAY_CAP_MS) {
          enqueueWatchAway(this@WatchRoom, id, presenterEpoch, contentEpoch, scene, gen, lifetime)
        }
      }
    }
  }

  // Stops every item, stamped with the current server time.
  private fun pausedScene(scene: WatchScene): WatchScene {
    // For example, an item playing at 42 s becomes stopped at 42 s with atMs set to the current
    // server time. All other fields are kept.
    val now = serverNow()
    return scene.copy(
      items = scene.items.map { item ->
        item.copy(
          state = item.state.copy(
            playing = false,
            atMs = now,
          ),
        )
      },
    )
  }

  // ── Presentation ───────────────────────────────────────────────────────────

  fun bindPresentation(token: Any, release: () -> Unit) {
    // A new binding replaces the previous one without calling its release.
    synchronized(presentationLock) { presentation = token to release }
  }

  fun unbindPresentation(token: Any) {
    synchronized(presentationLock) {
      // Only the token that bound it can unbind it, so a late unbind from an earlier screen leaves
      // a newer binding in place.
      if (presentation?.first == token) presentation = null
    }
  }

  // Token-guarded: unbinding clears only what the same token bound.
  fun bindPicture(token: Any, source: () -> WatchPicture) {
    synchronized(presentationLock) {
      pictureToken = token
      pictureSource = source
    }
  }

  fun unbindPicture(token: Any) {
    synchronized(presentationLock) {
      if (pictureToken == token) {
        pictureToken = null
        pictureSource = null
      }
    }
  }

  // Only capture and a manual stop release the bound presentation.
  private fun releasePresentationFor(reason: String) {
    // Every other reason, such as "account" or "left", leaves the presentation bound.
    when (reason) {
      "capture", "stopped" -> releasePresentation()
    }
  }

  // Also drops the picture source, so takePicture falls back after a release.
  private fun releasePresentation() {
    val release = synchronized(presentationLock) {
      val bound = presentation?.second
      presentation = null
      pictureToken = null
      pictureSource = null
      bound
    }
    // The release runs outside presentationLock, and whatever it throws is dropped.
    runCatching { release?.invoke() }
  }

  // ── Loops ──────────────────────────────────────────────────────────────────

  private fun startPresenterLoops(gen: Long, id: String) {
    // Only the presenter runs publishLoop. The other three loops run for both roles.
    publishLoop(gen, id)
    pollLoop(gen, id)
    readyLoop(gen, id)
    syncLoop(gen, id)
  }

  private fun startFollowerLoops(gen: Long, id: String) {
    pollLoop(gen, id)
    readyLoop(gen, id)
    syncLoop(gen, id)
  }

  // ── Transitions ────────────────────────────────────────────────────────────

  private suspend fun create(gen: Long, life: WatchLifetime) {
    // Thrown errors become Failed, except cancellation, which is rethrown.
    val answer = runCatching {
      remote.create(life.group) {
        state.value.generation == gen && state.value.phase == WatchPhase.STARTING &&
          quiet() && lifetime() == life
      }
    }
      .getOrElse { error ->
        if (error is CancellationException) throw error
        WatchAnswer.Failed
      }
    // A conflict may hand back an existing session, which is installed like a created one.
    val session = when (answer) {
      is WatchAnswer.Ok -> {
        clock.sample(answer.sentLocalMs, answer.receivedLocalMs, answer.serverNowMs)
        answer.value
      }
      is WatchAnswer.Conflict -> answer.value
      is WatchAnswer.Terminal -> {
        // finish is called only while this create's generation is current, so a late answer cannot
        // end a newer session.
        if (current(gen)) finish(gen, answer.code)
        return
      }
      is WatchAnswer.Rejected -> {
        if (current(gen)) finish(gen, "start_failed")
        return
      }
      WatchAnswer.Failed -> {
        if (current(gen)) finish(gen, "start_failed")
        return
      }
    }
    if (session == null) {
      if (current(gen)) finish(gen, "start_failed")
      return
    }
    if (session.ended) {
      if (current(gen)) finish(gen, session.endReason ?: "ended")
      return
    }
    val installed = synchronized(lock) {
      val view = state.value
      // Install only if the generation, quiet state and lifetime all still match, checked under
      // `lock` together with the write.
      if (view.generation != gen || !quiet() || lifetime() != life) return@synchronized false
      state.value = view.copy(
        phase = WatchPhase.LIVE,
        role = if (session.leader == life.owner) WatchRole.PRESENTER else WatchRole.FOLLOWER,
        id = session.id,
        group = session.group,
        leader = session.leader,
        presenterEpoch = session.presenterEpoch,
        contentEpoch = session.contentEpoch,
        rev = session.rev,
        target = session.target,
        nav = session.nav,
        content = session.contentStatus,
        away = session.away,
        sync = session.syncView,
        followNonce = if (session.leader == life.owner) view.followNonce else view.followNonce + 1,
      )
      true
    }
    if (!installed) {
      // No longer current, but the server made this owner the leader: end that
      // room in the background.
      if (session.leader == life.owner) {
        cleanup.launch {
          runCatching {
            withTimeoutOrNull(DELETE_CAP_MS) {
              // This guard checks only the lifetime, not the generation, because the generation
              // has already moved.
              remote.end(session.id, session.presenterEpoch) { lifetime() == life }
            }
          }
        }
      }
      return
    }
    if (state.value.role == WatchRole.PRESENTER) {
      // Adopting the created target as written makes the presenter start from what the server
      // holds, with the first write spaced from now.
      adoptWritten(session.target, session.rev, session.nav)
      lastWriteAtMs = localClock()
      startPresenterLoops(gen, session.id)
    } else {
      startFollowerLoops(gen, session.id)
    }
  }

    private fun joinLoop(gen: Long, id: String) {
        launch(gen) {
            var backoff = backoffStartMs
            while (current(gen) && lifeOk()) {
                // Probes repeat until a session is applied, the room ends, or the generation or
                // lifetime moves.
                val answer = remote.probe(id)
                if (!current(gen)) return@launch
                // A capture that starts while the probe is in flight abandons the room rather than
                // joining it.
                if (!quiet()) {
                    abandon("capture")
                    return@launch
                }
                when (answer) {
                    is WatchAnswer.Ok -> {
                        val polled = answer.value
                        // The server's clock stamps are used when present, otherwise its single
                        // server time.
                        sampleClock(
                            answer.sentLocalMs, answer.receivedLocalMs, answer.serverNowMs,
                            polled.session.clock
                        )
                        val wire = polled.session
                        if (wire.ended) {
                            finish(gen, wire.endReason ?: "ended")
                            return@launch
                        }
                        // The probe result is written only if no transition has happened since the
                        // loop started.
                        val applied = synchronized(lock) {
                            if (state.value.generation != gen) return@synchronized false
                            state.value = state.value.copy(
                                phase = WatchPhase.LIVE, role = WatchRole.FOLLOWER,
                                id = wire.id, group = wire.group, leader = wire.leader,
                                presenterEpoch = wire.presenterEpoch, contentEpoch = wire.contentEpoch,
                                rev = wire.rev, target = wire.target, nav = wire.nav,
                                content = wire.contentStatus, away = wire.away, sync = wire.syncView,
                                followNonce = state.value.followNonce + 1,
                            )
                            true
                        }
                        if (!applied) return@launch
                        // A failing marks listener must not stop the join.
                        if (polled.marks) runCatching { onMarks() }
                        // The poll, ready and sync loops start under the same generation. This job
                        // ends right after.
                        startFollowerLoops(gen, id)
                        return@launch
                    }
                    is WatchAnswer.Conflict -> {
                        val wire = answer.value?.session
                        if (wire != null) {
                            if (wire.ended) {
                                finish(gen, wire.endReason ?: "ended")
                                return@launch
                            }
                            val applied = synchronized(lock) {
                                if (state.value.generation != gen) return@synchronized false
                                state.value = state.value.copy(
                                    phase = WatchPhase.LIVE, role = WatchRole.FOLLOWER,
                                    id = wire.id, group = wire.group, leader = wire.leader,
                                    presenterEpoch = wire.presenterEpoch, contentEpoch = wire.contentEpoch,
                                    rev = wire.rev, target = wire.target, nav = wire.nav,
                                    content = wire.contentStatus, away = wire.away, sync = wire.syncView,
                                    followNonce = state.value.followNonce + 1,
                                )
                                true
                            }
                            if (!applied) return@launch
                            startFollowerLoops(gen, id)
                            return@launch
                        }
                        // A conflict without a session waits the current backoff without doubling
                        // it.
                        delay(backoff)
                    }
                    is WatchAnswer.Terminal -> {
                        finish(gen, answer.code)
                        return@launch
                    }
                    is WatchAnswer.Rejected -> {
                        finish(gen, answer.code)
                        return@launch
                    }
                    WatchAnswer.Failed -> {
                        delay(backoff)
                        backoff = (backoff * 2).coerceAtMost(backoffMaxMs)
                    }
                }
            }
        }
    }

    // Each long poll sends the rev currently shown and waits up to waitMs.
    private fun pollLoop(gen: Long, id: String) {
        launch(gen) {
            var backoff = backoffStartMs
            while (current(gen) && lifeOk()) {
                val answer = remote.poll(id, state.value.rev, waitMs)
                if (!current(gen)) return@launch
                when (answer) {
                    is WatchAnswer.Ok -> {
                        // A successful answer resets the backoff, so a recovered connection
                        // retries fast after its next failure.
                        backoff = backoffStartMs
                        sampleClock(
                            answer.sentLocalMs, answer.receivedLocalMs, answer.serverNowMs,
                            answer.value.session.clock
                        )
                        applyCanonical(gen, answer.value.session, answer.value.marks)
                    }
                    is WatchAnswer.Conflict -> {
                        // A conflict's session is merged without raising marks.
                        answer.value?.session?.let { applyCanonical(gen, it, false) }
                    }
                    is WatchAnswer.Terminal -> {
                        finish(gen, answer.code)
                        return@launch
                    }
                    is WatchAnswer.Rejected -> {
                        finish(gen, answer.code)
                        return@launch
                    }
                    WatchAnswer.Failed -> {
                        report("event=watch poll failed backoffMs=$backoff")
                        delay(backoff)
                        backoff = (2 * backoff).coerceAtMost(backoffMaxMs)
                    }
                }
            }
        }
    }

    // The checks run in a fixed order: generation, then lifetime, then ended, then marks, then
    // takeover, then merge. Only a session that passes isNewer changes the view.
    internal fun applyCanonical(gen: Long, wire: WatchSessionWire, marks: Boolean) {
        if (!current(gen)) return
        if (!lifeOk()) return
        if (wire.ended) {
            finish(gen, wire.endReason ?: "ended")
            return
        }
        // A failing marks listener must not stop the update.
        if (marks) runCatching { onMarks() }
        // The server names us leader with a newer presenter epoch while we follow: take over.
        val usurped = synchronized(lock) {
            val view = state.value
            view.generation == gen &&
                view.phase == WatchPhase.LIVE &&
                view.role == WatchRole.FOLLOWER &&
                wire.id == view.id && wire.leader == lifetimeBound?.owner &&
                wire.presenterEpoch > view.presenterEpoch
        }
        // becomePresenter rechecks the epoch under `lock` before taking the lead.
        if (usurped) {
            becomePresenter(gen, wire)
            return
        }
        var becameFollower = false
        val applied = synchronized(lock) {
            if (state.value.generation != gen) return@synchronized false
            val v = state.value
            // Older or identical sessions are dropped, so a poll answer that arrives late cannot
            // undo a newer write answer.
            if (!isNewer(v, wire)) return@synchronized false
            // An idle sync is not kept as the last transport.
            wire.sync?.let { if (it.phase == SyncPhase.IDLE) null else it }
                ?.let { lastTransport = wire.id to it }
            val iAmLeader = wire.leader == lifetimeBound?.owner
            // This path can only demote. A follower becomes presenter only through the takeover
            // check above.
            val role = if (v.role == WatchRole.PRESENTER && !iAmLeader) {
                WatchRole.FOLLOWER
            } else {
                v.role
            }
            if (v.role == WatchRole.PRESENTER && role == WatchRole.FOLLOWER) {
                becameFollower = true
                sceneEdit = null
            }
            state.value = v.copy(
                role = role,
                leader = wire.leader, presenterEpoch = wire.presenterEpoch,
                contentEpoch = wire.contentEpoch, rev = wire.rev,
                target = wire.target, nav = wire.nav, content = wire.contentStatus,
                away = wire.away, sync = wire.syncView,
                followNonce = if (becameFollower) v.followNonce + 1 else v.followNonce,
            )
            true
        }
        if (applied) {
            // Re-offer the last local load when the reporting key moved.
            val moved = synchronized(lock) {
                // The key is the content epoch paired with the sync epoch, with 0 when there is no
                // sync.
                throttle.keyMoved(state.value.contentEpoch, state.value.sync.sync?.epoch ?: 0L)
            }
            if (moved) {
                val last = synchronized(lock) { lastLoad }
                if (last != null) {
                    // offerLoad takes `lock` itself, so it is called after the lock is released.
                    offerLoad(last.first, last.second)
                }
            }
        }
        if (applied && becameFollower) {
            // When called from a loop, this cancels the caller's own job too. Cancellation is
            // cooperative, so the follower loops are still started before the caller stops at its
            // next suspension.
            cancelJobs()
            startFollowerLoops(gen, wire.id)
            report("event=watch role lost follower")
        }
    }

    // Compared field by field in order. For example, shown (2, 5, 10) against wire (2, 5, 9) gives
    // false, and wire (2, 6, 0) gives true because the content epoch wins before rev is looked at.
    private fun isNewer(v: WatchRoomView, wire: WatchSessionWire): Boolean {
        if (wire.presenterEpoch > v.presenterEpoch) return true
        if (wire.presenterEpoch < v.presenterEpoch) return false
        if (wire.contentEpoch > v.contentEpoch) return true
        if (wire.contentEpoch < v.contentEpoch) return false
        if (wire.rev > v.rev) return true
        if (wire.rev < v.rev) return false
        // Same epochs and rev: apply only when the presentation differs.
        return wire.contentStatus != v.content || wire.away != v.away || wire.syncView != v.sync
    }

    /**
     * The presenter's write loop: sends the current scene and navigation to the remote room,
     * waits when needed, and handles each answer.
     */
    private fun publishLoop(gen: Long, id: String) {
        launch(gen) {
            var backoff = backoffStartMs
            // Only the generation ends this loop. A change of role or phase makes it wait instead.
            while (current(gen)) {
                if (!lifeOk()) return@launch
                val v = state.value
                if (v.generation != gen || v.phase != WatchPhase.LIVE || v.role != WatchRole.PRESENTER) {
                    // While not presenting, it waits up to a second per pass and checks again.
                    awaitKick()
                    continue
                }
                val now = localClock()
                // For example, with a last write at 1_000 and only a view change, the next write
                // is due at 1_125. Until then the loop waits for the remaining time or a kick.
                val dueAt = writeDueAtMs(now)
                if (now < dueAt) {
                    withTimeoutOrNull((dueAt - now).coerceAtLeast(1L)) { awaitKick() }
                    continue
                }
                // An edit is held while it is open and has no binding yet.
                val editHeld = synchronized(lock) {
                    val edit = sceneEdit
                    edit != null && edit.binding == null
                }
                // A held edit only re-writes as a keepalive once 30 s have passed since the last write.
                if (editHeld && now < (lastWriteAtMs ?: now) + KEEPALIVE_MS) {
                    awaitKick()
                    continue
                }
                // A held edit rewrites the written scene instead of the intent, so the room does
                // not show a half-made selection.
                val outgoing = if (editHeld) heldScene() else outgoingScene()
                if (editHeld) {
                    report("event=watch write keepalive held=edit target=" + (if (outgoing == null) "empty" else "kept"))
                }
                // An empty scene is sent as the text "null", which is also what rejectedPayload is
                // compared against.
                val payload = outgoing?.let { WatchJson.sceneJson(it).toString() } ?: "null"
                // The server already refused this exact payload: wait for something to change.
                if (payload == rejectedPayload) {
                    awaitKick()
                    continue
                }
                // Set before the send, so a failing or refused write is spaced like a successful
                // one.
                lastWriteAtMs = now
                val nav = synchronized(lock) { navIntent }
                val sendNav = navPending()
                // The away flag is false, which marks the room present again. The guard requires
                // the same generation, room, presenter role and lifetime at send time.
                val answer = remote.writeNav(id, v.presenterEpoch, v.contentEpoch, outgoing, false, nav, sendNav) {
                    state.value.generation == gen &&
                        state.value.id == id &&
                        state.value.role == WatchRole.PRESENTER &&
                        lifetime() == lifetimeBound
                }
                if (!current(gen) || !lifeOk()) return@launch
                when (answer) {
                    is WatchAnswer.Ok -> {
                        backoff = backoffStartMs
                        sampleClock(answer.sentLocalMs, answer.receivedLocalMs, answer.serverNowMs, answer.value.clock)
                        val wire = answer.value
                        if (wire.ended) {
                            finish(gen, wire.endReason ?: "ended")
                            return@launch
                        }
                        val owner = lifetimeBound?.owner
                        if (state.value.id == id) {
                            logSceneWrite(outgoing, wire, owner)
                            // Another device leads: the written state is dropped, and
                            // applyCanonical demotes this device and switches its loops.
                            if (wire.leader != owner) {
                                resetWritten()
                                applyCanonical(gen, wire, false)
                            } else {
                                // A rev that is not higher does not replace the written scene, so
                                // an answer that arrives late cannot roll it back.
                                if (wire.rev > writtenRev) {
                                    adoptWritten(wire.target, wire.rev, wire.nav)
                                }
                                // After its own successful write the presenter shows itself as
                                // present (away false). A conflict instead takes the server's away
                                // flag.
                                if (isNewer(state.value, wire)) {
                                    synchronized(lock) {
                                        if (state.value.generation == gen) {
                                            state.value = state.value.copy(
                                                presenterEpoch = wire.presenterEpoch,
                                                contentEpoch = wire.contentEpoch,
                                                rev = wire.rev,
                                                target = wire.target,
                                                nav = wire.nav,
                                                content = wire.contentStatus,
                                                away = false,
                                                sync = wire.syncView,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    is WatchAnswer.Conflict -> {
                        val wire = answer.value
                        if (wire == null) {
                            // A conflict without a session retries after the current backoff,
                            // without doubling it.
                            delay(backoff)
                            continue
                        }
                        if (wire.ended) {
                            finish(gen, wire.endReason ?: "ended")
                            return@launch
                        }
                        val owner = lifetimeBound?.owner
                        if (state.value.id == id) {
                            if (wire.leader != owner) {
                                resetWritten()
                                applyCanonical(gen, wire, false)
                            } else {
                                if (wire.rev > writtenRev) {
                                    adoptWritten(wire.target, wire.rev, wire.nav)
                                }
                                if (isNewer(state.value, wire)) {
                                    synchronized(lock) {
                                        if (state.value.generation == gen) {
                                            state.value = state.value.copy(
                                                presenterEpoch = wire.presenterEpoch,
                                                contentEpoch = wire.contentEpoch,
                                                rev = wire.rev,
                                                target = wire.target,
                                                nav = wire.nav,
                                                content = wire.contentStatus,
                                                away = wire.away,
                                                sync = wire.syncView,
                                            )
                                        }
                                    }
                                }
                                report("event=watch write conflict")
                            }
                        }
                    }
                    is WatchAnswer.Terminal -> {
                        finish(gen, answer.code)
                        return@launch
                    }
                    is WatchAnswer.Rejected -> {
                        // The refused payload is not resent until the scene changes. No delay is
                        // added because the next pass waits for a kick.
                        rejectedPayload = payload
                        report("event=watch write refused code=" + answer.code)
                    }
                    WatchAnswer.Failed -> {
                        report("event=watch write failed backoffMs=$backoff")
                        delay(backoff)
                        // Only failures grow the delay. An Ok answer resets it.
                        backoff = (2 * backoff).coerceAtMost(backoffMaxMs)
                    }
                }
            }
        }
    }

    /** Reports the outcome of a scene write, once per distinct stored binding (or line). */
    private fun logSceneWrite(outgoing: WatchScene?, wire: WatchSessionWire, owner: String?) {
        val stored = wire.target
        val line = when {
            // The outcomes are tested in order: not leader, empty write, not stored, accepted.
            wire.leader != owner -> "event=watch scene write superseded"
            outgoing == null -> "event=watch scene write empty ce=${wire.contentEpoch}"
            stored == null -> "event=watch scene write not_stored mode=${outgoing.mode.key} items=" +
                "${outgoing.items.size} ce=${wire.contentEpoch} content=${wire.contentStatus.key}"
            else -> "event=watch scene write accepted mode=${stored.mode.key} items=" +
                "${stored.items.size} ce=${wire.contentEpoch}"
        }
        // For example, two accepted writes with the same stored binding log once, while two
        // "not_stored" writes with identical text also log once.
        val key: Any = stored?.binding() ?: line
        if (key == loggedWrite) return
        loggedWrite = key
        report(line)
    }

    fun note(line: String) = report(line)

    /** The written scene with every item re-anchored at the current server time. */
    private fun heldScene(): WatchScene? {
        // Uses the written scene, not the intent. Only the timestamps move; the picture is kept.
        val held = synchronized(lock) { written } ?: return null
        val now = serverNow()
        return held.copy(
            items = held.items.map { it.copy(state = it.state.copy(atMs = now)) },
        )
    }

    /** The scene to write next, re-anchored at the current server time, with the live picture. */
    internal fun outgoingScene(): WatchScene? {
        // The intent when known, otherwise the written scene. Every item is stamped with one
        // server time, so all items share the same anchor.
        val desired = synchronized(lock) { if (intentKnown) intent else written } ?: return null
        val now = serverNow()
        val taken = takePicture(desired.view)
        return desired.copy(
            items = desired.items.map { it.copy(state = it.state.copy(atMs = now)) },
            view = taken,
        )
    }

    /** The live picture when valid, else the fallback when valid, else PLAIN. */
    private fun takePicture(fallback: WatchPicture): WatchPicture {
        // A picture source that throws falls back like a source that gives an invalid picture.
        val source = synchronized(presentationLock) { pictureSource }
        val picture = source?.let { runCatching { it() }.getOrNull() }
        return when {
            picture != null && picture.valid -> picture
            fallback.valid -> fallback
            else -> WatchPicture.PLAIN
        }
    }

    // For example, with a last write at 1_000 while playing and nothing changed, the write is due
    // at 6_000. A changed command or pending nav makes it due at 1_100.
    private fun writeDueAtMs(nowMs: Long): Long {
        val lastWriteAt = lastWriteAtMs ?: return nowMs
        val playing = synchronized(lock) {
            (if (intentKnown) intent else written)?.items?.firstOrNull()?.state?.playing
        } == true
        return lastWriteAt + if (commandChanged() || navPending()) {
            WRITE_SPACING_MS
        } else if (viewChanged()) {
            VIEW_SPACING_MS
        } else if (playing) {
            HEARTBEAT_MS
        } else {
            KEEPALIVE_MS
        }
    }

    /** Whether the desired scene differs from the written one beyond up to a second of playback drift. */
    private fun commandChanged(): Boolean {
        val desired = synchronized(lock) { if (intentKnown) intent else written }
        // While nothing written is known, every desired scene counts as changed.
        if (!writtenKnown) return true
        if (desired == null) return written != null
        val current = written ?: return true
        // A different binding, play state or speed always counts as a change. Position drift
        // counts only beyond the threshold.
        if (desired.binding() != current.binding()) return true
        val desiredItem = desired.items.first().state
        val currentItem = current.items.first().state
        if (
            desiredItem.playing != currentItem.playing ||
            desiredItem.speed != currentItem.speed
        ) return true
        if (desired.positionUs == current.positionUs) return false
        // A paused scene with any difference in position counts as changed.
        if (!desiredItem.playing) return true
        val writeAt = lastWriteAtMs ?: return true
        val elapsedUs = (localClock() - writeAt) * 1_000L
        // For example, written at 10_000_000 µs, playing at speed 1.0, 2_000 ms after the last
        // write: the expected position is 12_000_000. A desired 12_500_000 is no change, and
        // 13_500_000 is a change.
        val extrapolated = current.positionUs +
            (elapsedUs * desiredItem.speed).toLong()
        return abs(desired.positionUs - extrapolated) > PLAYHEAD_JUMP_US
    }

    private fun viewChanged(): Boolean {
        // Nothing is written yet, so there is no picture to compare. commandChanged already forces
        // the write in that case.
        if (!writtenKnown) return false
        val desired = synchronized(lock) { if (intentKnown) intent else written }
        return takePicture(desired?.view ?: WatchPicture.PLAIN) != writtenPicture
    }

    // Returns after a kick or after KICK_MAX_MS, whichever comes first, so waiting loops look at
    // the state at least once a second.
    private suspend fun awaitKick() =
        withTimeoutOrNull(KICK_MAX_MS) { kick.receive() }

    internal fun sampleClock(
        clientSentMs: Long, clientReceivedMs: Long, serverNowMs: Long,
        stamps: ServerClock?,
    ) {
        // The server's stamped times take precedence over its single reported time when an answer
        // carries them.
        if (stamps != null) clock.sampleServer(clientSentMs, clientReceivedMs, stamps)
        else clock.sample(clientSentMs, clientReceivedMs, serverNowMs)
    }

    /** Queues a one-shot sync op and wakes the sync loop. */
    fun syncOp(op: SyncOp) {
        synchronized(lock) {
            // A new op replaces any pending one. It is stamped with server time, so later
            // comparisons use the room's clock.
            syncOp = PendingOp(op, serverNow())
            // A pause clears an earlier request to play anyway.
            if (op is SyncOp.Pause) playAnywayAsked = false
        }
        syncKick.trySend(Unit)
    }

    // Null until start or join binds a lifetime.
    fun myAccount(): String? = lifetimeBound?.account

    fun playAnyway() {
        synchronized(lock) {
            playAnywayAsked = true
        }
        syncKick.trySend(Unit)
    }

    fun offerLoad(load: LocalLoad, download: Boolean) {
        // The view is read before `lock` is taken, so the reporting key comes from the latest view
        // this call saw.
        val v = state.value
        val out = synchronized(lock) {
            lastLoad = load to download
            throttle.epoch(v.contentEpoch, v.sync.sync?.epoch ?: 0L)
            throttle.offer(ReadyGauge.report(load, download), localClock())?.also {
                // A report without progress is set aside for readyLoop to send first. Reports with
                // progress stay in the throttle.
                if (!it.withProgress) stateOut = it
            }
        }
        if (out == null) {
            val dueAt = synchronized(lock) { throttle.dueAtMs(localClock()) }
            // With nothing ready now and nothing due later, readyLoop is not woken.
            if (dueAt == null) return
        }
        readyKick.trySend(Unit)
    }

    private fun syncKey(v: WatchRoomView): Pair<Long, Long> =
        v.contentEpoch to (v.sync.sync?.epoch ?: 0L)

    /** Clears the throttle and offers the last local load again. */
    private fun reofferLatest() {
        // Resetting the throttle and dropping stateOut makes the replayed load count as a fresh
        // offer.
        val latest = synchronized(lock) {
            throttle.reset()
            stateOut = null
            lastLoad
        } ?: return
        offerLoad(latest.first, latest.second)
    }

    private fun readyLoop(gen: Long, id: String) {
        launch(gen) {
            var backoff = backoffStartMs
            // The loop runs until the generation or lifetime moves. Terminal and Rejected answers
            // reset the reports but do not end the room here.
            while (true) {
                if (!current(gen)) return@launch
                if (!lifeOk()) return@launch
                val next = synchronized(lock) {
                    // A report set aside by offerLoad or kept after a failure goes before whatever
                    // the throttle has due.
                    stateOut?.also { stateOut = null } ?: throttle.due(localClock())
                }
                if (next == null) {
                    val due = synchronized(lock) { throttle.dueAtMs(localClock()) }
                    if (due != null) {
                        // It waits until the throttle's next due time or a ready kick, whichever
                        // comes first. With no due time it waits only for a kick.
                        withTimeoutOrNull((due - localClock()).coerceAtLeast(1L)) { readyKick.receive() }
                    } else {
                        readyKick.receive()
                    }
                    continue
                }
                val view = state.value
                val epoch = view.sync.sync?.epoch
                // Nothing is sent while the view is not live or has no sync epoch.
                if (view.generation != gen || view.phase != WatchPhase.LIVE || epoch == null) continue

                // Sequence numbers stay within 2^53 - 1.
                reportSeq = min(reportSeq + 1L, REPORT_SEQ_CEILING)
                val answer = remote.ready(
                    id, view.presenterEpoch, view.contentEpoch, epoch, reportSeq, next,
                ) {
                    // The guard requires the same generation, room and lifetime at send time.
                    state.value.generation == gen && state.value.id == id && lifetime() == lifetimeBound
                }
                if (!current(gen) || !lifeOk()) return@launch

                when (answer) {
                    is WatchAnswer.Ok -> {
                        backoff = backoffStartMs
                        sampleClock(answer.sentLocalMs, answer.receivedLocalMs, answer.serverNowMs, answer.value.clock)
                        applyCanonical(gen, answer.value, false)
                        val ack = answer.value.report
                        // It retries when a report was refused as throttled or stale, or was
                        // admitted with a retry delay.
                        if (ack != null && (!ack.admitted && (ack.throttled || ack.reason == "stale") ||
                                ack.admitted && ack.retryAfterMs != null)) {
                            // A stale refusal that names the server's sequence lets us catch up to it.
                            val held = ack.reportSeq?.takeIf { ack.reason == "stale" }
                            if (held == null) {
                                if (ack.reason == "stale") {
                                    // For example, with a sequence of 5_000 and a local clock of
                                    // 3_000, the next sequence starts from 1_005_000. A clock
                                    // ahead of that is used instead.
                                    reportSeq = min(max(reportSeq + STALE_SEQ_JUMP, localClock()), REPORT_SEQ_CEILING)
                                }
                                // Waits the server's retry delay, or one second when it names
                                // none, and then offers the last load again.
                                delay(ack.retryAfterMs ?: 1000L)
                                reofferLatest()
                            } else {
                                // The sequence is raised to the server's, never lowered, and the
                                // throttle's pending report is dropped.
                                reportSeq = min(max(reportSeq, held), REPORT_SEQ_CEILING)
                                synchronized(lock) { throttle.dropPending() }
                            }
                        }
                    }
                    is WatchAnswer.Conflict -> {
                        answer.value?.let { applyCanonical(gen, it, false) }
                        // A conflict always re-offers the latest load, after merging any session
                        // it carries.
                        reofferLatest()
                    }
                    is WatchAnswer.Terminal -> {
                        synchronized(lock) {
                            throttle.reset()
                            stateOut = null
                        }
                        report("event=watch ready refused code=${answer.code}")
                    }
                    is WatchAnswer.Rejected -> {
                        synchronized(lock) {
                            throttle.reset()
                            stateOut = null
                        }
                        report("event=watch ready refused code=${answer.code}")
                    }
                    WatchAnswer.Failed -> {
                        // Keep a report without progress so the retry re-sends it.
                        if (!next.withProgress) {
                            synchronized(lock) {
                                // A newer report set aside while this one was in flight is kept
                                // instead.
                                if (stateOut == null) stateOut = next
                            }
                        }
                        delay(backoff)
                        backoff = (2 * backoff).coerceAtMost(backoffMaxMs)
                    }
                }
            }
        }
    }

    // The loop itself is WatchRoomSyncLoop's (runSync); the body here had come without it.
    private fun syncLoop(gen: Long, id: String) {
        launch(gen) {
            // coroutineScope ties whatever runSync launches to this tracked job, so cancelJobs
            // stops those children as well.
            coroutineScope {
                runSync(gen, id)
            }
        }
    }

    internal fun finish(gen: Long, reason: String) {
        // Only a finish for the current generation ends the room, so loops from an earlier session
        // cannot end a newer one.
        val ended = synchronized(lock) {
            if (state.value.generation != gen) {
                false
            } else {
                // The new counter value is written into the view, so loops that check the view's
                // generation also stop.
                generation.incrementAndGet()
                sceneEdit = null
                lastTransport = null
                cancelJobs()
                state.value = state.value.copy(
                    phase = WatchPhase.ENDED,
                    ended = reason,
                    generation = generation.get(),
                )
                true
            }
        }
        if (ended) {
            // Called outside `lock`, and only when this call actually ended the room.
            releasePresentation()
        }
    }

    internal fun current(gen: Long): Boolean = generation.get() == gen

    // Compares the current lifetime with the bound one. A null lifetime equals a null binding.
    internal fun lifeOk(): Boolean = lifetime() == lifetimeBound

    /** Starts [block] in the room's scope only while [gen] is still current, tracking the job for cancellation. */
    private fun launch(gen: Long, block: suspend CoroutineScope.() -> Unit) {
        val job = scope.launch {
            // Checked again when the job starts running, so a job launched just before a
            // transition does nothing.
            if (current(gen)) block()
        }
        synchronized(jobs) {
            jobs.add(job)
        }
    }

    private fun cancelJobs() {
        // The list is copied and cleared under its monitor, and the jobs are cancelled after it is
        // released.
        val running = synchronized(jobs) {
            jobs.toList().also { jobs.clear() }
        }
        for (job in running) {
            job.cancel()
        }
    }

    /** A playback op together with the time it was recorded, in milliseconds. */
    internal data class PendingOp(val op: SyncOp, val atMs: Long)

    /** Mutable state of one scene edit, tied to the generation it was started in. */
    class SceneEdit(
        internal val generation: Long,
        internal val room: String?,
        internal val sync: WatchSync?,
        internal val scene: WatchScene?
    ) {
        /**
         * Set only when the clip is kept, and clamped to 0…2^53 − 1.
         */
        internal var positionUs: Long? = null
        /**
         * When set, present() answers only a caller passing this same object.
         */
        internal var openKey: Any? = null
        /**
         * Set once a scene matching the selection arrives. While it is null the publish loop
         * treats the edit as held.
         */
        internal var binding: SceneBinding? = null
        internal var keepsClip = false
        /**
         * Null until completeSceneEdit runs. A non-null value also marks the token as completed.
         */
        internal var selection: List<Pair<MediaRef, String>>? = null
        /**
         * Starts as the scene at open time and follows each scene reported before completion.
         */
        internal var latest = scene
    }

    // Each op carries a position in microseconds. completeSceneEdit shifts that position for all
    // four kinds.
    sealed interface SyncOp {
        data class Seek(val positionUs: Long, val speed: Float) : SyncOp
        data class Speed(val speed: Float, val positionUs: Long) : SyncOp
        data class Play(val positionUs: Long, val speed: Float) : SyncOp
        data class Pause(val positionUs: Long) : SyncOp
    }
}
