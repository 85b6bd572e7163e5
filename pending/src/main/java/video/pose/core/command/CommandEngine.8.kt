package video.pose.core.command

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.core.log.EventLog
import video.pose.core.log.EventType
import video.pose.core.log.kv
import video.pose.core.util.Clock

class CommandEngine(
    private val store: CommandStore,
    private val clock: Clock,
    private val log: EventLog,
) {
    /**
     * Serializes local recordings so the receipt check and the save cannot interleave.
     */
    private val localExecutionMutex = Mutex()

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
        // A command that already has a receipt is counted as deduplicated and never run again.
        if (known?.receipt != null) return@perCommand acc.copy(deduplicated = acc.deduplicated + 1)
        val record = persist(adoptFetched(known, projection))
        if (!projection.durablyAccepted) return@perCommand acc
        if (record.abandoned) {
            log.log(EventType.CONTROL_ABANDONED, record.sessionId, runId = record.runId, data = kv("commandId" to record.commandId, "note" to "accepted, never delivered, not executed"))
            return@perCommand acc.copy(abandoned = acc.abandoned + 1)
        }
        val refusal = fence(record)
        if (refusal != null) {
            // A refused command still gets a receipt, but is not counted as executed.
            val refused = ExecutionReceipt(receiptId(record), "REFUSED", "INTERNET", clock.nowMillis(), detail = refusal)
            persist(record.copy(receipt = refused).atLeast(3))
            newReceiptKeys.add(record.key)
            return@perCommand acc
        }
        // With no executor the command gets no receipt, so a later pass can still run it.
        if (executor == null) return@perCommand acc.copy(deferred = acc.deferred + 1)
        val receipt = try {
            executor.execute(record)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Falls back to the exception class name, then to an empty string; the detail is cut
            // to 256 characters.
            val message = e.message ?: e::class.simpleName ?: ""
            ExecutionReceipt(receiptId(record), "FAILED", "INTERNET", clock.nowMillis(), detail = message.take(256))
        }
        persist(record.copy(receipt = receipt).atLeast(if (receipt.observed == null) 3 else 4))
        newReceiptKeys.add(record.key)
        acc.copy(executed = acc.executed + 1)
    }

    /** Stores a locally executed command with its receipt, unless a receipt is already recorded. */
    suspend fun recordLocalExecution(record: ControlCommandRecord, receipt: ExecutionReceipt): ControlCommandRecord = localExecutionMutex.withLock {
        store.insert(record)
        // Re-reads after inserting, so an already stored receipt wins and this one is dropped.
        val current = store.command(record.key) ?: record
        if (current.receipt != null) return@withLock current
        val updated = current.copy(receipt = receipt).atLeast(if (receipt.observed != null) 4 else 3)
        store.save(updated)
        log.log(EventType.CONTROL_RECEIPT, updated.sessionId, runId = updated.runId, data = kv("commandId" to updated.commandId, "outcome" to receipt.outcome, "route" to receipt.route))
        updated
    }
}
