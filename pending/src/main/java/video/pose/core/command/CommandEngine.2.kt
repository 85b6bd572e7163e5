package video.pose.core.command

import java.io.IOException

class CommandEngine(
    private val store: CommandStore,
    private val backend: ControlBackend,
) {
    /**
     * Refresh every non-terminal command this device issued: commands that are not yet
     * settled with receipts from all targets, not abandoned, and whose session is still open.
     * A command whose read fails with an [IOException] is skipped.
     */
    suspend fun refreshIssued(): Int {
        var refreshed = 0
        for (record in store.commands()) {
            if (!record.issuedByMe) continue
            if (
                record.remoteState == "SETTLED" &&
                record.targetReceipts.keys.containsAll(record.targets)
            ) continue
            if (record.abandoned) continue
            if (store.session(record.sessionId)?.closedAt != null) continue
            val projection = try {
                backend.readCommand(record.key)
            } catch (e: IOException) {
                continue
            }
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
        for (record in retryOrder(store.commands())) {
            if (!record.issuedByMe || record.acceptedAt != null || record.abandoned || record.backendSubmissionRejected) continue
            if (store.session(record.sessionId)?.closedAt != null) continue
            if (waitingForStop(record)) continue
            retry(record.key)
            retried++
        }
        return retried
    }

}
