package video.pose.app.control

import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.Optional
import java.util.concurrent.CancellationException
import video.pose.core.interval.CloseSession
import video.pose.core.interval.CommandRecord
import video.pose.core.interval.EndInterval
import video.pose.core.interval.IntervalCommand
import video.pose.core.interval.IntervalCommandKey
import video.pose.core.interval.IntervalCommandWire
import video.pose.core.interval.RiderDeliveryIntent
import video.pose.core.interval.StopCamera
import video.pose.core.interval.V2Json
import video.pose.core.replication.StateObject
import video.pose.core.replication.StateObjectKey

/**
 * The backend control lane: pulls pending commands for the camera in the foreground and
 * applies replicated state objects.
 */
class ControlSync(
    private val rows: Rows,
    private val objects: Objects,
    private val foreground: () -> Foreground?,
    private val nowMs: () -> Long,
    private val log: (String) -> Unit,
) {
    private var pullAfter = 0L
    private var pullRefused = 0
    private var pullTerminalsAtBound = false

    /**
     * Volatile so the latest change time written here is visible to other threads.
     */
    @Volatile
    private var pullChangedAtMs = 0L

    /**
     * One pull pass: pending commands page by page while the phone may receive them, then the
     * state-object walk. Refusals and terminal bounds gathered over the pages are reported once
     * the pending cursor has run out.
     */
    private suspend fun pullQuantum(cameraIngress: Boolean): LaneOutcome {
        var failed: String? = null
        // Without a phone the pending commands are skipped, but state objects are still applied.
        val phone = if (cameraIngress) foreground() else null
        if (phone != null) {
            // Time is repaired only on the first page of a pass, while the cursor is still at
            // zero.
            if (pullAfter == 0L) try {
                phone.repairTime()
            } catch (failure: CancellationException) {
                // Rethrown so coroutine cancellation is not swallowed by the general catch below;
                // the same holds at each such catch.
                throw failure
            } catch (verbatim: Exception) { /* a failed time repair does not block the pull */
            }
            // Commands are read only while the phone may receive them.
            if (phone.mayReceiveCommands()) try {
                val report = phone.pending(pullAfter)
                if (report.delivered > 0) {
                    pullChangedAtMs = nowMs()
                    log("pull pending delivered=${report.delivered} answered=${report.answered} refused=${report.refused}")
                }
                pullRefused += report.refused
                pullTerminalsAtBound = pullTerminalsAtBound || report.terminalsAtBound
                // The page bound: more pending rows follow the cursor immediately.
                if (!report.complete && report.nextAfter > pullAfter) {
                    pullAfter = report.nextAfter
                    return LaneOutcome.Continue
                }
            } catch (failure: CancellationException) {
                throw failure
            } catch (verbatim: Exception) { /* still apply objects */
                failed = "pending_fetch"
            }
        }
        // Reached on the last page, on a failed fetch, or with no receiving phone; the next pass
        // starts over from the beginning.
        pullAfter = 0L
        // Accumulated totals are read and reset together, so each is reported once per pass.
        val refused = pullRefused
        pullRefused = 0
        val terminals = pullTerminalsAtBound
        pullTerminalsAtBound = false
        try {
            val applied = objects.walk()
            if (applied > 0) {
                pullChangedAtMs = nowMs()
                log("pull applied=$applied")
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (verbatim: Exception) {
            // Both failures join as "pending_fetch+state_snapshot".
            failed = (listOfNotNull(failed, "state_snapshot")).joinToString("+")
        }
        // A failure outranks refusals, and refusals outrank a full terminal lane.
        return when {
            failed != null -> LaneOutcome.Failed(failed)
            refused > 0 -> LaneOutcome.Unanswered("$refused pending commands not answered yet")
            terminals -> LaneOutcome.Unanswered("terminal lane full")
            else -> LaneOutcome.Idle
        }
    }

    private class Aside(
        val version: Long,
        var backoffMs: Long,
        var notBefore: Long,
        val refused: Boolean,
        var refusal: String? = null,
    )

    private class BackendWalk {
        var rowsAfter = 0L
        var objectsAfter: StateObjectKey? = null
        var rowsDone = false
        var objectsDone = false
        var owed = 0
        var held = 0
        var refused = 0
        val refusals = LinkedHashSet<String>()
        var inFlight = 0
        val rows = HashSet<Pair<IntervalCommandKey, String>>()
        val objects = HashSet<StateObjectKey>()
        val triedRows = HashSet<Pair<IntervalCommandKey, String>>()
        val triedObjects = HashSet<StateObjectKey>()
        val heldRows = HashMap<String, Set<Pair<IntervalCommandKey, String>>>()
        val heldObjects = HashMap<String, Set<StateObjectKey>>()

        /** Releases everything held for [sessionId] so it may be tried again. */
        fun progressed(sessionId: String) {
            heldRows.remove(sessionId)?.let { set ->
                triedRows.removeAll(set)
                held -= set.size
            }
            heldObjects.remove(sessionId)?.let { set ->
                triedObjects.removeAll(set)
                held -= set.size
            }
        }
    }

    companion object {
        /** Decoded commands, keyed by their proof signature. */
        private val decoded = object : LinkedHashMap<String, IntervalCommand>() {}

        /** Decoded command results, keyed by object key and version; empty when undecodable. */
        private val answered = object : LinkedHashMap<Pair<StateObjectKey, Long>, Optional<IntervalCommand>>() {}

        /**
         * HTTP statuses 408, 425, 429 and any 5xx count as transient.
         */
        private fun transient(status: Int): Boolean =
            status == 408 || status == 425 || status == 429 || status in 500..599

        /**
         * For example, "dev_ab-12:cd" keeps "dev_ab12cd", at most the last 12 characters.
         */
        private fun shortId(id: String): String =
            id.filter { it.isLetterOrDigit() || it == '_' }.takeLast(12)

        private fun command(intent: RiderDeliveryIntent): IntervalCommand =
            synchronized(decoded) {
                // Decoding is memoized per signature in a map shared by all instances, hence the
                // lock. If decode throws, nothing is cached.
                decoded.getOrPut(intent.proof.signatureBase64) {
                    IntervalCommandWire.decode(intent.proof.canonicalCommand)
                }
            }

        internal fun safety(command: IntervalCommand): Boolean =
            command is EndInterval || command is StopCamera || command is CloseSession

        private fun receiptCommand(update: StateObject): IntervalCommand? {
            if (update.key.kind != "command_result") return null
            val cached = synchronized(answered) {
                answered.getOrPut(update.key to update.version) {
                    // An undecodable record is cached as an empty Optional, because getOrPut
                    // recomputes on a null value. A bad key and version is then decoded only once.
                    Optional.ofNullable(
                        runCatching {
                            V2Json.strict.decodeFromString(CommandRecord.serializer(), update.content).command
                        }.getOrNull()
                    )
                }
            }
            return cached.orElse(null)
        }

        private fun describe(intent: RiderDeliveryIntent): String =
            "command=${intent.commandKey.commandId.takeLast(8)} kind=${command(intent)::class.simpleName} camera=${intent.targetCameraId.removePrefix("dev_").take(8)}"
    }

    data class Conditions(
        val recording: Boolean = false,
        val rtmConnected: Boolean = false,
        val runOutstanding: Boolean = false,
    )
}
