package video.pose.core.command

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.math.max
import video.pose.core.log.EventLog
import video.pose.core.log.EventType
import video.pose.core.log.kv
import video.pose.core.util.Clock

class CommandEngine internal constructor(
    private val store: CommandStore,
    private val backend: ControlBackend,
    private val clock: Clock = Clock.SYSTEM,
    private val log: EventLog = EventLog.NONE,
) {
    // Runs a pending-commands backend call and logs its begin and end with the outcome and elapsed time.
    private suspend fun <T> tracePendingCall(after: Long, limit: Int, call: suspend () -> T): T {
        val started = System.nanoTime()
        // A failing begin log is swallowed so it never blocks the backend call.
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
            // Integer division truncates, so 2_900_000 ns logs as 2 ms.
            val elapsedMs = (System.nanoTime() - started) / 1_000_000L
            // Wrapped so a failing log can never replace the call's result or its exception.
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

    /**
     * Credential failures keep ack unchanged; others raise it to at least 1. A null code falls
     * back to the status, e.g. 409 gives "http_409".
     */
    private fun onCreateFailure(
        local: ControlCommandRecord,
        error: ControlBackendException,
    ): ControlCommandRecord = when {
        // A payload conflict that carries the server's command adopts it but keeps the error code.
        error.code == "payload_conflict" && error.conflictCommand != null -> {
            adopt(local, error.conflictCommand!!).copy(errorCode = "payload_conflict")
        }
        else -> local.copy(
            ack = if (error.credentialProblem) local.ack else max(local.ack, 1),
            errorCode = error.code ?: "http_${error.status}",
        )
    }

    suspend fun openSession(sessionId: String, epoch: Int, targets: Set<String>): ControlSessionRecord {
        val opened = backend.openSession(sessionId, epoch, targets)
        // The backend's values are stored, not the arguments; openedAt falls back to the local
        // clock.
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

    suspend fun closeSession(sessionId: String): ControlSessionRecord {
        val undelivered = store.commands().filter { command ->
            command.sessionId == sessionId &&
                command.issuedByMe &&
                command.receiptAcceptedAt == null &&
                !command.abandoned
        }
        // Throws before the backend is contacted, so the session stays open while any own,
        // non-abandoned command lacks an accepted receipt.
        require(undelivered.isEmpty()) {
            "session $sessionId still has ${undelivered.size} command(s) to deliver"
        }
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

    suspend fun reconcile(executor: CommandExecutor? = null): Reconciliation =
        reconcile(executor, false)

}
