package video.pose.core.command

import video.pose.core.log.EventLog
import video.pose.core.log.EventType
import video.pose.core.log.kv

class CommandEngine(
    private val store: CommandStore,
    private val log: EventLog,
) {

    // Records the collected keys and, unless receipts are deferred, flushes them right away.
    private suspend fun reconcileFinish(
        result: Reconciliation,
        fetchedKeys: LinkedHashSet<CommandKey>,
        newReceiptKeys: LinkedHashSet<CommandKey>,
        deferReceipts: Boolean,
    ): Reconciliation {
        // Copies the sets so that later changes to the caller's sets do not alter the returned
        // result.
        val collected = result.copy(
            fetchedKeys = LinkedHashSet(fetchedKeys),
            newReceiptKeys = LinkedHashSet(newReceiptKeys),
        )
        // Deferred receipts are left unsent here, and the caller must flush them later.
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
        withExecutor: CommandExecutor,
    ): Reconciliation {
        var current = result
        for (start in starts) {
            current = handleFetched(start, withExecutor, current, newReceiptKeys)
        }
        // Clearing the queue keeps these starts from being handled again on a later drain.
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
        // Any other command type is ignored, with no log entry and no receipt.
        if (projection.type != "STOP_RUN") {
            return Reconciliation()
        }
        val owner = store.session(projection.sessionId)?.ownerDeviceId
        // A blank or unknown owner is rejected before comparing, so a blank issuer can never match
        // a blank owner.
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
        val handled = handleFetched(projection, executor, Reconciliation(), newReceiptKeys)
        // The delivered command's own key is always submitted, even when it was deduplicated,
        // along with any keys handling added.
        val receipts = submitReceipts(setOf(projection.key) + newReceiptKeys)
        val result = handled.copy(
            receiptsSubmitted = handled.receiptsSubmitted + receipts.receiptsSubmitted,
            deferred = handled.deferred + receipts.deferred,
        )
        // Logs only when something actually happened, so rejected or empty deliveries stay quiet.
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
        executor: CommandExecutor,
        acc: Reconciliation,
        newReceiptKeys: Set<CommandKey>,
    ): Reconciliation {
        // The receipt check runs before the locked path, so commands that were already handled
        // skip it.
        if (store.command(projection.key)?.receipt != null) {
            return acc.copy(deduplicated = acc.deduplicated + 1)
        }
        return handleFetchedLocked(projection, executor, acc, newReceiptKeys)
    }
}
