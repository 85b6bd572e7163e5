package video.pose.core.interval

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import video.pose.core.replication.StateObject

class RiderIntervalDispatcher(
    private val ledger: RiderDeliveryLedger,
    private val cameraResult: suspend (RiderDeliveryIntent) -> StateObject?,
    private val offerable: (BeginInterval) -> Boolean,
) {
    /** A ledger row whose command waits for a later turn. */
    private class Waiting(
        val row: RiderDeliveryRow,
        val command: IntervalCommand,
        var turn: Long = 0,
    )

    private var localRound: Long = 0
    private var localTurn: Long = 0
    private var localWalked = false
    private var localBeforeOrdinal: Long = Long.MAX_VALUE
    private val localWaiting = LinkedHashMap<Pair<IntervalCommandKey, String>, Waiting>()
    private val localRefused = LinkedHashSet<Pair<IntervalCommandKey, String>>()

    private suspend fun localPass(
        maxRows: Int,
        spent: () -> Boolean,
    ): LocalQuantum {
        val routes = HashMap<String, List<LocalControlRoute>>()
        var scanned = 0

        // Reachability for the newest safety rows is resolved first, into the same routes map the
        // walk and the due loop use.
        ledger.newestSafety(128).forEach { row ->
            guarded { localPassReachable(routes, row.intent.targetCameraId) }
        }

        // Walks the ledger backwards page by page until it is exhausted or maxRows rows were seen.
        while (!localWalked && scanned < maxRows) {
            // Caps the page at the rows left, e.g. maxRows 300 after 256 scanned gives 44.
            val page = minOf(128, maxRows - scanned)
            val rows = ledger.newest(localBeforeOrdinal, page)
            rows.forEach { row ->
                guarded { localPassReachable(routes, row.intent.targetCameraId) }
                // The cursor keeps the lowest ordinal seen, so the next pass resumes below it.
                localBeforeOrdinal = minOf(localBeforeOrdinal, row.ordinal)
                scanned++
            }
            // A short page means the ledger is exhausted, so the walk stops until the round ends.
            if (rows.size < page) localWalked = true
        }

        val staged = Ref.IntRef()
        val sent = Ref.IntRef()
        var cut = false
        // Begins whose plan still has a pending EndInterval on the same camera are held back.
        val ending =
            localWaiting.values.mapNotNullTo(HashSet()) { waiting ->
                (waiting.command as? EndInterval)?.let { waiting.row.intent.targetCameraId to it.plan.key }
            }
        val failed = HashSet<String>()
        val opened = HashSet<String>()
        val again = HashSet<String>()
        val unansweredSafety = ArrayList<RiderDeliveryIntent>()
        val due =
            localWaiting.values
                .filter { it.turn <= localRound }
                .sortedWith(
                    compareBy<Waiting> { it.turn }
                        .thenBy { localPassRank(it.command) }
                        .thenBy { it.row.ordinal },
                )
        var turnWork = 0
        for (waiting in due) {
            // At least one command is always worked per pass, even when the budget is already
            // spent.
            if (turnWork > 0 && spent()) {
                cut = true
                break
            }
            val intent = waiting.row.intent
            val key = intent.commandKey to intent.targetCameraId
            val command = waiting.command
            // Whether the command stays waiting for a later turn.
            val still =
                try {
                    when {
                        key in localRefused -> false
                        !localPassReachable(routes, intent.targetCameraId) -> false
                        cameraResult(intent) != null -> false
                        command is BeginInterval && !offerable(command) -> false
                        command !is OpenSession && command !is BeginInterval -> true
                        else -> !ledger.withdrawn(intent.commandKey, intent.targetCameraId)
                    }
                } catch (e: CancellationException) {
                    // Cancellation must propagate, so it is not treated like other failures.
                    throw e
                } catch (e: Exception) {
                    // Any other failure keeps the command waiting for a retry.
                    true
                }
            if (!still) {
                // Dropping an EndInterval also unblocks Begins for that plan.
                localWaiting.remove(key)
                (command as? EndInterval)?.let { ending.remove(intent.targetCameraId to it.plan.key) }
                continue
            }
            // Moving the command past localRound keeps it from being due again until the round
            // advances.
            localTurn++
            waiting.turn = localTurn
            if (command is BeginInterval && (intent.targetCameraId to command.plan.key) in ending) continue
            turnWork++
            val before = sent.element
            val recorded = localPassOffer(sent, staged, ending, routes, intent, failed)
            // Unrecorded commands of rank 0 or 1 may be re-offered once their camera opens a
            // session.
            if (!recorded && localPassRank(command) <= 1) {
                unansweredSafety.add(intent)
            }
            // A newly opened session re-offers the unanswered safety intents of its camera.
            if (command is OpenSession && sent.element > before && opened.add(intent.targetCameraId)) {
                for (safety in unansweredSafety.filter { it.targetCameraId == intent.targetCameraId }) {
                    if (spent()) break
                    if (localWaiting.containsKey(safety.commandKey to safety.targetCameraId)) {
                        localPassOffer(sent, staged, ending, routes, safety, again)
                    }
                }
            }
        }

        // A round ends only after a full walk with no due command left, and then every rescheduled
        // command becomes due.
        val turnConsumed = !cut && localWalked && localWaiting.values.none { it.turn <= localRound }
        if (turnConsumed) {
            localRound = localTurn
            localWalked = false
            localBeforeOrdinal = Long.MAX_VALUE
        }
        return LocalQuantum(staged.element, localWaiting.size, turnConsumed)
    }
}
