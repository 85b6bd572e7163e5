/*
 * Sends rider delivery intents to a backend and records each result in a ledger. submit lets one
 * caller at a time run each command and target camera pair. It then checks the ledger for a final
 * state and holds session closes. Otherwise submitOnce calls the backend, checks the returned
 * view, marks the ledger, merges any receipt and fires the callback. rejectFailure sorts backend
 * rejections into retryable and final outcomes. resubmitUnaccepted pages through unaccepted ledger
 * rows and calls submit for each one.
 */
package video.pose.core.interval

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import video.pose.core.replication.MergeResult
import video.pose.core.replication.StateDelivery
import video.pose.core.replication.StateObject
import video.pose.core.replication.StateRoute
import video.pose.core.util.Lock

/**
 * Drains unaccepted rider intents into the authenticated backend.
 * The local ledger settles commands that are already classified, and an in-memory single-flight
 * map stops concurrent local callers from submitting the same command together. A session close
 * is held while earlier lifecycle commands of that session are still pending.
 */
class RiderBackendOutbox(
    private val backend: IntervalCommandBackend,
    private val ledger: RiderDeliveryLedger,
    private val merge: suspend (StateObject, StateDelivery) -> MergeResult,
    private val onAccepted: (RiderDeliveryIntent) -> Unit = { },
    private val onRejected: (RiderDeliveryIntent, Int, String?) -> Unit = { _, _, _ -> },
) {
    // Settled means the ledger already holds an accepted or rejected state. Held is a close that
    // must wait for its session. Deferred covers transport failures, unexpected backend views and
    // status-zero retries. Later is a retryable rejection that has a status.
    sealed interface Outcome {
        data object Settled : Outcome
        data class Accepted(val sequence: Long) : Outcome
        data class Rejected(val status: Int, val code: String?) : Outcome
        data class Later(val status: Int, val code: String?) : Outcome
        data object Held : Outcome
        data object Deferred : Outcome
    }

    private val flightLock = Lock()
    // Keyed by command key and target camera id; an entry lives only while the first caller's
    // submission is running.
    private val flights = HashMap<Pair<IntervalCommandKey, String>, CompletableDeferred<Outcome>>()

    suspend fun submit(intent: RiderDeliveryIntent): Outcome {
        val key = intent.commandKey to intent.targetCameraId
        var active: CompletableDeferred<Outcome>? = null
        // Built before taking the lock, so the locked section only looks up the map and inserts;
        // only the caller whose deferred gets installed runs the submission.
        val flight = CompletableDeferred<Outcome>()
        flightLock.impl.lock()
        try {
            val current = flights[key]
            if (current == null) flights[key] = flight else active = current
        } finally {
            flightLock.impl.unlock()
        }
        // Concurrent callers for the same pair wait for the first caller's outcome instead of
        // submitting again.
        if (active != null) return active.await()
        return try {
            val current = ledger.state(intent.commandKey, intent.targetCameraId)
            val out = if (
                current == RiderDeliveryState.ACCEPTED || current == RiderDeliveryState.REJECTED
            ) Outcome.Settled else {
                val command = IntervalCommandWire.decode(intent.proof.canonicalCommand)
                if (command is CloseSession && held(command.sessionId)) Outcome.Held
                else submitOnce(intent)
            }
            flight.complete(out)
            out
        } finally {
            // If out was already completed this does nothing; if an exception escaped, waiting
            // callers receive Deferred instead of waiting forever. The entry is then removed, so
            // the next call starts a fresh flight.
            flight.complete(Outcome.Deferred)
            flightLock.impl.lock()
            try {
                flights.remove(key)
            } finally {
                flightLock.impl.unlock()
            }
        }
    }

    // A close is held while any OpenSession row of the session is pending, or while a
    // BeginInterval is pending for a camera whose OpenSession was accepted. For example, with the
    // open accepted on camera A and a begin pending on A, the close is held; with a begin pending
    // only on camera B, whose open is not accepted, it is not.
    private suspend fun held(sessionId: String): Boolean {
        val rows = ledger.session(sessionId)
        if (rows.any { (row, state) ->
                state == RiderDeliveryState.PENDING && decode(row) is OpenSession
            }) {
            return true
        }
        val accepted = rows.filter { (row, state) ->
            state == RiderDeliveryState.ACCEPTED && decode(row) is OpenSession
        }.map { (row, _) -> row.intent.targetCameraId }.toSet()
        return rows.any { (row, state) ->
            state == RiderDeliveryState.PENDING &&
                decode(row) is BeginInterval &&
                row.intent.targetCameraId in accepted
        }
    }

    private fun decode(row: RiderDeliveryRow): IntervalCommand =
        IntervalCommandWire.decode(row.intent.proof.canonicalCommand)

    private suspend fun submitOnce(intent: RiderDeliveryIntent): Outcome {
        val view = try {
            backend.submit(intent.proof)
        } catch (cause: CancellationException) {
            throw cause
        } catch (reject: V2BackendException) {
            return rejectFailure(intent, reject)
        } catch (e: Exception) {
            // Transport trouble leaves the intent pending; the next drain replays it.
            return Outcome.Deferred
        }
        // Any mismatch in key, camera, proof or state leaves the ledger unchanged and returns
        // Deferred, so a later drain replays the intent.
        if (view.key != intent.commandKey ||
            view.cameraId != intent.targetCameraId ||
            view.proof != intent.proof ||
            view.state != BackendCommandState.ACCEPTED
        ) return Outcome.Deferred
        // The ledger is marked accepted before the receipt is merged and before onAccepted runs.
        guarded { ledger.markBackendAccepted(intent.commandKey, intent.targetCameraId, view.sequence) }
        view.receiptObject()?.let { receipt ->
            guarded { merge(receipt, StateDelivery("authenticated-backend", StateRoute.BACKEND_SNAPSHOT)) }
        }
        try {
            onAccepted(intent)
        } catch (e: Exception) {
            // Callback failures do not change the outcome.
        }
        return Outcome.Accepted(view.sequence)
    }

    private suspend fun rejectFailure(
        intent: RiderDeliveryIntent,
        reject: V2BackendException,
    ): Outcome {
        // An unknown run stays retryable only for end and close commands.
        var terminal = true
        // For run_unknown on any command other than EndInterval or CloseSession, terminal becomes
        // false, so the rejection is recorded even if it is retryable. For example, a retryable
        // run_unknown on BeginInterval gives Rejected, while the same rejection on EndInterval
        // gives Later or Deferred.
        if (reject.code == "run_unknown") {
            val command = IntervalCommandWire.decode(intent.proof.canonicalCommand)
            if (command !is EndInterval && command !is CloseSession) terminal = false
        }
        if (reject.retryable && terminal) {
            // Status zero gives Deferred, which stops a drain; any other status gives Later, which
            // lets the drain continue.
            return if (reject.status == 0) Outcome.Deferred
            else Outcome.Later(reject.status, reject.code)
        }
        guarded { ledger.markBackendRejected(intent.commandKey, intent.targetCameraId, reject.status, reject.code) }
        try {
            onRejected(intent, reject.status, reject.code)
        } catch (e: Exception) {
            // Callback failures do not change the outcome.
        }
        return Outcome.Rejected(reject.status, reject.code)
    }

    /**
     * Replays unaccepted ledger rows page by page, up to [maxRows] rows, and returns how many
     * of them settled. Stops early as soon as a submission is deferred.
     */
    suspend fun resubmitUnaccepted(maxRows: Int = 512): Int {
        // A value outside 1 to 4096 throws IllegalArgumentException.
        require(maxRows in 1..4_096)
        var lastSequence = 0L
        var scanned = 0
        var terminal = 0
        while (scanned < maxRows) {
            // Pages hold at most 128 rows and never exceed the remaining budget; with maxRows 300
            // the requests ask for 128, 128 and then 44 rows.
            val page = ledger.unaccepted(lastSequence, minOf(128, maxRows - scanned))
            if (page.isEmpty()) break
            for (row in page) {
                scanned++
                when (submit(row.intent)) {
                    is Outcome.Accepted,
                    is Outcome.Rejected,
                    Outcome.Settled -> terminal++
                    is Outcome.Later -> Unit
                    Outcome.Held -> Unit
                    // The drain returns the count settled so far as soon as one submission is
                    // deferred.
                    Outcome.Deferred -> return terminal
                }
            }
            // The next page query uses the last row's ordinal as its starting point.
            lastSequence = page.last().ordinal
        }
        return terminal
    }
}
