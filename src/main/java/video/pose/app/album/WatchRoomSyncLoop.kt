package video.pose.app.album

import java.util.UUID
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.album.WatchRoom.SyncOp

/**
 * The sync loop of a live room: at most one sync write in flight per pass.
 * Every answer is applied, and the next pass decides again from fresh state.
 * The loop ends when the generation is no longer current or the lifetime is
 * gone, and it re-checks both after each write.
 */
internal suspend fun WatchRoom.runSync(gen: Long, id: String) = WatchRoomSyncLoop(this, gen, id).run()

/**
 * The room sync loop. State that survives a loop pass lives here as fields.
 */
private class WatchRoomSyncLoop(
    private val room: WatchRoom,
    private val gen: Long,
    private val id: String,
) {
    /** Local-clock time since a required participant has been buffering (null when none is). */
    private var bufferingSince: Long? = null

    /** Retry delay after a failed write; reset on any accepted write. */
    private var backoff: Long = room.backoffStartMs

    /** Last outgoing sync and the rev it was written against. */
    private var lastSent: Pair<WatchSync, Long>? = null

    /** Local-clock time of the last write that was not a scheduled one. */
    private var lastCommandAtMs: Long? = null

    suspend fun run() {
        coroutineScope {
            launch { collectSyncState(room) }

            while (true) {
                if (!room.current(gen)) break
                if (!room.lifeOk()) break
                val v = room.state.value
                if (v.generation != gen || v.phase != WatchPhase.LIVE) {
                    room.syncKick.receive()
                    continue
                }
                val presenter = v.role == WatchRole.PRESENTER
                val now = room.serverNow()
                val sync = v.sync.sync
                val roster = v.sync.participants.map { it.id }

                // A pending scene edit whose binding the view does not carry
                // yet blocks every write until it lands.
                if (synchronized(room.lock) {
                        val edit = room.sceneEdit
                        edit != null && (edit.binding == null || edit.binding != v.scene?.binding())
                    }
                ) {
                    room.syncKick.receive()
                    continue
                }

                // Take the queued control and the play-anyway flag together.
                val (pending, playAnyway) = synchronized(room.lock) {
                    // Reading and clearing syncOp under the same lock as playAnywayAsked means a
                    // control queued concurrently is either taken in this pass or left whole for
                    // the next one.
                    room.syncOp.also { room.syncOp = null } to room.playAnywayAsked
                }
                val op = pending?.op
                val me = room.lifetimeBound?.account
                val scheduler = SyncAuthority.isScheduler(
                    sync, presenter, me, v.sync.participants, now, room.selfEndpoint,
                )
                val scene = v.scene
                var write: WatchSync? = null
                // Deadline after which the loop runs again even without a kick.
                var wake: Long? = null

                // Remember the last non-idle sync of this room.
                if (sync != null && sync.phase != SyncPhase.IDLE) {
                    synchronized(room.lock) { room.lastTransport = id to sync }
                }
                val previous = synchronized(room.lock) {
                    // Only a transport recorded for this same room id is used as the previous
                    // sync.
                    room.lastTransport?.takeIf { it.first == id }?.second
                }
                // A scene edit whose binding is current is dropped once the
                // canonical sync epoch has moved past the edit's own.
                val carrier = synchronized(room.lock) {
                    room.sceneEdit?.let { e ->
                        if (e.binding != null && e.binding == scene?.binding() &&
                            sync != null && sync.epoch > (e.sync?.epoch ?: -1)
                        ) room.sceneEdit = null
                    }
                    room.sceneEdit
                }
                // An edit from another generation or room is cleared.
                if (carrier != null && !(carrier.generation == gen && carrier.room == id)) {
                    synchronized(room.lock) {
                        // The identity check keeps a newer edit, set by another thread since
                        // carrier was read, from being cleared.
                        if (room.sceneEdit === carrier) room.sceneEdit = null
                    }
                }
                // The edit's sync is carried only when the canonical epoch is exactly one past it
                // and the last transport is still at that epoch. For example, edit epoch 4,
                // syncEpoch 5 and previous epoch 4 carry; syncEpoch 6 does not.
                val carried = carrier?.takeIf {
                    it.keepsClip && it.binding != null && it.binding == scene?.binding() &&
                        it.sync != null && v.sync.syncEpoch == it.sync.epoch + 1 &&
                        previous?.epoch == it.sync.epoch
                }?.sync

                when {
                    scene == null -> Unit
                    // A presenter arms an idle room once there is a roster or
                    // its own endpoint to present to.
                    presenter && (sync == null || sync.phase == SyncPhase.IDLE) &&
                        (roster.isNotEmpty() || room.selfEndpoint != null) &&
                        (carrier == null || carrier.binding == scene.binding()) -> {
                        // Speed falls back from the op, to the previous non-idle sync, to the
                        // focused item, to 1.
                        val speed = when (op) {
                            is SyncOp.Speed -> op.speed
                            is SyncOp.Play -> op.speed
                            is SyncOp.Seek -> op.speed
                            else -> previous?.speed ?: scene.items.getOrNull(scene.focus)?.state?.speed ?: 1f
                        }
                        val commandPosition = when (op) {
                            is SyncOp.Play -> op.positionUs
                            is SyncOp.Pause -> op.positionUs
                            is SyncOp.Seek -> op.positionUs
                            is SyncOp.Speed -> op.positionUs
                            else -> null
                        }
                        // Positions are capped at 2^53 - 1 µs.
                        val at = commandPosition?.coerceIn(0L, 9007199254740991L)
                            ?: (carrier
                                ?.positionUs?.takeIf { carrier.binding != null && carrier.binding == scene.binding() }
                                ?: scene.positionUs)
                        // Pause forces desiredPlaying false and Play forces it true. Otherwise the
                        // carried value is used, and false when nothing is carried.
                        write = PresenterSync.present(
                            sync, at, speed, now, roster, v.sync.syncEpoch,
                        ).copy(
                            desiredPlaying = if (op is SyncOp.Pause) false
                            else if (op is SyncOp.Play) true else carried?.desiredPlaying ?: false,
                        )
                    }

                    sync == null -> Unit

                    // A scheduler re-prepares a playing build that has no
                    // required or excluded participants yet.
                    op == null && scheduler && sync.phase == SyncPhase.PREPARING &&
                        sync.desiredPlaying && sync.required.isEmpty() &&
                        sync.excluded.isEmpty() && roster.isNotEmpty() -> write = PresenterSync.prepare(
                        sync, sync.reason, true, sync.positionUs, sync.speed, now, roster,
                    )

                    // Play always asks for playing; Seek and Speed keep the current
                    // desiredPlaying.
                    op is SyncOp.Play -> write = PresenterSync.prepare(
                        sync, SyncReason.PLAY, true, op.positionUs, op.speed, now, roster,
                    )
                    op is SyncOp.Pause -> write = PresenterSync.pause(sync, op.positionUs, now)
                    op is SyncOp.Seek -> write = PresenterSync.prepare(
                        sync, SyncReason.SEEK, sync.desiredPlaying, op.positionUs, op.speed, now, roster,
                    )
                    op is SyncOp.Speed -> write = PresenterSync.prepare(
                        sync, SyncReason.SPEED, sync.desiredPlaying, op.positionUs, op.speed, now, roster,
                    )

                    // A non-scheduler only wakes to look at a preparing build again.
                    !scheduler -> {
                        if (sync.phase == SyncPhase.PREPARING && sync.desiredPlaying) {
                            // The deadline is 8 s after the request for a presenter and 12 s for
                            // others. A deadline already passed yields no wake, so the loop waits
                            // for a kick.
                            wake = (sync.requestedAtMs + (if (presenter) SyncAuthority.TAKEOVER_MS else SyncAuthority.TAKEOVER_ANY_MS) - now)
                                .takeIf { it > 0 }
                        }
                    }

                    else -> when (val step = PresenterSync.step(sync, v.sync.participants, now, room.clock.worstRttMs, playAnyway)) {
                        is PresenterStep.Write -> write = step.sync
                        is PresenterStep.Hold -> {
                            if (playAnyway && sync.phase == SyncPhase.PREPARING) {
                                wake = (sync.requestedAtMs + 5000L - now).takeIf { it > 0 }
                            }
                            // Unanswered pending participants get the shorter
                            // deadline; any other pending ones the longer one.
                            val joinDue = (sync.requestedAtMs + 10000L - now).takeIf { due ->
                                due > 0 && step.pending.any { p ->
                                    PresenterSync.unanswered(v.sync.participants.find { it.id == p })
                                }
                            } ?: (sync.requestedAtMs + 20000L - now).takeIf { it > 0 && step.pending.isNotEmpty() }
                            if (joinDue != null) {
                                // The earlier of the play-anyway and join deadlines wins.
                                wake = wake?.let { minOf(it, joinDue) } ?: joinDue
                            }
                        }
                        PresenterStep.Idle -> Unit
                    }
                }
                // A scheduler recovers a playing session in which a required
                // participant keeps buffering, at most once per 15 s.
                val recover = when {
                    // Recovery is only considered when nothing else is written in this pass.
                    write == null && scheduler && sync != null && sync.playingAt(now) -> {
                        if (v.sync.participants.any { p ->
                                sync.required.contains(p.id) &&
                                    p.syncEpoch == sync.epoch &&
                                    p.state == ReadyState.BUFFERING
                            }
                        ) {
                            // The grace starts at the first pass that sees the buffering
                            // participant. First seen at local 1000 and checked at 1300 leaves
                            // dueIn 200.
                            val since = bufferingSince ?: room.localClock().also { bufferingSince = it }
                            val dueIn = 500L - (room.localClock() - since)
                            val quiet = room.lastRecoveryAtMs?.let { room.localClock() - it >= 15000L } ?: true
                            // When the grace has run out but the 15 s gap has not, quiet was
                            // false, so lastRecoveryAtMs is set when the else branch reads it.
                            if (dueIn <= 0 && quiet) {
                                val corrected = PresenterSync.prepare(
                                    sync, SyncReason.REBUFFER, true, sync.positionAt(now), sync.speed, now, roster,
                                )
                                room.lastRecoveryAtMs = room.localClock()
                                // The next buffering spell starts a fresh 500 ms grace.
                                bufferingSince = null
                                corrected
                            } else {
                                // Wake at the remaining grace or when the 15 s gap has passed.
                                wake = minOf(
                                    wake ?: Long.MAX_VALUE,
                                    if (dueIn > 0) dueIn else room.lastRecoveryAtMs!! + 15000L - room.localClock(),
                                )
                                null
                            }
                        } else {
                            bufferingSince = null
                            null
                        }
                    }
                    else -> {
                        bufferingSince = null
                        null
                    }
                }

                // Nothing is sent while a scene edit whose binding the scene
                // does not carry is pending.
                val blocked = (write ?: recover) != null && synchronized(room.lock) {
                    room.sceneEdit?.let { e -> e.binding == null || e.binding != scene?.binding() } ?: false
                }
                val outgoing = if (blocked) null else write ?: recover
                if (outgoing == null) {
                    val w = wake
                    if (w != null) {
                        // A timeout ends the wait like a kick does, and the next pass decides
                        // again. The timeout is kept at 1 ms or more.
                        withTimeoutOrNull(w.coerceAtLeast(1L)) { room.syncKick.receive() }
                    } else {
                        room.syncKick.receive()
                    }
                    continue
                }
                // The same sync at the same rev is not sent again.
                val outgoingDigest = outgoing.copy(requestedAtMs = 0L) to v.rev
                if (lastSent == outgoingDigest) {
                    room.syncKick.receive()
                    continue
                }
                // Non-presenter writes other than scheduled ones keep 100 ms
                // apart; a control queued meanwhile restarts the pass.
                if (!presenter && outgoing.phase != SyncPhase.SCHEDULED) {
                    val last = lastCommandAtMs
                    if (last != null) {
                        // With the last command at local 1000 and now at 1040, this waits 60 ms.
                        val waitMs = 100L - (room.localClock() - last)
                        if (waitMs > 0) {
                            delay(waitMs)
                            // A control queued during the wait restarts the pass so it is taken;
                            // otherwise the outgoing sync built before the wait is sent.
                            if (synchronized(room.lock) { room.syncOp } != null) continue
                        }
                    }
                }
                // A preparing write that opens a new epoch clears the play-anyway request, so it
                // does not carry into the new build.
                if (outgoing.phase == SyncPhase.PREPARING && outgoing.epoch != v.sync.syncEpoch) {
                    synchronized(room.lock) { room.playAnywayAsked = false }
                }
                val nav = synchronized(room.lock) { room.navIntent }
                val sendNav = room.navPending()
                val closure = room.remote
                val presenterEpoch = v.presenterEpoch
                val contentEpoch = v.contentEpoch
                // A presenter sends its own outgoing scene and navigation.
                val presenterScene = if (presenter) room.outgoingScene() else v.scene
                val outgoingNav = if (presenter) nav else null
                val produceNav = sendNav && presenter
                // Scheduled writes carry the rev they were derived from.
                val carrierRev = when (outgoing.phase) {
                    // Only scheduled writes pass a rev; all other phases pass null.
                    SyncPhase.SCHEDULED -> v.rev
                    else -> null
                }
                val outcome = closure.writeSync(
                    id, presenterEpoch, contentEpoch,
                    presenterScene, outgoingNav, produceNav, outgoing, v.sync.syncEpoch,
                    carrierRev,
                    UUID.randomUUID().toString(),
                ) {
                    // The check handed to writeSync holds only while the state is still this
                    // generation and room and the lifetime is the bound one.
                    room.state.value.generation == gen &&
                        room.state.value.id == id &&
                        room.lifetime() == room.lifetimeBound
                }
                // The write suspends, so the generation and lifetime are checked again before its
                // answer is used.
                if (!room.current(gen)) break
                if (!room.lifeOk()) break
                // The 100 ms spacing counts from this point, whatever the outcome.
                if (outgoing.phase != SyncPhase.SCHEDULED) lastCommandAtMs = room.localClock()
                when (outcome) {
                    is WatchAnswer.Ok -> {
                        backoff = room.backoffStartMs
                        room.sampleClock(outcome.sentLocalMs, outcome.receivedLocalMs, outcome.serverNowMs, outcome.value.clock)
                        if (outcome.value.ended) {
                            room.finish(gen, outcome.value.endReason ?: "ended")
                            break
                        }
                        // Only a higher rev than the one already written is adopted.
                        if (outcome.value.rev > room.writtenRev) {
                            // applyCanonical still runs when the rev is not higher; only
                            // adoptWritten is skipped.
                            room.adoptWritten(outcome.value.target, outcome.value.rev, outcome.value.nav)
                        }
                        room.applyCanonical(gen, outcome.value, false)
                    }
                    is WatchAnswer.Conflict -> {
                        outcome.value?.let { room.applyCanonical(gen, it, false) }
                    }
                    is WatchAnswer.Terminal -> {
                        // 'unavailable' only ends the room for a presenter.
                        if (outcome.code != "unavailable" || presenter) {
                            room.finish(gen, outcome.code)
                            break
                        } else {
                            room.report("event=watch sync refused code=${outcome.code}")
                        }
                    }
                    is WatchAnswer.Rejected -> {
                        room.report("event=watch sync refused code=${outcome.code}")
                    }
                    WatchAnswer.Failed -> {
                        // Re-queue the control unless a newer one is waiting,
                        // then retry after the backoff.
                        lastSent = null
                        pending?.let {
                            synchronized(room.lock) {
                                // The failed control goes back only into an empty slot, so a
                                // control queued during the write wins.
                                if (room.syncOp == null) room.syncOp = it
                            }
                        }
                        delay(backoff)
                        // The delay doubles up to backoffMaxMs. With a start of 1000 and a max of
                        // 8000, the delays run 1000, 2000, 4000, 8000, 8000.
                        backoff = minOf(backoff * 2, room.backoffMaxMs)
                        continue
                    }
                }
                // The digest is recorded for every outcome except Failed, so after a Conflict,
                // Rejected or non-ending Terminal answer the same sync at the same rev is not
                // retried.
                lastSent = outgoingDigest
            }
        }
    }
}
