/*
 * Coordinates control commands between the local CommandStore and the ControlBackend in two
 * directions. Commands this device issues go through issue, retry, retryIssued and refreshIssued,
 * where deliverToBackend opens the command's session and then creates the command, recording every
 * outcome on the stored row. Commands fetched from the backend go through reconcile or
 * executeDelivered: handleFetchedLocked adopts each one into the store, fences it against its
 * targets and session, runs it with an executor and stores a receipt, which flushReceipts and
 * submit then push back. Issue, retry, fetched-command handling and receipt submission each run
 * under that command's own Mutex from perCommand. A START_RUN is held back from delivery while an
 * unaccepted STOP_RUN of the same run and epoch exists, and reconcile handles fetched starts only
 * after every other fetched command.
 */
package video.pose.core.command

import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import video.pose.core.log.EventLog
import video.pose.core.log.EventType
import video.pose.core.log.kv
import video.pose.core.model.StartIntent
import video.pose.core.model.StopIntent
import video.pose.core.util.Clock

/**
 * Every business mutation serialises per [CommandKey] on an internal [Mutex],
 * so two concurrent issues for the same key can never both send, and a reader can never observe
 * a torn state.
 */
class CommandEngine(
    private val store: CommandStore,
    private val backend: ControlBackend,
    private val selfDeviceId: String,
    private val clock: Clock,
    private val log: EventLog,
    private val notifier: CommandNotifier = CommandNotifier.NONE,
    private val pageLimit: Int = 100,
    private val sessionParticipants: suspend (String) -> Set<String> = { emptySet() },
) {
    // One mutex per command key, created on first use; the HashMap is read and written only while
    // locksGuard is held.
    private val locks = HashMap<CommandKey, Mutex>()
    private val locksGuard = Mutex()
    // Taken only by recordLocalExecution, inside the key's own mutex, so local execution records
    // for different keys are also stored one at a time.
    private val localExecutionMutex = Mutex()

    companion object {
        const val MAX_PAGES = 64
    
        /** Builds the STOP_RUN command for [intent]; [reason] is carried in the payload. */
        fun stopCommand(
            intent: StopIntent,
            epoch: Int,
            reason: String = "RIDER",
        ): ControlCommandRecord = ControlCommandRecord(
            intent.sessionId,
            intent.runId,
            intent.requestId,
            epoch,
            intent.ownerDeviceId,
            intent.targetDeviceIds,
            "STOP_RUN",
            JsonObject(mapOf("reason" to JsonPrimitive(reason))),
            intent.createdAt,
            true,
        )

        // The intent's requestId fills the slot that adoptFetched fills with the backend
        // commandId, and the final true fills the slot that adoptFetched sets from whether the
        // issuer is this device.
        fun startCommand(
            intent: StartIntent,
            epoch: Int,
        ): ControlCommandRecord = ControlCommandRecord(
            intent.sessionId,
            intent.runId,
            intent.requestId,
            epoch,
            intent.ownerDeviceId,
            intent.targetDeviceIds,
            "START_RUN",
            JsonObject(
                mapOf(
                    "maxDurationMs" to JsonPrimitive(intent.maxDurationMs),
                    "startAtRiderTime" to JsonPrimitive(intent.startAtRiderTime),
                ),
            ),
            intent.createdAt,
            true,
        )
    }
    // Looks up (or creates) the key's mutex under the guard, then runs the block holding that mutex.
    private suspend fun <T> perCommand(key: CommandKey, block: suspend () -> T): T {
        // Only the lookup runs under locksGuard; the guard is released before waiting on the key's
        // mutex, so a slow block for one key does not stall lookups for others. Mutex is not
        // reentrant, so a block must never call perCommand for the same key.
        val mutex = locksGuard.withLock { locks.getOrPut(key) { Mutex() } }
        return mutex.withLock { block() }
    }

    /** Persist [proposed] and deliver the stored record (or [proposed] if none is stored) immediately. */
    suspend fun issue(proposed: ControlCommandRecord): ControlCommandRecord = perCommand(proposed.key) {
        // The key is re-read after the insert, so delivery works on whatever the store holds for
        // the key; the proposed record is delivered as is only when that read returns null.
        store.insert(proposed)
        deliverToBackend(store.command(proposed.key) ?: proposed)
    }

    /** Re-deliver an existing command. Returns null if unknown. */
    suspend fun retry(key: CommandKey): ControlCommandRecord? = perCommand(key) {
        val existing = store.command(key) ?: return@perCommand null
        deliverToBackend(existing)
    }

    /**
     * Refresh every non-terminal command this device issued: commands that are not yet
     * settled with receipts from all targets, not abandoned, and whose session is still open.
     * A command whose read fails with an [IOException] is skipped.
     */
    suspend fun refreshIssued(): Int {
        var refreshed = 0
        for (record in store.commands()) {
            if (!record.issuedByMe) continue
            // SETTLED alone is not enough: a SETTLED command with one target receipt still missing
            // is refreshed again.
            if (
                record.remoteState == "SETTLED" &&
                record.targetReceipts.keys.containsAll(record.targets)
            ) continue
            if (record.abandoned) continue
            // A command whose session is unknown locally is still refreshed; only a stored session
            // with closedAt set skips it.
            if (store.session(record.sessionId)?.closedAt != null) continue
            // Only IOException skips a command; anything else readCommand throws ends
            // refreshIssued with that exception.
            val projection = try {
                backend.readCommand(record.key)
            } catch (e: IOException) {
                continue
            }
            // This save is not taken under perCommand; the stored row becomes adopt's merge of the
            // snapshot row with the projection.
            persist(adopt(record, projection))
            refreshed++
        }
        return refreshed
    }

    /**
     * Resubmission for issued commands without backend acceptance, in [retryOrder].
     * Commands in closed sessions are skipped, and commands still waiting for a stop are
     * held here.
     */
    suspend fun retryIssued(): Int {
        var retried = 0
        // retryOrder runs over one snapshot of the store, so a pending stop is retried before its
        // start within the same pass.
        for (record in retryOrder(store.commands())) {
            if (!record.issuedByMe || record.acceptedAt != null || record.abandoned || record.backendSubmissionRejected) continue
            if (store.session(record.sessionId)?.closedAt != null) continue
            // A start held back here is not retried and not counted; it is picked up by a later
            // pass once its stop is accepted.
            if (waitingForStop(record)) continue
            // retry re-reads the stored row under its lock, so the snapshot is used only for
            // filtering; retried counts attempts, not successful deliveries.
            retry(record.key)
            retried++
        }
        return retried
    }

    /**
     * Submits a stored command to the backend, opening its session first.
     * Backend and network failures are recorded on the returned record instead
     * of being thrown; cancellation propagates. Commands already accepted or
     * rejected by the backend are returned unchanged.
     */
    private suspend fun deliverToBackend(stored: ControlCommandRecord): ControlCommandRecord {
        // This early return means repeated issue or retry calls never resubmit a command the
        // backend has already accepted or rejected.
        if (stored.acceptedAt != null || stored.backendSubmissionRejected) return stored
        val session = store.session(stored.sessionId)
        // A closed session is recorded as lastError without any backend call.
        if (session?.closedAt != null) {
            return persist(stored.copy(lastError = "session_closed"))
        }
        // A START_RUN is returned untouched while a STOP_RUN for the same session, run and epoch
        // is unaccepted, so the start cannot reach the backend ahead of its stop.
        if (waitingForStop(stored)) return stored

        try {
            // With no stored session the targets are built locally, for example command targets
            // {b}, self a and participants {c} give {a, b, c}; a stored session's targets are used
            // as they are.
            val targets =
                session?.targets
                    ?: (stored.targets + selfDeviceId + sessionParticipants(stored.sessionId))
            traceDeliveryCall(stored, "command-session") {
                openSession(stored.sessionId, stored.epoch, targets)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ControlBackendException) {
            // Any session the backend reports with the error is stored first, so the local session
            // view follows the backend even when delivery stops here.
            adoptSession(e)
            // session_conflict is not a failure: delivery goes on to createCommand with the
            // session just adopted.
            if (e.code != "session_conflict") {
                // lastError is the backend code, or http_<status> when there is none, for example
                // http_503. A non-credential error raises ack to at least 1 (0 becomes 1, 2 stays
                // 2), while a credential problem leaves ack as it was.
                return persist(
                    stored.copy(
                        lastError = e.code ?: "http_${e.status}",
                        ack = if (e.credentialProblem) stored.ack else maxOf(stored.ack, 1),
                    ),
                )
            }
        } catch (e: IOException) {
            return persist(stored.copy(lastError = "unreachable: ${e.message}"))
        }
        // Checked again because a STOP_RUN for the same run can be stored by another coroutine
        // while openSession is suspended.
        if (waitingForStop(stored)) return stored
        val accepted = try {
            traceDeliveryCall(stored, "command-put") {
                backend.createCommand(stored)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ControlBackendException) {
            // onCreateFailure decides between adopting the backend's conflicting copy and
            // recording the error on the local row.
            return persist(onCreateFailure(stored, e))
        } catch (e: IOException) {
            return persist(stored.copy(lastError = "unreachable: ${e.message}"))
        }
        // lastError is cleared only after createCommand returns; adopt sets ack to at least 2 for
        // a durable acceptance and at least 1 otherwise.
        val next = adopt(stored, accepted)
            .copy(lastError = null)
        val persisted = persist(next)
        // A non-durable acceptance is saved but not logged, notified or stamped with
        // lastDeliveredAtMillis.
        if (!accepted.durablyAccepted) return persisted
        log.log(
            EventType.CONTROL_ACCEPTED,
            persisted.sessionId,
            runId = persisted.runId,
            data = kv(
                "commandId" to persisted.commandId,
                "type" to persisted.type,
                "seq" to accepted.seq,
                "state" to accepted.state,
            ),
        )
        try {
            // The durable acceptance is already recorded. Notification failures
            // are non-critical, but CancellationException must propagate.
            notifier.notify(persisted, accepted)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // When notify fails, the record comes back without lastDeliveredAtMillis, so that
            // field is set only after a notification returned normally.
            return persisted
        }
        return try {
            // A failing save here is swallowed and the already persisted record returned, since
            // the acceptance itself was saved by the earlier persist.
            persist(persisted.copy(lastDeliveredAtMillis = clock.nowMillis()))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            persisted
        }
    }

    // Reads every stored command on each call. Only a START_RUN this device both issued and owns,
    // and that is not yet accepted, can be held.
    private suspend fun waitingForStop(record: ControlCommandRecord): Boolean =
        record.type == "START_RUN" &&
            record.issuedByMe &&
            record.ownerDeviceId == selfDeviceId &&
            record.acceptedAt == null &&
            store.commands().any {
                // The stop must match session, run and epoch exactly; a stop from an older epoch
                // does not hold a newer start.
                it.type == "STOP_RUN" &&
                    it.issuedByMe &&
                    it.ownerDeviceId == selfDeviceId &&
                    it.sessionId == record.sessionId &&
                    it.runId == record.runId &&
                    it.epoch == record.epoch &&
                    it.acceptedAt == null
            }

    // Keeps store order but pulls each pending STOP_RUN ahead of the first eligible START_RUN of
    // the same session, run and epoch. Example: [start R1, x, stop R1] becomes [stop R1, start R1,
    // x]; the stop's later position is skipped because its key is already in emitted.
    private fun retryOrder(records: List<ControlCommandRecord>): List<ControlCommandRecord> {
        val pendingStops = records.filter {
            it.type == "STOP_RUN" && it.issuedByMe && it.ownerDeviceId == selfDeviceId && it.acceptedAt == null
        }
        // Stops are grouped by session, run and epoch, the same triple waitingForStop compares.
        val stopsByRun = pendingStops.groupBy { Triple(it.sessionId, it.runId, it.epoch) }
        // emitted guarantees each key appears once in the result, whichever way it was first
        // added.
        val emitted = mutableSetOf<CommandKey>()
        val ordered = mutableListOf<ControlCommandRecord>()
        records.forEach { record ->
            // Pending stops of the same run are emitted ahead of their start.
            if (
                record.type == "START_RUN" &&
                record.issuedByMe &&
                record.ownerDeviceId == selfDeviceId &&
                record.acceptedAt == null &&
                !record.abandoned &&
                !record.backendSubmissionRejected
            ) {
                /**
                 * Only an eligible start pulls its stops forward; an abandoned or rejected start
                 * leaves its stops at their own position.
                 */
                stopsByRun[Triple(record.sessionId, record.runId, record.epoch)].orEmpty().forEach { stop ->
                    if (emitted.add(stop.key)) ordered += stop
                }
            }
            if (emitted.add(record.key)) ordered += record
        }
        return ordered
    }

    // Wraps one backend call in begin and end INTERNET_LINK entries. The call's result or
    // exception passes through unchanged, and a failure while logging is swallowed by runCatching
    // so it cannot replace the call's outcome.
    private suspend fun <T> traceDeliveryCall(
        command: ControlCommandRecord,
        phase: String,
        call: suspend () -> T,
    ): T {
        val startedNanos = System.nanoTime()
        runCatching {
            log.log(EventType.INTERNET_LINK, command.sessionId, runId = command.runId, message = kv(
                "phase" to "$phase-begin",
                "commandId" to command.commandId,
                "type" to command.type,
                "elapsedMs" to 0,
            ))
        }
        // The result stays ok only when call returns; each catch branch sets it before rethrowing,
        // and finally reads it.
        var resultCode = "ok"
        var status: Int? = null
        var errorCode: String? = null
        return try {
            call()
        } catch (error: CancellationException) {
            resultCode = "cancelled"
            throw error
        } catch (error: ControlBackendException) {
            resultCode = "backend-error"
            status = error.status
            errorCode = error.code
            throw error
        } catch (error: IOException) {
            resultCode = "io-error"
            throw error
        } catch (error: Throwable) {
            // Any other throwable is also labelled backend-error, with no status or code.
            resultCode = "backend-error"
            throw error
        } finally {
            // Elapsed time is whole milliseconds rounded down, for example 2,499,999 ns gives 2
            // ms.
            val elapsedMillis = (System.nanoTime() - startedNanos) / 1_000_000L
            runCatching {
                log.log(EventType.INTERNET_LINK, command.sessionId, runId = command.runId, message = kv(
                    "phase" to "$phase-end",
                    "commandId" to command.commandId,
                    "type" to command.type,
                    "elapsedMs" to elapsedMillis,
                    "result" to resultCode,
                    "status" to status,
                    "code" to errorCode,
                ))
            }
        }
    }

    // Runs a pending-commands backend call and logs its begin and end with the outcome and elapsed time.
    private suspend fun <T> tracePendingCall(after: Long, limit: Int, call: suspend () -> T): T {
        val started = System.nanoTime()
        // Unlike traceDeliveryCall, these entries carry no session or run id, only the paging
        // cursor and page limit.
        runCatching {
            log.log(
                EventType.INTERNET_LINK,
                fields = kv(
                    "phase" to "command-pending-begin",
                    "after" to after,
                    "limit" to limit,
                    "elapsedMs" to 0,
                ),
            )
        }
        var result = "ok"
        var status: Int? = null
        var code: String? = null
        // The return sits inside try, so finally still logs the end entry before the page reaches
        // the caller.
        try {
            return call()
        } catch (error: CancellationException) {
            result = "cancelled"
            throw error
        } catch (error: ControlBackendException) {
            result = "backend-error"
            status = error.status
            code = error.code
            throw error
        } catch (error: IOException) {
            result = "io-error"
            throw error
        } catch (error: Throwable) {
            result = "backend-error"
            throw error
        } finally {
            val elapsedMs = (System.nanoTime() - started) / 1_000_000L
            runCatching {
                log.log(
                    EventType.INTERNET_LINK,
                    fields = kv(
                        "phase" to "command-pending-end",
                        "after" to after,
                        "limit" to limit,
                        "elapsedMs" to elapsedMs,
                        "result" to result,
                        "status" to status,
                        "code" to code,
                    ),
                )
            }
        }
    }

    // For payload_conflict with the backend's copy attached, that copy is merged in through adopt
    // and ack comes from adopt rather than from the failure rule. Any other failure keeps the
    // local row, records the code or http_<status>, and raises ack to at least 1 unless the error
    // is a credential problem.
    private fun onCreateFailure(
        local: ControlCommandRecord,
        error: ControlBackendException,
    ): ControlCommandRecord = when {
        error.code == "payload_conflict" && error.conflictCommand != null -> {
            adopt(local, error.conflictCommand!!).copy(errorCode = "payload_conflict")
        }
        else -> local.copy(
            ack = if (error.credentialProblem) local.ack else max(local.ack, 1),
            errorCode = error.code ?: "http_${error.status}",
        )
    }

    // Stores the backend's view of the session, using the local clock for openedAt only when the
    // backend sends none.
    suspend fun openSession(sessionId: String, epoch: Int, targets: Set<String>): ControlSessionRecord {
        val opened = backend.openSession(sessionId, epoch, targets)
        val record = ControlSessionRecord(
            sessionId = opened.sessionId,
            owner = opened.owner,
            epoch = opened.epoch,
            targets = opened.targets,
            openedAt = opened.openedAt ?: clock.nowMillis(),
            closedAt = opened.closedAt,
        )
        store.saveSession(record)
        return record
    }

    // Throws IllegalArgumentException, without calling the backend, while any non-abandoned
    // command this device issued in the session still has no accepted receipt.
    suspend fun closeSession(sessionId: String): ControlSessionRecord {
        val undelivered = store.commands().filter { command ->
            command.sessionId == sessionId &&
                command.issuedByMe &&
                command.receiptAcceptedAt == null &&
                !command.abandoned
        }
        require(undelivered.isEmpty()) {
            "session $sessionId still has ${undelivered.size} command(s) to deliver"
        }
        // closedAt falls back to the local clock, so the stored session reads as closed afterwards
        // and deliverToBackend, refreshIssued and retryIssued skip its commands.
        val closed = backend.closeSession(sessionId)
        val record = ControlSessionRecord(
            sessionId = closed.sessionId,
            owner = closed.owner,
            epoch = closed.epoch,
            targets = closed.targets,
            openedAt = closed.openedAt,
            closedAt = closed.closedAt ?: clock.nowMillis(),
        )
        store.saveSession(record)
        return record
    }

    // Receipts are flushed at the end of the pass by default.
    suspend fun reconcile(executor: CommandExecutor? = null): Reconciliation =
        reconcile(executor, false)


    /**
     * One reconcile() pass. Pages through pending commands, handing each fetched command on and
     * holding START_RUN commands back until paging ends, then finishes the pass.
     *
     * If paging fails, stalls or runs too long, the held starts are drained without an executor and
     * the pass is counted as deferred. [deferReceipts] is passed on to the finish step and logged.
     */
    suspend fun reconcile(executor: CommandExecutor?, deferReceipts: Boolean): Reconciliation {
        var acc = Reconciliation()
        // Both key sets keep first-seen order and drop duplicates; they end up in the result and
        // are what flushReceipts submits from.
        val fetchedKeys = LinkedHashSet<CommandKey>()
        val newReceiptKeys = LinkedHashSet<CommandKey>()
        // Paging cursor: starts at 0 and moves to each page's nextAfter.
        var after = 0L
        val starts = ArrayList<CommandProjection>()  // START_RUN, held until paging ends
        var guard = 0

        pages@ while (true) {
            val page = try {
                tracePendingCall(after, pageLimit) { backend.pending(after, pageLimit) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                // Lost mid-pull: drain the starts fetched so far without an executor and defer the rest.
                acc = reconcileDrainStarts(starts, acc, newReceiptKeys, null)
                acc = acc.copy(deferred = acc.deferred + 1)
                return reconcileFinish(acc, fetchedKeys, newReceiptKeys, deferReceipts)
            }
            for (c in page.commands) {
                fetchedKeys.add(c.key)
                // STOP_RUN and other non-start types are handled at once, so a stop that arrives
                // on a later page than its start is still handled before the start.
                if (c.type == "START_RUN") starts += c else acc = handleFetched(c, executor, acc, newReceiptKeys)
            }
            // fetched counts every command on the page, held starts included.
            acc = acc.copy(fetched = acc.fetched + page.commands.size)
            if (!page.more) {
                // Only a complete pull runs the held starts with the executor. Every early exit
                // drains them with null, which persists and fences them, still stores REFUSED
                // receipts, and counts the rest as deferred instead of running them.
                acc = reconcileDrainStarts(starts, acc, newReceiptKeys, executor)
                break@pages
            }
            // `more` with an empty page cannot advance `after`; stop instead of pulling the same page again.
            if (page.commands.isEmpty()) {
                acc = reconcileDrainStarts(starts, acc, newReceiptKeys, null)
                acc = acc.copy(deferred = acc.deferred + 1)
                return reconcileFinish(acc, fetchedKeys, newReceiptKeys, deferReceipts)
            }
            after = page.nextAfter
            // Counts pages that came back with more; the 65th such page trips the limit, so at
            // most 65 pages are pulled before the pass is deferred.
            if (++guard > 64) {
                acc = reconcileDrainStarts(starts, acc, newReceiptKeys, null)
                acc = acc.copy(deferred = acc.deferred + 1)
                return reconcileFinish(acc, fetchedKeys, newReceiptKeys, deferReceipts)
            }
        }

        // Early exits return before this point, so only a complete pull reaches the
        // CONTROL_RECONCILED entry below.
        acc = reconcileFinish(acc, fetchedKeys, newReceiptKeys, deferReceipts)
        // An empty pass with nothing fetched and no receipts sent writes no log entry.
        if (acc.fetched > 0 || acc.receiptsSubmitted > 0) {
            log.log(
                EventType.CONTROL_RECONCILED,
                fields = kv(
                    "fetched" to acc.fetched,
                    "executed" to acc.executed,
                    "receipts" to acc.receiptsSubmitted,
                    "deduplicated" to acc.deduplicated,
                    "receiptFlush" to if (deferReceipts) "deferred" else null,
                ),
            )
        }
        return acc
    }


    // Records the collected keys and, unless receipts are deferred, flushes them right away.
    private suspend fun reconcileFinish(
        result: Reconciliation,
        fetchedKeys: LinkedHashSet<CommandKey>,
        newReceiptKeys: LinkedHashSet<CommandKey>,
        deferReceipts: Boolean,
    ): Reconciliation {
        // The sets are copied, so the result shares nothing with the mutable sets built during the
        // pass.
        val collected = result.copy(
            fetchedKeys = LinkedHashSet(fetchedKeys),
            newReceiptKeys = LinkedHashSet(newReceiptKeys),
        )
        // With deferReceipts the receipts stay stored with no backend call; the keys in the result
        // can be passed to flushReceipts later.
        if (deferReceipts) {
            return collected
        }
        val receipts = flushReceipts(fetchedKeys, newReceiptKeys)
        return collected.copy(
            receiptsSubmitted = collected.receiptsSubmitted + receipts.receiptsSubmitted,
            deferred = collected.deferred + receipts.deferred,
        )
    }

    // Handles every queued start command in order, then empties the queue.
    private suspend fun reconcileDrainStarts(
        starts: ArrayList<CommandProjection>,
        result: Reconciliation,
        newReceiptKeys: LinkedHashSet<CommandKey>,
        withExecutor: CommandExecutor?,
    ): Reconciliation {
        var current = result
        for (start in starts) {
            current = handleFetched(start, withExecutor, current, newReceiptKeys)
        }
        // Clearing the shared list ensures a start is drained at most once per pass.
        starts.clear()
        return current
    }

    /**
     * Real-time fast path for RTM-delivered STOP_RUN. Commands not issued by the session owner
     * are rejected, as are commands for a session whose owner is not known.
     */
    suspend fun executeDelivered(
        projection: CommandProjection,
        executor: CommandExecutor,
    ): Reconciliation {
        // Only STOP_RUN takes this path; any other type returns an empty result and is left for
        // reconcile.
        if (projection.type != "STOP_RUN") {
            return Reconciliation()
        }
        val owner = store.session(projection.sessionId)?.ownerDeviceId
        // A rejection is logged with its reason but stores no row and no receipt.
        if (owner.isNullOrBlank() || owner != projection.issuerDeviceId) {
            log.log(
                EventType.INTERNET_LINK,
                projection.sessionId,
                fields = kv(
                    "phase" to "rtm-sealed-command-rejected",
                    "commandId" to projection.commandId,
                    "reason" to if (owner.isNullOrBlank()) "session-owner-unknown" else "not-session-owner",
                ),
            )
            return Reconciliation()
        }
        val newReceiptKeys = LinkedHashSet<CommandKey>()
        // Uses the same handling as reconcile, so a stop that already has a stored receipt counts
        // as deduplicated and is not run again.
        val handled = handleFetched(projection, executor, Reconciliation(), newReceiptKeys)
        // The projection's own key is always passed on with any keys that gained a receipt here,
        // so a deduplicated stop is still included.
        val receipts = submitReceipts(setOf(projection.key) + newReceiptKeys)
        val result = handled.copy(
            receiptsSubmitted = handled.receiptsSubmitted + receipts.receiptsSubmitted,
            deferred = handled.deferred + receipts.deferred,
        )
        if (result.executed > 0 || result.deduplicated > 0 || result.receiptsSubmitted > 0) {
            log.log(
                EventType.CONTROL_RECONCILED,
                projection.sessionId,
                runId = projection.runId,
                fields = kv(
                    "fetched" to result.fetched,
                    "executed" to result.executed,
                    "receipts" to result.receiptsSubmitted,
                    "deduplicated" to result.deduplicated,
                    "commandId" to projection.commandId,
                    "route" to "rtm-sealed",
                ),
            )
        }
        return result
    }

    // Commands that already carry a receipt count as deduplicated and are not executed again.
    private suspend fun handleFetched(
        projection: CommandProjection,
        executor: CommandExecutor?,
        acc: Reconciliation,
        newReceiptKeys: MutableSet<CommandKey>,
    ): Reconciliation {
        // Checked once without the lock so a command that already has a receipt does not wait on a
        // busy key, and again inside handleFetchedLocked because a receipt can be stored while
        // waiting.
        if (store.command(projection.key)?.receipt != null) {
            return acc.copy(deduplicated = acc.deduplicated + 1)
        }
        return handleFetchedLocked(projection, executor, acc, newReceiptKeys)
    }
    /**
     * Adopts a fetched command under its per-command lock and, when it is durably accepted,
     * fences it, runs it if an executor is given and stores the resulting receipt.
     */
    private suspend fun handleFetchedLocked(
        projection: CommandProjection,
        executor: CommandExecutor?,
        acc: Reconciliation,
        newReceiptKeys: MutableSet<CommandKey>,
    ): Reconciliation = perCommand(projection.key) {
        val known = store.command(projection.key)
        if (known?.receipt != null) return@perCommand acc.copy(deduplicated = acc.deduplicated + 1)
        // The projection is saved even when it is not durably accepted; only durable ones go on to
        // fencing and execution.
        val record = persist(adoptFetched(known, projection))
        if (!projection.durablyAccepted) return@perCommand acc
        // An abandoned command is counted and logged but gets no receipt and no key in
        // newReceiptKeys.
        if (record.abandoned) {
            log.log(EventType.CONTROL_ABANDONED, record.sessionId, runId = record.runId, data = kv("commandId" to record.commandId, "note" to "accepted, never delivered, not executed"))
            return@perCommand acc.copy(abandoned = acc.abandoned + 1)
        }
        val refusal = fence(record)
        if (refusal != null) {
            // A refused command still gets a receipt, but is not counted as executed.
            val refused = ExecutionReceipt(receiptId(record), "REFUSED", "INTERNET", clock.nowMillis(), detail = refusal)
            // 3 is passed to atLeast for a refusal, and the key joins newReceiptKeys so it is
            // flushed just like an executed receipt.
            persist(record.copy(receipt = refused).atLeast(3))
            newReceiptKeys.add(record.key)
            return@perCommand acc
        }
        // Without an executor nothing runs and no receipt is stored, so the command is not
        // deduplicated and a later pass with an executor can still run it.
        if (executor == null) return@perCommand acc.copy(deferred = acc.deferred + 1)
        val receipt = try {
            executor.execute(record)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The detail falls back from the message to the exception's class name to an empty
            // string and is cut to 256 characters.
            val message = e.message ?: e::class.simpleName ?: ""
            ExecutionReceipt(receiptId(record), "FAILED", "INTERNET", clock.nowMillis(), detail = message.take(256))
        }
        // atLeast gets 4 when the receipt carries an observed value and 3 otherwise.
        persist(record.copy(receipt = receipt).atLeast(if (receipt.observed == null) 3 else 4))
        newReceiptKeys.add(record.key)
        // executed also counts runs that failed, since the catch turns a failure into a FAILED
        // receipt.
        acc.copy(executed = acc.executed + 1)
    }

    /** Stores a locally executed command with its receipt, unless a receipt is already recorded. */
    suspend fun recordLocalExecution(record: ControlCommandRecord, receipt: ExecutionReceipt): ControlCommandRecord = perCommand(record.key) { localExecutionMutex.withLock {
        store.insert(record)
        val current = store.command(record.key) ?: record
        if (current.receipt != null) return@withLock current
        val updated = current.copy(receipt = receipt).atLeast(if (receipt.observed != null) 4 else 3)
        // Nothing is sent to the backend here; the receipt waits in the store for a later flush.
        store.save(updated)
        log.log(EventType.CONTROL_RECEIPT, updated.sessionId, runId = updated.runId, data = kv("commandId" to updated.commandId, "outcome" to receipt.outcome, "route" to receipt.route))
        updated
    } }

    suspend fun flushReceipts(
        fetchedKeys: Set<CommandKey>,
        newReceiptKeys: Set<CommandKey>,
    ): Reconciliation {

        // Newly receipted keys come first, then fetched keys, then the store's unsettled rows;
        // distinctBy keeps the first occurrence, so a key found in several sources is submitted
        // once.
        val records = (
            newReceiptKeys.mapNotNull { store.command(it) } +
                fetchedKeys.mapNotNull { store.command(it) }
            ) + store.unsettled()

        var submitted = 0
        var deferred = 0

        for (record in records.distinctBy { it.key }) {
            if (record.receipt == null || record.failure == "payload_conflict") continue
            // perCommand holds the command's gate while the stored row is re-read and submitted.
            val result = perCommand(record.key) {
                val current = store.command(record.key) ?: return@perCommand null
                // retryOnEpoch true allows one re-bind to the backend's current epoch after a
                // stale_epoch error.
                submit(current, retryOnEpoch = true)
            } ?: continue
            // A row already accepted before this flush, such as an unsettled row with
            // receiptAcceptedAt set, counts as neither submitted nor deferred; any row still
            // unaccepted after submit counts as deferred.
            if (result.receiptAcceptedAt != null) {
                if (record.receiptAcceptedAt == null) submitted += 1
            } else {
                deferred += 1
            }
        }
        return Reconciliation(receiptsSubmitted = submitted, deferred = deferred)
    }

    /**
     * Pushes the local receipt for a delivered command and marks it accepted. A
     * receipt the backend already recorded is adopted; a command rejected for a
     * stale epoch is re-bound to the current epoch and submitted once more.
     */
    private suspend fun submit(
        record: ControlCommandRecord,
        retryOnEpoch: Boolean,
    ): ControlCommandRecord {
        val receipt = record.receipt ?: return record
        // Returning here keeps a receipt from being pushed twice once the backend has accepted it.
        if (record.receiptAcceptedAt != null) return record
        return try {
            val projection = traceDeliveryCall(record, "command-receipt") {
                backend.putReceipt(record.key, selfDeviceId, receipt, record)
            }
            // receiptAcceptedAt uses the local clock, not a time from the backend.
            persist(
                adopt(record, projection).copy(
                    receiptAcceptedAt = clock.nowMillis(),
                ),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ControlBackendException) {
            val serverVersion = e.conflictCommand
            when {
                // The backend already holds a receipt for this device: it is adopted when it
                // decodes, otherwise the local receipt is kept, and either way the row is marked
                // accepted so it is not sent again.
                e.code == "receipt_conflict" && serverVersion != null -> {
                    val theirs = serverVersion.receipts[selfDeviceId]?.let { receiptElement ->
                        runCatching {
                            lenientJson.decodeFromJsonElement(ExecutionReceipt.serializer(), receiptElement)
                        }.getOrNull()
                    }
                    // The log outcome falls back to the backend command state when no receipt
                    // could be decoded.
                    val outcome = theirs?.outcome ?: serverVersion.state
                    log.log(
                        EventType.CONTROL_RECEIPT,
                        sessionId = record.sessionId,
                        runId = record.runId,
                        data = kv("commandId" to record.commandId, "note" to "adopted recorded receipt", "outcome" to outcome),
                    )
                    persist(
                        adopt(record, serverVersion).copy(
                            receipt = theirs ?: receipt,
                            receiptAcceptedAt = clock.nowMillis(),
                            lastResultCode = "receipt_conflict",
                        ),
                    )
                }
                // receiptAcceptedAt stays unset, so flushReceipts counts this row as deferred.
                e.code == "payload_conflict" && serverVersion != null ->
                    persist(adopt(record, serverVersion).copy(lastResultCode = "payload_conflict"))
                else -> {
                    adoptSession(e)
                    val session = e.conflictSession
                    // Example: record epoch 3, open backend session at epoch 4. The row is saved
                    // with epoch 4 and submitted once more with retryOnEpoch false, so a second
                    // stale_epoch is stored as lastResultCode instead of looping.
                    if (e.code == "stale_epoch" && session != null && session.closedAt == null &&
                        session.epoch != record.epoch && retryOnEpoch
                    ) {
                        submit(persist(record.copy(epoch = session.epoch)), retryOnEpoch = false)
                    } else {
                        persist(record.copy(lastResultCode = e.code ?: "http_${e.status}"))
                    }
                }
            }
        } catch (e: IOException) {
            // A network failure leaves receiptAcceptedAt unset, so the receipt is submitted again
            // on a later flush.
            persist(record.copy(lastResultCode = "unreachable: ${e.message}"))
        }
    }
    /** Counts and keys gathered by one reconcile pass. */
    data class Reconciliation(
        val fetched: Int = 0,
        val executed: Int = 0,
        val receiptsSubmitted: Int = 0,
        val deduplicated: Int = 0,
        val deferred: Int = 0,
        val abandoned: Int = 0,
        val fetchedKeys: Set<CommandKey> = emptySet(),
        val newReceiptKeys: Set<CommandKey> = emptySet(),
    )

    // -- Fence + ingest -----------------------------------------------------------

    /** Target match + session fence for a command. Returns a reason, or null when in-fence
     *  (also when the session is not known locally). */
    private suspend fun fence(record: ControlCommandRecord): String? {
        /**
         * The target check comes first, so a command that does not list this device is refused
         * even for an unknown or closed session. With a session at epoch 5, epoch 4 gives
         * stale_epoch while 5 and 6 pass.
         */
        if (selfDeviceId !in record.targets) return "not a target of this command"
        val session = store.session(record.sessionId) ?: return null
        if (session.closedAt != null) return "session_closed"
        if (record.epoch < session.epoch) return "stale_epoch"
        return null
    }

    /** Deterministic receipt id per command and device. */
    private fun receiptId(record: ControlCommandRecord): String =
        "rcp_${record.commandId}_$selfDeviceId"

    // -- Reconcile ----------------------------------------------------------------

    private suspend fun persist(record: ControlCommandRecord): ControlCommandRecord {
        // Returns the same instance it saved, so calls can wrap an expression and go on using the
        // result.
        store.save(record)
        return record
    }

    /**
     * Adopt a server projection into the local record: ack becomes at least 2 when the
     * projection is durably accepted (1 otherwise), acceptedAt and state come from the
     * projection, and its receipts are merged over the known ones. Receipts that fail to
     * decode are skipped.
     */
    private fun adopt(record: ControlCommandRecord, projection: CommandProjection): ControlCommandRecord {
        // Receipts are keyed by target device; an entry that fails to decode is dropped and does
        // not hide a known receipt.
        val receipts = projection.receipts.mapNotNull { (target, json) ->
            runCatching {
                target to lenientJson.decodeFromJsonElement(ExecutionReceipt.serializer(), json)
            }.getOrNull()
        }.toMap()
        // Projection receipts win over local ones for the same target, and ack never goes down,
        // for example ack 3 with a non-durable projection stays 3. state is always replaced by the
        // projection's.
        return record.copy(
            ack = maxOf(record.ack, if (projection.durablyAccepted) 2 else 1),
            acceptedAt = projection.acceptedAt ?: record.acceptedAt,
            state = projection.state,
            targetReceipts = record.targetReceipts + receipts,
        )
    }
    // Builds a row for a command not yet stored: empty targets become just this device, the
    // creation time is acceptedAt or the local clock, and the issuer slot is set from whether the
    // issuer is this device.
    private fun adoptFetched(known: ControlCommandRecord?, p: CommandProjection): ControlCommandRecord {
        val base = known ?: ControlCommandRecord(
            p.sessionId,
            p.runId,
            p.commandId,
            p.epoch,
            p.issuerDeviceId,
            if (p.targets.isEmpty()) setOf(selfDeviceId) else p.targets,
            p.type,
            p.payload,
            p.acceptedAt ?: clock.nowMillis(),
            p.issuerDeviceId == selfDeviceId,
        )
        
        return adopt(base, p)
    }
    private suspend fun adoptSession(e: ControlBackendException) {
        // Only an error that carries a session changes the store; the backend's session is saved
        // as is, closedAt included.
        val s = e.conflictSession ?: return
        store.saveSession(ControlSessionRecord(s.sessionId, s.owner, s.epoch, s.targets, s.openedAt, s.closedAt))
    }

}
