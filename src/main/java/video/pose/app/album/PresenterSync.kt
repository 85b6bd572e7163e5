package video.pose.app.album

/** The presenter's synchronized-start turn, as a pure function of (sync, participants, now),
 *  plus the play-anyway override. */
object PresenterSync {

    /** How far ahead the scheduled start is placed: two worst-observed round trips plus 250ms,
     *  clamped to [1.5s, 5s]. */
    fun leadMs(worstRttMs: Long): Long =
        (2L * worstRttMs.coerceAtLeast(0L) + 250L).coerceAtLeast(1500L).coerceAtMost(5000L)

    /** Start presenting at `positionUs`, paused. */
    fun present(
        prev: WatchSync?, positionUs: Long, speed: Float, nowMs: Long,
        roster: List<String>, syncEpoch: Long = prev?.epoch ?: 0L,
    ): WatchSync = WatchSync(
        epoch = syncEpoch + 1, phase = SyncPhase.PREPARING, desiredPlaying = false,
        positionUs = positionUs, speed = speed, startAtMs = null,
        requestedAtMs = nowMs, required = roster, excluded = emptyList(),
        reason = SyncReason.PRESENT,
    )

    /** A fresh preparing epoch that will play once everyone's ready. */
    fun prepare(
        prev: WatchSync, reason: SyncReason, desiredPlaying: Boolean,
        positionUs: Long, speed: Float, nowMs: Long, roster: List<String>,
    ): WatchSync = WatchSync(
        epoch = prev.epoch + 1, phase = SyncPhase.PREPARING, desiredPlaying = desiredPlaying,
        positionUs = positionUs, speed = speed, startAtMs = null,
        requestedAtMs = nowMs, required = roster, excluded = emptyList(),
        reason = reason,
    )

    /** Pause wants no countdown. */
    fun pause(prev: WatchSync, positionUs: Long, nowMs: Long): WatchSync = prev.copy(
        epoch = prev.epoch + 1, phase = SyncPhase.PAUSED, desiredPlaying = false,
        positionUs = positionUs, startAtMs = null, requestedAtMs = nowMs,
        reason = SyncReason.PLAY,
    )

    /**
     * Only a READY report for the current epoch counts. A READY left from an earlier epoch, or an
     * id with no participant, is not ready.
     */
    fun isReady(sync: WatchSync, id: String, participants: List<SyncParticipant>): Boolean =
        participants.find { it.id == id }?.let {
            it.syncEpoch == sync.epoch && it.state == ReadyState.READY
        } ?: false

    /**
     * Required ids still being waited on. OFFLINE or UNAVAILABLE stop the wait whatever their
     * epoch, but ERROR only does when reported for this epoch. An id with no participant entry
     * stays pending.
     */
    fun pending(sync: WatchSync, participants: List<SyncParticipant>): List<String> =
        sync.required.filter { id ->
            val p = participants.find { it.id == id }
            val parked = p != null &&
                (p.state == ReadyState.OFFLINE || p.state == ReadyState.UNAVAILABLE)
            val errored = p != null && p.state == ReadyState.ERROR && p.syncEpoch == sync.epoch
            !(parked || errored || isReady(sync, id, participants))
        }

    /** Shows LOADING without having reported any progress yet (0% and no basis). */
    fun unanswered(p: SyncParticipant?): Boolean =
        p != null && p.state == ReadyState.LOADING &&
            p.progressPct == 0 && p.basis == null

    fun step(
        sync: WatchSync?, participants: List<SyncParticipant>,
        nowServerMs: Long, worstRttMs: Long, playAnyway: Boolean,
    ): PresenterStep {
        // Only a preparing epoch that wants to play is ever scheduled; pause and present epochs
        // stay idle.
        if (sync == null || sync.phase != SyncPhase.PREPARING || !sync.desiredPlaying) {
            return PresenterStep.Idle
        }
        val pending = this.pending(sync, participants)
        val ready = sync.required.filter { isReady(sync, it, participants) }
        // The start keeps only the ready ids as required, and new exclusions are added to earlier
        // ones.
        fun schedule(exc: List<SyncExcluded>, req: List<String>): WatchSync = sync.copy(
            phase = SyncPhase.SCHEDULED,
            startAtMs = nowServerMs + leadMs(worstRttMs),
            required = req, excluded = sync.excluded + exc,
        )
        if (pending.isEmpty()) {
            // Nobody left to wait for but nobody ready either: hold the epoch open rather
            // than scheduling an empty start.
            if (ready.isEmpty()) return PresenterStep.Hold(emptyList())
            return PresenterStep.Write(schedule(emptyList(), ready))
        }
        val age = nowServerMs - sync.requestedAtMs
        // A participant with no entry is not "unanswered", so its presence blocks the 10s
        // shortcut.
        val allUnreported = pending.all { unanswered(participants.find { p -> p.id == it }) }
        // The join wait is over after 20s, or after 10s when no pending participant has
        // answered yet. Before that, only play-anyway held for 5s releases the ready ones.
        // With nobody ready there is nothing to start, so hold regardless.
        val joinQuiet = age < 20_000L && (age < 10_000L || !allUnreported)
        // For example, at age 12s with one pending participant at 30%, this holds without
        // play-anyway. At 6s with play-anyway it starts.
        if ((joinQuiet && (!playAnyway || age < 5_000L)) || ready.isEmpty()) {
            return PresenterStep.Hold(pending)
        }
        // Pending ids released by a timeout are also recorded as PLAY_ANYWAY exclusions.
        val excluded = pending.map { SyncExcluded(it, ExcludeReason.PLAY_ANYWAY) }
        return PresenterStep.Write(schedule(excluded, ready))
    }
}
