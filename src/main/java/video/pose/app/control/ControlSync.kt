/*
 * Coordinates the delivery of interval commands and replicated state through four lanes: the local
 * dispatcher, the backend, cameras over RTM, and a pull of pending work. Each lane repeats one
 * bounded quantum. Each lane is a Runner whose loop calls its quantum under a per-lane mutex,
 * stores the LaneOutcome in the shared state flow and works out the next wake time from that
 * outcome, the lane's doubling backoff and the current Conditions. kick maps outside causes onto
 * lane wakes and drops inbound facts it has already seen. The backend, RTM and pull quanta keep
 * cursors and per-item or per-camera backoff in fields between calls, so one walk may span several
 * quanta that resume where the last one stopped. headlessPass runs the backend and pull quanta
 * directly, and returns at once while running is set.
 */
package video.pose.app.control

import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Optional
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import video.pose.core.interval.IntervalCommand
import video.pose.core.interval.IntervalCommandKey
import video.pose.core.interval.RunKey
import video.pose.core.replication.StateObjectKey
import android.util.Log
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref
import java.util.concurrent.CancellationException
import video.pose.core.interval.EndInterval
import video.pose.core.interval.StopCamera
import video.pose.core.interval.BeginInterval
import video.pose.core.interval.CloseSession
import video.pose.core.interval.OpenSession
import video.pose.core.interval.RiderBackendOutbox
import video.pose.core.interval.RiderDeliveryRow
import video.pose.core.interval.V2BackendException
import video.pose.core.replication.StateReplicator
import video.pose.core.interval.IntervalCommandDelivery
import video.pose.core.interval.CommandRecord
import video.pose.core.interval.IntervalCommandWire
import video.pose.core.interval.RiderDeliveryIntent
import video.pose.core.interval.V2Json
import video.pose.core.replication.StateObject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.service.PoseBattery
import video.pose.core.interval.CameraPendingReconciler
import video.pose.core.interval.RiderDeliveryLedger
import video.pose.core.interval.RiderIntervalDispatcher
import video.pose.core.interval.RtmV2Sender
import kotlinx.coroutines.yield

/**
 * All timing reads nowMs. jitter is the factor applied to jittered lane backoffs, by default drawn
 * from 0.8 up to 1.2. A null from foreground makes the local and RTM quanta report Idle and makes
 * the pull quantum skip its pending fetch.
 */
class ControlSync(
    internal val rows: Rows,
    internal val objects: Objects,
    private val foreground: () -> Foreground?,
    private val nowMs: () -> Long,
    private val jitter: () -> Double = { Random.nextDouble(0.8, 1.2) },
    internal val log: (String) -> Unit = {},
) {
    // Per-camera RTM backoff: backoffMs 0 means the camera has never been gated, and notBefore at
    // Long.MIN_VALUE means the gate is open.
    private class Gate(var backoffMs: Long = 0L, var notBefore: Long = Long.MIN_VALUE)

    // Recomputed by each backendQuantum from the rows it selected and true when any of them is an
    // EndInterval or StopCamera; while true, Runner.loop caps the backend lane's retry delay at
    // BACKEND_SAFETY_MS.
    @Volatile
    internal var backendSafetyPending = false
    // Set when a deferral or a retryable state failure carries a transient status, and cleared
    // only by a fresh backendQuantum, so headlessPass can mark a pass retryable after an outage
    // seen in an earlier quantum of the walk.
    @Volatile
    private var backendTransient = false
    // Set at the end of each full backend walk when any row or object was held; while true, a
    // BackendAccepted kick also wakes the backend lane so held items get another try.
    @Volatile
    private var closesHeld = false
    // Cursor into the camera's pending commands: 0 starts a new pending walk, which also triggers
    // a time repair, and pullQuantum sets it back to 0 once the pages run out or fail.
    private var pullAfter = 0L
    // Owed flag from the previous cadenceMs call, so that only the change from not owed to owed
    // restarts the fast pull window.
    private var pullOwedBefore = false
    // Refusals summed across the pages of one pending walk, reported and zeroed once that walk
    // ends.
    private var pullRefused = 0
    // Whether any page of the current pending walk reported terminals at its bound; cleared when
    // the walk ends.
    private var pullTerminalsAtBound = false
    // Rows counted as owed during the current RTM pass; zero at the end of a pass makes the lane
    // Idle.
    private var rtmUnanswered = 0

    // Runner.once writes each lane's LaneState here after every quantum, and cadenceMs reads its
    // outstanding flag to decide whether pulls are owed.
    private val _state = MutableStateFlow(SyncState())
    val state: StateFlow<SyncState> = _state

    // Far in the past, so the first kick is never treated as recent.
    @Volatile
    private var lastKickAtMs: Long = Long.MIN_VALUE / 2

    // headlessPass returns LanesActive without touching any lane while this is true.
    internal val running = AtomicBoolean(false)

    /** Bounded memory of inbound (kind, identity) facts already seen. */
    private val inboundSeen = LinkedHashSet<Pair<InboundKind, String>>()

    // The arguments are the lane, its initial backoff, its backoff ceiling, whether the backoff is
    // jittered, and the quantum. Only BACKEND and PULL jitter, and the PULL lane always pulls with
    // camera ingress enabled.
    internal val lanes: Map<Lane, Runner> = mapOf(
        Lane.LOCAL to Runner(Lane.LOCAL, 500L, 4000L, false, ::localQuantum),
        Lane.BACKEND to Runner(Lane.BACKEND, 1000L, 30000L, true, ::backendQuantum),
        Lane.RTM to Runner(Lane.RTM, 1000L, 30000L, false, ::rtmQuantum),
        Lane.PULL to Runner(Lane.PULL, 1000L, 30000L, true) { pullQuantum(cameraIngress = true) },
    )

    // Moved by delivered pending commands, applied objects, and the start of the pull loop. The
    // halved minimum keeps nowMs() minus this value from overflowing, so before the first change
    // cadenceMs sees a huge positive age.
    @Volatile
    private var pullChangedAtMs: Long = Long.MIN_VALUE / 2
    // Current step of the owed pull's exponential backoff; cadenceMs resets it to 2 s whenever a
    // fixed fast cadence applies.
    private var pullOwedStepMs: Long = 2000L

    // Retry timing per row (command key and target camera) for backend deferrals. Cleared on a
    // fresh or urgent backend quantum, and pruned to the rows the walk met at the end of each full
    // walk.
    private val asideRows = HashMap<Pair<IntervalCommandKey, String>, Aside>()
    // Retry timing per state object; an entry applies only while its version equals the object's
    // current version, so a newer version is pushed at once.
    private val asideObjects = HashMap<StateObjectKey, Aside>()
    // Cursors, counters and tried sets of the backend walk in progress, which may span several
    // quanta; replaced when the walk finishes or a fresh quantum starts.
    private var backendWalk = BackendWalk()
    // Keyed by camera id. Cleared at the start of an urgent RTM pass and pruned at the end of each
    // pass to the cameras that still had owed rows.
    private val rtmGates = HashMap<String, Gate>()
    // Ordinal cursor of the RTM walk over the ledger, newest first; Long.MAX_VALUE means the next
    // quantum reads from the newest row.
    private var rtmBefore: Long = Long.MAX_VALUE
    // True while a pass was cut by the time budget inside a page, so the next quantum resumes
    // without the new-pass reset even though rtmBefore may still be Long.MAX_VALUE.
    private var rtmMidPass = false
    // Cameras whose gate was widened during this pass; their later rows in the same pass are sent
    // without checking the gate.
    private val rtmOpen = HashSet<String>()
    // Cameras with at least one counted row this pass; the gates of all other cameras are dropped
    // at the end of the pass.
    private val rtmOwed = HashSet<String>()
    // Rows sent at least once, plus safety rows whose send failed; a safety row passes its
    // camera's gate only until it is in this set.
    private val rtmPublished = HashSet<Pair<IntervalCommandKey, String>>()
    // When each row was first considered for an offer. After DELIVERY_EVIDENCE_HORIZON_MS the row
    // is no longer offered or counted.
    private val rtmFirstOffered = HashMap<Pair<IntervalCommandKey, String>, Long>()
    // Rows already handled in the current pass, so a row that shows up again on a later page or
    // among the safety rows is not offered twice.
    private val rtmSeen = HashSet<Pair<IntervalCommandKey, String>>()
    // Camera and run pairs with an unanswered EndInterval in this pass; a BeginInterval for the
    // same pair is not offered.
    private val rtmEnding = HashSet<Pair<String, RunKey>>()

    /** A duplicate inbound fact (same kind + identity) does not wake any lane. */
    fun kick(cause: KickCause) {
        // Only inbound facts with an identity are deduplicated; one with a null identity always
        // wakes the pull lane. The set keeps insertion order, so past INBOUND_MEMORY the oldest
        // fact is evicted: the 1025th distinct fact drops the first one, which then counts as
        // fresh again.
        if (cause is KickCause.Inbound && cause.identity != null) {
            val fresh = synchronized(inboundSeen) {
                val id = cause.kind to cause.identity
                if (inboundSeen.contains(id)) {
                    false
                } else {
                    if (inboundSeen.size >= INBOUND_MEMORY) inboundSeen.remove(inboundSeen.first())
                    inboundSeen.add(id)
                }
            }
            if (!fresh) return
        }
        // Every kick that gets past the duplicate filter restarts cadenceMs' fast pull window
        // through this timestamp.
        lastKickAtMs = nowMs()
        when (cause) {
            // Plain wakes: both lanes re-check their timers but still wait out any backoff they
            // are in.
            KickCause.RowCommitted -> {
                kickWake(Lane.LOCAL); kickWake(Lane.BACKEND)
            }
            KickCause.BackendAccepted -> {
                // now=true pulls the RTM run forward to the present even inside its backoff.
                // Without the early flag the lane is not marked urgent, so the camera gates are
                // kept.
                lanes.getValue(Lane.RTM).kick(false, true)
                if (closesHeld) kickWake(Lane.BACKEND)
            }
            is KickCause.LinkUp -> when (cause.link) {
                SyncLink.LOCAL -> kickWake(Lane.LOCAL, early = true)
                SyncLink.RTM -> { kickWake(Lane.RTM, early = true); kickWake(Lane.PULL) }
                // A camera link brings both local and pull work forward past their backoff.
                SyncLink.CAMERA -> { kickWake(Lane.LOCAL, early = true); kickWake(Lane.PULL, early = true) }
            }
            is KickCause.Inbound -> kickWake(Lane.PULL)
            KickCause.NetworkUp -> {
                kickWake(Lane.BACKEND, early = true); kickWake(Lane.RTM, early = true)
                kickWake(Lane.PULL, early = true)
            }
            // Every lane runs early and is marked urgent, which also clears the backend asides on
            // the next backend quantum and the RTM gates at the start of the next RTM pass.
            KickCause.UserAction -> Lane.entries.forEach { kickWake(it, early = true) }
        }
    }

    // Without early, the lane only re-checks its timers, and a lane that is in backoff keeps
    // waiting.
    private fun kickWake(lane: Lane, early: Boolean = false) {
        lanes.getValue(lane).kick(early)
    }

    // Launches controlSyncStart with this instance inside scope; cancelling the returned Job
    // cancels that coroutine.
    fun start(
        scope: CoroutineScope,
        active: StateFlow<Boolean>,
        leftWithDebt: suspend () -> Unit = {},
        conditions: () -> Conditions,
    ): Job = scope.launch {
        controlSyncStart(active, this@ControlSync, leftWithDebt, conditions)
    }

    companion object {
        /**
         * Upper bound on the backend lane's retry delay while backendSafetyPending is set.
         */
        const val BACKEND_SAFETY_MS = 5000L
        /**
         * Timeout of one headlessPass.
         */
        const val HEADLESS_MS = 15000L
        /**
         * Pull cadence when nothing is owed and no recording runs.
         */
        const val IDLE_MS = 30000L
        private const val INBOUND_MEMORY = 1024
        /**
         * Number of same-status deferrals in a row within one quantum that ends the rows walk or
         * the objects walk.
         */
        private const val LATER_IN_A_ROW = 3
        /**
         * Pull cadence while pulls are owed and the fast window is open.
         */
        const val OUTSTANDING_MS = 2000L
        /**
         * Length of the fast window, measured from the later of the last kick and the last pull
         * change.
         */
        const val OUTSTANDING_SPAN_MS = 120000L
        /**
         * Time budget of one backend quantum; the rows may use up to 5 s of it.
         */
        const val QUANTUM_MS = 10000L
        /**
         * Answered submissions and pushes allowed per backend quantum; the rows stop once 64 or
         * fewer remain.
         */
        const val QUANTUM_ROWS = 128
        /**
         * Pull cadence, and the cap on a failing pull's delay, while recording with RTM connected.
         */
        const val RECORDING_MS = 15000L
        /**
         * Pull cadence, and the cap on a failing pull's delay, while recording without RTM.
         */
        const val RECORDING_OFFLINE_MS = 3000L
        const val REFUSED_MAX_MS = 3600000L
        const val RTM_OFFER_SPAN_MS = 120000L
        /**
         * Extended fast window for owed pulls while the ledger still reports a safety row.
         */
        const val STOP_SPAN_MS = 600000L

        /**
         * Failure reasons that backendQuantum returns when a submit was deferred or a state push
         * failed without a backend status; headlessPassNote marks the pass retryable for them.
         */
        private val UNREACHABLE: Set<String> = setOf("command_submit", "state_put")

        /** Access-ordered cache, evicting the least recently used past 4096 entries. */
        private val decoded = object : LinkedHashMap<String, IntervalCommand>(256, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, IntervalCommand>?): Boolean =
                size > 4096
        }

        /** Access-ordered cache, evicting the least recently used past 2048 entries. */
        private val answered =
            object : LinkedHashMap<Pair<StateObjectKey, Long>, Optional<IntervalCommand>>(64, 0.75f, true) {
                override fun removeEldestEntry(
                    eldest: MutableMap.MutableEntry<Pair<StateObjectKey, Long>, Optional<IntervalCommand>>?,
                ): Boolean = size > 2048
            }

        /**
         * Statuses 408, 425, 429 and the whole 500..599 range count as transient; any other
         * status, such as 404, leaves backendTransient untouched.
         */
        private fun transient(status: Int): Boolean =
            status == 408 || status == 425 || status == 429 || status in 500..599

        /**
         * Keeps letters, digits and underscores, then the last 12 of them: "obj-abc:1234567890xyz"
         * becomes "234567890xyz".
         */
        private fun shortId(id: String): String =
            id.filter { it.isLetterOrDigit() || it == '_' }.takeLast(12)

        /**
         * Synchronized because an access-ordered LinkedHashMap reorders itself on every read, so
         * even lookups change it.
         */
        internal fun command(intent: RiderDeliveryIntent): IntervalCommand =
            synchronized(decoded) {
                // getOrPut decodes only on a miss. A decode that throws stores nothing, and the
                // exception reaches the calling quantum, which Runner.once turns into Failed.
                decoded.getOrPut(intent.proof.signatureBase64) {
                    IntervalCommandWire.decode(intent.proof.canonicalCommand)
                }
            }

        /**
         * Lets these rows pass a camera's RTM gate; the backend ranking and backendSafetyPending
         * count only EndInterval and StopCamera.
         */
        internal fun safety(command: IntervalCommand): Boolean =
            command is EndInterval || command is StopCamera || command is CloseSession

        /**
         * Only command_result objects carry a command, and the decoded command is cached per key
         * and version.
         */
        internal fun receiptCommand(update: StateObject): IntervalCommand? {
            if (update.key.kind != "command_result") return null
            // A payload that fails to decode is cached as an empty Optional, because getOrPut
            // would treat a stored null as missing and decode it again.
            val cached = synchronized(answered) {
                answered.getOrPut(update.key to update.version) {
                    Optional.ofNullable(
                        runCatching {
                            V2Json.strict.decodeFromString(CommandRecord.serializer(), update.content).command
                        }.getOrNull()
                    )
                }
            }
            return cached.orElse(null)
        }

        /**
         * Log text with the last 8 characters of the command id, the decoded command's class name,
         * and the first 8 characters of the camera id after any "dev_" prefix is dropped.
         */
        private fun describe(intent: RiderDeliveryIntent): String =
            "command=${intent.commandKey.commandId.takeLast(8)} kind=${command(intent)::class.simpleName} camera=${intent.targetCameraId.removePrefix("dev_").take(8)}"
    }

    // Adds "lane:text" for each failing, unanswered or attention outcome, such as "pull:terminal
    // lane full". The BooleanRef acts as an out parameter, and among the outcomes only a backend
    // failure listed in UNREACHABLE sets it here.
    private fun headlessPassNote(
        reasons: ArrayList<String>,
        retryable: Ref.BooleanRef,
        lane: Lane,
        outcome: LaneOutcome,
    ) {
        if (outcome is LaneOutcome.Failed) reasons += "${lane.name.lowercase()}:${outcome.reason}"
        if (outcome is LaneOutcome.Unanswered) reasons += "${lane.name.lowercase()}:${outcome.what}"
        if (outcome is LaneOutcome.Attention) reasons += "${lane.name.lowercase()}:${outcome.what}"
        if (lane == Lane.BACKEND && outcome is LaneOutcome.Failed && outcome.reason in UNREACHABLE) {
            retryable.element = true
        }
    }

    /** Runs the backend lane until it stops asking to continue, then the pull
     *  lane once, all within a 15 s timeout. Bails out while the lanes run. */
    suspend fun headlessPass(): PassResult {
        if (running.get()) return PassResult.LanesActive
        val reasons = ArrayList<String>()
        val retryable = Ref.BooleanRef()
        val finished =
            withTimeoutOrNull(HEADLESS_MS) {
                val backend = lanes.getValue(Lane.BACKEND)
                // Each call goes through the lane's Runner.once, so it cannot overlap a quantum of
                // the lane's own loop, and its outcome is recorded in state.
                var outcome = backend.once { headlessPassFinishedOutcome() }
                // Continue reruns the backend lane through headlessPassFinishedBackend, and only the 15 s
                // timeout bounds this loop.
                while (outcome == LaneOutcome.Continue) {
                    outcome = backend.once { headlessPassFinishedBackend() }
                }
                headlessPassNote(reasons, retryable, Lane.BACKEND, outcome)
                // A transient backend outage leaves the pass retryable.
                if (backendTransient) retryable.element = true
                val pull = lanes.getValue(Lane.PULL)
                // The pull step runs once, whatever the backend ended with, as long as time
                // remains.
                headlessPassNote(reasons, retryable, Lane.PULL, pull.once { headlessPassFinishedPull() })
            }

        // A timeout leaves the pass retryable.
        if (finished == null) {
            // Reasons gathered before the timeout stay in the list next to it.
            reasons += "timeout"
            retryable.element = true
        }

        // Example: the reasons ["backend:command_submit"] are retryable and log "headless pass
        // incomplete backend:command_submit"; reasons that are not retryable log as owed.
        log(
            "headless pass " +
                if (reasons.isEmpty()) {
                    "complete"
                } else {
                    "${if (retryable.element) "incomplete" else "owed"} ${reasons.joinToString()}"
                },
        )
        // No reasons means Complete; otherwise a retryable pass is Incomplete and any other is
        // Owed, so a pass with only Attention reasons is Owed.
        return when {
            reasons.isEmpty() -> PassResult.Complete
            retryable.element -> PassResult.Incomplete(reasons)
            else -> PassResult.Owed(reasons)
        }
    }

    /** Delay before the next pass of [lane]. An owed pull backs off
     *  exponentially up to 30 s once the fast window has passed. */
    internal suspend fun cadenceMs(lane: Lane, now: Conditions): Long {
        // Lanes other than PULL come back 30 s after an Idle or Attention outcome.
        if (lane != Lane.PULL) return 30_000L
        // Pulls are owed when the conditions report an outstanding run or the state flow's
        // outstanding flag is set.
        val owed = now.runOutstanding || _state.value.outstanding
        // Only the rising edge restarts the fast window; staying owed keeps the older timestamp.
        if (owed && !pullOwedBefore) pullChangedAtMs = nowMs()
        pullOwedBefore = owed
        val fast: Long? =
            when {
                now.recording && !now.rtmConnected -> RECORDING_OFFLINE_MS
                now.recording -> RECORDING_MS
                !owed -> IDLE_MS
                else -> {
                    // The window is measured from whichever came later, the last kick or the last
                    // pull change.
                    val sinceMs = nowMs() - max(lastKickAtMs, pullChangedAtMs)
                    when {
                        sinceMs < OUTSTANDING_SPAN_MS -> OUTSTANDING_MS
                        sinceMs < STOP_SPAN_MS && rows.ledger.newestSafety(1, true).isNotEmpty() -> OUTSTANDING_MS
                        else -> null
                    }
                }
            }
        if (fast != null) {
            pullOwedStepMs = 2_000L
            return fast
        }
        // Past the fast window, each call doubles the step, giving 4, 8 and 16 s and then 30 s on
        // every later call, until a fast case resets it to 2 s.
        pullOwedStepMs = min(pullOwedStepMs * 2, 30_000L)
        return pullOwedStepMs
    }

    /** One local pass, bounded by a time budget measured from its start. */
    suspend fun localQuantum(): LaneOutcome {
        // The start time is taken before foreground is read; the dispatcher polls the lambda,
        // which turns true once LOCAL_QUANTUM_BUDGET_MS has passed since then.
        val startedAt = nowMs()
        val f = foreground() ?: return LaneOutcome.Idle
        val pass =
            f.local(
                { nowMs() - startedAt >= LOCAL_QUANTUM_BUDGET_MS },
            )
        if (pass.answered > 0) log("local answered=${pass.answered} unanswered=${pass.unanswered}")
        // A pass that does not report wrapped returns Continue, so the lane runs again at once;
        // only a wrapped pass settles on Idle or Unanswered.
        if (!pass.wrapped) return LaneOutcome.Continue
        return if (pass.unanswered == 0) {
            LaneOutcome.Idle
        } else {
            LaneOutcome.Unanswered("${pass.unanswered} without a camera result")
        }
    }

    /** Doubles the wait of a repeated outcome up to its ceiling; the retry lands on a whole step at least one step ahead. */
    private fun setAside(earlier: Aside?, version: Long, refused: Boolean): Aside {
        // Deferrals wait 1000, 2000, 4000 ms and so on up to 30 s, and refusals 30 s, 60 s and so
        // on up to 1 h. No earlier aside, or a switch between refused and deferred, restarts at
        // the floor.
        val step =
            if (refused) {
                if (earlier != null && earlier.refused) minOf(earlier.backoffMs * 2, REFUSED_CEILING_MS) else REFUSED_FLOOR_MS
            } else if (earlier != null && !earlier.refused && earlier.backoffMs != 0L) {
                minOf(earlier.backoffMs * 2, ASIDE_CEILING_MS)
            } else {
                ASIDE_FLOOR_MS
            }
        // notBefore rounds now + step up to a multiple of step: with now 12345 and step 1000,
        // (12345 + 1999) / 1000 * 1000 = 14000. Rows pass version 0, and objects pass their own
        // version.
        return Aside(version, step, (nowMs() + step + step - 1L) / step * step, refused)
    }

    /**
     * One bounded pass over the backend lane: submits the queued rows (safety
     * rows first), then pushes the pending state objects, and reports what the
     * lane still owes once both walks have reached their end.
     */
    internal suspend fun backendQuantum(fresh: Boolean = false): LaneOutcome {
        val started = nowMs()
        // Counts answered submissions and pushes. Settled and held rows, held objects and skipped
        // items cost nothing.
        var budget = QUANTUM_ROWS

        // Budget for the objects: 128 answers or QUANTUM_MS from the quantum's start.
        fun spent(): Boolean = budget <= 0 || nowMs() - started >= QUANTUM_MS

        // The rows keep half the budget back for the state objects.
        fun rowsSpent(): Boolean = budget <= 64 || nowMs() - started >= 5000L

        // A row is identified by command key and target camera, so one command sent to two cameras
        // gives two rows.
        fun id(row: RiderDeliveryRow): Pair<IntervalCommandKey, String> =
            row.intent.commandKey to row.intent.targetCameraId

        // A fresh or urgent run forgets every aside, so each row and object is tried at once.
        if (fresh || lanes.getValue(Lane.BACKEND).urgent) {
            asideRows.clear()
            asideObjects.clear()
        }
        // Only a fresh run restarts the walk from the first row and clears the transient flag.
        if (fresh) {
            backendWalk = BackendWalk()
            backendTransient = false
        }
        val walk = backendWalk
        var rowsCut = false
        var rowsFailure: String? = null

        // The next page after the walk's row cursor, with up to 128 of the ledger's newest safety
        // rows put in front; distinctBy keeps the first copy of each row.
        val page = rows.ledger.unaccepted(walk.rowsAfter, PAGE_ROWS)
        val selected = (rows.ledger.newestSafety(128, true) + page).distinctBy { id(it) }
        // Each selected row is decoded once here, and later steps look its command up by row
        // identity.
        val commands = selected.associate { id(it) to command(it.intent) }

        // Safety commands go first, then session opens, the rest, and session closes last.
        fun rank(row: RiderDeliveryRow): Int = when (commands.getValue(id(row))) {
            is EndInterval, is StopCamera -> 0
            is OpenSession -> 1
            is CloseSession -> 3
            else -> 2
        }

        backendSafetyPending = commands.values.any { it is EndInterval || it is StopCamera }
        // Every row selected in any quantum of the walk is remembered, so the final pruning keeps
        // asides only for rows the walk met.
        walk.rows.addAll(commands.keys)
        val ordered = selected.sortedWith(
            compareBy<RiderDeliveryRow> { rank(it) }.thenBy { it.ordinal },
        )

        var accepted = 0
        val streak = Streak()
        try {
            for (row in ordered) {
                val aside = asideRows[id(row)]
                // A row is submitted at most once per walk unless progressed releases it or a
                // Deferred outcome puts it back.
                if (walk.triedRows.contains(id(row))) continue
                // A row whose aside has not run out counts as owed and is not submitted, without
                // spending budget.
                if (aside != null && nowMs() < aside.notBefore) {
                    walk.owed = walk.owed + 1
                    walk.triedRows.add(id(row))
                    continue
                }
                // The budget is checked only for rows about to be submitted, so rows that are
                // still waiting are counted even after the budget runs out.
                if (rowsSpent()) {
                    rowsCut = true
                    break
                }
                walk.triedRows.add(id(row))
                // Accepted and Rejected settle the row and spend budget; Settled clears its aside;
                // Held waits for its session; Later sets the row aside; Deferred ends the quantum.
                when (val outcome = rows.submit(row.intent)) {
                    is RiderBackendOutbox.Outcome.Accepted -> {
                        accepted++
                        budget--
                        streak.reset()
                        asideRows.remove(id(row))
                        val command = commands.getValue(id(row))
                        // An accepted open or begin releases the items held for the same session,
                        // so later quanta of this walk can submit them again.
                        if (command is OpenSession || command is BeginInterval) {
                            walk.progressed(command.sessionId)
                        }
                        val opened = commands.getValue(id(row)) as? OpenSession
                        if (opened != null) {
                            // The session is open now: its begins toward this camera need no backoff.
                            asideRows.keys.removeAll { other ->
                                val begin = commands[other]
                                begin is BeginInterval &&
                                    begin.sessionId == opened.sessionId &&
                                    other.second == id(row).second
                            }
                        }
                        log("backend accepted ${describe(row.intent)} sequence=${outcome.sequence}")
                    }
                    is RiderBackendOutbox.Outcome.Rejected -> {
                        budget--
                        streak.reset()
                        asideRows.remove(id(row))
                        val command = commands.getValue(id(row))
                        if (command is OpenSession || command is BeginInterval) {
                            walk.progressed(command.sessionId)
                        }
                        log("backend rejected ${describe(row.intent)} status=${outcome.status} code=${outcome.code}")
                    }
                    // Settled costs no budget and leaves the streak running.
                    RiderBackendOutbox.Outcome.Settled -> asideRows.remove(id(row))
                    RiderBackendOutbox.Outcome.Held -> {
                        // Held rows are grouped by session id so that progressed can release them.
                        walk.held = walk.held + 1
                        walk.heldRows.getOrPut(commands.getValue(id(row)).sessionId) { HashSet() }.add(id(row))
                    }
                    is RiderBackendOutbox.Outcome.Later -> {
                        budget--
                        val set = setAside(aside, 0L, false)
                        asideRows[id(row)] = set
                        walk.owed = walk.owed + 1
                        log("backend deferred ${describe(row.intent)} status=${outcome.status} code=${outcome.code}")
                        if (transient(outcome.status)) {
                            backendTransient = true
                        }
                        // A session_not_open deferral resets the streak, so waiting for a session
                        // never ends the rows walk early.
                        if (outcome.code == "session_not_open") {
                            streak.reset()
                        } else if (streak.met(outcome.status, set)) {
                            rowsFailure = "command_status_${outcome.status}"
                            break
                        }
                    }
                    RiderBackendOutbox.Outcome.Deferred -> {
                        // Deferred means the submit did not reach the backend: the row is made
                        // untried so the next quantum resubmits it, and the object walk is
                        // skipped.
                        walk.triedRows.remove(id(row))
                        return LaneOutcome.Failed("command_submit")
                    }
                }
            }
        } finally {
            // Inside finally so that RTM, and the backend when closes are held, are woken for
            // accepted rows even when the loop leaves by return or exception.
            if (accepted > 0) {
                kick(KickCause.BackendAccepted)
            }
        }

        // The row cursor moves only after a page finished without a cut or a failure; otherwise
        // the next quantum reads the same page and skips the rows already tried.
        if (!rowsCut && rowsFailure == null) {
            // A short page ends the rows half. With exactly 128 rows, the cursor moves to the last
            // ordinal and the next quantum reads on.
            if (page.size < PAGE_ROWS) {
                walk.rowsAfter = 0L
                walk.rowsDone = true
            } else {
                walk.rowsAfter = page.last().ordinal
            }
        }

        // Objects in this set are being published elsewhere, so they count as in flight instead of
        // being pushed.
        val publishing = objects.publishing()
        // Receipts go first in version order; command_result objects on the pending page are left
        // out because the receipts already cover that kind.
        val receipts = objects.receipts().sortedBy { it.version }
        val others = objects.pending(walk.objectsAfter, 128)
        streak.reset()
        for (update in receipts + others.filter { it.key.kind != "command_result" }) {
            walk.objects.add(update.key)
            if (walk.triedObjects.contains(update.key)) continue
            if (publishing.contains(update.key)) {
                walk.inFlight = walk.inFlight + 1
                walk.triedObjects.add(update.key)
                continue
            }
            // An aside recorded for another version of the object is ignored.
            val aside = asideObjects[update.key]?.takeIf { it.version == update.version }
            if (aside != null && nowMs() < aside.notBefore) {
                // Refused objects are counted apart from owed ones and keep their refusal text for
                // the Attention message.
                if (aside.refused) {
                    walk.refused = walk.refused + 1
                    aside.refusal?.let { walk.refusals.add(it) }
                } else {
                    walk.owed = walk.owed + 1
                }
                walk.triedObjects.add(update.key)
                continue
            }
            // When the budget is spent the objects cursor stays put, so the next quantum rereads
            // this page and skips what was already tried.
            if (spent()) return LaneOutcome.Continue
            walk.triedObjects.add(update.key)
            when (val result = objects.push(update)) {
                // A null result means the push is held; a receipt's key is grouped under its
                // command's session so that progressed can release it.
                null -> {
                    walk.held = walk.held + 1
                    val command = receiptCommand(update)
                    if (command != null) {
                        walk.heldObjects.getOrPut(command.sessionId) { HashSet() }.add(update.key)
                    }
                }
                StateReplicator.PushResult.Stored -> {
                    budget--
                    streak.reset()
                    asideObjects.remove(update.key)
                    val command = receiptCommand(update)
                    if (command != null) {
                        // A stored receipt for an open or begin releases what was held for that
                        // session, just as an accepted row does.
                        if (command is OpenSession || command is BeginInterval) {
                            walk.progressed(command.sessionId)
                        }
                    }
                    log("state stored kind=${update.key.kind} id=${shortId(update.key.objectId)} version=${update.version}")
                }
                is StateReplicator.PushResult.Failed -> {
                    budget--
                    val cause = result.cause as? V2BackendException
                    // A failure without a V2BackendException, or with status 0, did not reach the
                    // backend. The object is made untried, and the quantum ends with state_put,
                    // which headlessPass treats as retryable.
                    if (cause == null || cause.status == 0) {
                        walk.triedObjects.remove(update.key)
                        return LaneOutcome.Failed("state_put")
                    }
                    // Non-retryable failures take the refused backoff, from 30 s up to 1 h.
                    val set = setAside(aside, update.version, !cause.retryable)
                    asideObjects[update.key] = set
                    val verdict = if (cause.retryable) "deferred" else "refused"
                    val retry = if (cause.retryable) "" else " retry_in_ms=${set.backoffMs}"
                    log(
                        "state $verdict kind=${update.key.kind} id=${shortId(update.key.objectId)}" +
                            " status=${cause.status} code=${cause.code}$retry",
                    )
                    if (!cause.retryable) {
                        // The refusal text is the kind, the status and the code, with "-" when the
                        // code is missing.
                        set.refusal = "${update.key.kind} ${cause.status} ${cause.code ?: "-"}"
                        walk.refused = walk.refused + 1
                        walk.refusals.add(set.refusal!!)
                        streak.reset()
                    } else {
                        walk.owed = walk.owed + 1
                        if (transient(cause.status)) {
                            backendTransient = true
                        }
                        if (streak.met(cause.status, set)) {
                            return LaneOutcome.Failed("state_status_${cause.status}")
                        }
                    }
                }
            }
        }

        // A page shorter than 128 ends the object walk; otherwise the cursor moves to the page's
        // last key.
        if (others.size < 128) {
            walk.objectsAfter = null
            walk.objectsDone = true
        } else {
            walk.objectsAfter = others.last().key
        }
        // A rows streak failure is reported only after the objects were walked, and it keeps the
        // walk open.
        rowsFailure?.let { return LaneOutcome.Failed(it) }
        // Both halves are done, so the walk ends and its counters decide the outcome.
        if (walk.rowsDone && walk.objectsDone) {
            backendWalk = BackendWalk()
            // Read by kick, which wakes the backend on BackendAccepted while anything stayed held.
            closesHeld = walk.held > 0
            // Asides of rows and objects that this walk no longer met are dropped.
            asideRows.keys.retainAll(walk.rows)
            asideObjects.keys.retainAll(walk.objects)
            // The earliest wake-up among deferred asides; refused asides never set the retry time.
            val retryAt = (asideRows.values + asideObjects.values)
                .filter { !it.refused }
                .minOfOrNull { it.notBefore }
            // The first matching case wins. Objects in flight retry in 1 s. Owed items retry at
            // the earliest aside but no sooner than 1 s, e.g. in 4500 ms if it is that far off.
            // Refusals and then held items give Attention, and otherwise the lane is Idle. Owed
            // items without a deferred aside fall through to the later cases.
            return when {
                walk.inFlight > 0 -> LaneOutcome.Unanswered("${walk.inFlight} being published", 1000L)
                walk.owed > 0 && retryAt != null -> LaneOutcome.Unanswered(
                    "${walk.owed} answered later by the backend",
                    maxOf(retryAt - nowMs(), 1000L),
                )
                // At most three refusal texts are listed, with an ellipsis when there are more.
                walk.refused > 0 -> LaneOutcome.Attention(
                    "${walk.refused} refused by the backend" + walk.refusals.take(3).joinToString(
                        prefix = " (",
                        postfix = if (walk.refusals.size > 3) ", \u2026)" else ")",
                    ),
                )
                walk.held > 0 -> LaneOutcome.Attention("${walk.held} session ends wait for their session's rows")
                else -> LaneOutcome.Idle
            }
        }
        return LaneOutcome.Continue
    }

    /**
     * Offers rows that no camera has answered over RTM, page by page from the newest,
     * bounded by a per-quantum time budget and per-camera backoff.
     */
    private suspend fun rtmQuantum(): LaneOutcome {
        // Without foreground wiring or an RTM sender there is nothing to offer, so the lane is
        // Idle.
        val runtime = foreground() ?: return LaneOutcome.Idle
        val sender = runtime.rtm ?: return LaneOutcome.Idle
        if (!runtime.rtmConnected()) {
            // Start a fresh pass once the connection is back.
            rtmBefore = Long.MAX_VALUE
            rtmMidPass = false
            // Clearing the first-offer times lets rows count as unanswered for a full horizon
            // again after a reconnect.
            rtmFirstOffered.clear()
            return LaneOutcome.Idle
        }
        // A new pass starts with clean per-pass state.
        if (rtmBefore == Long.MAX_VALUE && !rtmMidPass) {
            rtmOpen.clear()
            rtmOwed.clear()
            rtmUnanswered = 0
            rtmSeen.clear()
            rtmEnding.clear()
            // Only an urgent lane forgets every camera gate, so a user action or a link or network
            // kick offers to all cameras at once.
            if (lanes.getValue(Lane.RTM).urgent) rtmGates.clear()
        }
        val now = nowMs()
        // The next page of up to PAGE_ROWS rows older than rtmBefore, newest first.
        val page = rows.ledger.newest(rtmBefore, PAGE_ROWS)
        // Safety rows are checked on every page, ahead of the page itself.
        val safety = rows.ledger.newestSafety(PAGE_ROWS)
        val unanswered = ArrayList<RiderDeliveryRow>()
        // One row per command and target camera.
        val seenRows = HashSet<Pair<IntervalCommandKey, String>>()
        for (row in (safety + page).filter { seenRows.add(it.intent.commandKey to it.intent.targetCameraId) }) {
            // Rows that target this device itself are never offered over RTM.
            if (row.intent.targetCameraId == runtime.deviceId) continue
            // A row counts as unanswered while no camera result exists for it.
            if (rows.cameraResult(row.intent) == null) unanswered.add(row)
        }
        for (row in unanswered) {
            val command = command(row.intent)
            // Ends are collected before filtering, so a BeginInterval is held back even when its
            // EndInterval comes later in the list.
            if (command is EndInterval) {
                rtmEnding.add(row.intent.targetCameraId to command.plan.key)
            }
        }
        // Only rows the backend has already accepted are offered; any row that is not a
        // BeginInterval needs nothing else.
        val candidates = unanswered.filter { row ->
            val intent = row.intent
            val interval = command(intent) as? BeginInterval
            val backendAccepted = rows.ledger.backendAccepted(
                intent.commandKey,
                intent.targetCameraId,
            )
            // A BEGIN is held back when it is not offerable or its run has a pending END.
            backendAccepted && (interval == null || (
                runtime.offerable(interval) &&
                    (intent.targetCameraId to interval.plan.key) !in rtmEnding
                )
            )
        }
        val failed = HashSet<String>()
        var spared = false
        // Rows are offered oldest first within the page.
        for (row in candidates.sortedBy { it.ordinal }) {
            val camera = row.intent.targetCameraId
            val key = row.intent.commandKey to camera
            // A row already met on an earlier page of this pass is skipped.
            if (key in rtmSeen) continue
            // Leave the rest for the next quantum once the budget is spent.
            if (nowMs() - now >= LANE_QUANTUM_BUDGET_MS) {
                spared = true
                break
            }
            rtmSeen.add(key)
            // The first time a row is considered fixes its offer window; once 120 s have passed,
            // the row is skipped and no longer counted.
            val publishedAt = rtmFirstOffered.getOrPut(key) { now }
            if (now - publishedAt >= DELIVERY_EVIDENCE_HORIZON_MS) continue
            // Counting happens before the gate check, so a gated camera still counts its rows and
            // keeps its gate at the end of the pass.
            rtmUnanswered++
            rtmOwed.add(camera)
            val gate = rtmGates.getOrPut(camera) { Gate() }
            // Safety rows not yet published pass the camera's gate.
            val lateActive = safety(command(row.intent)) && key !in rtmPublished
            // Example: a camera gated 5 s ahead skips its ordinary rows, but an unpublished safety
            // row still goes out. Once a camera is open in this pass, all its rows go out unless a
            // send to it failed in this quantum.
            val owed = camera !in failed && (
                lateActive || camera in rtmOpen || now >= gate.notBefore
            )
            if (!owed) continue
            // The first non-safety offer to a camera in this pass widens its backoff.
            if (!lateActive && rtmOpen.add(camera)) {
                val grown = if (gate.backoffMs == 0L) {
                    BASE_BACKOFF_MS
                } else {
                    min(gate.backoffMs * 2, MAX_BACKOFF_MS)
                }
                gate.backoffMs = grown
                gate.notBefore = now + grown
            }
            // A safety offer to a camera that was never gated sets its gate to 1 s without marking
            // the camera open.
            if (lateActive && gate.notBefore == Long.MIN_VALUE) {
                gate.backoffMs = BASE_BACKOFF_MS
                gate.notBefore = now + BASE_BACKOFF_MS
            }
            try {
                val delivery = IntervalCommandDelivery(row.intent.proof)
                sender.send(camera, delivery)
                // Recorded only after send returns, so a send that throws is not recorded here.
                rtmPublished.add(key)
                log("rtm offered ${describe(row.intent)}")
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                // This camera is not tried again this quantum.
                failed.add(camera)
                // A failed safety send still counts as published, so later passes send it only
                // through an open gate, and the gate moves at least one step further out.
                if (lateActive) {
                    rtmPublished.add(key)
                    if (gate.backoffMs == 0L) {
                        gate.backoffMs = BASE_BACKOFF_MS
                    }
                    gate.notBefore = max(gate.notBefore, now + gate.backoffMs)
                }
            }
        }
        // Cut by the budget: the same page is read again in the next quantum, and rtmSeen skips
        // the rows already handled.
        if (spared) {
            rtmMidPass = true
            return LaneOutcome.Continue
        }
        // A full page means older rows may follow.
        if (page.size == PAGE_ROWS) {
            // Continue with the next older page.
            rtmBefore = page.last().ordinal
            return LaneOutcome.Continue
        }
        // The pass is over; the next one starts from the newest row.
        rtmBefore = Long.MAX_VALUE
        rtmMidPass = false
        // Keep only the state the rows of this pass still need.
        rtmPublished.retainAll(rtmSeen)
        rtmFirstOffered.keys.retainAll(rtmSeen)
        rtmGates.keys.retainAll(rtmOwed)
        if (rtmUnanswered == 0) return LaneOutcome.Idle
        // Retry when the earliest gate opens, but not sooner than a second from now.
        val waitUntil = rtmGates.values.minOf { it.notBefore }
        // rtmUnanswered above zero means a gate was made for a camera in rtmOwed, so minOf has a
        // value to return.
        return LaneOutcome.Unanswered(
            "$rtmUnanswered accepted without a camera result",
            max(waitUntil - nowMs(), 1_000L),
        )
    }

    /**
     * One pull pass: pending commands page by page while the phone may receive them, then the
     * state-object walk. Refusals and terminal bounds gathered over the pages are reported once
     * the pending cursor has run out.
     */
    internal suspend fun pullQuantum(cameraIngress: Boolean): LaneOutcome {
        // Collects failure reasons joined with "+", e.g. pending_fetch+state_snapshot when both
        // steps fail.
        var failed: String? = null
        // With cameraIngress false, the time repair and the pending fetch are skipped, and only
        // the state objects are walked.
        val phone = if (cameraIngress) foreground() else null
        if (phone != null) {
            // The time repair runs only at the start of a pending walk, and its failures are
            // ignored.
            if (pullAfter == 0L) try {
                phone.repairTime()
            } catch (failure: CancellationException) {
                throw failure
            } catch (verbatim: Exception) { /* a failed time repair does not block the pull */
            }
            // Commands are read only while the phone may receive them.
            if (phone.mayReceiveCommands()) try {
                val report = phone.pending(pullAfter)
                // Delivered commands restart the fast pull window.
                if (report.delivered > 0) {
                    pullChangedAtMs = nowMs()
                    log("pull pending delivered=${report.delivered} answered=${report.answered} refused=${report.refused}")
                }
                pullRefused += report.refused
                pullTerminalsAtBound = pullTerminalsAtBound || report.terminalsAtBound
                // The page bound: more pending rows follow the cursor immediately.
                if (!report.complete && report.nextAfter > pullAfter) {
                    // Continuing needs a cursor that moves forward, so a page that does not
                    // advance it ends the walk.
                    pullAfter = report.nextAfter
                    return LaneOutcome.Continue
                }
            } catch (failure: CancellationException) {
                throw failure
            } catch (verbatim: Exception) { /* still apply objects */
                // A fetch failure ends the pending walk, but the object walk below still runs.
                failed = "pending_fetch"
            }
        }
        // Reached once the pending pages run out, fail or are skipped: the cursor restarts, and
        // the summed counts are taken and cleared.
        pullAfter = 0L
        val refused = pullRefused
        pullRefused = 0
        val terminals = pullTerminalsAtBound
        pullTerminalsAtBound = false
        try {
            // Returns the number of applied objects; any applied object restarts the fast pull
            // window.
            val applied = objects.walk()
            if (applied > 0) {
                pullChangedAtMs = nowMs()
                log("pull applied=$applied")
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (verbatim: Exception) {
            failed = (listOfNotNull(failed, "state_snapshot")).joinToString("+")
        }
        // Failures outrank refused pending commands, which outrank a full terminal lane.
        return when {
            failed != null -> LaneOutcome.Failed(failed)
            refused > 0 -> LaneOutcome.Unanswered("$refused pending commands not answered yet")
            terminals -> LaneOutcome.Unanswered("terminal lane full")
            else -> LaneOutcome.Idle
        }
    }

    // Retry timing of one deferred or refused row or object; Streak moves notBefore and backoffMs
    // of the asides it holds.
    private class Aside(
        val version: Long,
        var backoffMs: Long,
        var notBefore: Long,
        val refused: Boolean,
        var refusal: String? = null,
    )

    // One walk over rows and objects. Its counters add up over all its quanta and decide the
    // outcome when both halves are done.
    private class BackendWalk {
        var rowsAfter = 0L
        var objectsAfter: StateObjectKey? = null
        var rowsDone = false
        var objectsDone = false
        /**
         * Items due later, counted once per walk because tried items are skipped.
         */
        var owed = 0
        /**
         * Held items; progressed subtracts the ones it releases.
         */
        var held = 0
        var refused = 0
        val refusals = LinkedHashSet<String>()
        var inFlight = 0
        val rows = HashSet<Pair<IntervalCommandKey, String>>()
        val objects = HashSet<StateObjectKey>()
        val triedRows = HashSet<Pair<IntervalCommandKey, String>>()
        val triedObjects = HashSet<StateObjectKey>()
        /**
         * Held row identities grouped by session id, with the object keys grouped the same way
         * below.
         */
        val heldRows = HashMap<String, MutableSet<Pair<IntervalCommandKey, String>>>()
        val heldObjects = HashMap<String, MutableSet<StateObjectKey>>()

        /** Releases everything held for [sessionId] so it may be tried again. */
        fun progressed(sessionId: String) {
            // Released items leave both the tried set and the held count, so the count matches
            // what is still held.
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

    // Read by cadenceMs and Runner.loop; a supplier that throws is replaced by this all-false
    // default.
    data class Conditions(
        val recording: Boolean = false,
        val rtmConnected: Boolean = false,
        val runOutstanding: Boolean = false,
    )

    /** Foreground wiring for the interval dispatcher and the camera link. */
    class Foreground(
        val deviceId: String,
        val local: suspend (() -> Boolean) -> RiderIntervalDispatcher.LocalQuantum,
        val rtm: RtmV2Sender?,
        val rtmConnected: () -> Boolean,
        val offerable: (BeginInterval) -> Boolean,
        val mayReceiveCommands: () -> Boolean,
        val pending: suspend (Long) -> CameraPendingReconciler.Report,
        val repairTime: suspend () -> Unit,
    )

    /** Hooks for replicating state objects. */
    class Objects(
        val pending: suspend (StateObjectKey?, Int) -> List<StateObject>,
        val publishing: () -> Set<StateObjectKey>,
        val receipts: suspend () -> List<StateObject>,
        val push: suspend (StateObject) -> StateReplicator.PushResult?,
        val walk: suspend () -> Int,
    )

    /** Delivery of dispatcher issuance rows and camera results. */
    class Rows(
        val ledger: RiderDeliveryLedger,
        val cameraResult: suspend (RiderDeliveryIntent) -> StateObject?,
        val submit: suspend (RiderDeliveryIntent) -> RiderBackendOutbox.Outcome,
    )

    /**
     * One lane. Each delivery can wake it, but all of them wait behind the same backoff
     * decision.
     */
    inner class Runner(
        val lane: Lane,
        val initialMs: Long,
        val maxMs: Long,
        /** Whether the lane's backoff is jittered. */
        val jittered: Boolean,
        val quantum: suspend () -> LaneOutcome,
    ) {
        /**
         * Doubling backoff for Failed, and for Unanswered without a retry time; reset by Idle,
         * Attention, or an early kick during a pending wait.
         */
        private var backoffMs = 0L

        /** Marks the lane's next run as urgent. */
        @Volatile var urgent: Boolean = false

        /**
         * Conflated, so any number of kicks leave at most one pending wake.
         */
        val wake = Channel<Unit>(Channel.CONFLATED)
        /**
         * Whether a kick arrived since the last run; when it did, the loop waits for notBefore
         * instead of the cadence-based dueAt.
         */
        private val kicked = AtomicBoolean(false)
        /**
         * Set by kicks allowed to cut a pending backoff short; consumed once by the loop, which
         * then marks the lane urgent.
         */
        private val early = AtomicBoolean(false)
        /**
         * Set by kicks that ask to run now; consumed once by the loop.
         */
        private val immediate = AtomicBoolean(false)

        /**
         * Wake the lane. [beforeBackoff] lets it run before its backoff ends, [now]
         * asks for an immediate run.
         */
        fun kick(beforeBackoff: Boolean, now: Boolean = false) {
            // Publish each intent before sending on the channel, so the woken lane
            // sees the flags.
            if (now) immediate.set(true)
            if (beforeBackoff) early.set(true)
            kicked.set(true)
            wake.trySend(Unit)
        }

        /** Serializes calls to [once]. */
        private val gate = Mutex()

        /** Runs one quantum under the gate and records its outcome in the lane's state. */
        suspend fun once(work: suspend () -> LaneOutcome): LaneOutcome = gate.withLock {
            // Counted under "sync." plus the lane name, e.g. sync.backend, once per quantum.
            val key = lane.name.lowercase()
            PoseBattery.count("sync.$key")
            // A thrown exception becomes Failed, with up to 80 characters of its message, or the
            // class name when there is no message; cancellation is rethrown.
            val outcome = try {
                work()
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                LaneOutcome.Failed(failure.message?.take(80) ?: failure.javaClass.simpleName)
            }
            val at = nowMs()
            _state.update { state ->
                val updated = when (outcome) {
                    // Continue and Failed adjust the lane's existing entry, Failed changing only
                    // failing; Attention, Unanswered and Idle replace it with a new entry stamped
                    // at this time.
                    LaneOutcome.Continue -> state.lanes.getValue(lane).copy(at, null)
                    is LaneOutcome.Failed -> state.lanes.getValue(lane).copy(failing = outcome.reason)
                    is LaneOutcome.Attention -> LaneState(at, null, outcome.what)
                    is LaneOutcome.Unanswered -> LaneState(at, null, outcome.what)
                    LaneOutcome.Idle -> LaneState(at)
                }
                // update retries on concurrent writes, so lanes finishing together do not lose
                // each other's entries.
                state.copy(lanes = state.lanes + (lane to updated))
            }
            outcome
        }

        private fun nextBackoff(): Long {
            // With initial 1000 and ceiling 30000, the steps are 1000, 2000, 4000, 8000, 16000,
            // then 30000. Jitter scales only the returned value, e.g. 1000 × 1.1 = 1100, never
            // below 1, while the stored step stays unscaled.
            backoffMs = if (backoffMs == 0L) initialMs else minOf(backoffMs * 2, maxMs)
            return if (jittered) {
                (backoffMs * jitter()).toLong().coerceAtLeast(1L)
            } else backoffMs
        }

        suspend fun loop(conditions: () -> Conditions) {
            // A new loop starts with no backoff and runs at once.
            backoffMs = 0L
            var notBefore = nowMs()
            var dueAt = notBefore
            // Set back by one initial step, so an early kick right after the start may run
            // immediately.
            var lastStart = notBefore - initialMs
            var lastLoggedOutcome: LaneOutcome? = null
            // Starting the pull loop opens its fast window.
            if (lane == Lane.PULL) pullChangedAtMs = notBefore
            while (true) {
                // An immediate kick moves notBefore to now, skipping the backoff without marking
                // the lane urgent.
                if (immediate.getAndSet(false)) notBefore = minOf(notBefore, nowMs())
                if (early.getAndSet(false)) {
                    // An early kick may shorten a pending sleep but never
                    // defers work.
                    urgent = true
                    // Example: a Failed outcome at 0 ms sets notBefore to 8000. An early kick at
                    // 600 ms, with initial 1000, clears the backoff and moves notBefore to 1000,
                    // the last start plus one step.
                    if (notBefore > nowMs()) {
                        backoffMs = 0L
                        notBefore = minOf(notBefore, maxOf(nowMs(), lastStart + initialMs))
                    }
                }
                // A kicked lane waits for notBefore, which after Idle or Continue is the end of
                // the last run, so a plain kick then runs at once; an unkicked lane waits for
                // dueAt.
                val wait = (if (kicked.get()) notBefore else dueAt) - nowMs()
                if (wait > 0) {
                    // A wake during the wait loops back to re-read the flags; a timeout falls
                    // through to the run.
                    val woke = withTimeoutOrNull(wait) { wake.receive() }
                    if (woke != null) continue // kick: re-evaluate, maybe sooner
                }
                // Clears the kick and drains any stale wake, because this run covers them.
                kicked.set(false)
                wake.tryReceive()
                lastStart = nowMs()
                val outcome = once(quantum)
                // Logs only when the outcome differs from the last one, and never for Continue.
                if (outcome != lastLoggedOutcome && outcome != LaneOutcome.Continue) {
                    log("lane=" + lane + " outcome=" + outcome)
                }
                val now = nowMs()
                when (outcome) {
                    LaneOutcome.Continue -> {
                        // More work is waiting: run again right after yielding.
                        notBefore = now
                        dueAt = now
                        urgent = false
                        // yield lets other coroutines run between back-to-back quanta.
                        yield()
                    }
                    LaneOutcome.Idle, is LaneOutcome.Attention -> {
                        backoffMs = 0L
                        notBefore = now
                        urgent = false
                        // After Idle or Attention, the lane sleeps for its cadence unless it is
                        // kicked.
                        dueAt = notBefore + cadenceMs(lane, currentConditions(conditions))
                    }
                    is LaneOutcome.Unanswered, is LaneOutcome.Failed -> {
                        val raw = (outcome as? LaneOutcome.Unanswered)?.retryInMs
                        // A retry time from Unanswered is used as given, at least 1 ms; otherwise
                        // the lane's own doubling backoff applies.
                        val own = raw?.coerceAtLeast(1L) ?: nextBackoff()
                        val facts = currentConditions(conditions)
                        val inRecording = facts.recording
                        // While recording, the pull lane's delay is capped at 15 s with RTM or 3 s
                        // without.
                        val ceiling = if (inRecording) {
                            if (facts.rtmConnected) RECORDING_MS else RECORDING_OFFLINE_MS
                        } else {
                            null
                        }
                        val unsentStop =
                            lane == Lane.BACKEND && backendSafetyPending
                        // Example: a failing pull with an own backoff of 8000 ms, while recording
                        // offline, waits 3000 ms; a failing backend with a safety row pending and
                        // a backoff of 16000 ms waits 5000 ms.
                        val delay = when {
                            lane == Lane.PULL && ceiling != null -> minOf(own, ceiling)
                            unsentStop -> minOf(own, BACKEND_SAFETY_MS)
                            else -> own
                        }
                        notBefore = now + delay
                        dueAt = now + delay
                        urgent = false
                    }
                }
                lastLoggedOutcome = outcome
            }
        }

        private fun currentConditions(conditions: () -> Conditions): Conditions = try {
            conditions()
        } catch (error: Exception) {
            // An observation miss must not kill the loop; fall back to default
            // conditions and let normal backoff carry on.
            Conditions()
        }
    }

    // Tracks consecutive deferrals within one backend quantum. Accepted, rejected, stored and
    // refused items reset it, and the object walk starts with a reset.
    private class Streak {
        var status = 0
        val asides = ArrayList<Aside>()
        fun reset() {
            asides.clear()
        }

        /**
         * Records [aside] under [next]; a change of status starts a new streak.
         * From 3 asides of the same status on, every aside's wake-up moves back
         * by its backoff, which then doubles up to 30 s.
         */
        fun met(next: Int, aside: Aside): Boolean {
            // Example: statuses 503, 503, 502 start over at 502, and only a third 502 in a row
            // meets the streak.
            if (next != status) asides.clear()
            status = next
            asides.add(aside)
            if (asides.size < LATER_IN_A_ROW) return false
            for (row in asides) {
                // The caller stops at the first true, so the list then holds exactly three. Each
                // aside with backoff 1000 moves its notBefore 1000 later, and its backoff becomes
                // 2000.
                row.notBefore += row.backoffMs
                row.backoffMs = minOf(row.backoffMs * 2, 30000L)
            }
            return true
        }
    }
}

/**
 * Floor of setAside's deferred backoff; the ceiling below caps its doubling.
 */
private const val ASIDE_FLOOR_MS = 1_000L

private const val ASIDE_CEILING_MS = 30_000L

/**
 * Floor of setAside's refused backoff; the ceiling below caps its doubling.
 */
private const val REFUSED_FLOOR_MS = 30_000L

private const val REFUSED_CEILING_MS = 3_600_000L

private const val CAMERA_SAFETY_SCAN = 128

/**
 * Time a local pass may run before the dispatcher's stop check answers true.
 */
private const val LOCAL_QUANTUM_BUDGET_MS = 10_000L

/**
 * First step of a camera's RTM gate; the constant below caps its doubling.
 */
private const val BASE_BACKOFF_MS = 1_000L

private const val MAX_BACKOFF_MS = 30_000L

// How long after its first offer a row still counts as unanswered.
private const val DELIVERY_EVIDENCE_HORIZON_MS = 120_000L

// Rows fetched per ledger page.
private const val PAGE_ROWS = 128

// Time a single quantum may spend offering rows.
private const val LANE_QUANTUM_BUDGET_MS = 10_000L
