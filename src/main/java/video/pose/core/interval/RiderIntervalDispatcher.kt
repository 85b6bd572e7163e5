/*
 * Plans interval and session commands through the plan and session services, records the resulting
 * delivery intents in the ledger and delivers them, both in launched jobs and in bounded local
 * passes over the ledger. The begin, end and session methods turn service records into intents and
 * hand them to dispatch, which records them before any delivery starts. localQuantum runs one
 * mutex-held pass: it moves deliverable ledger rows into a waiting register, then offers the due
 * ones to cameras over the in-process ingress or direct local routes, ordered by turn.
 * replyAttempt sorts each reply into recorded, refused or later; state carried by a route reply is
 * merged, and refusals are remembered so they are not offered again. Round, turn and walk-cursor
 * fields persist between calls, so repeated quanta cycle fairly through every waiting command.
 */
package video.pose.core.interval

import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.core.replication.MergeResult
import video.pose.core.replication.StateDelivery
import video.pose.core.replication.StateObject
import video.pose.core.replication.StateRoute
import video.pose.core.target.TargetSelection

/**
 * localQuantum takes the localRecovery mutex around each pass that reads and writes the local*
 * fields below. Without sessions, the session methods throw. Without inProcess, commands for this
 * rider's own device cannot be delivered in a pass.
 */
class RiderIntervalDispatcher(
    private val riderDeviceId: String,
    private val service: RiderPlanService,
    private val scope: CoroutineScope,
    private val local: LocalPeerSessions,
    private val inProcess: IntervalCommandIngress?,
    val outbox: RiderBackendOutbox,
    private val ledger: RiderDeliveryLedger,
    private val merge: suspend (StateObject, StateDelivery) -> MergeResult,
    private val sessions: RiderSessionService? = null,
    private val cameraResult: suspend (RiderDeliveryIntent) -> StateObject? = { null },
    private val onCommitted: () -> Unit = {},
    private val offerable: (video.pose.core.interval.BeginInterval) -> Boolean = { true },
) {
    // Turn threshold of the current round: a waiting command is due when its turn is at most this
    // value. It is raised to localTurn once a round is fully consumed.
    private var localRound: Long = 0
    // Counter that gives each offered command a new, larger turn, so commands offered earlier come
    // first in the next round.
    private var localTurn: Long = 0
    // Set once the backward ledger walk has run out of rows in this round; reset when the round is
    // consumed.
    private var localWalked = false
    private val localRecovery = Mutex()
    // Cursor of the backward walk, lowered to the smallest ordinal seen; MAX_VALUE starts the walk
    // at the newest rows.
    private var localBeforeOrdinal: Long = Long.MAX_VALUE
    // Commands awaiting a local answer, keyed by command key and target camera, so a command sent
    // to two cameras is tracked twice.
    private val localWaiting = LinkedHashMap<Pair<IntervalCommandKey, String>, Waiting>()

    // Goals whose reply refused the command, capped at REFUSED_MEMORY entries with the oldest
    // insertion evicted first.
    private val localRefused = LinkedHashSet<Pair<IntervalCommandKey, String>>()

    fun dispatch(
        intents: List<RiderDeliveryIntent>,
        localDone: CompletableDeferred<Unit>? = null,
    ): Job {
        // The ledger write comes first, so an intent whose job is cancelled mid-send is still
        // found by later local passes.
        val job = scope.launch {
            // Record the intents before any send.
            ledger.recordIntent(intents)
            // Listener failures are ignored.
            try {
                onCommitted()
            } catch (_: Exception) {
            }
            // Under supervisorScope, one failing child job does not cancel its siblings.
            supervisorScope { launchIntentJobs(intents, localDone, this@RiderIntervalDispatcher) }
        }
        // Complete localDone however the job ends.
        if (localDone != null) job.invokeOnCompletion { localDone.complete(Unit) }
        return job
    }

    // ── begin ──────────────────────────────────────────────────────────────────────────────

    suspend fun begin(
        sessionId: String,
        runId: String,
        targets: Set<String>,
        cameraRevisionsSeen: Map<String, Long>,
        countdownSeconds: Int,
        maxDurationSeconds: Int,
        targetSelection: TargetSelection? = null,
        meetingId: String? = null,
        willPlayGoAwayShot: CompletableDeferred<Unit>? = null,
        captureSource: String? = null,
    ): BeginResult {
        // Limits are checked before any service call; a violation returns its reason, and no plan
        // is created.
        RiderPlanLimits.violation(sessionId, runId, riderDeviceId, targets)?.let {
            return BeginResult.Refused(it)
        }
        val result = service.create(
            sessionId,
            runId,
            targets,
            cameraRevisionsSeen,
            countdownSeconds,
            maxDurationSeconds,
            targetSelection,
            meetingId,
            captureSource,
        )
        // Both created and already active plans get begin intents dispatched; the existing record
        // is delivered again.
        val record = when (result) {
            is CreatePlanResult.Created -> result.record
            is CreatePlanResult.ExistingActive -> result.record
            is CreatePlanResult.ClockRecoveryNeeded -> {
                // Nothing is delivered while the clock needs recovery.
                willPlayGoAwayShot?.complete(Unit)
                // The caller receives the service result with no delivery job.
                return BeginResult.Planned(result, null)
            }
        }
        // willPlayGoAwayShot doubles as localDone, so it completes when the begin delivery job
        // ends.
        return BeginResult.Planned(result, dispatch(beginIntents(record), willPlayGoAwayShot))
    }

    suspend fun end(
        key: RunKey,
        localDone: CompletableDeferred<Unit>? = null,
        persistDelivery: Boolean = false,
    ): Pair<RiderPlanRecord, Job> {
        val record = service.end(key)
        val intents = endIntents(record)
        // With persistDelivery the intents are recorded here and then again inside dispatch.
        if (persistDelivery) ledger.recordIntent(intents)
        return record to dispatch(intents, localDone)
    }

    internal class Waiting(
        val row: RiderDeliveryRow,
        val command: IntervalCommand,
        var turn: Long = 0L,
    )

    companion object {
        const val LOCAL_SAFETY_ROWS = 128
        private const val REFUSED_MEMORY = 1024
        const val WITHDRAWN = "access_withdrawn"
        const val WITHDRAWN_STATUS = 0

        /** Rank of a command: ending commands first, then session close, then session open, then the rest. */
        internal fun localPassRank(command: IntervalCommand): Int = when (command) {
            is EndInterval, is StopCamera -> 0
            is CloseSession -> 1
            is OpenSession -> 2
            else -> 3
        }

        /**
         * Each (device, command) pair becomes one intent; getValue throws if a device has no
         * matching proof.
         */
        fun beginIntents(record: RiderPlanRecord): List<RiderDeliveryIntent> =
            record.beginCommands.map { (device, command) ->
                RiderDeliveryIntent(command.key, device, record.beginProofs.getValue(device))
            }

        fun endIntents(record: RiderPlanRecord): List<RiderDeliveryIntent> =
            record.endCommands.map { (device, command) ->
                RiderDeliveryIntent(command.key, device, record.endProofs.getValue(device))
            }

        /**
         * INTERNET delivery is reported to the state merge as the RTM route.
         */
        fun stateRoute(route: DeliveryRoute): StateRoute =
            when (route) {
                DeliveryRoute.WIFI_AWARE -> StateRoute.WIFI_AWARE
                DeliveryRoute.BLE -> StateRoute.BLE
                DeliveryRoute.INTERNET -> StateRoute.RTM
                DeliveryRoute.IN_PROCESS -> StateRoute.IN_PROCESS
            }
    }
    suspend fun openSession(targets: Set<String>): Pair<RiderSessionRecord, Job> {
        // requireNotNull throws IllegalArgumentException when no session service was given.
        val session = requireNotNull(sessions).open(targets)
        return session to dispatch(session.openIntents)
    }

    suspend fun extendSession(expected: RiderSessionRecord, camera: String): RiderSessionService.Extension {
        val result = requireNotNull(sessions).extend(expected, camera)
        // Only the newly added intent is dispatched, and nothing is sent if the session is already
        // closed.
        if (result is RiderSessionService.Extension.Extended && !result.record.closed) {
            dispatch(listOf(result.added))
        }
        return result
    }

    suspend fun withdrawQueued(camera: String): Int {
        var withdrawn = 0
        // Only queued session openings and interval starts are withdrawn; ending and closing
        // commands stay queued. The literal status and reason equal WITHDRAWN_STATUS and
        // WITHDRAWN.
        for (row in ledger.pendingToward(camera)) {
            val intent = row.intent
            if (intent.targetCameraId != camera) continue
            val command = IntervalCommandWire.decode(intent.proof.canonicalCommand)
            if (command is OpenSession || command is BeginInterval) {
                if (ledger.markBackendRejected(
                        intent.commandKey,
                        camera,
                        0,
                        "access_withdrawn"
                    )
                ) {
                    // Counts only rows the ledger reports as newly marked, so a repeated call does
                    // not count the same row twice.
                    withdrawn++
                }
            }
        }
        return withdrawn
    }

    suspend fun closeSession(
        sessionId: String,
        persistDelivery: Boolean = false,
    ): Pair<RiderSessionRecord, Job> {
        val closed = requireNotNull(sessions).close(sessionId)
        if (persistDelivery) ledger.recordIntent(closed.closeIntents)
        return closed to dispatch(closed.closeIntents)
    }

    suspend fun localQuantum(
        maxRows: Int = 128,
        spentRoutePolicy: () -> Boolean = { false },
    ): LocalQuantum {
        // A maxRows outside 1..4096 throws IllegalArgumentException.
        require(maxRows in 1..4096)
        return localRecovery.withLock {
            localPass(
                maxRows,
                spentRoutePolicy,
            )
        }
    }

    private suspend fun localPass(
        maxRows: Int,
        spent: () -> Boolean,
    ): LocalQuantum {
        val routes = HashMap<String, List<LocalControlRoute>>()
        var scanned = 0

        // The newest safety rows are rediscovered on every pass, regardless of where the walk
        // cursor stands. Each row's failure is ignored.
        ledger.newestSafety(LOCAL_SAFETY_ROWS).forEach { row ->
            guarded { localPassDiscoverSafetyRow(row, routes) }
        }

        // Walks the ledger backwards page by page until it is exhausted or maxRows rows were seen.
        while (!localWalked && scanned < maxRows) {
            // Pages hold at most 128 rows: with maxRows = 300 the pages ask for 128, 128 and then
            // 44. When maxRows runs out on a full page, the cursor is kept and the next pass
            // resumes there.
            val page = minOf(128, maxRows - scanned)
            val rows = ledger.newest(localBeforeOrdinal, page)
            rows.forEach { row ->
                guarded { localPassDiscoverWalkedRow(row, routes) }
                localBeforeOrdinal = minOf(localBeforeOrdinal, row.ordinal)
                scanned++
            }
            // A short page means the ledger has no older rows, so the walk for this round is
            // finished.
            if (rows.size < page) localWalked = true
        }

        val staged = Ref.IntRef()
        val sent = Ref.IntRef()
        var cut = false
        // Camera and plan pairs with an EndInterval still waiting. A BeginInterval for the same
        // pair is held back while its end is pending.
        val ending =
            localWaiting.values.mapNotNullTo(HashSet()) { waiting ->
                (waiting.command as? EndInterval)?.let { waiting.row.intent.targetCameraId to it.plan.key }
            }
        val failed = HashSet<LocalControlRoute>()
        val opened = HashSet<String>()
        val again = HashSet<LocalControlRoute>()
        val unansweredSafety = ArrayList<RiderDeliveryIntent>()
        // Turn first, so new discoveries (turn 0) and long-waiting commands go ahead. Then ending
        // commands before session close, open and the rest. Then ledger order.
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
            // At least one offer is made per pass before the spent policy can cut it short.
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
                    // A command leaves the register when it was refused, is unreachable, or
                    // already has a camera result. It also leaves when it is an unofferable begin,
                    // or an opening or start that was withdrawn. Any other command stays.
                    when {
                        key in localRefused -> false
                        !localPassReachable(routes, intent.targetCameraId) -> false
                        cameraResult(intent) != null -> false
                        command is BeginInterval && !offerable(command) -> false
                        command !is OpenSession && command !is BeginInterval -> true
                        else -> !ledger.withdrawn(intent.commandKey, intent.targetCameraId)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A failing check keeps the command waiting rather than dropping it.
                    true
                }
            if (!still) {
                localWaiting.remove(key)
                (command as? EndInterval)?.let { ending.remove(intent.targetCameraId to it.plan.key) }
                continue
            }
            // The new turn is assigned even when the offer below is skipped, which pushes the
            // command to the back of the next round.
            localTurn++
            waiting.turn = localTurn
            if (command is BeginInterval && (intent.targetCameraId to command.plan.key) in ending) continue
            turnWork++
            val before = sent.element
            val recorded = localPassOffer(sent, staged, ending, routes, intent, failed)
            // Unrecorded ending or close commands are kept for this pass, in case a session opens
            // on their camera later.
            if (!recorded && localPassRank(command) <= 1) {
                unansweredSafety.add(intent)
            }
            // A newly opened session re-offers the unanswered safety intents of its camera.
            if (command is OpenSession && sent.element > before && opened.add(intent.targetCameraId)) {
                // The re-offer uses its own skip set, so routes that failed earlier in the pass
                // are tried again.
                for (safety in unansweredSafety.filter { it.targetCameraId == intent.targetCameraId }) {
                    if (spent()) break
                    if (localWaiting.containsKey(safety.commandKey to safety.targetCameraId)) {
                        localPassOffer(sent, staged, ending, routes, safety, again)
                    }
                }
            }
        }

        // Example: localRound 0 and two commands at turn 0 get turns 1 and 2. If the walk is done
        // and the pass was not cut, localRound becomes 2 and both are due again next round, turn 1
        // first.
        val turnConsumed = !cut && localWalked && localWaiting.values.none { it.turn <= localRound }
        if (turnConsumed) {
            localRound = localTurn
            localWalked = false
            localBeforeOrdinal = Long.MAX_VALUE
        }
        // Reports recorded answers, the commands still waiting, and whether a round was completed.
        return LocalQuantum(staged.element, localWaiting.size, turnConsumed)
    }
    /**
     * Local routes that reach the camera itself, cached in [routes]; a failed lookup is cached as
     * no route.
     */
    private suspend fun localPassRoutesTo(
        routes: HashMap<String, List<LocalControlRoute>>,
        camera: String,
    ): List<LocalControlRoute> =
        routes.getOrPut(camera) {
            try {
                // Only direct routes whose peer is the camera itself count; relayed routes are
                // dropped. The cache lives only for one pass.
                local.routesTo(camera).filter { it.peerDeviceId == camera }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emptyList()
            }
        }
    private suspend fun localPassReachable(routes: HashMap<String, List<LocalControlRoute>>, camera: String): Boolean =
        if (camera == riderDeviceId) inProcess != null else localPassRoutesTo(routes, camera).isNotEmpty()

    internal suspend fun localPassDiscover(routes: HashMap<String, List<LocalControlRoute>>, row: RiderDeliveryRow) {
        val intent = row.intent
        val goal = intent.commandKey to intent.targetCameraId
        // A goal already waiting or refused is not registered again, so rediscovering the same row
        // is harmless.
        if (goal in localWaiting || goal in localRefused) return
        if (!localPassReachable(routes, intent.targetCameraId)) return
        if (cameraResult(intent) != null) return
        val command = IntervalCommandWire.decode(intent.proof.canonicalCommand)
        if (command is BeginInterval && !offerable(command)) return
        // A session opening or an interval start is checked against its withdrawal before it
        // enters the local register.
        if ((command is OpenSession || command is BeginInterval) && ledger.withdrawn(intent.commandKey, intent.targetCameraId)) return
        // New entries start at turn 0, which is never above localRound, so they are due in the
        // same or next pass.
        localWaiting[goal] = Waiting(row, command)
    }


    /**
     * Settle only the delivery goal this pass owns; returns whether the answer recorded the
     * command.
     */
    private fun localPassSettle(
        answered: Ref.IntRef,
        ending: HashSet<Pair<String, RunKey>>,
        answer: Answer,
        intent: RiderDeliveryIntent,
    ): Boolean {
        when (answer) {
            Answer.RECORDED -> {
                answered.element++
                localWaiting.remove(intent.commandKey to intent.targetCameraId)?.command
                    ?.let { it as? EndInterval }?.plan?.key?.let { ending.remove(intent.targetCameraId to it) }
                return true
            }
            Answer.REFUSED -> {
                // Evicts the oldest remembered refusal, keeping the set at REFUSED_MEMORY entries.
                if (localRefused.size >= REFUSED_MEMORY) localRefused.remove(localRefused.first())
                localRefused += intent.commandKey to intent.targetCameraId
                localWaiting.remove(intent.commandKey to intent.targetCameraId)
                return false
            }
            // A retryable answer changes nothing, so the command stays waiting for a later turn.
            Answer.LATER -> return false
        }
    }
    private suspend fun localPassOffer(
        sent: Ref.IntRef,
        answered: Ref.IntRef,
        ending: HashSet<Pair<String, RunKey>>,
        routes: HashMap<String, List<LocalControlRoute>>,
        intent: RiderDeliveryIntent,
        skip: MutableSet<LocalControlRoute>,
    ): Boolean {
        if (intent.targetCameraId == riderDeviceId) {
            // Without an ingress nothing is attempted, and the sent count is unchanged.
            val self = inProcess ?: return false
            sent.element++
            val reply = try {
                self.deliver(intent.proof, DeliveryRoute.IN_PROCESS, riderDeviceId)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (exception: Exception) {
                // A throwing in-process delivery is not settled, so the command stays waiting.
                return false
            }
            return localPassSettle(answered, ending, replyAttempt(reply, intent, null), intent)
        }
        val candidates = localPassRoutesTo(routes, intent.targetCameraId)
        for (route in candidates) {
            if (route in skip) continue
            sent.element++
            val reply = try {
                route.request(IntervalCommandDelivery(intent.proof))
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (exception: Exception) {
                // A route that throws is skipped for the rest of the pass by every offer sharing
                // this set.
                skip += route
                continue
            }
            // When the answer does not record the command, the next candidate route is tried.
            if (localPassSettle(answered, ending, replyAttempt(reply, intent, route), intent)) return true
        }
        return false
    }
    /**
     * Deliver one intent: to the in-process ingress when it targets this rider's own camera, then
     * over the local routes to the target camera. A failed route lookup delivers over no routes.
     */
    internal suspend fun deliverLocally(intent: RiderDeliveryIntent) {
        val dispatcher = inProcess
        // An own-device intent goes to the ingress first; its answer and any failure are
        // discarded.
        if (intent.targetCameraId == riderDeviceId && dispatcher != null) {
            try {
                replyAttempt(dispatcher.deliver(intent.proof, DeliveryRoute.IN_PROCESS, riderDeviceId), intent, null)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            }
        }
        // Unlike the local pass, these routes are not filtered to the target camera, and
        // own-device intents also go over them.
        val routes =
            try {
                local.routesTo(intent.targetCameraId)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                emptyList()
            }
        supervisorScope { LocalDeliveryFanOut(routes, intent, this@RiderIntervalDispatcher).deliver(this) }
    }

    /**
     * Apply one issued reply. A reply that carries a record counts as recorded; the record is
     * merged only when it came over a [route], a null [route] meaning the in-process delivery.
     */
    internal suspend fun replyAttempt(
        reply: IntervalCommandReply,
        intent: RiderDeliveryIntent,
        route: LocalControlRoute?,
    ): Answer {
        val command = IntervalCommandWire.decode(intent.proof.canonicalCommand)
        // A reply that does not answer this decoded command is refused outright.
        if (runCatching { reply.requireAnswers(command) }.isFailure) return Answer.REFUSED
        reply.record?.let { record ->
            if (route != null) {
                /**
                 * A failed merge is ignored, and the reply still counts as recorded.
                 */
                guarded { merge(record, StateDelivery(route.peerDeviceId, stateRoute(route.route))) }
            }
            return Answer.RECORDED
        }
        // Without a record, the retryable flag decides between retrying later and a final refusal.
        return if (reply.retryable) Answer.LATER else Answer.REFUSED
    }

    sealed interface BeginResult {
        data class Planned(
            val result: CreatePlanResult,
            val delivery: Job?,
        ) : BeginResult

        data class Refused(
            val reason: String,
        ) : BeginResult
    }

    // The answered count holds the recorded answers of one pass. unanswered is the register size
    // afterwards, and wrapped reports whether the round was consumed.
    data class LocalQuantum(
        val answered: Int,
        val unanswered: Int,
        val wrapped: Boolean,
    )

}

/** Runs [effect], ignoring any failure other than cancellation. */
suspend fun guarded(effect: suspend () -> Unit) {
    try {
        // Cancellation is rethrown so coroutine cancellation still propagates.
        effect()
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (e: Exception) {
        // Failures are ignored.
    }
}
