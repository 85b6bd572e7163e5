package video.pose.app.album

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Follows one watch session. Every loop carries the generation it was launched under, and a loop
 * whose generation is no longer current stops without touching state.
 */
internal class WatchRoom(
    private val remote: WatchRemote,
    private val quiet: () -> Boolean,
    private val onMarks: () -> Unit = {},
    private val waitMs: Long,
    private val backoffStartMs: Long,
    private val backoffMaxMs: Long,
    private val report: (String) -> Unit = {}
) {
    companion object

    private var lastLoad: Pair<LocalLoad, Boolean>? = null
    private var lastTransport: Pair<String, WatchSync>? = null
    private var lifetimeBound: WatchLifetime? = null
    private var sceneEdit: SceneEdit? = null

    private val throttle = ReportThrottle()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val state = MutableStateFlow(WatchRoomView())
    private val generation = AtomicLong(0)

    private val lock = Any()

    private fun joinLoop(gen: Long, id: String) {
        launch(gen) {
            var backoff = backoffStartMs
            while (current(gen) && lifeOk()) {
                val answer = remote.probe(id)
                // The probe suspends, so the generation may have moved on meanwhile. Re-check
                // before acting on a stale answer.
                if (!current(gen)) return@launch
                // Joining is abandoned with reason "capture" as soon as quiet() turns false, even
                // after a successful probe.
                if (!quiet()) {
                    abandon("capture")
                    return@launch
                }
                when (answer) {
                    is WatchAnswer.Ok -> {
                        val polled = answer.value
                        sampleClock(
                            answer.sentLocalMs, answer.receivedLocalMs, answer.serverNowMs,
                            polled.session.clock
                        )
                        val wire = polled.session
                        if (wire.ended) {
                            finish(gen, wire.endReason ?: "ended")
                            return@launch
                        }
                        val applied = synchronized(lock) {
                            // Checked under the lock so a loop from an older generation cannot
                            // overwrite the view of a newer one.
                            if (state.value.generation != gen) return@synchronized false
                            state.value = state.value.copy(
                                phase = WatchPhase.LIVE, role = WatchRole.FOLLOWER,
                                id = wire.id, group = wire.group, leader = wire.leader,
                                presenterEpoch = wire.presenterEpoch, contentEpoch = wire.contentEpoch,
                                rev = wire.rev, target = wire.target, nav = wire.nav,
                                content = wire.contentStatus, away = wire.away, sync = wire.syncView
                            )
                            true
                        }
                        if (!applied) return@launch
                        // A failing marks listener must not stop the join.
                        if (polled.marks) runCatching { onMarks() }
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
                                    content = wire.contentStatus, away = wire.away, sync = wire.syncView
                                )
                                true
                            }
                            if (!applied) return@launch
                            startFollowerLoops(gen, id)
                            return@launch
                        }
                        // A conflict without a session waits but does not grow the backoff, unlike
                        // Failed.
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
                        // Doubles up to the cap. For example, with a start of 500 and a max of
                        // 4000 the waits are 500, 1000, 2000, 4000, 4000.
                        backoff = (backoff * 2).coerceAtMost(backoffMaxMs)
                    }
                }
            }
        }
    }

    private fun pollLoop(gen: Long, id: String) {
        launch(gen) {
            var backoff = backoffStartMs
            while (current(gen) && lifeOk()) {
                // Sends the rev we already hold so the server can hold the request for up to
                // waitMs until something newer exists.
                val answer = remote.poll(id, state.value.rev, waitMs)
                if (!current(gen)) return@launch
                when (answer) {
                    is WatchAnswer.Ok -> {
                        // Any successful poll resets the backoff, so one failure after a long
                        // healthy run waits only backoffStartMs.
                        backoff = backoffStartMs
                        sampleClock(
                            answer.sentLocalMs, answer.receivedLocalMs, answer.serverNowMs,
                            answer.value.session.clock
                        )
                        applyCanonical(gen, answer.value.session, answer.value.marks)
                    }
                    is WatchAnswer.Conflict -> {
                        // Conflict bodies are applied as canonical state but never fire the marks
                        // listener.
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
            // Takeover needs the same session, us named leader, and a strictly higher presenter
            // epoch while we are a live follower.
            val view = state.value
            view.generation == gen &&
                view.phase == WatchPhase.LIVE &&
                view.role == WatchRole.FOLLOWER &&
                wire.id == view.id && wire.leader == lifetimeBound?.owner &&
                wire.presenterEpoch > view.presenterEpoch
        }
        if (usurped) {
            becomePresenter(gen, wire)
            return
        }
        var becameFollower = false
        val applied = synchronized(lock) {
            if (state.value.generation != gen) return@synchronized false
            val v = state.value
            if (!isNewer(v, wire)) return@synchronized false
            // An IDLE or absent sync never replaces the remembered transport.
            wire.sync?.let { if (it.phase == SyncPhase.IDLE) null else it }
                ?.let { lastTransport = wire.id to it }
            val iAmLeader = wire.leader == lifetimeBound?.owner
            // A presenter that the server no longer names leader is demoted. A follower is never
            // promoted here; promotion only happens through the takeover path.
            val role = if (v.role == WatchRole.PRESENTER && !iAmLeader) {
                WatchRole.FOLLOWER
            } else {
                v.role
            }
            if (v.role == WatchRole.PRESENTER && role == WatchRole.FOLLOWER) {
                becameFollower = true
                // A demoted presenter drops its pending scene edit.
                sceneEdit = null
            }
            state.value = v.copy(
                role = role,
                leader = wire.leader, presenterEpoch = wire.presenterEpoch,
                contentEpoch = wire.contentEpoch, rev = wire.rev,
                target = wire.target, nav = wire.nav, content = wire.contentStatus,
                away = wire.away, sync = wire.syncView
            )
            true
        }
        if (applied) {
            // Re-offer the last local load when the reporting key moved.
            val moved = synchronized(lock) {
                // The key is the content epoch plus the sync epoch, with 0 when there is no sync.
                throttle.keyMoved(state.value.contentEpoch, state.value.sync.sync?.epoch ?: 0L)
            }
            if (moved) {
                val last = synchronized(lock) { lastLoad }
                // Read under the lock but offered outside it, so offerLoad does not run while the
                // lock is held.
                if (last != null) {
                    offerLoad(last.first, last.second)
                }
            }
        }
        if (applied && becameFollower) {
            // Runs after the lock is released. Old jobs are cancelled before follower loops start
            // for the same generation.
            cancelJobs()
            startFollowerLoops(gen, wire.id)
            report("event=watch role lost follower")
        }
    }

    // Compares presenter epoch, then content epoch, then rev. For example, (2,0,0) beats (1,9,9),
    // and (1,3,5) beats (1,3,4).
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
}
