package video.pose.core.command

import java.io.IOException
import java.util.concurrent.CancellationException
import video.pose.core.log.EventLog
import video.pose.core.log.EventType
import video.pose.core.log.kv
import video.pose.core.util.Clock

class CommandEngine(
    private val store: CommandStore,
    private val backend: ControlBackend,
    private val selfDeviceId: String,
    private val clock: Clock,
    private val log: EventLog,
    private val notifier: CommandNotifier,
    private val sessionParticipants: suspend (String) -> Set<String>,
) {
    /**
     * Submits a stored command to the backend, opening its session first.
     * Backend and network failures are recorded on the returned record instead
     * of being thrown; cancellation propagates. Commands already accepted or
     * rejected by the backend are returned unchanged.
     */
    private suspend fun deliverToBackend(stored: ControlCommandRecord): ControlCommandRecord {
        if (stored.acceptedAt != null || stored.backendSubmissionRejected) return stored
        val session = store.session(stored.sessionId)
        // A missing session is not treated as closed. Delivery goes on and opens it below.
        if (session?.closedAt != null) {
            return persist(stored.copy(lastError = "session_closed"))
        }
        if (waitingForStop(stored)) return stored

        try {
            // A stored session's targets win. Otherwise the command's targets, this device and the
            // current participants are combined.
            val targets =
                session?.targets
                    ?: (stored.targets + selfDeviceId + sessionParticipants(stored.sessionId))
            traceDeliveryCall(stored, "command-session") {
                openSession(stored.sessionId, stored.epoch, targets)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ControlBackendException) {
            adoptSession(e)
            // A session_conflict means the session already exists, so delivery falls through to
            // creating the command.
            if (e.code != "session_conflict") {
                // A credential failure leaves ack unchanged. Any other backend failure raises ack
                // to at least 1.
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
        // Opening the session suspends, so the stop check is repeated before the command is
        // created.
        if (waitingForStop(stored)) return stored
        val accepted = try {
            traceDeliveryCall(stored, "command-put") {
                backend.createCommand(stored)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ControlBackendException) {
            return persist(onCreateFailure(stored, e))
        } catch (e: IOException) {
            return persist(stored.copy(lastError = "unreachable: ${e.message}"))
        }
        // A successful create clears any error left by an earlier attempt.
        val next = adopt(stored, accepted)
            .copy(lastError = null)
        val persisted = persist(next)
        // An acceptance that is not durable is stored but not logged or notified, and
        // lastDeliveredAtMillis is not updated.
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
            // A failed notification returns without updating lastDeliveredAtMillis.
            return persisted
        }
        return try {
            persist(persisted.copy(lastDeliveredAtMillis = clock.nowMillis()))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            persisted
        }
    }

}
