package video.pose.app.album

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Keeps this device's view of a shared watch room in sync with the remote room.
 */
internal class WatchRoom(
    private val remote: WatchRemote,
    private val scope: CoroutineScope,
    private val report: (String) -> Unit,
    private val localClock: () -> Long,
    private val lifetime: () -> WatchLifetime,
    private val backoffStartMs: Long,
    private val backoffMaxMs: Long,
) {
    private var lastWriteAtMs: Long? = null
    private var lifetimeBound: WatchLifetime? = null
    private var navIntent: WatchNav? = null
    private var rejectedPayload: String? = null
    private var sceneEdit: SceneEdit? = null
    private var writtenRev: Long = 0L
    private val state = MutableStateFlow(WatchRoomView())
    private val lock = Any()

    /**
     * The presenter's write loop: sends the current scene and navigation to the remote room,
     * waits when needed, and handles each answer.
     */
    private fun publishLoop(gen: Long, id: String) {
        launch(gen) {
            var backoff = backoffStartMs
            // Each pass either waits for a kick, sends one write or exits. The loop ends once
            // `gen` is no longer current, or when the lifetime check fails.
            while (current(gen)) {
                if (!lifeOk()) return@launch
                val v = state.value
                // Only the live presenter of this generation writes. Any other state parks until
                // something changes.
                if (v.generation != gen || v.phase != WatchPhase.LIVE || v.role != WatchRole.PRESENTER) {
                    awaitKick()
                    continue
                }
                val now = localClock()
                val dueAt = writeDueAtMs(now)
                if (now < dueAt) {
                    withTimeoutOrNull((dueAt - now).coerceAtLeast(1L)) { awaitKick() }
                    continue
                }
                // An edit counts as held while one exists without a binding.
                val editHeld = synchronized(lock) {
                    val edit = sceneEdit
                    edit != null && edit.binding == null
                }
                // A held edit only re-writes as a keepalive once 30 s have passed since the last write.
                if (editHeld && now < (lastWriteAtMs ?: now) + 30000L) {
                    awaitKick()
                    continue
                }
                val outgoing = if (editHeld) heldScene() else outgoingScene()
                if (editHeld) {
                    report("event=watch write keepalive held=edit target=" + (if (outgoing == null) "empty" else "kept"))
                }
                // A missing scene is sent as the text "null", so an empty target can still match a
                // refused payload.
                val payload = outgoing?.encode() ?: "null"
                // The server already refused this exact payload: wait for something to change.
                if (payload == rejectedPayload) {
                    awaitKick()
                    continue
                }
                // Set before the call, so the 30 s keepalive window counts from the last attempt,
                // even one that fails.
                lastWriteAtMs = now
                val nav = synchronized(lock) { navIntent }
                val sendNav = navPending()
                // The callback is true only while the generation, room id, presenter role and
                // lifetime binding all still match this loop.
                val answer = remote.writeNav(id, v.presenterEpoch, v.contentEpoch, outgoing, false, nav, sendNav) {
                    state.value.generation == gen &&
                        state.value.id == id &&
                        state.value.role == WatchRole.PRESENTER &&
                        lifetime() == lifetimeBound
                }
                // The remote call suspends, so the generation or lifetime may have moved on. A
                // stale answer is dropped.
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
                            // Another leader owns the room, so local write state is discarded and
                            // the server's copy wins.
                            if (wire.leader != owner) {
                                resetWritten()
                                applyCanonical(gen, wire, false)
                            } else {
                                // Only a higher revision is adopted, so an older answer never
                                // rolls back what was written.
                                if (wire.rev > writtenRev) {
                                    adoptWritten(wire.target, wire.rev, wire.nav)
                                }
                                if (isNewer(state.value, wire)) {
                                    synchronized(lock) {
                                        // Checked again under the lock, because the generation can
                                        // change between `isNewer` and this write.
                                        if (state.value.generation == gen) {
                                            state.value = state.value.copy(
                                                presenterEpoch = wire.presenterEpoch,
                                                contentEpoch = wire.contentEpoch,
                                                rev = wire.rev,
                                                target = wire.target,
                                                nav = wire.nav,
                                                contentStatus = wire.contentStatus,
                                                away = false,
                                                syncView = wire.syncView,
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
                            // A conflict without a body waits the current backoff but does not
                            // grow it.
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
                                                contentStatus = wire.contentStatus,
                                                away = wire.away,
                                                syncView = wire.syncView,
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
                        // No delay here. The check above keeps this exact payload from being sent
                        // again until the outgoing scene changes.
                        rejectedPayload = payload
                        report("event=watch write refused code=" + answer.code)
                    }
                    WatchAnswer.Failed -> {
                        report("event=watch write failed backoffMs=$backoff")
                        delay(backoff)
                        // The backoff doubles up to the maximum. With a start of 500 and a max of
                        // 4000 the waits are 500, 1000, 2000, 4000, 4000. Any Ok answer resets it.
                        backoff = (2 * backoff).coerceAtMost(backoffMaxMs)
                    }
                }
            }
        }
    }
}
