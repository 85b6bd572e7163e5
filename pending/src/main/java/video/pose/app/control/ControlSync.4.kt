package video.pose.app.control

import video.pose.core.interval.BeginInterval
import video.pose.core.interval.CloseSession
import video.pose.core.interval.EndInterval
import video.pose.core.interval.IntervalCommandKey
import video.pose.core.interval.OpenSession
import video.pose.core.interval.RiderBackendOutbox
import video.pose.core.interval.RiderDeliveryRow
import video.pose.core.interval.StopCamera
import video.pose.core.interval.V2BackendException
import video.pose.core.replication.StateObjectKey
import video.pose.core.replication.StateReplicator

class ControlSync(
    internal val rows: Rows,
    internal val objects: Objects,
    private val nowMs: () -> Long,
    internal val log: (String) -> Unit,
) {
    @Volatile
    private var backendSafetyPending = false

    @Volatile
    private var backendTransient = false

    @Volatile
    private var closesHeld = false

    internal val lanes: Map<Lane, Runner>

    private val asideRows = HashMap<Pair<IntervalCommandKey, String>, Aside>()
    private val asideObjects = HashMap<StateObjectKey, Aside>()
    private var backendWalk = BackendWalk()

    /**
     * One bounded pass over the backend lane: submits the queued rows (safety
     * rows first), then pushes the pending state objects, and reports what the
     * lane still owes once both walks have reached their end.
     */
    internal suspend fun backendQuantum(fresh: Boolean = false): LaneOutcome {
        val started = nowMs()
        // Answered submissions and pushes each cost one. Settled and held outcomes are free. For
        // example, rows stop once 64 answers have been spent or 5 s have passed, and objects stop
        // at 128 or 10 s.
        var budget = 128

        fun spent(): Boolean = budget <= 0 || nowMs() - started >= 10000L

        // The rows keep half the budget back for the state objects.
        fun rowsSpent(): Boolean = budget <= 64 || nowMs() - started >= 5000L

        fun id(row: RiderDeliveryRow): Pair<IntervalCommandKey, String> =
            row.intent.commandKey to row.intent.targetCameraId

        // Dropping every backoff makes deferred rows and objects eligible at once.
        if (fresh || lanes.getValue(Lane.BACKEND).urgent) {
            asideRows.clear()
            asideObjects.clear()
        }
        if (fresh) {
            backendWalk = BackendWalk()
            backendTransient = false
        }
        val walk = backendWalk
        var rowsCut = false
        var rowsFailure: String? = null

        val page = rows.ledger.unaccepted(walk.rowsAfter, 128)
        // distinctBy keeps the first copy, so a safety row also on the page keeps its place from
        // the safety list. Rows count as the same when both the command key and the target camera
        // match.
        val selected = (rows.ledger.newestSafety(128, true) + page).distinctBy { id(it) }
        val commands = selected.associate { id(it) to command(it.intent) }

        // Safety commands go first, then session opens, the rest, and session closes last.
        fun rank(row: RiderDeliveryRow): Int = when (commands.getValue(id(row))) {
            is EndInterval, is StopCamera -> 0
            is OpenSession -> 1
            is CloseSession -> 3
            else -> 2
        }

        backendSafetyPending = commands.values.any { it is EndInterval || it is StopCamera }
        // Every key seen during the walk is recorded, even skipped ones. When the walk completes,
        // backoff entries for anything not seen are pruned.
        walk.rows.addAll(commands.keys)
        val ordered = selected.sortedWith(
            compareBy<RiderDeliveryRow> { rank(it) }.thenBy { it.ordinal },
        )

        var accepted = 0
        val streak = Streak()
        try {
            for (row in ordered) {
                val aside = asideRows[id(row)]
                // Each row is tried at most once per walk. This covers safety rows, which are
                // selected again on every quantum until the walk resets.
                if (walk.triedRows.contains(id(row))) continue
                if (aside != null && nowMs() < aside.notBefore) {
                    walk.owed = walk.owed + 1
                    walk.triedRows.add(id(row))
                    continue
                }
                // Budget is checked after the backoff test, so rows in backoff are still counted
                // as owed. The row is not yet marked tried, so the next quantum picks it up.
                if (rowsSpent()) {
                    rowsCut = true
                    break
                }
                walk.triedRows.add(id(row))
                when (val outcome = rows.submit(row.intent)) {
                    is RiderBackendOutbox.Outcome.Accepted -> {
                        accepted++
                        budget--
                        streak.reset()
                        asideRows.remove(id(row))
                        val command = commands.getValue(id(row))
                        if (command is OpenSession || command is BeginInterval) {
                            walk.progressed(command.sessionId)
                        }
                        val opened = commands.getValue(id(row)) as? OpenSession
                        if (opened != null) {
                            // The session is open now: its begins toward this camera need no backoff.
                            asideRows.keys.removeAll { other ->
                                val begin = commands[other]
                                begin is BeginInterval &&
                                    begin.sessionId == opened.sessionId &&
                                    other.second == id(row).second
                            }
                        }
                        log("backend accepted ${describe(row.intent)} sequence=${outcome.sequence}")
                    }
                    is RiderBackendOutbox.Outcome.Rejected -> {
                        budget--
                        streak.reset()
                        asideRows.remove(id(row))
                        val command = commands.getValue(id(row))
                        if (command is OpenSession || command is BeginInterval) {
                            walk.progressed(command.sessionId)
                        }
                        log("backend rejected ${describe(row.intent)} status=${outcome.status} code=${outcome.code}")
                    }
                    RiderBackendOutbox.Outcome.Settled -> asideRows.remove(id(row))
                    RiderBackendOutbox.Outcome.Held -> {
                        walk.held = walk.held + 1
                        walk.heldRows.getOrPut(commands.getValue(id(row)).sessionId) { HashSet() }.add(id(row))
                    }
                    is RiderBackendOutbox.Outcome.Later -> {
                        budget--
                        val set = setAside(aside, 0L, false)
                        asideRows[id(row)] = set
                        walk.owed = walk.owed + 1
                        log("backend deferred ${describe(row.intent)} status=${outcome.status} code=${outcome.code}")
                        if (transient(outcome.status)) {
                            backendTransient = true
                        }
                        // While a session is still opening, session_not_open is expected and does
                        // not count toward the failure streak.
                        if (outcome.code == "session_not_open") {
                            streak.reset()
                        } else if (streak.met(outcome.status, set)) {
                            rowsFailure = "command_status_${outcome.status}"
                            break
                        }
                    }
                    // The row is dropped from the tried set so it is submitted again on the next
                    // quantum. Returning here leaves both cursors untouched, and the finally block
                    // still kicks if anything was accepted.
                    RiderBackendOutbox.Outcome.Deferred -> {
                        walk.triedRows.remove(id(row))
                        return LaneOutcome.Failed("command_submit")
                    }
                }
            }
        } finally {
            // Runs on early returns and exceptions too, so accepted rows always trigger a kick.
            if (accepted > 0) {
                kick(KickCause.BackendAccepted)
            }
        }

        // The cursor moves only after a full pass over the page. A short page means the ledger's
        // end was reached, so the next walk starts again from 0.
        if (!rowsCut && rowsFailure == null) {
            if (page.size < 128) {
                walk.rowsAfter = 0L
                walk.rowsDone = true
            } else {
                walk.rowsAfter = page.last().ordinal
            }
        }

        val publishing = objects.publishing()
        val receipts = objects.receipts().sortedBy { it.version }
        val others = objects.pending(walk.objectsAfter, 128)
        streak.reset()
        // Receipts come first, in version order, and are read in full each quantum. Other objects
        // are paged, and command_result objects are left out.
        for (update in receipts + others.filter { it.key.kind != "command_result" }) {
            walk.objects.add(update.key)
            if (walk.triedObjects.contains(update.key)) continue
            if (publishing.contains(update.key)) {
                walk.inFlight = walk.inFlight + 1
                walk.triedObjects.add(update.key)
                continue
            }
            // A backoff only applies to the version it was set for, so a newer version of the same
            // object is pushed at once.
            val aside = asideObjects[update.key]?.takeIf { it.version == update.version }
            if (aside != null && nowMs() < aside.notBefore) {
                if (aside.refused) {
                    walk.refused = walk.refused + 1
                    aside.refusal?.let { walk.refusals.add(it) }
                } else {
                    walk.owed = walk.owed + 1
                }
                walk.triedObjects.add(update.key)
                continue
            }
            // Returns without moving the object cursor. The key is not marked tried, so it is
            // pushed on a later quantum.
            if (spent()) return LaneOutcome.Continue
            walk.triedObjects.add(update.key)
            when (val result = objects.push(update)) {
                null -> {
                    walk.held = walk.held + 1
                    val command = receiptCommand(update)
                    if (command != null) {
                        walk.heldObjects.getOrPut(command.sessionId) { HashSet() }.add(update.key)
                    }
                }
                StateReplicator.PushResult.Stored -> {
                    budget--
                    streak.reset()
                    asideObjects.remove(update.key)
                    val command = receiptCommand(update)
                    if (command != null) {
                        if (command is OpenSession || command is BeginInterval) {
                            walk.progressed(command.sessionId)
                        }
                    }
                    log("state stored kind=${update.key.kind} id=${shortId(update.key.objectId)} version=${update.version}")
                }
                is StateReplicator.PushResult.Failed -> {
                    budget--
                    val cause = result.cause as? V2BackendException
                    // Without a backend status this is a transport failure. The key is left
                    // untried and the lane fails.
                    if (cause == null || cause.status == 0) {
                        walk.triedObjects.remove(update.key)
                        return LaneOutcome.Failed("state_put")
                    }
                    val set = setAside(aside, update.version, !cause.retryable)
                    asideObjects[update.key] = set
                    val verdict = if (cause.retryable) "deferred" else "refused"
                    val retry = if (cause.retryable) "" else " retry_in_ms=${set.backoffMs}"
                    log(
                        "state $verdict kind=${update.key.kind} id=${shortId(update.key.objectId)}" +
                            " status=${cause.status} code=${cause.code}$retry",
                    )
                    if (!cause.retryable) {
                        set.refusal = "${update.key.kind} ${cause.status} ${cause.code ?: "-"}"
                        walk.refused = walk.refused + 1
                        walk.refusals.add(set.refusal!!)
                        streak.reset()
                    } else {
                        walk.owed = walk.owed + 1
                        if (transient(cause.status)) {
                            backendTransient = true
                        }
                        if (streak.met(cause.status, set)) {
                            return LaneOutcome.Failed("state_status_${cause.status}")
                        }
                    }
                }
            }
        }

        if (others.size < 128) {
            walk.objectsAfter = null
            walk.objectsDone = true
        } else {
            walk.objectsAfter = others.last().key
        }
        rowsFailure?.let { return LaneOutcome.Failed(it) }
        // Only a complete walk over both rows and objects decides the lane's state. Partial quanta
        // return Continue.
        if (walk.rowsDone && walk.objectsDone) {
            backendWalk = BackendWalk()
            closesHeld = walk.held > 0
            asideRows.keys.retainAll(walk.rows)
            asideObjects.keys.retainAll(walk.objects)
            // Refused entries set no retry time, so a lane holding only refusals reports Attention
            // rather than waiting.
            val retryAt = (asideRows.values + asideObjects.values)
                .filter { !it.refused }
                .minOfOrNull { it.notBefore }
            // Outcomes are checked in priority order: in-flight, then owed, then refused, then
            // held. A retry is never scheduled sooner than 1000 ms.
            return when {
                walk.inFlight > 0 -> LaneOutcome.Unanswered("${walk.inFlight} being published", 1000L)
                walk.owed > 0 && retryAt != null -> LaneOutcome.Unanswered(
                    "${walk.owed} answered later by the backend",
                    maxOf(retryAt - nowMs(), 1000L),
                )
                walk.refused > 0 -> LaneOutcome.Attention(
                    "${walk.refused} refused by the backend" + walk.refusals.take(3).joinToString(
                        prefix = " (",
                        postfix = if (walk.refusals.size > 3) ", \u2026)" else ")",
                    ),
                )
                walk.held > 0 -> LaneOutcome.Attention("${walk.held} session ends wait for their session's rows")
                else -> LaneOutcome.Idle
            }
        }
        return LaneOutcome.Continue
    }
}
