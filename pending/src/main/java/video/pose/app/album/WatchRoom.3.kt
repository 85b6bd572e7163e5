package video.pose.app.album

import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Watch with the room — one device's view of a shared watch.
 *
 * One of the viewers **leads** ([WatchRole.PRESENTER]) and writes the room's scene; everyone
 * else follows it. A viewer can take the lead with [claim]; the server decides who leads.
 */
class WatchRoom(
    /** The server seam: claims and probes of the live session. */
    private val remote: WatchRemote,

    /** The current lifetime. A remote result is discarded if it changed in the meantime. */
    private val lifetime: () -> WatchLifetime,

    /** Local wall clock in milliseconds. */
    private val localClock: () -> Long,

    private val report: (String) -> Unit,

    /** Whether remote results may still be applied to this room. */
    private val quiet: () -> Boolean,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings; claims run on the IO
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val cleanup = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Everything the screen shows. */
    private val state = MutableStateFlow(WatchRoomView())
    val view: StateFlow<WatchRoomView> = state

    private val lock = Any()

    /** The lifetime this room is bound to; without one no claim is made. */
    private var lifetimeBound: WatchLifetime? = null

    private var lastTransport: Pair<String, WatchSync>? = null

    private var intent: WatchScene? = null
    private var intentKnown = false

    /** The nav last written to the room. */
    private var writtenNav: WatchNav? = null
    private var navKnown = false

    private var rejectedPayload: String? = null
    private var lastWriteAtMs: Long? = null

    /** The scene being edited, if any; [present] ends it once the scene moves on. */
    private var sceneEdit: SceneEdit? = null

    /**
     * Conflated: repeated sends before the writer runs collapse into one wake, and trySend never
     * suspends.
     */
    private val kick = Channel<Unit>(Channel.CONFLATED)
    private val syncKick = Channel<Unit>(Channel.CONFLATED)

    /** Place the room on [scene].
     *
     * While a scene edit is open, only the caller holding its [openKey] is answered; a scene
     * that no longer matches the edit's selection ends the edit.
     */
    fun present(scene: WatchScene?, openKey: Any? = null) {
        var wakeSync = false
        synchronized(lock) {
            val edit = sceneEdit
            // The sync wake follows whether an edit was open on entry, even when this call ends
            // it.
            wakeSync = edit != null
            if (edit != null) {
                // An edit of another media generation or another room no longer applies.
                if (edit.generation != state.value.generation || edit.room != state.value.id) {
                    sceneEdit = null
                }
                // Only the caller that opened the edit may answer it.
                else if (edit.openKey != null && edit.openKey !== openKey) {
                    // Returning here skips both the intent update and the wake-ups.
                    return
                }
                // The identity of a projection is `(ref, cameraId)`, matching the scene
                // binding — not ref alone.
                else {
                    val reported = scene?.items?.map { it.ref to it.state.cameraId }
                    // No selection yet: remember the latest scene and change nothing else.
                    if (edit.selection == null) {
                        // Until a selection exists, the latest scene is kept on the edit and the
                        // room intent stays as it was.
                        edit.latest = scene
                        return
                    }
                    else if (scene == null) {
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
                        edit.binding = scene.binding()
                        // The edit ends once the room shows the same binding and sync is running.
                        val now = state.value
                        if (edit.binding == now.scene?.binding() && now.sync.sync != null) sceneEdit = null
                    }
                }
            }
            // Reached when there is no edit, the edit was just ended, or the scene matched its
            // selection.
            intent = scene
            intentKnown = true
        }
        kick.trySend(Unit)
        if (wakeSync) syncKick.trySend(Unit)
    }

    /** Record [nav] as the nav to write and wake the writer. */
    fun presentNav(nav: WatchNav?) {
        synchronized(lock) {
            navIntent = nav
            navKnown = true
        }
        kick.trySend(Unit)
    }

    private var navIntent: WatchNav? = null

    /** Whether a requested nav has not yet been written. */
    fun navPending(): Boolean = synchronized(lock) { navKnown && navIntent != writtenNav }

    val presenting: Boolean
        get() = state.value.presenting

    /** Ask the server for the lead. Returns whether a claim was started. */
    fun claim(): Boolean {
        val current = state.value
        val room = current.id ?: return false
        // A claim needs a live room, no lead held here, and no claim already in flight.
        if (current.phase != WatchPhase.LIVE || current.role == WatchRole.PRESENTER || current.claimPending) {
            return false
        }
        val life = lifetimeBound ?: return false
        val generation = current.generation
        fun clearPending() {
            state.update { if (it.generation == generation) it.copy(claimPending = false) else it }
        }
        // The pending flag is set only while the generation is unchanged, the same guard used to
        // clear it.
        state.update { v -> if (v.generation == generation) v.copy(claimPending = true) else v }
        cleanup.launch {
            val answer = try {
                remote.claim(room, current.presenterEpoch) {
                    // The lambda is evaluated when called, so it reflects the generation,
                    // lifetime, quiet flag, room and role at that moment, not at launch.
                    current(generation) && lifetime() == life && quiet() && state.value.id == room &&
                        state.value.role != WatchRole.PRESENTER
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Throwable) {
                WatchAnswer.Failed
            }
            // The answer arrived later; if the generation, room, lifetime or quiet flag changed
            // meanwhile, it is dropped and only the pending flag is cleared.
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
                        // A session that ended without a reason finishes with "ended".
                        won.ended -> finish(generation, won.endReason ?: "ended")
                        // A success alone does not make this device the lead; the leader
                        // named in the returned session decides.
                        won.leader == life.owner -> becomePresenter(generation, won)
                        else -> {
                            applyCanonical(generation, won, false)
                            state.update { it.copy(claimPending = false) }
                        }
                    }
                }
                is WatchAnswer.Conflict -> {
                    clearPending()
                    answer.value?.takeIf { !it.ended }?.let { applyCanonical(generation, it, false) }
                    report("event=watch claim conflict")
                }
                is WatchAnswer.Terminal -> finish(generation, answer.code)
                is WatchAnswer.Rejected -> {
                    clearPending()
                    report("event=watch claim refused code=${answer.code}")
                }
                WatchAnswer.Failed -> {
                    // After a failed claim, the session is read back so the view follows the
                    // server; any probe error leaves the view unchanged.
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
            // The transport is remembered before cancelJobs runs, while the current sync is still
            // known.
            s.sync.sync?.let { lastTransport = s.id!! to it }
            cancelJobs()
            val displaces = newer
            adoptWritten(won.target, won.rev, won.nav)
            rejectedPayload = null
            lastWriteAtMs = localClock()
            // Marks the intent as known and empty, so a scene presented earlier is not written
            // under the new lead.
            intentKnown = true
            intent = null
            val leader = won.leader
            // Epochs and rev never move backward: shown presenter epoch 4 and won 5 gives 5.
            val presenterEpoch = max(s.presenterEpoch, won.presenterEpoch)
            // A newer session replaces the content epoch even if it is lower, e.g. shown 7 and won
            // 3 gives 3; otherwise the larger is kept, giving 7.
            val contentEpoch = if (displaces) won.contentEpoch else max(s.contentEpoch, won.contentEpoch)
            val rev = max(s.rev, won.rev)
            // The session's content replaces what is shown only when it is newer.
            val scene = if (displaces) won.target else s.scene
            val nav = if (displaces) won.nav else s.nav
            val sync = if (displaces) won.syncView else s.sync
            val content = if (displaces) won.contentStatus else s.content
            state.value = s.copy(
                phase = WatchPhase.LIVE, role = WatchRole.PRESENTER, leader = leader,
                presenterEpoch = presenterEpoch, contentEpoch = contentEpoch, rev = rev, scene = scene,
                nav = nav, sync = sync, content = content, following = false, claimPending = false,
            )
        }
        report(
            "event=watch claim won ce=${won.contentEpoch} " +
                "target=${if (won.target == null) "empty" else "kept"} edit=$editingScene",
        )
        // The loops start outside the lock, after the state already says PRESENTER.
        startPresenterLoops(gen, won.id)
    }

    /** Leave a room this screen owns while not leading it. Returns whether it left. */
    fun leave(): Boolean {
        val s = state.value
        // The lead cannot leave this way, and neither can a viewer of a room this screen does not
        // own.
        if (!s.owns || s.role == WatchRole.PRESENTER) return false
        abandon("left")
        return true
    }

    companion object
}
