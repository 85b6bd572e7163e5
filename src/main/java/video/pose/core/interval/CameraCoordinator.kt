package video.pose.core.interval

import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.core.media.ReceiverCapabilities
import video.pose.core.target.TargetSelection
import video.pose.core.util.Ids
import video.pose.core.util.Lock

// One owner of camera recorder intent and camera local settings authority
class CameraCoordinator(
    internal val cameraId: String,
    journal: CameraJournal,
    internal val authorizer: CameraCommandAuthorizer,
    internal val time: CameraTimeSource,
    private val mapper: IntervalTimeMapper,
    private val recorder: CameraRecorderDriver,
    private val settingsHistory: CameraSettingsHistory,
    private val planner: StreamPlanner,
    internal val settingsAuthority: CameraSettingsSessionAuthority =
        CameraSettingsSessionAuthority.UNAVAILABLE,
    executionAdmission: CameraExecutionAdmission? = null,
    internal val startBarrier: () -> Boolean = { false },
    private val diagnostics: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    private val microphonePermitted: () -> Boolean = { true },
    internal val targetReady: suspend (TargetSelection) -> Boolean = { true },
    internal val previewAuthorizer: PreviewCommandAuthorizer = DenyingPreviewCommandAuthorizer,
    startGate: ((IntervalExecution) -> String?)? = null,
    previewStartGate: ((PreviewLease) -> String?)? = null,
) {

    // Runs pairingEnded2 under the serial mutex; settling stays on, so any sessions the final
    // advance asks to declare are settled after the lock is released.
    suspend fun pairingEnded(peer: String): Unit =
        serialized { pairingEnded2(peer) }
    // Runs recoverForeground2 under the serial mutex and returns the recorder's sensor probe, or
    // STOPPED when this startup id was already recovered.
    suspend fun recoverForeground(startupId: String): SensorProbe =
        serialized { recoverForeground2(startupId) }

    // Interrupts the peer's accepted and pending-time intervals, stops the previews the peer is
    // viewing, and refuses the peer's begin commands still waiting on time, all in one journal
    // update under a single new revision, then advances so lost demand can stop the sensor.
    private suspend fun pairingEnded2(peer: String) {
        // A blank peer id throws IllegalArgumentException before the journal is read or the clock
        // consulted.
        require(peer.isNotBlank())
        val now = time.now()
        // The scope names active intervals, pending-time commands and active previews, so the
        // lambda sees all three maps that it filters below.
        journal.update(CameraJournalScope(activeIntervals = true, pendingTimeCommands = true, activePreviews = true)) {
            val intervals = it.intervals.values.filter {
                it.plan.riderDeviceId == peer &&
                    it.status in setOf(IntervalStatus.ACCEPTED, IntervalStatus.PENDING_TIME)
            }
            // Only leases that still need capture are ended; leases that are already ended or no
            // longer need capture for this peer are left as stored.
            val previews = it.previews.values.filter { it.viewerDeviceId == peer && it.needsCapture }
            // Durable begin records issued by the peer that still wait for a time mapping; they
            // are refused below so they cannot be accepted after the pairing is gone.
            val durablePending = it.commands.values.filter {
                val command = it.command
                command is BeginInterval &&
                    command.issuerDeviceId == peer &&
                    it.result.disposition == CommandDisposition.PENDING_TIME
            }
            // With nothing to change, the stored snapshot is returned as it is and no revision is
            // consumed.
            if (intervals.isEmpty() && previews.isEmpty() && durablePending.isEmpty()) return@update it to Unit
            // One revision is shared by the camera state and every interval and command record
            // changed in this update.
            val revision = it.state.revision + 1
            // Each matching interval becomes INTERRUPTED with a camera-stop end reason, and its
            // pending-time markers are cleared so pending expiry no longer applies to it.
            val changedIntervals = intervals.associate { interval ->
                interval.key to interval.copy(
                    status = IntervalStatus.INTERRUPTED,
                    endReason = IntervalEndReason.CAMERA_STOP,
                    // Elapsed time is only comparable within the same boot.
                    desiredEndMs = if (interval.mappedBootId == now.bootId) {
                        // The end can only move earlier. Example: mapped to this boot, now 10000
                        // and desiredEnd 15000 gives 10000; desiredEnd 8000 stays 8000; a null
                        // desiredEnd becomes 10000.
                        minOf(now.elapsedMs, interval.desiredEndMs ?: now.elapsedMs)
                    } else interval.desiredEndMs,
                    revision = revision,
                    pendingBootId = null,
                    pendingSinceMs = null,
                )
            }
            // Only the revision changes here; the sensor phase is left as stored, and advance
            // decides whether the remaining demand still wants the sensor.
            val nextState = it.state.copy(
                revision = revision,
            )
            // Each lease of the peer is ended as STOPPED at the current instant with the reason
            // pairing_ended.
            val changedPreviews = previews.associate { preview ->
                preview.key to preview.end(PreviewLeaseState.STOPPED, now, "pairing_ended")
            }
            // intervalRevision is looked up among the intervals changed in this same update by the
            // begin's plan key; it is null when that plan's interval was not one of the peer's
            // accepted or pending-time intervals.
            val changedCommands = durablePending.associate { record ->
                record.command.key to record.copy(result = IntervalCommandResult(
                    disposition = CommandDisposition.REFUSED,
                    reason = "pairing_ended",
                    cameraRevision = revision,
                    intervalRevision = changedIntervals[(record.command as BeginInterval).plan.key]?.revision,
                ))
            }
            // The changed entries are merged with + so they replace the stored records under the
            // same keys while every other record is kept.
            it.copy(
                state = nextState,
                intervals = it.intervals + changedIntervals,
                commands = it.commands + changedCommands,
                previews = it.previews + changedPreviews,
            ) to Unit
        }
        // Advance runs after the update is stored, so decide sees the interrupted intervals and
        // stopped previews.
        advance(now)
    }

    // Restarts capture after a process start: marks the journal RECOVERING, ends previews and
    // meeting leases, revokes any start and asks the recorder for a recovery stop, then probes the
    // sensor and only returns to IDLE and advances once the probe reports STOPPED.
    private suspend fun recoverForeground2(startupId: String): SensorProbe {
        require(startupId.isNotBlank())
        // Clearing the unreadable flag lets ensureSettings try the settings history again on this
        // recovery.
        settingsUnreadable = false
        // Settings are loaded before the state is read so a later advance can start capture if
        // demand remains.
        ensureSettings()
        // Only the state scope is needed to decide whether this startup id has already been
        // handled.
        val current = journal.read(CameraJournalScope.STATE).state
        // The same startup id already finished recovery: nothing is touched and STOPPED is
        // returned, so repeated calls with one id are idempotent; while the phase is still
        // RECOVERING the same id runs again.
        if (current.lastRecoveryId == startupId && current.phase != SensorPhase.RECOVERING) {
            return SensorProbe.STOPPED
        }
        val now = time.now()
        // Meeting leases live only in memory, so they are ended before the journal update with the
        // reason capture_recovery and their authorizations are dropped.
        endMeetingPublishes("capture_recovery")
        journal.update(CameraJournalScope.ACTIVE) {
            // Already RECOVERING: the stored state is kept, including the startup id recorded by
            // the earlier attempt.
            if (it.state.phase == SensorPhase.RECOVERING) return@update it to Unit
            val revision = it.state.revision + 1
            val state = it.state.copy(
                revision = revision,
                phase = SensorPhase.RECOVERING,
                lastRecoveryId = startupId,
            )
            // Every preview that still needs capture is stopped with process_restart, since the
            // restarted process holds no live stream for it.
            val previews = endPreviews(it, PreviewLeaseState.STOPPED, now, "process_restart")
            // Accepted intervals are marked so that a gap is recorded and, when needed, a restart
            // is retried; intervals in other statuses keep their stored values and revision.
            val intervals = it.intervals.mapValues { (_, interval) ->
                if (interval.status != IntervalStatus.ACCEPTED) return@mapValues interval
                // A restart is needed when the mapping belongs to another boot, the planned start
                // has passed, an execution is still unreconciled or segments exist. Example: same
                // boot, plannedStartMs 5000, now 3000, no ties and no segments gives false, while
                // the gap flag is still set.
                val needsReprepare = interval.mappedBootId != now.bootId ||
                    interval.plannedStartMs?.let { now.elapsedMs >= it } == true ||
                    interval.unreconciledExecutions.isNotEmpty() ||
                    interval.segments.isNotEmpty()
                interval.copy(
                    recoveryRestartPending = needsReprepare,
                    recoveryGapPending = true,
                    revision = revision,
                )
            }
            it.copy(state = state, intervals = intervals, previews = previews) to Unit
        }
        // The committed membership described the execution that recovery is abandoning, so it is
        // dropped before any new execution is admitted.
        executionMembership = null
        // Revokes the active start permit and requests a recovery stop from the recorder under the
        // safety lock; a failing stop request only makes the call return false.
        cancelStartAndStop(recovery = true)
        // Cancellation passes through unchanged; any other exception from the probe is read as
        // UNKNOWN.
        val probe = try {
            recorder.probeSensor()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            SensorProbe.UNKNOWN
        }
        // Any probe other than STOPPED returns with the phase left at RECOVERING, so the next call
        // with the same startup id passes the early return and tries again.
        if (probe != SensorProbe.STOPPED) return probe
        // Only a state that is still RECOVERING moves to IDLE with a new revision; a phase changed
        // meanwhile is left alone.
        journal.update(CameraJournalScope.STATE) {
            if (it.state.phase != SensorPhase.RECOVERING) return@update it to Unit
            it.copy(
                state = it.state.copy(
                    revision = it.state.revision + 1,
                    phase = SensorPhase.IDLE,
                ),
            ) to Unit
        }
        // Time reconciliation reruns pending begins, re-maps accepted intervals onto this boot and
        // advances at its end; the following advance uses the same instant.
        reconcileTimeLocked(now)
        advance(now)
        return probe
    }

    // Withdrawal bookkeeping as one immutable value: retiredThrough is the highest retired
    // execution id and ids holds withdrawn executions above it; it is only replaced by
    // compareAndSet.
    private class WithdrawalEvidence(val retiredThrough: Long, val ids: Set<Long>)

    // True between beginLogout and endLogout; it closes new starts and is required by
    // withdrawForLogout.
    internal var logoutAdmission = false

    // settle = false: this block never triggers declaration settling after the lock is released.
    suspend fun beginLogout() = serialized(settle = false) {
        logoutAdmission = true
    }

    // Reopens starts unless an exit lease is still held.
    suspend fun endLogout() = serialized(settle = false) {
        logoutAdmission = false
    }

    // Tokens handed out by beginExit that endExit has not yet removed; any entry keeps starts
    // closed.
    internal val exitLeases = HashSet<Long>()

    // Starts stay closed during logout or while any exit lease is held.
    internal val startsClosed: Boolean
        get() = logoutAdmission || exitLeases.isNotEmpty()

    // Each exit takes a fresh lease token; starts stay closed until it is ended.
    suspend fun beginExit(): Long = serialized(settle = false) {
        // Tokens start at 1 and only increase, so each exit gets a distinct token; ending a token
        // that is not held leaves the set unchanged.
        nextExitLease += 1
        exitLeases += nextExitLease
        nextExitLease
    }

    // Removes the token; starts reopen once no token is left and logout is not in progress.
    suspend fun endExit(token: Long) = serialized(settle = false) {
        exitLeases -= token
    }

    // Reads with the withdrawal scope, which also includes admission epochs, so callers can pass
    // the snapshot to logoutRecording and withdrawable.
    suspend fun logoutSnapshot(): CameraSnapshot = serialized(settle = false) {
        journal.read(WITHDRAWAL_SCOPE)
    }

    // Volatile so it can be set from any thread; serialized calls it after the mutex is released,
    // once per begin first accepted inside the locked block.
    @Volatile
    var onBeginAccepted: ((BeginInterval) -> Unit)? = null

    // The mutex every public operation runs under; kotlinx Mutex is not reentrant, so a serialized
    // block must not call another serialized method.
    private val serial = Mutex()

    // A separate lock for activeStart and pendingLocalStop, taken without suspending so
    // undurableStop, prepareLocalStop and cancelStartAndStop can run without the serial mutex.
    internal val safety = Lock()
    // The permit last handed to the recorder by act; it is revoked when its execution is stopped,
    // withdrawn, fails or is cancelled, and read under the safety lock.
    internal var activeStart: RecorderStartPermit? = null
    // The membership admitted for the running execution, set by act when a start is admitted under
    // a policy and replaced whenever a staged membership is kept.
    internal var executionMembership: ExecutionMembership? = null

    // In-memory meeting publish leases in insertion order; ended leases stay in the map so their
    // reason remains visible to renew and callers.
    internal val meetingPublishes: LinkedHashMap<MeetingPublishKey, MeetingPublishLease> = LinkedHashMap()

    // Authorization callback per meeting lease; entries whose lease has ended or is missing are
    // pruned after every act in advance.
    internal val meetingAuthorizations =
        HashMap<MeetingPublishKey, () -> Boolean>()

    // Keys closed by closeMeetingPublish; openMeetingPublish refuses them for the life of this
    // coordinator.
    internal val closedMeetingKeys = HashSet<MeetingPublishKey>()
    // The stop prepared by prepareLocalStop; once handle admits it, undurableStop is true and act
    // refuses to create start permits.
    internal var pendingLocalStop: PreparedCameraStop? = null

    // The execution retired by the running withdrawStart update, if any.
    private var retiring: Long? = null
    // Last exit token handed out; only beginExit changes it.
    private var nextExitLease = 0L
    // True only while settleDeclarations runs its advance; decide then returns no Declarations
    // action, so settling cannot owe declarations again.
    private var settling = false

    // Set when a pass retires an execution or leaves a state that still owes retirement; advance
    // then runs exactly one more pass.
    private var withdrawnDuringPass = false

    // Execution id whose start failed on the microphone; while non-null, select plans capture
    // without audio. Act clears it when it handles a start, and decide clears it once nothing is
    // owed and the sensor is idle.
    private var withoutMicrophoneAfter: Long? = null

    // Latest accepted settings, loaded lazily by ensureSettings; decide will not start the sensor
    // while it is null.
    internal var settings: CameraSettings? = null
    // Set after the settings history throws, so ensureSettings stops retrying until forgetSettings
    // or recovery clears it.
    internal var settingsUnreadable = false
    // Receiver capabilities opened for each session, keyed by session id.
    private val receivers: HashMap<String, ReceiverCapabilities?> = HashMap()
  // Sessions that decide asked to declare during the current serialized block; serialized resets
  // it at the start of the block and hands it to settleDeclarations after release.
  private var owedDeclarations: Set<String> = emptySet()
    // The constructor's journal is wrapped once here, and every read and update in this class goes
    // through the wrapper.
    internal val journal: CameraJournal = SegmentClosingJournal(journal)
    // Begin commands first accepted inside the current serialized block (reconcileTimeLocked
    // appends them); serialized drains the list in its finally and reports each to
    // onBeginAccepted.
    internal val firstAccepted = mutableListOf<BeginInterval>()

    /**
     * Whether this execution was recorded as withdrawn, or its open demand is
     * withdrawn and it is not yet retired.
     */
    private val openDemand = java.util.concurrent.atomic.AtomicReference<OpenDemand?>(null)
    // Starts with nothing retired and no withdrawn ids; fences read it outside the mutex, so every
    // change goes through a compareAndSet loop.
    private val withdrawals = AtomicReference(WithdrawalEvidence(0L, emptySet()))

    companion object {
        // Reason tokens written into command results, interval failures and preview or meeting
        // endings.
        const val ACCESS_WITHDRAWN = "access_withdrawn"
        const val CAPTURE_FAILED = "capture_failed"
        const val CAPTURE_PLAN_UNAVAILABLE = "capture_plan_unavailable"
        const val EXECUTION_ADMISSION_UNAVAILABLE = "execution_admission_unavailable"
        const val EXECUTION_SCOPE_UNAVAILABLE = "execution_demand_scope_unavailable"
        const val EXIT_PENDING = "exit_pending"
        const val LOCAL_SETTINGS_SESSION = "camera_local_settings"
        const val LOGGED_OUT = "logged_out"
        const val LOGOUT_PENDING = "logout_pending"
        const val RECORDER_REQUEST_FAILED = "recorder_request_failed"
        const val SESSION_CLOSED = "session_closed"
        const val SESSION_NOT_OPEN = "session_not_open"
        const val SETTINGS_NOT_READY = "settings_not_ready"
        const val START_FENCE_PENDING = "start_fence_pending"
        const val START_GATE_FAILURE = "camera_authority_unavailable"
        const val START_REVOKED = "camera_authority_revoked"
        const val TIME_MAPPING_TIMEOUT = "time_mapping_timeout"
        const val UPGRADE_REQUIRED = "upgrade_required"

        // Phases in which an execution that is starting or stopping can still be withdrawn and
        // retired instead of failed.
        private val RETIRABLE = setOf(SensorPhase.START_REQUESTED, SensorPhase.STOP_REQUESTED)
    
        // True when the sensor is not IDLE and some interval has had a valid frame or still lists
        // the current execution as unreconciled; withdrawForLogout refuses to proceed in that
        // case.
        fun logoutRecording(snapshot: CameraSnapshot): Boolean =
            snapshot.state.phase != SensorPhase.IDLE && snapshot.intervals.values.any {
                it.firstValidFrameMs != null || snapshot.state.executionId in it.unreconciledExecutions
            }

        // Lists what a withdrawal of the peer at the given epoch would remove: its unstarted
        // intervals, its begin commands still waiting on time, and its previews still opening.
        fun withdrawable(
            snapshot: CameraSnapshot,
            peer: String,
            epoch: Long,
        ): Triple<List<IntervalExecution>, List<CommandRecord>, List<PreviewLease>> {
            // A run with no recorded admission epoch counts as 0, so any positive epoch covers it.
            // Example with epoch 5: recorded 3 gives true, recorded 5 gives false.
            fun admittedBefore(key: RunKey): Boolean =
                (snapshot.admissionEpochs[key] ?: 0L) < epoch

            // && binds tighter than ||, so this keeps intervals pending time, or accepted with no
            // valid frame and no segments, among runs admitted before the epoch.
            val intervals = snapshot.intervals.values.filter {
                it.plan.riderDeviceId == peer && admittedBefore(it.key) && (
                    it.status == IntervalStatus.PENDING_TIME ||
                        it.status == IntervalStatus.ACCEPTED &&
                        it.firstValidFrameMs == null &&
                        it.segments.isEmpty()
                    )
            }
            // Only begin commands issued by the peer, still pending time and admitted before the
            // epoch are included.
            val pendingCommands = snapshot.commands.values.filter {
                val command = it.command
                command is BeginInterval && command.issuerDeviceId == peer &&
                    it.result.disposition == CommandDisposition.PENDING_TIME &&
                    admittedBefore(command.plan.key)
            }
            // Only previews still OPENING are withdrawable; a LIVE preview is not listed here.
            val previews = snapshot.previews.values.filter {
                it.viewerDeviceId == peer && it.state == PreviewLeaseState.OPENING
            }
            return Triple(intervals, pendingCommands, previews)
        }

        // The scope used for logout snapshots and withdrawal: active intervals, pending-time
        // commands, active previews and admission epochs.
        val WITHDRAWAL_SCOPE = CameraJournalScope(
            activeIntervals = true, pendingTimeCommands = true, activePreviews = true, admissionEpochs = true,
        )
    }
    /**
     * Holds a staged membership; [reset] restores it to the currently committed
     * membership.
     */
    private inner class Staged {
        /**
         * Starts null; decide, onRecorderEvent and the join admissions fill it, and only keep()
         * commits it to executionMembership.
         */
        var membership: ExecutionMembership? = null

        /**
         * Called at the start of each decide and recorder-event update, so staged changes from an
         * earlier run of the lambda are discarded.
         */
        fun reset() {
            membership = executionMembership
        }
    }

    // Ends all capture for logout: fails accepted and pending-time intervals with logged_out,
    // refuses begin commands still waiting on time, stops previews that need capture, and advances
    // so the sensor can stop.
    suspend fun withdrawForLogout() = serialized(settle = false) {
        // Calling this outside beginLogout and endLogout throws IllegalStateException before the
        // journal is touched.
        check(logoutAdmission)
        val now = time.now()
        // The recording check runs inside the update on the stored snapshot; when the sensor is
        // recording, IllegalStateException with "recording won logout" leaves the lambda before
        // any snapshot is returned.
        journal.update<Unit>(WITHDRAWAL_SCOPE) { snapshot ->
            check(!logoutRecording(snapshot)) { "recording won logout" }
            // One revision for the state and every record changed by the logout.
            val revision = snapshot.state.revision + 1L
            val intervals = snapshot.intervals.mapValues { (_, value) ->
                if (value.status in setOf(IntervalStatus.ACCEPTED, IntervalStatus.PENDING_TIME)) {
                    value.copy(
                        status = IntervalStatus.FAILED, endReason = IntervalEndReason.CAPTURE_FAILURE,
                        revision = revision, failure = "logged_out",
                        pendingBootId = null, pendingSinceMs = null)
                } else value
            }
            // Only begin commands still pending time are refused; the result carries the new
            // camera revision and no interval revision.
            val commands = snapshot.commands.mapValues { (_, value) ->
                if (value.command is BeginInterval && value.result.disposition == CommandDisposition.PENDING_TIME) {
                    value.copy(result = IntervalCommandResult(CommandDisposition.REFUSED, "logged_out", revision))
                } else value
            }
            // Previews go through endPreviews, which stops every lease that still needs capture
            // with the reason logged_out.
            snapshot.copy(
                state = snapshot.state.copy(revision = revision),
                intervals = intervals,
                commands = commands,
                previews = endPreviews(snapshot, PreviewLeaseState.STOPPED, now, "logged_out"),
            ) to Unit
        }
        // Advance then finds no due intervals and stops the sensor if it is running and nothing
        // else wants it.
        advance(now)
    }

    // A missing callback, a callback answering false, or one that throws all count as not
    // authorized.
    private fun meetingAuthorized(key: MeetingPublishKey): Boolean =
        meetingAuthorizations[key]?.let { runCatching { it() }.getOrDefault(false) } ?: false

    // A lease is due only when its own timing and state check passes and its authorization
    // callback still allows it.
    internal fun meetingDue(lease: MeetingPublishLease, now: CameraInstant, state: CameraState): Boolean =
        lease.due(now, state) && meetingAuthorized(lease.key)

    // Commits the staged membership, including null, as the membership of the running execution.
    private fun Staged.keep() {
        executionMembership = membership
    }

    /** Runs [block] under [serial]; accepted begins are reported after the lock is released, even on failure. */
    private suspend fun <T> serialized(
        settle: Boolean = true,
        block: suspend () -> T,
    ): T {
        // Filled in the inner finally, so it holds the accepted begins even when the block throws.
        var accepted = emptyList<BeginInterval>()
        val (answer, sessions) = try {
            serial.withLock {
                // Cleared on entry, so declarations owed by a block that threw earlier are never
                // settled here.
                owedDeclarations = emptySet()
                try {
                    val value = block()
                    // Captured and cleared before the mutex is released, so the sessions returned
                    // belong to this block only.
                    val owed = owedDeclarations
                    owedDeclarations = emptySet()
                    value to owed
                } finally {
                    // Drained in finally so begins accepted before a failure are still reported
                    // once, and the list is empty for the next block.
                    accepted = firstAccepted.toList()
                    firstAccepted.clear()
                }
            }
        } finally {
            // Listeners run after the mutex is released, so a listener may call back into the
            // coordinator; any exception it throws is swallowed so the remaining begins are still
            // reported.
            accepted.forEach { begin ->
                try {
                    onBeginAccepted?.invoke(begin)
                } catch (e: Exception) {
                    // A failing listener must not affect the operation.
                }
            }
        }
        // Settling happens only for callers that asked for it and only when the block owed
        // sessions; it runs after the listeners.
        if (settle && sessions.isNotEmpty()) {
            settleDeclarations(sessions)
        }
        return answer
    }
    // Opens receivers for the given sessions from the journal, publishes them and
    // advances the coordinator once while settling.
    private suspend fun settleDeclarations(sessions: Set<String>) {
        // Receivers read for this settling run; they are written into the shared map under the
        // mutex below.
        val fresh = HashMap<String, ReceiverCapabilities?>()
        for (sessionId in sessions) {
            try {
                // Reads the session's lifecycle records; openReceiver yields null when no accepted
                // OpenSession exists, and that null is still stored, so decide counts the session
                // as declared and stops asking for it.
                val snapshot = journal.read(CameraJournalScope(sessionLifecycle = sessionId))
                fresh[sessionId] = openReceiver(snapshot.commands, sessionId)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A session whose journal cannot be read is skipped.
            }
        }
        // Nothing readable: no lock is taken and no advance runs.
        if (fresh.isEmpty()) return
        // A second lock acquisition: other serialized operations may have run between the reads
        // above and this update.
        serial.withLock {
            receivers.putAll(fresh)
            // With settling set, decide returns no action instead of asking for declarations
            // again, so this pass cannot loop back into settling.
            settling = true
            try {
                advance(time.now())
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A failed advance still ends the settling pass.
            } finally {
                // Settling ends even when advance throws, and anything owed during the pass is
                // dropped because the next block starts fresh.
                settling = false
                owedDeclarations = emptySet()
            }
        }
    }

    // Collects the interval, preview and meeting demand for this camera. The lists stay
    // empty when the live demand exceeds 128 entries or 32 distinct riders.
    internal fun demandView(snapshot: CameraSnapshot): DemandView {
        // Demand is the accepted and pending-time intervals of this camera; other statuses and
        // other cameras are not counted.
        val accepted = snapshot.intervals.values.filter {
            it.cameraId == cameraId && (it.status == IntervalStatus.ACCEPTED || it.status == IntervalStatus.PENDING_TIME)
        }
        val previews = snapshot.previews.values.filter { it.cameraId == cameraId && it.needsCapture }
        // Each lease is judged against a fresh clock reading and the snapshot's state, and must
        // still be authorized.
        val declaredMeetings = meetingPublishes.values.filter { meetingDue(it, time.now(), snapshot.state) }
        // All three kinds of demand count toward the cap. Example: 100 intervals, 20 previews and
        // 9 meetings give 129, which exceeds 128, so the view is incomplete.
        val cardinality = accepted.size + previews.size + declaredMeetings.size
        // Distinct device ids across interval riders and preview viewers; meeting leases add no
        // riders.
        val riderCount = (accepted.map { it.plan.riderDeviceId } + previews.map { it.viewerDeviceId }).toSet().size
        val complete = cardinality <= 128 &&
            riderCount <= 32
        // An incomplete view keeps its counts but empties demand, previews and meetings, and
        // verdict then refuses with the scope-unavailable reason.
        return DemandView(
            demand = if (!complete) emptyList() else accepted.map {
                CameraExecutionDemand(
                    it.key, it.plan.riderDeviceId, it.status, it.plan.plannedStart, it.plan.plannedEnd,
                    it.mappedBootId, it.plannedStartMs, it.desiredEndMs, it.boundaryUncertaintyMs,
                    it.timeMappingPending,
                    firstValidFrameMs = it.firstValidFrameMs,
                    intervalRevision = it.revision,
                    recoveryAttempts = it.recoveryAttempts,
                    recoveryRestartPending = it.recoveryRestartPending,
                    receiver = receivers[it.key.sessionId],
                )
            },
            previews = if (!complete) emptyList() else previews.map {
                // A preview that needs capture must carry a receiver; a null receiver throws
                // IllegalArgumentException here.
                CameraPreviewDemand(
                    it.key,
                    it.viewerDeviceId,
                    requireNotNull(it.receiver),
                    it.cameraBootId,
                    it.expiresElapsedMs,
                )
            },
            intervals = cardinality,
            riders = riderCount,
            complete = complete,
            meetings = if (complete) declaredMeetings else emptyList(),
        )
    }

    // Packages one admission question for the policy; when the view is incomplete every member and
    // preview list is sent empty, while the counts and the cached settings are always sent.
    internal fun admissionRequest(
        view: DemandView,
        state: CameraState,
        now: CameraInstant,
        operation: CameraExecutionAdmissionOperation,
        requestExecutionId: Long,
        capture: CaptureSelection?,
        captureRuns: Collection<RunKey>,
        admittedRuns: Collection<RunKey>,
        previews: Collection<PreviewKey> = emptyList(),
        admittedPreviews: Collection<PreviewKey> = emptyList(),
        meetingPublishes: Collection<MeetingPublishKey> = emptyList(),
    ): CameraExecutionAdmissionRequest = CameraExecutionAdmissionRequest(
        operation = operation,
        state = state,
        instant = now,
        executionId = requestExecutionId,
        selection = capture,
        nextSettings = settings,
        demand = view.demand,
        members = if (view.complete) captureRuns else emptyList(),
        admittedMembers = if (view.complete) admittedRuns else emptyList(),
        scopedDemandCount = view.intervals,
        scopedRiderCount = view.riders,
        scopeComplete = view.complete,
        previews = if (view.complete) view.previews else emptyList(),
        previewMembers = if (view.complete) previews else emptyList(),
        admittedPreviewMembers = if (view.complete) admittedPreviews else emptyList(),
        meetings = view.meetings,
        meetingMembers = if (view.complete) meetingPublishes else emptyList(),
    )
    // Kept from the constructor argument; a null policy makes verdict admit every request and
    // turns off every join and declaration step.
    internal val executionAdmission: CameraExecutionAdmission? = executionAdmission
    private val startGate: ((IntervalExecution) -> String?)? = startGate
    private val previewStartGate: ((PreviewLease) -> String?)? = previewStartGate

    /**
     * Evaluates one execution request; with no policy configured every request is
     * admitted. A policy answering Admitted while the capture plan is missing is
     * turned into an unavailable answer.
     */
    internal fun verdict(request: CameraExecutionAdmissionRequest): CameraExecutionAdmissionResult {
        // With no policy every request is admitted, even when the capture selection is null.
        val policy = executionAdmission
            ?: return CameraExecutionAdmissionResult.Admitted
        // An incomplete demand scope is refused before the policy is consulted.
        if (!request.scopeComplete) {
            return CameraExecutionAdmissionResult.Unavailable("execution_demand_scope_unavailable")
        }
        // Any exception the policy throws becomes an unavailable answer rather than escaping the
        // update.
        val answer = try {
            policy.evaluate(request)
        } catch (ignored: Exception) {
            CameraExecutionAdmissionResult.Unavailable("execution_admission_unavailable")
        }
        // Warming and Unavailable answers pass through unchanged; only Admitted with no selection
        // is turned into capture_plan_unavailable.
        return if (answer == CameraExecutionAdmissionResult.Admitted && request.selection == null)
            CameraExecutionAdmissionResult.Unavailable("capture_plan_unavailable")
        else answer
    }

    /**
     * The receiver an open command carried, when that command was accepted. A
     * refused open has nothing to join.
     */
    private fun openReceiver(commands: Map<IntervalCommandKey, CommandRecord>, sessionId: String): ReceiverCapabilities? {
        // Takes the first accepted OpenSession for this session in the map's iteration order;
        // refused opens and other command types are skipped.
        val match = commands.values.firstOrNull { record ->
            val command = record.command
            command is OpenSession
                && command.sessionId == sessionId
                && record.result.disposition == CommandDisposition.ACCEPTED
        }
        // The receiver of the matching open, or null when there is none.
        return (match?.command as? OpenSession)?.receiver
    }

    /**
     * Whether an accepted interval, mapped to the current boot, is inside its demand
     * window: from the moment its demand opens until its desired end plus the
     * boundary uncertainty.
     */
    private fun canExecute(interval: IntervalExecution, now: CameraInstant): Boolean =
        interval.status == IntervalStatus.ACCEPTED
            && interval.mappedBootId == now.bootId
            && !interval.timeMappingPending
            && interval.desiredEndMs != null
            && interval.boundaryUncertaintyMs != null
            && (interval.demandOpensAtMs()?.let { now.elapsedMs >= it } ?: false)
            && now.elapsedMs < checkedAdd(interval.desiredEndMs, interval.boundaryUncertaintyMs)

    /** Asks admission for each candidate joining the current execution; returns the reason for each refused one. */
    private fun admitJoins(
        snapshot: CameraSnapshot,
        now: CameraInstant,
        candidates: List<IntervalExecution>,
        staged: Staged,
    ): Map<RunKey, String> {
        // Without a policy nothing is refused and the staged membership is left as it was.
        if (executionAdmission == null) return emptyMap()
        // The staged membership of this execution, narrowed to members still
        // accepted and previews still due.
        val current = staged.membership
            ?.takeIf { it.executionId == snapshot.state.executionId }
            ?.let {
                it.copy(
                    members = it.members.filterTo(HashSet()) { key ->
                        snapshot.intervals[key]?.let { i ->
                            i.status == IntervalStatus.ACCEPTED
                        } == true
                    },
                    previews = it.previews.filterTo(HashSet()) { key ->
                        snapshot.previews[key]?.due(now) == true
                    },
                )
            }
        // The staged membership is replaced by the narrowed copy, or by null when it belonged to
        // another execution.
        staged.membership = current
        // With no membership for the current execution there is nothing to join, so nothing is
        // refused.
        val members = current ?: return emptyMap()
        // Only candidates outside the membership whose session is declared in receivers are asked;
        // the rest are neither admitted nor refused in this pass.
        val joining = candidates.filter {
            it.key !in members.members && receivers.containsKey(it.key.sessionId)
        }
        if (joining.isEmpty()) return emptyMap()
        // The demand view is computed once from the starting snapshot and shared by every join
        // request in the loop.
        val demand = demandView(snapshot)
        // Grows with each admitted candidate so later requests see earlier admissions. Example:
        // members {A}, then B and C both admitted: B is asked against {A}, C against {A, B}.
        var commanded = members.members
        val refusals = linkedMapOf<RunKey, String>()
        for (interval in joining) {
            val answer = verdict(
                admissionRequest(
                    view = demand,
                    state = snapshot.state,
                    now = now,
                    operation = CameraExecutionAdmissionOperation.JOIN,
                    requestExecutionId = snapshot.state.executionId,
                    capture = members.selection,
                    captureRuns = listOf(interval.key),
                    admittedRuns = commanded,
                    admittedPreviews = members.previews,
                ),
            )
            when (answer) {
                CameraExecutionAdmissionResult.Admitted -> {
                    commanded = commanded + interval.key
                    staged.membership = members.copy(members = commanded)
                }
                is CameraExecutionAdmissionResult.Unavailable ->
                    refusals[interval.key] = answer.reason
                // Warming leaves the candidate outside the membership without refusing it; a later
                // pass asks again.
                CameraExecutionAdmissionResult.Warming -> Unit
            }
        }
        return refusals
    }

    /**
     * Admission for an interval a BeginInterval newly accepted that can execute at
     * once: it either starts the next execution or joins the running one. An
     * unavailable answer refuses the command.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun admitOnArrival(
        bound: CameraSnapshot,
        decided: Pair<CameraSnapshot, IntervalCommandResult>,
        command: BeginInterval,
        now: CameraInstant,
    ): Pair<CameraSnapshot, IntervalCommandResult> {
        // Returns the decision unchanged when there is no policy, the begin was not accepted, or
        // the interval already existed before this command.
        if (executionAdmission == null
            || decided.second.disposition != CommandDisposition.ACCEPTED
            || bound.intervals.containsKey(command.plan.key)
        ) return decided
        // The interval created by this begin; if it cannot execute yet, admission is left to a
        // later advance.
        val interval = decided.first.intervals[command.plan.key] ?: return decided
        if (!canExecute(interval, now)) return decided
        // The session's receiver is stored even when null, which counts the session as declared
        // for decide.
        val receiver = openReceiver(bound.commands, command.sessionId)
        receivers[command.sessionId] = receiver
        val cycle = bound.state
        val demand = demandView(decided.first)
        // START asks for the next execution id, currently stored id plus 1; JOIN asks for the
        // running id.
        val request = if (cycle.phase != SensorPhase.START_REQUESTED && cycle.phase != SensorPhase.RECORDING) {
            // Nothing is starting or recording: this arrival would start the next
            // execution. The receiver is passed on as found, even when missing.
            admissionRequest(
                view = demand,
                state = cycle,
                now = now,
                operation = CameraExecutionAdmissionOperation.START,
                requestExecutionId = cycle.executionId + 1L,
                capture = select(listOfNotNull(receiver)),
                captureRuns = listOf(interval.key),
                admittedRuns = emptyList(),
            )
        } else {
            // Otherwise it joins the running execution, if that execution's
            // membership is known.
            val membership = executionMembership
                ?.takeIf { it.executionId == cycle.executionId }
                ?: return decided
            admissionRequest(
                view = demand,
                state = cycle,
                now = now,
                operation = CameraExecutionAdmissionOperation.JOIN,
                requestExecutionId = cycle.executionId,
                capture = membership.selection,
                captureRuns = listOf(interval.key),
                admittedRuns = membership.members,
                admittedPreviews = membership.previews,
            )
        }
        // Only Unavailable changes the outcome: the accepted snapshot is discarded and the command
        // is refused against the snapshot as it stood before; Admitted and Warming keep the
        // acceptance.
        return when (val answer = verdict(request)) {
            is CameraExecutionAdmissionResult.Unavailable ->
                refused(bound, answer.reason)
            else -> decided
        }
    }

    /**
     * The start gate's refusal reason for an interval, or null when it allows the
     * start. A failing gate refuses.
     */
    private fun gateRefusal(interval: IntervalExecution): String? =
        startGate?.let { gate ->
            val token = try {
                // The gate answers null to allow the start or a reason to refuse it; cancellation
                // passes through unchanged.
                gate(interval)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (ignored: Exception) {
                "camera_authority_unavailable"
            }
            // Only valid failure tokens pass; any other reason is replaced.
            token?.let { reason -> reason.takeIf(FailureToken::valid) ?: "camera_authority_unavailable" }
        }

    // The preview counterpart of gateRefusal: null lets the lease start, a throwing gate refuses
    // with camera_authority_unavailable, and an invalid token is replaced by that reason.
    private fun previewGateRefusal(lease: PreviewLease): String? =
        previewStartGate?.let { gate ->
            val token = try {
                gate(lease)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (ignored: Exception) {
                "camera_authority_unavailable"
            }
            token?.let { reason -> reason.takeIf(FailureToken::valid) ?: "camera_authority_unavailable" }
        }

    /**
     * Stops the opening previews selected by [which] that the preview gate refuses,
     * recording the gate's reason on each.
     */
    private fun refusePreviews(
        snapshot: CameraSnapshot,
        now: CameraInstant,
        which: (PreviewLease) -> Boolean,
    ): CameraSnapshot {
        // Without a preview gate the snapshot is returned as the same instance.
        if (previewStartGate == null) return snapshot
        val refused = snapshot.previews.values
            .filter { it.state == PreviewLeaseState.OPENING && which(it) }
            .mapNotNull { lease -> previewGateRefusal(lease)?.let { lease to it } }
        // No refusals: the same instance is returned and no revision is consumed.
        if (refused.isEmpty()) return snapshot
        // All refused leases share one new revision and end as STOPPED with the gate's reason.
        return snapshot.copy(
            state = snapshot.state.copy(revision = snapshot.state.revision + 1L),
            previews = snapshot.previews + refused.associate { (lease, reason) ->
                lease.key to lease.end(PreviewLeaseState.STOPPED, now, reason)
            },
        )
    }

    // Adds an execution to the withdrawn set unless it is already retired or present. Example with
    // retiredThrough 4: recording 3 changes nothing; recording 6 adds 6.
    internal fun recordWithdrawal(executionId: Long) {
        while (true) {
            val current = withdrawals.get()
            // Retried until the compareAndSet wins, so concurrent callers never lose an id.
            if (executionId <= current.retiredThrough || executionId in current.ids) return
            if (withdrawals.compareAndSet(
                    current,
                    WithdrawalEvidence(current.retiredThrough, current.ids + executionId),
                )
            ) return
        }
    }

    // Raises retiredThrough and drops ids at or below it; it never lowers the mark. Example:
    // retiredThrough 2 with ids {3, 5}, retiring 4 gives retiredThrough 4 with ids {5}.
    private fun retiredCommitted(executionId: Long) {
        while (true) {
            val current = withdrawals.get()
            if (executionId <= current.retiredThrough) return
            // Only ids above the new mark are kept, since the mark already covers the rest.
            val ids = current.ids.filterTo(HashSet()) { it > executionId }
            if (withdrawals.compareAndSet(current, WithdrawalEvidence(executionId, ids))) {
                return
            }
        }
    }

    // A read-only copy of the retired mark and the withdrawn ids.
    internal val withdrawalEvidence: Pair<Long, Set<Long>>
        get() = withdrawals.get().let { it.retiredThrough to it.ids }
    // Exposes the same fence closure that act hands to a recorder start permit.
    internal fun fenceOf(executionId: Long) = openFence(executionId)

    // True when the id is recorded as withdrawn, or when the current open demand for it is marked
    // withdrawn and it is not yet retired.
    private fun withdrawnFor(executionId: Long): Boolean =
        executionId in withdrawals.get().ids || (openDemand.get()
            ?.takeIf { it.executionId == executionId }
            ?.withdrawn == true
            && executionId > withdrawals.get().retiredThrough)

    // Only a gated coordinator whose current execution is starting or stopping and has been
    // withdrawn owes retirement.
    private fun owesRetirement(state: CameraState): Boolean =
        startGate != null && state.phase in RETIRABLE && withdrawnFor(state.executionId)


    // Publishes what keeps an opening execution wanted, for the fence to re-check later; returns
    // false when a withdrawn demand for the same execution blocks the update, and the caller then
    // retires it.
    private fun publishOpenDemand(
        snapshot: CameraSnapshot,
        executionId: Long,
        now: CameraInstant,
        fresh: Boolean,
    ): Boolean {
        // Accepted intervals still tied to this execution.
        val tied = snapshot.intervals.values.filter { it.status == IntervalStatus.ACCEPTED &&
            executionId in it.unreconciledExecutions }
        // Previews of this execution that are due now.
        val previews = snapshot.previews.values.filter { it.executionId == executionId && it.due(now) }
        // Gated runs are tied runs with no valid frame and no segments; only these are re-checked
        // against the start gate by the fence.
        val gated = tied.filter { it.firstValidFrameMs == null && it.segments.isEmpty() }
        // Demand the gates do not judge: a tied run that already has frames or segments, a live
        // preview, or a meeting publish that has not ended and is due.
        val other = tied.any { it.firstValidFrameMs != null || it.segments.isNotEmpty() } ||
            previews.any { it.state == PreviewLeaseState.LIVE } ||
            meetingPublishes.values.any { !it.ended && meetingDue(it, now, snapshot.state) }
        val gatedPreviews = previews.filter { it.state == PreviewLeaseState.OPENING }
        // The new record starts unwithdrawn and carries the opening previews as its own gated
        // lane.
        val next = OpenDemand(executionId, gated, other, gatedPreviews = gatedPreviews)
        while (true) {
            val old = openDemand.get()
            // A withdrawn demand for this execution is only replaced by a fresh one.
            if (!fresh && old != null && old.executionId == executionId && old.withdrawn) return false
            // A withdrawn demand about to be replaced is recorded first, so its withdrawal is not lost.
            if (old != null && old.withdrawn) recordWithdrawal(old.executionId)
            // If the compareAndSet loses to a concurrent change, the loop re-reads and checks
            // again.
            if (openDemand.compareAndSet(old, next)) return true
        }
    }

    // The closure is evaluated later by the permit and reads only atomics and the gates, so it can
    // run outside the mutex.
    private fun openFence(executionId: Long): () -> Boolean = { openHolds(executionId) }

    // Answers whether an opening execution may continue; false means it is withdrawn, and that
    // withdrawal is recorded.
    private fun openHolds(executionId: Long): Boolean {
        val withdrawal = withdrawals.get()
        // An already retired or withdrawn execution is refused at once.
        if (executionId <= withdrawal.retiredThrough || executionId in withdrawal.ids) return false
        while (true) {
            // No demand, or demand for another execution, leaves the opening in place.
            val current = openDemand.get() ?: return true
            if (current.executionId != executionId) return true
            if (current.withdrawn) {
                recordWithdrawal(executionId)
                return false
            }
            // Demand the gates do not judge keeps the opening without asking any gate.
            if (current.other) return true
            // One allowed run keeps the opening in place. Example: gated runs A and B, the gate
            // refuses A and allows B, so the opening holds.
            if (current.gated.any { gateRefusal(it) == null }) return true
            if (current.gatedPreviews.any { previewGateRefusal(it) == null }) return true
            // Every gated run and preview is refused: mark the demand withdrawn.
            if (openDemand.compareAndSet(
                    current, OpenDemand(executionId, current.gated, other = false, withdrawn = true, current.gatedPreviews),
                )
            ) {
                recordWithdrawal(executionId)
                return false
            }
        }
    }

    // Runs withdrawnStart in its own update, then commits the retirement once the update has
    // returned.
    private suspend fun withdrawStart(executionId: Long) {
        // Cleared first so a value left by an earlier update is never committed here.
        retiring = null
        journal.update(CameraJournalScope.ACTIVE) { snapshot ->
            withdrawnStart(snapshot, executionId) to Unit
        }
        // Set by withdrawnStart when the update retired this execution.
        retiring?.let(::retiredCommitted)
    }

    // Retires an execution that is starting or stopping: sets the phase to IDLE, fails the tied
    // unstarted runs the gate refuses, stops refused previews, and drops the execution from the
    // ties of the remaining runs.
    private fun withdrawnStart(before: CameraSnapshot, executionId: Long): CameraSnapshot {
        val state = before.state
        // Only the current execution in a retirable phase is withdrawn; otherwise the snapshot and
        // retiring stay untouched.
        if (state.executionId != executionId || state.phase !in RETIRABLE) return before
        // Recorded here and read after the update by the caller, which commits it through
        // retiredCommitted.
        retiring = executionId
        val tied = before.intervals.values.filter { it.status == IntervalStatus.ACCEPTED &&
            executionId in it.unreconciledExecutions }
        // Unstarted tied intervals that a gate refuses, keyed to the gate's reason.
        val refused = tied.filter { it.firstValidFrameMs == null && it.segments.isEmpty() }
            .mapNotNull { interval -> gateRefusal(interval)?.let { interval.key to it } }.toMap()
        // Returns the sensor to IDLE under a new revision so decide can start a fresh execution
        // later.
        val activated = before.copy(
            state = state.copy(
                revision = state.revision + 1,
                phase = SensorPhase.IDLE,
            ),
        )
        // Refused runs fail and drop this execution from their ties in the same step.
        var next = revokeUnstarted(activated, refused, executionId)
        // Only opening previews bound to this execution are put to the preview gate.
        next = refusePreviews(next, time.now()) { lease -> lease.executionId == executionId }
        // The remaining tied intervals drop this execution from their ties and starts.
        tied.filterNot { it.key in refused }.forEach { interval ->
            val (ties, tied2) = interval.tiesWithout { it == executionId }
            // The revision used is the latest one in next, which may already have been raised by
            // the failures and preview refusals above.
            next = next.copy(intervals = next.intervals + (interval.key to interval.copy(
                unreconciledSinceMs = tied2, unreconciledExecutions = ties, revision = next.state.revision,
            )))
        }
        return next
    }

    /** Fails the accepted intervals named in [reasons], each with its reason, under a new revision. */
    private fun failFor(snapshot: CameraSnapshot, reasons: Map<RunKey, String>): CameraSnapshot {
        // Keys that are missing or not ACCEPTED are ignored, so an interval that already ended is
        // never failed again.
        val failing = reasons.filterKeys { snapshot.intervals[it]?.status == IntervalStatus.ACCEPTED }
        // Nothing to fail: the same instance is returned, which revokeUnstarted detects by
        // identity.
        if (failing.isEmpty()) return snapshot
        val revision = snapshot.state.revision + 1
        return snapshot.copy(
            state = snapshot.state.copy(revision = revision),
            intervals = snapshot.intervals + failing.map { (key, reason) ->
                key to snapshot.intervals.getValue(key).copy(
                    status = IntervalStatus.FAILED,
                    endReason = IntervalEndReason.CAPTURE_FAILURE,
                    revision = revision,
                    failure = reason,
                )
            },
        )
    }

    private fun revokeUnstarted(
        snapshot: CameraSnapshot,
        reasons: Map<RunKey, String>,
        executionId: Long?,
    ): CameraSnapshot {
        // Fails the named accepted intervals first; the tie cleanup below only runs when an
        // execution is named and something failed.
        val next = failFor(snapshot, reasons)
        // Intervals failed here that still list the execution as unreconciled drop it from their ties and starts.
        if (executionId == null || next === snapshot) return next
        var withdrawn = next
        // Only intervals failed here that still list the execution are cleaned; other keys are
        // skipped.
        reasons.keys.forEach { key ->
            val interval = withdrawn.intervals[key]
                ?.takeIf { it.status == IntervalStatus.FAILED && executionId in it.unreconciledExecutions }
                ?: return@forEach
            // The tie list and its start times are filtered together so they stay aligned.
            val (ties, starts) = interval.tiesWithout { it == executionId }
            withdrawn = withdrawn.copy(intervals = withdrawn.intervals + (key to interval.copy(
                unreconciledSinceMs = starts, unreconciledExecutions = ties,
            )))
        }
        return withdrawn
    }

    // True once a prepared local stop has been admitted; read under the safety lock because handle
    // sets it on a different path.
    internal val undurableStop: Boolean
        get() {
            safety.impl.lock()
            try {
                val pendingLocalStop = pendingLocalStop
                return pendingLocalStop != null && pendingLocalStop.admitted
            } finally {
                safety.impl.unlock()
            }
        }

    // Loads settings once; it does nothing when they are already loaded or marked unreadable.
    internal suspend fun ensureSettings() {
        // A null result from the history leaves both fields unset, so the next call reads again.
        if (settings != null || settingsUnreadable) return
        try {
            // Cancellation passes through; any other failure marks the settings unreadable until
            // forgetSettings or recovery clears the flag.
            settings = settingsHistory.latestAccepted()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            settingsUnreadable = true
        }
    }

    // True when a start gate was supplied, which enables open-demand publishing and retirement.
    val startGated: Boolean
        get() = startGate != null

    // Drops the cache and the unreadable flag so the next ensureSettings reads the history again.
    internal fun forgetSettings() {
        settings = null
        settingsUnreadable = false
    }

    // Forces a fresh read and reports whether settings are now available.
    suspend fun loadSettings(): Boolean = serialized {
        forgetSettings()
        ensureSettings()
        settings != null
    }

    // Read under the mutex so it never sees a half-finished reload.
    suspend fun currentSettings(): CameraSettings? = serialized { settings }

    // Builds a settings command with a new id, this camera as both camera and issuer, on the local
    // settings session that sessionGate lets through without an open session.
    fun localSettings(audioEnabled: Boolean): SetCameraSettings {
        return SetCameraSettings("cmd_${Ids.uuid()}", cameraId, cameraId, "camera_local_settings", audioEnabled)
    }

    // Chooses the capture plan for the cached settings and the given receivers; null when settings
    // are missing, planning fails, or the plan's audio disagrees with the audio requested.
    internal fun select(receivers: List<ReceiverCapabilities> = emptyList()): CaptureSelection? {
        val current = settings ?: return null
        // Audio is asked for only when the planner wants it, no microphone fallback is active, the
        // microphone is permitted and the policy, if any, reports it available; an exception from
        // these checks turns audio off.
        val audio = planner.audioRequested(current) &&
            withoutMicrophoneAfter == null &&
            try {
                microphonePermitted() && (executionAdmission?.microphoneAvailable() ?: true)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                false
            }
        // Any planner exception other than cancellation, or a null plan, yields no selection.
        val plan = try {
            planner.planFor(current, receivers, audio)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            null
        } ?: return null
        // Example: audio asked true but the plan comes back with audio off, so the result is null
        // and no start proceeds with an unexpected audio setting.
        return plan.takeIf { it.audioEnabled == audio }?.let { CaptureSelection(current, it) }
    }

    // Returns the already admitted stop when there is one; otherwise creates a new stop with a
    // fresh command id and replaces any unadmitted one, all under the safety lock.
    fun prepareLocalStop(sessionId: String, cameraRevisionSeen: Long): PreparedCameraStop {
        safety.impl.lock()
        try {
            require(sessionId.isNotBlank() && cameraRevisionSeen >= 0)
            // Once a stop is admitted, every later call returns that same stop.
            pendingLocalStop?.takeIf { it.admitted }?.let { return it }
            return PreparedCameraStop(
                this,
                StopCamera("cmd_${Ids.uuid()}", cameraId, cameraId, sessionId, cameraRevisionSeen),
            ).also { pendingLocalStop = it }
        } finally {
            safety.impl.unlock()
        }
    }

    /** A delivery with an issuer proof must verify against the issuer's key; without one it must come in-process. */
    private fun proofMatches(
        command: IntervalCommand,
        delivery: AuthenticatedDelivery,
        issuer: AuthorizedIssuer,
    ): Boolean {
        // With a proof, the issuer must have a key and the proof must verify to exactly this
        // command; without a proof, only in-process delivery is accepted.
        val proof = delivery.issuerProof
        return if (proof != null) issuer.publicSpki?.let { proof.verifiedCommand(it) == command } == true
        else delivery.route == DeliveryRoute.IN_PROCESS
    }
    // Returns true when the recorder accepted the stop request and false when it threw anything
    // but cancellation.
    internal fun requestEmergencyStop(recovery: Boolean = false): Boolean = try {
        if (recovery) recorder.recoveryStop() else recorder.emergencyStop()
        true
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        false
    }

    // Revokes the active permit and requests a stop, recovery stop when asked, while holding the
    // safety lock, so no new permit can be created in between.
    @Suppress("TooGenericExceptionCaught")
    internal fun cancelStartAndStop(recovery: Boolean = false): Boolean {
        safety.impl.lock()
        try {
            activeStart?.revoke()
            return requestEmergencyStop(recovery)
        } finally {
            safety.impl.unlock()
        }
    }

    // Reads the whole journal without the serial mutex.
    suspend fun snapshot(): CameraSnapshot = journal.read()

    // Opens an authorized meeting publish lease and advances; returns true when the lease is still
    // open afterwards.
    suspend fun openMeetingPublish(
        key: MeetingPublishKey,
        expectedBootId: String,
        expectedStopRevision: Long,
        receiver: ReceiverCapabilities,
        durationMs: Long = 30000L,
        authorized: () -> Boolean = { true },
    ): Boolean = serialized {
        // A key closed earlier or a callback answering false returns false without creating a
        // lease; an exception from the callback propagates to the caller.
        if (key in closedMeetingKeys || !authorized()) return@serialized false
        val now = time.now()
        meetingAuthorizations[key] = authorized
        // The lease expires durationMs after now. Example: now 1000 with the default 30000 expires
        // at 31000.
        meetingPublishes[key] = MeetingPublishLease(key, expectedBootId, expectedStopRevision, now.elapsedMs + durationMs, receiver)
        // Advance may end the lease at once, for example when admission is unavailable, and the
        // answer below reflects that.
        advance(now)
        // False when advance removed or ended the lease.
        meetingPublishes[key]?.ended == false
    }

    // Extends an open lease only when its boot and stop revision match those the caller saw.
    suspend fun renewMeetingPublish(
        key: MeetingPublishKey,
        expectedBootId: String,
        expectedStopRevision: Long,
        durationMs: Long = 30000L,
    ): Boolean = serialized {
        val lease = meetingPublishes[key]
        // A missing, ended or mismatched lease is not renewed and nothing advances.
        if (lease == null || lease.ended || lease.cameraBootId != expectedBootId || lease.stopRevisionSeen != expectedStopRevision) {
            return@serialized false
        }
        val now = time.now()
        // The new expiry counts from now, not from the old expiry.
        meetingPublishes[key] = lease.copy(expiresElapsedMs = now.elapsedMs + durationMs)
        advance(now)
        true
    }

    // Closes the key for good, drops its authorization, ends any lease with sharing_ended and
    // advances so the sensor can stop.
    suspend fun closeMeetingPublish(key: MeetingPublishKey) {
        serialized {
            // Added even when no lease exists, which blocks any later open with this key.
            closedMeetingKeys.add(key)
            meetingAuthorizations.remove(key)
            // A missing lease is left missing; an existing one is kept as ended.
            meetingPublishes[key]?.let { meetingPublishes[key] = it.copy(ended = true, reason = "sharing_ended") }
            advance(time.now())
        }
    }

    // Returns the leases that are due and authorized at this instant against the stored camera
    // state.
    suspend fun meetingPublishDemand(): List<MeetingPublishLease> = serialized {
        val now = time.now()
        val state = journal.read(CameraJournalScope.STATE).state
        meetingPublishes.values.filter { meetingDue(it, now, state) }
    }

    // Drops every authorization and ends every open lease with the reason; leases already ended
    // keep their earlier reason.
    internal fun endMeetingPublishes(reason: String) {
        meetingAuthorizations.clear()
        meetingPublishes.replaceAll { _, lease ->
            if (lease.ended) lease else lease.copy(ended = true, reason = reason)
        }
    }

    // Asks admission for each due meeting not yet in the staged membership of the current
    // execution; admitted ones are added, unavailable ones are ended.
    private fun admitMeetingJoins(snapshot: CameraSnapshot, now: CameraInstant, staged: Staged) {
        if (executionAdmission == null) return
        // No policy, or no staged membership for the current execution, means nothing joins.
        var held = staged.membership?.takeIf { it.executionId == snapshot.state.executionId } ?: return
        // Meetings that are due but not yet part of the held execution.
        val joins = meetingPublishes.values.toList().filter { lease ->
            meetingDue(lease, now, snapshot.state) && lease.key !in held.meetings
        }
        // Each request rebuilds the demand view from the same snapshot and is asked against the
        // membership admitted so far.
        for (lease in joins) {
            // The request names only this lease as a meeting member and no capture runs.
            val answer = verdict(
                admissionRequest(
                    demandView(snapshot),
                    snapshot.state,
                    now,
                    CameraExecutionAdmissionOperation.JOIN,
                    held.executionId,
                    held.selection,
                    emptyList(),
                    held.members,
                    admittedPreviews = held.previews,
                    meetingPublishes = listOf(lease.key),
                ),
            )
            when (answer) {
                CameraExecutionAdmissionResult.Admitted -> {
                    // Admitted meetings are added to both the held copy and the staged membership
                    // so the next request sees them.
                    held = held.copy(meetings = held.meetings + lease.key)
                    staged.membership = held
                }
                CameraExecutionAdmissionResult.Warming -> Unit
                is CameraExecutionAdmissionResult.Unavailable ->
                    meetingPublishes[lease.key] = lease.copy(ended = true, reason = answer.reason)
            }
        }
    }
    // Entry point for interval commands: a prepared local stop is validated and admitted first,
    // then non-stop commands must come from the session owner, and the command is handled under
    // the mutex without settling.
    suspend fun handle(
        command: IntervalCommand,
        delivery: AuthenticatedDelivery,
        localStop: PreparedCameraStop?
    ): IntervalCommandResult {
        var issuer: AuthorizedIssuer? = null
        // A local stop is accepted only for the exact StopCamera this coordinator prepared,
        // delivered in-process by the issuer it names.
        if (localStop != null) {
            // Each check refuses non-durably with invalid_local_stop_admission, so nothing is
            // written to the journal.
            if (command !is StopCamera ||
                localStop.owner !== this ||
                localStop.command != command ||
                delivery.route != DeliveryRoute.IN_PROCESS ||
                command.cameraId != cameraId ||
                command.issuerDeviceId != delivery.authenticatedDeviceId
            ) {
                return IntervalCommandResult(CommandDisposition.REFUSED, "invalid_local_stop_admission", 0L, durable = false)
            }
            // Any authorization failure other than cancellation counts as unauthorized.
            issuer = try {
                authorizer.authorizeLocalStop(command, delivery)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // The issuer must also match the delivery's proof, or in-process route when there is
            // no proof.
            if (issuer == null || !proofMatches(command, delivery, issuer)) {
                return IntervalCommandResult(CommandDisposition.REFUSED, "unauthorized", 0L, durable = false)
            }
            // Admission runs under the safety lock so undurableStop, act and the recorder event
            // paths see the change at once.
            val admitted = safety.withLock {
                // Refused as stale when another stop has replaced this one and this one was never
                // admitted.
                if (pendingLocalStop !== localStop && !localStop.admitted) {
                    false
                } else {
                    // Only the pending stop moves to admitted; an already admitted stop passes
                    // without repeating the revoke and stop.
                    if (pendingLocalStop === localStop) {
                        localStop.admitted = true
                        activeStart?.revoke()
                        // The hardware stop is requested at most once per prepared stop; a failed
                        // request leaves the flag false so a later admission can retry it.
                        if (!localStop.hardwareStopRequested) {
                            localStop.hardwareStopRequested = requestEmergencyStop()
                        }
                    }
                    true
                }
            }
            // A stale stop is refused without touching the journal.
            if (!admitted) {
                return IntervalCommandResult(CommandDisposition.REFUSED, "stale_local_stop_admission", 0L, durable = false)
            }
        }
        // The owner encoded in the session id; null for sessions without an owner, which
        // sessionGate refuses with upgrade_required.
        val owner = SessionIds.ownerOf(command.sessionId)
        // Only the owner may issue non-stop commands on an owned session; stops skip this check
        // because the local stop was authorized above.
        if (command !is StopCamera && owner != null && owner != command.issuerDeviceId) {
            return IntervalCommandResult(CommandDisposition.REFUSED, "unauthorized", 0L, durable = false)
        }
        // settle is false here, so declarations owed by the handler's advance are not settled
        // after this call.
        return serialized(false) {
            CameraCoordinatorHandleCommand(Ref.ObjectRef<AuthorizedIssuer?>().also { it.element = issuer }, command, this, delivery, owner, localStop)()
        }
    }

    // Returns null when the command may proceed, or a refusal based on the session's recorded open
    // and close commands.
    internal fun sessionGate(
        before: CameraSnapshot,
        command: IntervalCommand,
        owner: String?
    ): IntervalCommandResult? = when {
        // Stops are never held back by session state.
        command is StopCamera -> null
        // Settings this camera issues for itself on the local settings
        // session are not bound to an interval session.
        command is SetCameraSettings &&
            command.issuerDeviceId == cameraId &&
            command.sessionId == "camera_local_settings" -> null
        // Non-durable, so the same command can succeed once an owner can be read from the session
        // id.
        owner == null -> sessionGateRefused(before, "upgrade_required", false)
        // End and close pass even on a session never opened, so ending is always possible.
        command is EndInterval || command is CloseSession -> null
        else -> {
            var opened = false
            var closed = false
            // Only accepted commands on the same session count toward opened and closed.
            before.commands.values.forEach { record ->
                if (record.command.sessionId == command.sessionId &&
                    record.result.disposition == CommandDisposition.ACCEPTED
                ) {
                    if (record.command is OpenSession) opened = true
                    if (record.command is CloseSession) closed = true
                }
            }
            // A closed session refuses durably even if it was opened; an unopened session refuses
            // non-durably, so it may still open later.
            if (closed) sessionGateRefused(before, "session_closed", true)
            else if (command is OpenSession || opened) null
            else sessionGateRefused(before, "session_not_open", false)
        }
    }

    // Refusals carry the current camera revision without consuming a new one.
    private fun sessionGateRefused(
        before: CameraSnapshot,
        reason: String,
        durable: Boolean
    ) = IntervalCommandResult(
        disposition = CommandDisposition.REFUSED,
        reason = reason,
        cameraRevision = before.state.revision,
        durable = durable
    )

    // Records a durable access_withdrawn refusal for a session command signed by an issuer whose
    // access was withdrawn; null means that rule does not apply and handling continues normally.
    internal suspend fun withdrawnRefusal(
        command: IntervalCommand,
        delivery: AuthenticatedDelivery,
        proof: IntervalIssuerProof,
        owner: String?
    ): IntervalCommandResult? {
        // Only the four session lifecycle commands are considered.
        if (command !is OpenSession && command !is BeginInterval &&
            command !is EndInterval && command !is CloseSession
        ) return null
        // The command must be for this camera, arrive over a network route, come from its issuer,
        // not be issued by this camera, and come from the session owner.
        val signedByAuthenticatedAgent = command.cameraId == cameraId &&
            delivery.route != DeliveryRoute.IN_PROCESS &&
            delivery.authenticatedDeviceId == command.issuerDeviceId &&
            command.issuerDeviceId != cameraId &&
            owner == command.issuerDeviceId
        if (!signedByAuthenticatedAgent) return null
        // An exception or a null issuer means no withdrawal applies.
        val issuer = try {
            authorizer.withdrawnIssuer(command, delivery)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: return null
        // The refusal is recorded only when the proof verifies against the
        // issuer's key to exactly this command.
        val verifiedCommand = proof.verifiedCommand(issuer.publicSpki ?: return null)
        if (verifiedCommand != command) return null
        return try {
            // The update is scoped to this command's key so an earlier record under that key is
            // visible to the lambda.
            journal.update(CameraJournalScope(commandKey = command.key)) { committed ->
                // A record already stored under this key is replayed when it
                // holds the same command and conflicts otherwise.
                committed.commands[command.key]?.let { durable ->
                    return@update if (durable.command == command) {
                        committed to durable.result
                    } else {
                        committed to IntervalCommandResult(
                            CommandDisposition.REFUSED,
                            "command_content_conflict",
                            committed.state.revision
                        )
                    }
                }
                // The refusal uses the current camera revision without raising it.
                val refusal = IntervalCommandResult(
                    CommandDisposition.REFUSED,
                    "access_withdrawn",
                    committed.state.revision
                )
                // The command is stored with its refusal and proof, so a replay of the same
                // command returns this result.
                committed.copy(
                    commands = committed.commands + (command.key to CommandRecord(
                        command, refusal, proof
                    ))
                ) to refusal
            }
        } catch (e: WithdrawalNotConfirmed) {
            // An unconfirmed withdrawal yields no refusal.
            null
        }
    }

    // Handles a preview command under the mutex, with settling.
    suspend fun handlePreview(
        command: PreviewCommand,
        delivery: AuthenticatedDelivery
    ): PreviewOperationResult = serialized {
        handlePreviewOperation(command, this, delivery)
    }

    // Reads a single lease under the mutex; null when no lease has that key.
    suspend fun preview(key: PreviewKey): PreviewLease? = serialized {
        journal.read(CameraJournalScope(previewKey = key)).previews[key]
    }

    // Ends every lease that still needs capture; other leases are kept as they are.
    internal fun endPreviews(
        current: CameraSnapshot,
        state: PreviewLeaseState,
        at: CameraInstant,
        reason: String
    ): Map<PreviewKey, PreviewLease> = current.previews.mapValues { (_, lease) ->
        if (lease.needsCapture) lease.end(state, at, reason) else lease
    }

    // Leases that no longer need capture are kept; a lease from another boot stops with
    // process_restart; a lease no longer due expires with lease_expired.
    internal fun expirePreviews(current: CameraSnapshot, at: CameraInstant): CameraSnapshot =
        current.copy(previews = current.previews.mapValues { (_, value) ->
            if (!value.needsCapture) value
            else if (value.cameraBootId != at.bootId) {
                value.end(PreviewLeaseState.STOPPED, at, "process_restart")
            } else if (!value.due(at)) {
                value.end(PreviewLeaseState.EXPIRED, at, "lease_expired")
            } else value
        })

    // Fails only the named leases that still need capture; other leases are kept.
    private fun failPreviews(
        current: CameraSnapshot,
        keys: Collection<PreviewKey>,
        at: CameraInstant,
        reason: String
    ) = current.copy(
        previews = current.previews.mapValues { (key, lease) ->
            if (key in keys && lease.needsCapture) {
                lease.end(PreviewLeaseState.FAILED, at, reason)
            } else {
                lease
            }
        }
    )

    // Periodic step: loads settings if needed, settles pending starts, then advances with the same
    // instant.
    suspend fun tick(): Unit =
        serialized {
            ensureSettings()
            val now = time.now()
            try {
                // A failure while settling is swallowed, apart from cancellation, so the tick
                // still advances.
                settlePendingStarts(now)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failed settle must not keep the tick from advancing.
            }
            advance(now)
        }

    // Asks admission for each due preview not yet in the staged membership of the current
    // execution; admitted ones join, unavailable ones fail.
    private fun admitPreviewJoins(
        snapshot: CameraSnapshot,
        now: CameraInstant,
        staged: Staged
    ): CameraSnapshot {
        var next = snapshot
        // Due leases are chosen from the starting snapshot before the loop changes anything.
        val due = snapshot.previews.values.filter { lease -> lease.due(now) }
        if (executionAdmission == null) return next
        // No staged membership, or one for another execution, means nothing joins.
        var membership = staged.membership ?: return next
        if (membership.executionId != snapshot.state.executionId) return next
        for (lease in due.filter { it.key !in membership.previews }) {
            // Each request rebuilds the demand view from the latest snapshot, so a preview failed
            // earlier in the loop no longer counts.
            when (
                val verdict = verdict(
                    admissionRequest(
                        view = demandView(next),
                        state = next.state,
                        now = now,
                        operation = CameraExecutionAdmissionOperation.JOIN,
                        requestExecutionId = membership.executionId,
                        capture = membership.selection,
                        captureRuns = emptyList(),
                        admittedRuns = membership.members,
                        previews = listOf(lease.key),
                        admittedPreviews = membership.previews
                    )
                )
            ) {
                CameraExecutionAdmissionResult.Admitted -> {
                    membership = membership.copy(previews = membership.previews + lease.key)
                    staged.membership = membership
                }
                CameraExecutionAdmissionResult.Warming -> Unit
                is CameraExecutionAdmissionResult.Unavailable ->
                    next = failPreviews(next, listOf(lease.key), now, verdict.reason)
            }
        }
        return next
    }

    // Runs issuerWithdrawn2 for the peer and epoch under the mutex.
    suspend fun issuerWithdrawn(peer: String, epoch: Long): Unit =
        serialized { issuerWithdrawn2(peer, epoch) }

    // Expires intervals whose pending-time deadline passed, then refuses begins still waiting on
    // time whose interval has left the pending and accepted states.
    internal suspend fun settlePendingStarts(now: CameraInstant) {
        // An interval is expired when its pending expiry due time exists and now has reached it.
        val expiredPending: (CameraSnapshot) -> List<IntervalExecution> = { snapshot ->
            snapshot.intervals.values.filter { execution ->
                val dueAt = execution.pendingExpiryDueAt(now)
                dueAt != null && now.elapsedMs >= dueAt
            }
        }
        // A read first avoids an update when nothing has expired; the update re-checks on the
        // stored snapshot.
        if (expiredPending(journal.read(CameraJournalScope.ACTIVE)).isNotEmpty()) {
            journal.update(CameraJournalScope.ACTIVE) { snapshot ->
                val expired = expiredPending(snapshot)
                if (expired.isEmpty()) return@update snapshot to Unit
                var next = snapshot
                expired.forEach { execution ->
                    val revision = next.state.revision + 1
                    // An interval with no expiry time on this boot is re-stamped as pending from
                    // now on this boot rather than expired; otherwise it expires with
                    // MAX_DURATION.
                    val updated = if (execution.pendingExpiresAtMs(now.bootId) == null) {
                        execution.copy(
                            revision = revision,
                            pendingBootId = now.bootId,
                            pendingSinceMs = now.elapsedMs
                        )
                    } else {
                        execution.copy(
                            status = IntervalStatus.EXPIRED,
                            endReason = IntervalEndReason.MAX_DURATION,
                            revision = revision
                        )
                    }
                    // Each expired interval takes its own revision. Example: two expired intervals
                    // at revision r get r+1 and r+2.
                    next = withInterval(next, updated, revision)
                }
                next to Unit
            }
        }
        // Begin commands still pending time, read once for this pass.
        val pending = journal.read(CameraJournalScope.PENDING_TIME)
            .commands
            .values
            .filter { record ->
                record.command is BeginInterval &&
                    record.result.disposition == CommandDisposition.PENDING_TIME
            }
        // Starts still waiting for a time mapping whose interval has left the pending states are refused.
        pending.forEach { record ->
            val begin = record.command as BeginInterval
            // The scope names both the interval and the command so the update can see both
            // records.
            val scope = CameraJournalScope(begin.plan.key, begin.key)
            // Checked on a read first, then again inside the update, so only still-pending begins
            // on closed intervals are refused.
            if (journal.read(scope).intervals[begin.plan.key]?.status !in
                setOf(IntervalStatus.PENDING_TIME, IntervalStatus.ACCEPTED)
            ) {
                // Inside the update, a command that left PENDING_TIME or an interval that is back
                // to pending or accepted leaves the snapshot unchanged.
                journal.update(scope) { snapshot ->
                val current = snapshot.commands[begin.key] ?: return@update snapshot to Unit
                if (current.result.disposition != CommandDisposition.PENDING_TIME) {
                    return@update snapshot to Unit
                }
                val existing = snapshot.intervals[begin.plan.key]
                if (existing?.status in setOf(IntervalStatus.PENDING_TIME, IntervalStatus.ACCEPTED)) {
                    return@update snapshot to Unit
                }
                // Example: an EXPIRED interval gives time_mapping_timeout, an INTERRUPTED one
                // camera_stopped, and any other status or a missing interval gives
                // interval_closed.
                val reason = when (existing?.status) {
                    IntervalStatus.EXPIRED -> "time_mapping_timeout"
                    IntervalStatus.INTERRUPTED -> "camera_stopped"
                    else -> "interval_closed"
                }
                val revision = snapshot.state.revision + 1
                snapshot.copy(
                    state = snapshot.state.copy(revision = revision),
                    commands = snapshot.commands + (
                        begin.key to current.copy(
                            result = IntervalCommandResult(
                                CommandDisposition.REFUSED,
                                reason,
                                revision,
                                existing?.revision
                            )
                        )
                    )
                ) to Unit
                }
            }
        }
    }

  // Loads settings if needed and reconciles time under the mutex, with settling.
  suspend fun reconcileTime() = serialized {
    ensureSettings()
    reconcileTimeLocked(time.now())
  }

  // Same as reconcileTime.
  suspend fun retryPendingTime() = reconcileTime()

  /**
   * Reruns begin commands that wait on time, re-maps accepted intervals onto the
   * current boot, resolves pending early-end boundaries and then advances.
   */
  internal suspend fun reconcileTimeLocked(instant: CameraInstant) {
    (journal.read(CameraJournalScope.PENDING_TIME).let { snapshot ->
      snapshot.commands.values.mapNotNull { it.command as? BeginInterval }
        .filter { snapshot.commands[it.key]?.result?.disposition == CommandDisposition.PENDING_TIME }
        .forEach { command ->
          val scope = CameraJournalScope(command.plan.key, command.key)
          // The update answers true only when the rerun begin is accepted; that begin is then
          // reported to onBeginAccepted after the mutex is released.
          if (
            journal.update(scope) { current ->
              val result = current.commands[command.key] ?: return@update current to false
              if (result.result.disposition != CommandDisposition.PENDING_TIME) {
                return@update current to false
              }
              // begin sees the stored PENDING_TIME interval and either maps it, keeps it pending,
              // or refuses it.
              val (next, response) = begin(current, command, instant)
              next.copy(
                commands = next.commands +
                  (command.key to result.copy(result = response)),
              ) to (response.disposition == CommandDisposition.ACCEPTED)
            }
          ) firstAccepted += command
        }
    })
    // Accepted intervals mapped to another boot are re-mapped onto the current one.
    journal.read(CameraJournalScope.ACTIVE).intervals.values
      .filter { interval ->
        interval.status == IntervalStatus.ACCEPTED && interval.mappedBootId != instant.bootId
      }
      .forEach { active ->
        val scope = CameraJournalScope(active.key)
        journal.update(scope) { current ->
          val interval = current.intervals[active.key] ?: return@update current to Unit
          if (interval.status != IntervalStatus.ACCEPTED || interval.mappedBootId == instant.bootId) {
            return@update current to Unit
          }
          // Both planned boundaries are mapped through the rider's clock onto the current boot.
          val start = mapper.map(
            interval.plan.riderDeviceId,
            interval.plan.plannedStart,
            instant.bootId,
          )
          val end = mapper.map(
            interval.plan.riderDeviceId,
            interval.plan.plannedEnd,
            instant.bootId,
          )
          // When either boundary cannot be mapped, the interval is flagged once; later passes find
          // the flag and leave the revision alone.
          if (start == null || end == null) {
            // Already flagged: nothing changes, so repeated passes do not raise revisions.
            if (interval.timeMappingPending) return@update current to Unit
            val revision = current.state.revision + 1
            return@update withInterval(current,
              interval.copy(
                timeMappingPending = true,
                revision = revision,
              ),
              revision,
            ) to Unit
          }
          // An early end, when the plan has one, must map too.
          val earlyEnd = interval.plan.earlyEnd?.let {
            mapper.map(interval.plan.riderDeviceId, it, instant.bootId)
          }
          // An early end that cannot be mapped leaves the interval as stored for a later pass.
          if (interval.plan.earlyEnd != null && earlyEnd == null) return@update current to Unit
          // The old window is kept only when all five of its fields are known.
          val previous = if (
            interval.mappedBootId != null && interval.plannedStartMs != null &&
            interval.plannedEndMs != null && interval.desiredEndMs != null &&
            interval.boundaryUncertaintyMs != null
          ) {
            CameraWindow(
              interval.mappedBootId,
              interval.plannedStartMs,
              interval.plannedEndMs,
              interval.desiredEndMs,
              interval.boundaryUncertaintyMs,
            )
          } else null
          // At most two prior windows are kept. Example: two stored plus the old one make three,
          // so the last two are kept and coverageOverflow becomes true.
          val windows = interval.priorMappedWindows + listOfNotNull(previous)
          val revision = current.state.revision + 1
          // The desired end is the earlier of the planned end and the early end, and the
          // uncertainty is the largest of the three. Example: start ±40, end ±60, early ±90 gives
          // 90. An interval whose start is still undecided is marked as having a missing start.
          val next = interval.copy(
            mappedBootId = instant.bootId,
            plannedStartMs = start.elapsedMs,
            plannedEndMs = end.elapsedMs,
            desiredEndMs = minOf(end.elapsedMs, earlyEnd?.elapsedMs ?: end.elapsedMs),
            boundaryUncertaintyMs = maxOf(
              start.uncertaintyMs,
              end.uncertaintyMs,
              earlyEnd?.uncertaintyMs ?: 0L,
            ),
            timeMappingPending = false,
            hasMissingStart = interval.hasMissingStart || interval.startUndecided(),
            priorMappedWindows = windows.takeLast(2),
            coverageOverflow = interval.coverageOverflow || windows.size > 2,
            revision = revision,
          )
          withInterval(current, next, revision) to Unit
        }
      }
    // Intervals whose early-end boundary is still pending are retried against the boot they are
    // mapped to.
    journal.read(CameraJournalScope.PENDING_BOUNDARIES).intervals.values
      .filter { interval -> interval.boundaryPending && interval.plan.earlyEnd != null }
      .forEach { active ->
        journal.update(CameraJournalScope(active.key)) { current ->
          val interval = current.intervals[active.key] ?: return@update current to Unit
          if (!interval.boundaryPending || interval.plan.earlyEnd == null) {
            return@update current to Unit
          }
          // An interval with no mapped boot falls back to the current boot.
          val boot = interval.mappedBootId ?: instant.bootId
          val mapped = mapper.map(interval.plan.riderDeviceId, interval.plan.earlyEnd, boot)
            ?: return@update current to Unit
          val revision = current.state.revision + 1
          // The desired end only moves earlier. Example: mapped early end 12000, planned end
          // 15000, desired 14000 gives 12000; the uncertainty becomes the larger of the stored and
          // mapped values.
          withInterval(current,
            interval.copy(
              desiredEndMs = minOf(
                mapped.elapsedMs,
                interval.plannedEndMs ?: mapped.elapsedMs,
                interval.desiredEndMs ?: mapped.elapsedMs,
              ),
              boundaryUncertaintyMs = maxOf(
                interval.boundaryUncertaintyMs ?: 0L,
                mapped.uncertaintyMs,
              ),
              boundaryPending = false,
              revision = revision,
            ),
            revision,
          ) to Unit
        }
      }
    // Advances once after all three phases, with the instant taken at the start.
    advance(instant)
  }

    // Binds a capture output group to the single interval served by a starting execution; returns
    // false when the execution is not the current one or not in START_REQUESTED.
    suspend fun bindOutputGroup(group: CaptureOutputGroup): Boolean = serialized {
        journal.update(CameraJournalScope.ACTIVE) { before ->
            if (
                before.state.executionId != group.domainExecutionId ||
                before.state.phase != SensorPhase.START_REQUESTED
            ) {
                return@update before to false
            }
            // The members are the accepted intervals served by the group's execution.
            val members = before.intervals.values.filter {
                it.status == IntervalStatus.ACCEPTED &&
                    it.servedByExecution(group.domainExecutionId)
            }
            // Any require failure throws IllegalArgumentException from inside the update.
            require(members.size == 1)
            val member = members.single()
            // The group's member must use the screen_camera source, belong to this camera, and
            // either have no group yet or already have this same group.
            require(member.plan.captureSource == "screen_camera")
            require(member.cameraId == cameraId)
            require(group.sources.all { it.cameraId == cameraId })
            require(member.outputGroup == null || member.outputGroup == group)
            // The member's join time for the execution, or the group's timeline origin when the
            // member has none.
            val memberSince = member.memberSince(group.domainExecutionId) ?: group.timelineOriginElapsedMs
            val nextRevision = before.state.revision + 1L
            // The ties are replaced by one entry per group source execution, all sharing the same
            // since time, so the two lists stay the same length.
            val next = member.copy(
                revision = nextRevision,
                outputGroup = group,
                unreconciledExecutions = group.sources.map { it.executionId },
                unreconciledSinceMs = group.sources.map { memberSince },
            )
            before.copy(
                state = before.state.copy(revision = nextRevision),
                intervals = before.intervals + (member.key to next),
            ) to true
        }
    }
    // Applies a recorder event for the current execution inside one journal update, then commits
    // any retirement and staged membership, handles a microphone fallback, and advances.
    suspend fun onRecorderEvent(event: RecorderEvent) = serialized {
        val now = time.now()
        val stagedMembership = Staged()
        // Holds the start permit to revoke after commit when a microphone failure at start is
        // retried without audio.
        var fallback: RecorderStartPermit? = null
        // Cleared before the update so no stale value is committed.
        retiring = null
        journal.update(CameraJournalScope.ACTIVE) { snapshot ->
            stagedMembership.reset()
            // Cleared each time the lambda runs, so only the last run's decision is acted on after
            // commit.
            fallback = null
            retiring = null
            val previous = snapshot.state
            // Events for any execution other than the stored one are ignored.
            if (event.executionId != previous.executionId) return@update snapshot to Unit
            when (event) {
                is RecorderEvent.ValidFrame -> {
                    // Frames are ignored once the stop is undurable or the matching start was invalidated.
                    if (undurableStop || safety.withLock {
                            // A frame from a start whose permit has been revoked is not recorded.
                            activeStart?.let {
                                it.executionId == event.executionId && !it.isValid
                            } == true
                        }
                    ) return@update snapshot to Unit
                    // Frames count only while the sensor is starting or recording.
                    if (previous.phase !in
                        setOf(
                            SensorPhase.START_REQUESTED,
                            SensorPhase.RECORDING,
                        )
                    ) {
                        return@update snapshot to Unit
                    }
                    // A frame from another boot is ignored.
                    if (event.cameraBootId != now.bootId) return@update snapshot to Unit
                    // Candidates are accepted intervals on this boot with both planned times that
                    // this execution serves.
                    val candidateBeforeAdmission = snapshot.intervals.values.filter {
                        it.status == IntervalStatus.ACCEPTED &&
                            it.mappedBootId == now.bootId &&
                            it.plannedStartMs != null &&
                            it.plannedEndMs != null &&
                            it.servedByExecution(event.executionId)
                    }
                    // The frame's time on the bookkeeping clock, derived by the event from now.
                    val frameElapsed = event.bookkeepingElapsedMs(now.elapsedMs)
                    // The stream open time; null means no stream opened with this frame and
                    // segments are kept as stored.
                    val opened = event.streamOpenedElapsedMs
                    // Without a policy every candidate is recorded; with one, only candidates in
                    // the staged membership after admitting joins.
                    val candidateBeforeGate =
                        if (executionAdmission == null) {
                            candidateBeforeAdmission
                        } else {
                            admitJoins(
                                snapshot,
                                now,
                                candidateBeforeAdmission,
                                stagedMembership,
                            )
                            // A local stop admitted during admission makes the frame ignored, and
                            // staged changes are dropped.
                            if (undurableStop) {
                                stagedMembership.reset()
                                return@update snapshot to Unit
                            }
                            // Admission may have coincided with a revoked start; re-check
                            // before the candidate set can reach a gate or the journal.
                            if (safety.withLock {
                                    activeStart?.let {
                                        it.executionId == event.executionId && !it.isValid
                                    } == true
                                }
                            ) {
                                stagedMembership.reset()
                                return@update snapshot to Unit
                            }
                            // Only candidates in the staged membership after the join admissions
                            // are recorded.
                            candidateBeforeAdmission.filter { interval ->
                                interval.key in (stagedMembership.membership?.members ?: emptySet())
                            }
                        }
                    // Unstarted candidates are offered to the start gate; the refused ones map to
                    // the gate's reason.
                    val firstValidMissedStart =
                        if (startGate == null) {
                            mapOf()
                        } else {
                            candidateBeforeGate
                                .filter {
                                    it.firstValidFrameMs == null &&
                                        it.segments.isEmpty()
                                }
                                .mapNotNull { interval ->
                                    gateRefusal(interval)?.let { interval.key to it }
                                }
                                .toMap()
                        }
                    // Gate-refused candidates are left out of frame recording and revoked below.
                    val candidates =
                        candidateBeforeGate.filterNot {
                            it.key in firstValidMissedStart
                        }
                    // Previews due now and bound to this execution are considered for going live.
                    val previewsConsidered = snapshot.previews.values.filter {
                        it.due(now) && it.executionId == event.executionId
                    }
                    // Opening leases refused by the preview gate map to the gate's reason.
                    val previewStartRefused = if (previewStartGate == null) {
                        mapOf()
                    } else {
                        previewsConsidered
                            .filter { it.state == PreviewLeaseState.OPENING }
                            .mapNotNull { lease -> previewGateRefusal(lease)?.let { lease.key to it } }
                            .toMap()
                    }
                    // Considered leases that the gate did not refuse become or stay LIVE on this
                    // stream.
                    val coveredPreviews =
                        previewsConsidered.filterNot { it.key in previewStartRefused }
                    // A covered lease changes unless it is already LIVE on this frame's stream.
                    val previewTransition =
                        coveredPreviews.any {
                            !(
                                it.streamId == event.streamId &&
                                    it.state == PreviewLeaseState.LIVE
                            )
                        }
                    // Intervals getting their first frame, or not yet served by this newly opened
                    // stream.
                    val newlyCompletedExact = candidates.filter {
                        it.firstValidFrameMs == null ||
                            (opened != null && it.unservedBy(event.streamId))
                    }
                    // Intervals whose planned start falls at or before this frame for the first
                    // time.
                    val newlyCrossedPlanned =
                        candidates.filter {
                            it.crossesStart(frameElapsed)
                        }
                            .map { it.key }
                            .toHashSet()
                    // With nothing changed, a recording frame is persisted at most every five seconds.
                    if (previous.phase == SensorPhase.RECORDING &&
                        newlyCompletedExact.isEmpty() &&
                        newlyCrossedPlanned.isEmpty() &&
                        !previewTransition &&
                        firstValidMissedStart.isEmpty() &&
                        previewStartRefused.isEmpty() &&
                        frameElapsed - (previous.lastValidFrameMs ?: 0L) < 5_000L
                    ) return@update snapshot to Unit
                    // Reaching this point with a prior frame at 10000 means something changed or
                    // this frame is at 15000 or later; a frame at 14000 with nothing new returned
                    // above.
                    val next =
                        previous.copy(
                            revision = previous.revision + 1,
                            phase = SensorPhase.RECORDING,
                            sensorBootId = event.cameraBootId,
                            lastValidFrameMs = frameElapsed,
                        )
                    // Covered leases become LIVE and record this frame's stream.
                    val updated =
                        coveredPreviews.associate { lease ->
                            lease.key to lease.copy(
                                state = PreviewLeaseState.LIVE,
                                streamId = event.streamId,
                            )
                        }
                    // Refused leases stop with the gate's reason.
                    val refusedPreviews = previewsConsidered.filter {
                        it.key in previewStartRefused
                    }.associate {
                        it.key to it.end(
                            PreviewLeaseState.STOPPED,
                            now,
                            previewStartRefused.getValue(it.key),
                        )
                    }
                    // Previews merge with later maps winning, so refusals override any LIVE entry
                    // for the same key.
                    var output = snapshot.copy(state = next, previews = snapshot.previews + updated + refusedPreviews)
                    // Each recorded interval takes this frame's time and the new state revision.
                    candidates.forEach { interval ->
                        val ownedSegments =
                            if (opened == null) {
                                interval.segments
                            } else {
                                // With a new stream, the interval's segments are recomputed from
                                // its participation start on this stream.
                                interval.servedBy(
                                    streamId = event.streamId,
                                    executionId = event.recorderExecutionId,
                                    bootId = event.cameraBootId,
                                    fromElapsedMs = interval.participationStart(
                                        event.recorderExecutionId,
                                        event.cameraBootId,
                                        opened,
                                    ),
                                )
                            }
                        // The recorder execution is dropped from the ties only when a segment
                        // owned by it now exists.
                        val (ties, starts) =
                            interval.tiesWithout { recording ->
                                recording == event.recorderExecutionId &&
                                    ownedSegments.any { it.executionId == recording }
                            }
                        // The first frame time is set once. Example: plannedStart 10000 with
                        // uncertainty 500, a first frame at 10600 marks a missing start; at 10400
                        // it does not.
                        output =
                            output.copy(
                                intervals =
                                    output.intervals +
                                        (
                                            interval.key to
                                                interval.copy(
                                                    firstValidFrameMs = interval.firstValidFrameMs ?: frameElapsed,
                                                    lastValidFrameMs = frameElapsed,
                                                    hasMissingStart =
                                                        interval.hasMissingStart ||
                                                            (interval.firstValidFrameMs == null && frameElapsed > checkedAdd(interval.plannedStartMs!!, interval.boundaryUncertaintyMs ?: 0L)),
                                                    segments = ownedSegments,
                                                    unreconciledExecutions = ties,
                                                    unreconciledSinceMs = starts,
                                                    revision = next.revision,
                                                )
                                            ),
                            )
                    }
                    // Intervals refused by the start gate are revoked in the same update.
                    var terminal = output
                    // Gate-refused candidates fail in the same update and drop this execution from
                    // their ties.
                    if (firstValidMissedStart.isNotEmpty()) {
                        terminal = revokeUnstarted(
                            terminal,
                            firstValidMissedStart,
                            event.executionId,
                        )
                    }
                    return@update terminal to Unit
                }
                is RecorderEvent.Stopped -> {
                    // Stops are only meaningful while stopping, starting or recording.
                    if (previous.phase !in
                        setOf(
                            SensorPhase.STOP_REQUESTED,
                            SensorPhase.START_REQUESTED,
                            SensorPhase.RECORDING,
                        )
                    ) return@update snapshot to Unit
                    // A start still owed retirement is revoked and withdrawn instead of failed.
                    if (owesRetirement(previous)) {
                        // The permit of this execution is revoked under the safety lock before the
                        // withdrawal is written.
                        safety.withLock {
                            activeStart?.takeIf { it.executionId == event.executionId }?.revoke()
                        }
                        return@update withdrawnStart(snapshot, event.executionId) to Unit
                    }
                    // A stop is expected when one was requested or a local stop was admitted.
                    val expected =
                        previous.phase == SensorPhase.STOP_REQUESTED ||
                            undurableStop
                    // An unexpected stop marks the sensor FAILED with unexpected_sensor_stop.
                    val phase = if (expected) SensorPhase.IDLE else SensorPhase.FAILED
                    val updated =
                        previous.copy(
                            revision = previous.revision + 1,
                            phase = phase,
                            failure = if (expected) null else "unexpected_sensor_stop",
                        )
                    // Meeting leases end only on an unexpected stop.
                    if (!expected) endMeetingPublishes("unexpected_sensor_stop")
                    // An unexpected stop fails every accepted interval and every preview that
                    // needs capture.
                    snapshot.copy(
                        state = updated,
                        intervals = if (expected) snapshot.intervals else failActive(snapshot, updated.revision),
                        previews =
                            if (expected) {
                                snapshot.previews
                            } else {
                                endPreviews(
                                    snapshot,
                                    PreviewLeaseState.FAILED,
                                    now,
                                    "unexpected_sensor_stop",
                                )
                            },
                    ) to Unit
                }
                is RecorderEvent.Failed -> {
                    // A failure while idle, already failed or recovering changes nothing.
                    if (previous.phase in
                        setOf(
                            SensorPhase.IDLE,
                            SensorPhase.FAILED,
                            SensorPhase.RECOVERING,
                        )
                    ) return@update snapshot to Unit
                    // A start still owed retirement is revoked and withdrawn instead of failed.
                    if (owesRetirement(previous)) {
                        safety.withLock {
                            activeStart?.takeIf { it.executionId == event.executionId }?.revoke()
                        }
                        return@update withdrawnStart(snapshot, event.executionId) to Unit
                    }
                    // The state revision this failure writes.
                    val next = previous.revision + 1
                    // The permit of the failing execution, if it is still the active one.
                    val converged =
                        safety.withLock {
                            activeStart?.takeIf {
                                it.executionId == event.executionId
                            }
                        }
                    // A microphone failure at start stops the sensor so the start can be retried without audio.
                    val microphoneRetry =
                        previous.phase == SensorPhase.START_REQUESTED &&
                            microphoneFailedAtStart(event.reason) &&
                            !undurableStop &&
                            converged?.let { it.isValid && it.selection.plan.audioEnabled } == true
                    // The state moves to STOP_REQUESTED without failing intervals, so a later
                    // advance can start again once the sensor is idle, with audio left off.
                    if (microphoneRetry) {
                        fallback = converged
                        return@update snapshot.copy(
                            state = previous.copy(revision = next, phase = SensorPhase.STOP_REQUESTED),
                        ) to Unit
                    }
                    // Any other failure ends meetings, fails accepted intervals and previews, and
                    // stores a failure token built from the event reason, with capture_failed as
                    // the fallback.
                    endMeetingPublishes("capture_failed")
                    snapshot.copy(
                        state =
                            previous.copy(
                                revision = next,
                                phase = SensorPhase.FAILED,
                                failure = FailureToken.of(event.reason, "capture_failed"),
                            ),
                        intervals = failActive(snapshot, next),
                        previews =
                            endPreviews(
                                snapshot,
                                PreviewLeaseState.FAILED,
                                now,
                                "capture_failed",
                            ),
                    ) to Unit
                }
            }
        }
        // The retirement is committed only after the update has returned.
        retiring?.let(::retiredCommitted)
        // The staged membership left by the join admissions becomes the committed one, even when
        // the update changed nothing.
        stagedMembership.keep()
        // Revoke the failed start and remember that the next start runs without the microphone.
        fallback?.let {
            // The failed start's permit is revoked under the safety lock.
            safety.withLock {
                it.revoke()
            }
            // Audio stays off for following starts until a start is acted on or the sensor idles
            // with nothing owed.
            withoutMicrophoneAfter = it.executionId
            // Diagnostics failures are swallowed.
            try {
                diagnostics(
                    "microphone_fallback",
                    mapOf(
                        "executionId" to it.executionId,
                        "reason" to (event as RecorderEvent.Failed).reason,
                    ),
                )
            } catch (e: Exception) {
                // Diagnostics must not interrupt the fallback.
            }
        }
        // Advances with the event's instant so the next start or stop follows at once.
        advance(now)
    }
    // Reasons that mark a microphone failure at start: the three exact values and any
    // audio_start_failed: prefix.
    private fun microphoneFailedAtStart(reason: String): Boolean =
        reason == "microphone_unavailable" ||
            reason == "audio_not_captured" ||
            reason == "audio_start_failed" ||
            reason.startsWith("audio_start_failed:")

    // Decides a begin: refuses stale or conflicting plans, replays an accepted one, keeps an
    // unmappable one pending, and otherwise stores the mapped interval as ACCEPTED or, past its
    // window, as EXPIRED.
    internal fun begin(
        before: CameraSnapshot,
        command: BeginInterval,
        now: CameraInstant,
    ): Pair<CameraSnapshot, IntervalCommandResult> {
        val plan = command.plan
        // The plan must carry a revision for this camera, or !! throws NullPointerException.
        // Example: stop fence 7 and seen revision 6 is refused as stale.
        if ((plan.cameraRevisionSeen[cameraId]!!) < before.state.stopFenceRevision) {
            return refused(before, "stale_camera_revision")
        }
        // An existing record of this plan decides between replay, conflict and retry.
        val existing = before.intervals[plan.key]
        if (existing != null) {
            // Different frozen content under the same key is a conflict.
            if (!existing.plan.sameFrozenContent(plan)) return refused(before, "plan_content_conflict")
            // Only a pending-time record is retried; an accepted one is replayed without a new
            // revision, and any other status is closed.
            if (existing.status != IntervalStatus.PENDING_TIME) {
                return if (existing.status == IntervalStatus.ACCEPTED) {
                    before to IntervalCommandResult(CommandDisposition.ACCEPTED, cameraRevision = before.state.revision, intervalRevision = existing.revision)
                } else {
                    refused(before, "interval_closed")
                }
            }
        }
        // Both boundaries are mapped onto the current boot.
        val startMapping = mapper.map(plan.riderDeviceId, plan.plannedStart, now.bootId)
        val endMapping = mapper.map(plan.riderDeviceId, plan.plannedEnd, now.bootId)
        // Either boundary unmappable keeps or creates a pending-time interval.
        if (startMapping == null || endMapping == null) {
            // Already pending: the answer is repeated without a new revision.
            if (existing != null) return before to IntervalCommandResult(CommandDisposition.PENDING_TIME, "clock_mapping_unavailable", cameraRevision = before.state.revision, intervalRevision = existing.revision)
            val revision = before.state.revision + 1
            // A new pending interval remembers the boot and time at which pending began, which
            // pending expiry counts from.
            val execution = IntervalExecution(
                plan.key, cameraId, plan, plan.revision, null, null, null, null, null,
                status = IntervalStatus.PENDING_TIME,
                revision = revision,
                pendingBootId = now.bootId,
                pendingSinceMs = now.elapsedMs,
            )
            return withInterval(before, execution, revision) to IntervalCommandResult(CommandDisposition.PENDING_TIME, "clock_mapping_unavailable", cameraRevision = revision, intervalRevision = revision)
        }

        // The uncertainty is the larger of the two boundary uncertainties.
        val uncertainty = maxOf(startMapping.uncertaintyMs, endMapping.uncertaintyMs)
        val revision = before.state.revision + 1
        // Example: end 20000 with uncertainty 300 gives 20300; a begin at 20300 or later is stored
        // as EXPIRED and refused.
        val maxEnd = checkedAdd(endMapping.elapsedMs, uncertainty)
        val expired = now.elapsedMs >= maxEnd
        // A start is missing when the sensor is not recording and now is past start plus
        // uncertainty.
        val execution = IntervalExecution(
            key = plan.key,
            cameraId = cameraId,
            plan = plan,
            acceptedPlanRevision = plan.revision,
            mappedBootId = now.bootId,
            plannedStartMs = startMapping.elapsedMs,
            plannedEndMs = endMapping.elapsedMs,
            desiredEndMs = endMapping.elapsedMs,
            boundaryUncertaintyMs = uncertainty,
            status = if (expired) IntervalStatus.EXPIRED else IntervalStatus.ACCEPTED,
            endReason = if (expired) IntervalEndReason.MAX_DURATION else null,
            hasMissingStart = before.state.phase != SensorPhase.RECORDING && now.elapsedMs > checkedAdd(startMapping.elapsedMs, uncertainty),
            revision = revision,
        )
        // Even an expired interval is stored, so a repeated begin is answered as closed.
        val next = withInterval(before, execution, revision)
        return next to IntervalCommandResult(if (expired) CommandDisposition.REFUSED else CommandDisposition.ACCEPTED, if (expired) "window_expired" else null, cameraRevision = revision, intervalRevision = revision)
    }

    // Decides an end: refuses conflicts and stale revisions, replays the same revision, records a
    // cancelled tombstone when no begin exists, and otherwise narrows the desired end without ever
    // extending it.
    internal fun end(
        before: CameraSnapshot,
        command: EndInterval,
        now: CameraInstant,
    ): Pair<CameraSnapshot, IntervalCommandResult> {
        val plan = command.plan
        val existing = before.intervals[plan.key]
        // The frozen plan content must match the stored plan.
        if (existing != null && !existing.plan.sameFrozenContent(plan)) return refused(before, "plan_content_conflict")
        // A plan revision below the accepted one is stale.
        if (existing != null && plan.revision < existing.acceptedPlanRevision) return refused(before, "stale_plan_revision")
        // The same revision replays only for an identical plan; any other difference is a
        // conflict.
        if (existing != null && plan.revision == existing.acceptedPlanRevision) {
            return if (existing.plan == plan) {
                before to IntervalCommandResult(CommandDisposition.ACCEPTED, cameraRevision = before.state.revision, intervalRevision = existing.revision)
            } else {
                refused(before, "plan_revision_conflict")
            }
        }
        // The stored mapping's boot is used, falling back to the current boot.
        val bootId = existing?.mappedBootId ?: now.bootId
        // The plan must carry an early end, or !! throws NullPointerException.
        val earlyMapping = mapper.map(plan.riderDeviceId, plan.earlyEnd!!, bootId)
        val endMapping = mapper.map(plan.riderDeviceId, plan.plannedEnd, bootId)
        // The desired end is the earlier of both mappings, or null when either cannot be mapped.
        val desired = if (earlyMapping != null && endMapping != null) minOf(earlyMapping.elapsedMs, endMapping.elapsedMs) else null
        // Without a prior begin, a CANCELLED record is stored so a later begin for this plan is
        // answered as closed.
        if (existing == null) {
            // An end without a prior begin leaves a cancelled tombstone so a later begin is refused.
            val revision = before.state.revision + 1
            val tombstone = IntervalExecution(
                key = plan.key,
                cameraId = cameraId,
                plan = plan,
                acceptedPlanRevision = plan.revision,
                mappedBootId = bootId,
                plannedStartMs = null,
                plannedEndMs = endMapping?.elapsedMs,
                desiredEndMs = desired,
                boundaryUncertaintyMs = earlyMapping?.uncertaintyMs,
                status = IntervalStatus.CANCELLED,
                endReason = IntervalEndReason.RIDER_END,
                boundaryPending = desired == null,
                revision = revision,
            )
            return withInterval(before, tombstone, revision) to IntervalCommandResult(CommandDisposition.ACCEPTED, cameraRevision = revision, intervalRevision = revision)
        }
        // An end that would extend the desired end is refused. Example: stored 14000, new 15000 is
        // refused.
        if (desired != null && existing.desiredEndMs != null && desired > existing.desiredEndMs) return refused(before, "end_would_extend")
        val revision = before.state.revision + 1
        // Cancelled, interrupted and failed intervals keep their status; others become ENDED.
        // Interrupted and failed keep their end reason; others take RIDER_END.
        val updated = existing.copy(
            plan = plan,
            acceptedPlanRevision = plan.revision,
            desiredEndMs = desired ?: existing.desiredEndMs,
            boundaryUncertaintyMs = maxOf(existing.boundaryUncertaintyMs ?: 0L, earlyMapping?.uncertaintyMs ?: 0L),
            status = if (existing.status in setOf(IntervalStatus.CANCELLED, IntervalStatus.INTERRUPTED, IntervalStatus.FAILED)) existing.status else IntervalStatus.ENDED,
            endReason = if (existing.status == IntervalStatus.INTERRUPTED || existing.status == IntervalStatus.FAILED) existing.endReason else IntervalEndReason.RIDER_END,
            boundaryPending = desired == null,
            revision = revision,
            pendingBootId = null,
            pendingSinceMs = null,
        )
        return withInterval(before, updated, revision) to IntervalCommandResult(CommandDisposition.ACCEPTED, cameraRevision = revision, intervalRevision = revision)
    }

    // Interrupts every accepted or pending interval, raises the stop fence to the new revision so
    // older begins are refused, and stops previews that need capture.
    internal fun stop(before: CameraSnapshot, now: CameraInstant): Pair<CameraSnapshot, IntervalCommandResult> {
        val revision = before.state.revision + 1
        // Each interrupted interval clears its pending markers.
        val intervals = before.intervals.mapValues { (_, interval) ->
            if (interval.status == IntervalStatus.ACCEPTED || interval.status == IntervalStatus.PENDING_TIME) {
                // Elapsed time is comparable only within the mapped boot, so other boots keep
                // their desired end.
                val sameBoot = interval.mappedBootId == now.bootId
                interval.copy(
                    status = IntervalStatus.INTERRUPTED,
                    endReason = IntervalEndReason.CAMERA_STOP,
                    desiredEndMs = if (sameBoot) minOf(now.elapsedMs, interval.desiredEndMs ?: now.elapsedMs) else interval.desiredEndMs,
                    revision = revision,
                    pendingBootId = null,
                    pendingSinceMs = null,
                )
            } else interval
        }
        // Older begins see a camera revision below this fence and are refused as stale.
        val state = before.state.copy(
            revision = revision,
            stopFenceRevision = revision,
        )
        // Previews that still need capture stop with camera_stop.
        val leases = endPreviews(before, PreviewLeaseState.STOPPED, now, "camera_stop")
        val next = before.copy(state = state, intervals = intervals, previews = leases)
        return next to IntervalCommandResult(CommandDisposition.ACCEPTED, cameraRevision = revision)
    }

    // The refusal carries the current revision without raising it.
    internal fun refused(before: CameraSnapshot, reason: String): Pair<CameraSnapshot, IntervalCommandResult> =
        before to IntervalCommandResult(CommandDisposition.REFUSED, reason, cameraRevision = before.state.revision)

    // Stores the interval and sets the state to the given revision.
    private fun withInterval(snapshot: CameraSnapshot, interval: IntervalExecution, revision: Long): CameraSnapshot =
        snapshot.copy(state = snapshot.state.copy(revision = revision), intervals = snapshot.intervals + (interval.key to interval))

    // Fails only accepted intervals, with CAPTURE_FAILURE and the given revision.
    private fun failActive(before: CameraSnapshot, revision: Long): Map<RunKey, IntervalExecution> =
        before.intervals.mapValues { (_, interval) ->
            if (interval.status == IntervalStatus.ACCEPTED) {
                interval.copy(status = IntervalStatus.FAILED, endReason = IntervalEndReason.CAPTURE_FAILURE, revision = revision)
            } else {
                interval
            }
        }
  // Runs one decide and act pass, then a second only when the first withdrew or retired a start.
  internal suspend fun advance(now: CameraInstant) {
    val staged = Staged()
    // Cleared so only this pass can request the extra pass.
    withdrawnDuringPass = false
    // While settling, decide returns no Declarations action.
    val action = decide(now, staged, settling)
    // Owed sessions accumulate until the end of the serialized block.
    if (action is DriverAction.Declarations) owedDeclarations = owedDeclarations + action.sessions
    // Authorizations for ended or missing leases are pruned even when act throws.
    try { act(action, staged) }
    finally { meetingAuthorizations.keys.removeAll { k -> meetingPublishes[k]?.ended != false } }
    // A pass that left a state still owing retirement is followed by one more pass in the same advance.
    if (!withdrawnDuringPass) return
    // The second pass runs once; a second withdrawal does not start a third.
    withdrawnDuringPass = false
    val again = Staged()
    val next = decide(now, again, settling)
    if (next is DriverAction.Declarations) owedDeclarations = owedDeclarations + next.sessions
    try { act(next, again) }
    finally { meetingAuthorizations.keys.removeAll { k -> meetingPublishes[k]?.ended != false } }
  }

  // Runs the decision inside a journal update and, with a start gate, commits retirements, clears
  // open demand, and flags an extra pass.
  private suspend fun decide(now: CameraInstant, staged: Staged, loaded: Boolean): DriverAction? {
    // The decision runs inside the journal update; what it observes there is handed back through these refs.
    val observed = Ref.ObjectRef<OpenDemand?>(); val closed = Ref.BooleanRef(); val withdrawn = Ref.ObjectRef<CameraState?>()
    // The pure decide runs on each stored snapshot.
    val pass: (CameraSnapshot) -> Pair<CameraSnapshot, DriverAction?> = { snap -> decide(staged, observed, closed, now, loaded, snap) }
    retiring = null
    // retiring is cleared each time the lambda runs; the state the lambda returns is kept for the
    // retirement check.
    val action = journal.update(CameraJournalScope.ACTIVE) { stored -> retiring = null; pass(stored).also { withdrawn.element = it.first.state } }
    // Without a start gate there is no retirement or open demand to manage.
    if (startGate == null) return action
    // Committed only after the update has returned.
    retiring?.let(::retiredCommitted)
    // The open demand is cleared only when it is still the same record and not withdrawn, so a
    // withdrawal recorded meanwhile survives.
    if (closed.element) { observed.element?.takeIf { !it.withdrawn }?.let { openDemand.compareAndSet(it, null) } }
    // A state that still owes retirement asks the caller for another pass.
    if (withdrawn.element?.let(::owesRetirement) == true) withdrawnDuringPass = true
    return action
  }

    /**
     * Works out, for the stored snapshot, the next snapshot and the action to hand to the
     * driver. When no execution is opening, [observed] receives the current open demand
     * and [clear] is raised.
     */
    private fun decide(
        staged: Staged,
        observed: Ref.ObjectRef<OpenDemand?>,
        clear: Ref.BooleanRef,
        now: CameraInstant,
        loaded: Boolean,
        stored: CameraSnapshot,
    ): Pair<CameraSnapshot, DriverAction?> {
        // The staged membership and the outputs start fresh each time the lambda runs.
        staged.reset()
        observed.element = null
        clear.element = false
        // A state owing retirement is withdrawn first and every later step works from that result.
        val immediate = if (owesRetirement(stored.state)) {
            // Revoke the pending recorder start of the execution being retired.
            safety.impl.lock()
            try {
                val start = activeStart
                if (start != null && start.executionId == stored.state.executionId) start.revoke()
            } finally {
                safety.impl.unlock()
            }
            withdrawnStart(stored, stored.state.executionId)
        } else {
            stored
        }
        // Expires stale previews on a separate copy; the loop below reads the intervals of
        // immediate.
        val expired = expirePreviews(immediate, now)
        // Meeting leases no longer due end with sharing_expired.
        meetingPublishes.replaceAll { key, lease -> decideLease(immediate, key, lease, now) }
        var next = expired
        // Example: desired end 20000 with uncertainty 300 at now 20300 expires; an interval that
        // never got a frame is marked as missing its start.
        for (interval in immediate.intervals.values) {
            // An accepted interval on this boot expires once its end plus the boundary
            // uncertainty has passed.
            if (interval.status == IntervalStatus.ACCEPTED &&
                interval.mappedBootId == now.bootId &&
                interval.desiredEndMs != null &&
                interval.boundaryUncertaintyMs != null &&
                now.elapsedMs >= checkedAdd(interval.desiredEndMs, interval.boundaryUncertaintyMs)
            ) {
                // Each expiry takes its own revision.
                val revision = next.state.revision + 1L
                val closed = interval.copy(
                    status = IntervalStatus.EXPIRED,
                    endReason = IntervalEndReason.MAX_DURATION,
                    hasMissingStart = interval.hasMissingStart || interval.firstValidFrameMs == null,
                    revision = revision,
                )
                next = withInterval(next, closed, revision)
            }
        }
        // Kept before recovery restarts are applied; start admission and its failure paths use it.
        val waiting = next
        // A pending recovery restart whose demand window is open is retried while the
        // sensor is idle; after two attempts the interval fails instead.
        for (interval in next.intervals.values.toList()) {
            // Recovery is retried only while idle, for accepted intervals flagged for restart and
            // mapped to this boot with known ends.
            if (next.state.phase != SensorPhase.IDLE ||
                interval.status != IntervalStatus.ACCEPTED ||
                !interval.recoveryRestartPending ||
                interval.mappedBootId != now.bootId ||
                interval.desiredEndMs == null ||
                interval.boundaryUncertaintyMs == null
            ) {
                continue
            }
            // The restart waits until the demand window opens and gives up once end plus
            // uncertainty passes.
            val opensAt = interval.demandOpensAtMs()
            val adoptable = opensAt != null &&
                now.elapsedMs >= opensAt &&
                now.elapsedMs < checkedAdd(interval.desiredEndMs, interval.boundaryUncertaintyMs)
            if (!adoptable) continue
            val revision = next.state.revision + 1L
            // Example: attempts 0 becomes 1, 1 becomes 2, and a third qualifying pass at 2 fails
            // the interval.
            val recovered = if (interval.recoveryAttempts >= 2) {
                interval.copy(
                    status = IntervalStatus.FAILED,
                    endReason = IntervalEndReason.CAPTURE_FAILURE,
                    recoveryRestartPending = false,
                    revision = revision,
                )
            } else {
                interval.copy(
                    recoveryAttempts = interval.recoveryAttempts + 1,
                    recoveryRestartPending = false,
                    revision = revision,
                )
            }
            next = withInterval(next, recovered, revision)
        }
        // Intervals that can execute now.
        var due = next.intervals.values.filter { canExecute(it, now) }
        // While starts are closed, only intervals already under way in the current
        // execution stay due.
        if (startsClosed) {
            due = due.filter { it.firstValidFrameMs != null || next.state.executionId in it.unreconciledExecutions }
        }
        // Intervals that have produced nothing yet are offered to the start gate; the
        // refused ones are revoked and dropped from the due list.
        if (startGate != null) {
            // Unstarted due intervals are offered to the start gate.
            val gated = due.filter { it.firstValidFrameMs == null && it.segments.isEmpty() }
            val refused = gated.mapNotNull { interval -> gateRefusal(interval)?.let { interval.key to it } }.toMap()
            // When the gate refuses some, they are revoked and removed from due.
            if (refused.isNotEmpty()) {
                // Only a starting or recording execution is named in the revocation.
                val executionId = next.state.executionId
                val openingStart = next.state.phase == SensorPhase.START_REQUESTED ||
                    next.state.phase == SensorPhase.RECORDING
                // A null execution id revokes without touching ties.
                next = revokeUnstarted(next, refused, executionId.takeIf { openingStart })
                due = due.filter { it.key !in refused }
            }
        }
        // Due opening previews the preview gate refuses are stopped.
        var obligationNext = refusePreviews(next, now) { it.due(now) }
        // Nothing is owed and the sensor is idle: the microphone hold-off is dropped.
        if (due.isEmpty() &&
            obligationNext.previews.values.all { !it.due(now) } &&
            meetingPublishes.values.all { !meetingDue(it, now, obligationNext.state) } &&
            obligationNext.state.phase == SensorPhase.IDLE
        ) {
            withoutMicrophoneAfter = null
        }
        // Sessions without known receiver capabilities must be declared before anything
        // is admitted.
        if (executionAdmission != null) {
            // Due intervals whose session has no entry in receivers, including a null one.
            val unknown = due.mapNotNull { it.key.sessionId.takeIf { id -> id !in receivers } }.toHashSet()
            if (unknown.isNotEmpty()) {
                // Returns immediate, dropping this pass's expirations, recovery steps and
                // refusals; while settling no action is returned, otherwise the sessions are
                // declared.
                return immediate to if (loaded) null else DriverAction.Declarations(unknown)
            }
        }
        var snapshot = obligationNext

        // The state as it stood before stop or start decisions.
        val stateNow = snapshot.state
        // A starting or recording execution admits the due work as joins.
        if (stateNow.phase == SensorPhase.START_REQUESTED || stateNow.phase == SensorPhase.RECORDING) {
            // Joins are admitted only when starts are open; refused ones fail and leave due.
            if (!startsClosed) {
                // Each join admission adds to the staged membership.
                val refused = admitJoins(snapshot, now, due, staged)
                snapshot = admitPreviewJoins(snapshot, now, staged)
                admitMeetingJoins(snapshot, now, staged)
                if (refused.isNotEmpty()) {
                    snapshot = failFor(snapshot, refused)
                    due = due.filter { it.key !in refused }
                }
            }
        }
        // The membership after admissions, used below for members and selection.
        val membership = staged.membership
        // Used only when a policy is configured and it belongs to the current execution.
        val execution = membership?.takeIf { executionAdmission != null && it.executionId == stateNow.executionId }
        val previewDue = snapshot.previews.values.filter { it.due(now) }
        val previewAdmitted = staged.membership
            ?.takeIf { it.executionId == stateNow.executionId }?.previews ?: emptySet()
        val meetingsDue = meetingPublishes.values.filter { meetingDue(it, now, stateNow) }
        val meetingAdmitted = staged.membership
            ?.takeIf { it.executionId == stateNow.executionId }?.meetings ?: emptySet()
        // Running means starting or recording.
        val run = stateNow.phase == SensorPhase.START_REQUESTED ||
            stateNow.phase == SensorPhase.RECORDING
        // While running under admission, only work that is a member of the execution
        // keeps the sensor wanted.
        val wantsSensor = (if (run && execution != null) {
            due.any { it.key in execution.members }
        } else {
            due.isNotEmpty()
        }) || previewDue.any { !run || executionAdmission == null || it.key in previewAdmitted } ||
            meetingsDue.any { !run || executionAdmission == null || it.key in meetingAdmitted }
        // Running with nothing that wants the sensor: request a stop.
        val effect: DriverAction? = if (!wantsSensor && run) {
            val revision = snapshot.state.revision + 1
            snapshot = snapshot.copy(
                state = snapshot.state.copy(
                    phase = SensorPhase.STOP_REQUESTED,
                    revision = revision,
                ),
            )
            DriverAction.Stop(stateNow.executionId)
        } else if (wantsSensor && stateNow.phase == SensorPhase.IDLE && !startsClosed && !undurableStop && settings != null) {
            // A new start requires an idle sensor, open starts, no admitted local stop, and loaded
            // settings.
            val executionId = stateNow.executionId + 1L
            // Under a policy the selection is chosen now from the due receivers; otherwise act
            // selects.
            val selection = executionAdmission?.let {
                select(
                    (due.map { receivers[it.key.sessionId] } +
                        previewDue.map { it.receiver } +
                        meetingsDue.map { it.receiver }).filterNotNull(),
                )
            }
            // The verdict is asked against waiting, the snapshot before recovery restarts.
            if (executionAdmission != null) {
                // The admission verdict is asked against the snapshot as it stood before
                // recovery restarts were applied.
                val answer = verdict(
                    admissionRequest(
                        view = demandView(waiting),
                        state = waiting.state,
                        now = now,
                        operation = CameraExecutionAdmissionOperation.START,
                        requestExecutionId = executionId,
                        capture = selection,
                        captureRuns = due.map { it.key },
                        admittedRuns = emptyList(),
                        previews = previewDue.map { it.key },
                        meetingPublishes = meetingsDue.map { it.key },
                    ),
                )
                when (answer) {
                    // A local stop admitted meanwhile cancels the start with no action.
                    CameraExecutionAdmissionResult.Admitted -> if (undurableStop) return waiting to null
                    // Warming: no change is stored beyond waiting, and a later pass asks again.
                    CameraExecutionAdmissionResult.Warming -> return waiting to null
                    is CameraExecutionAdmissionResult.Unavailable -> {
                        // Unavailable ends due meetings and fails due intervals and previews with
                        // the reason.
                        for (lease in meetingsDue) {
                            meetingPublishes[lease.key] = lease.copy(ended = true, reason = answer.reason)
                        }
                        // Failures are applied to waiting, so gate revocations and preview
                        // refusals of this pass are not stored.
                        val failed = failFor(waiting, due.associate { it.key to answer.reason })
                        return failPreviews(failed, previewDue.map { it.key }, now, answer.reason) to null
                    }
                }
            }
            // The start sets the new execution id and boot and clears any failure.
            snapshot = snapshot.copy(
                state = stateNow.copy(
                    revision = stateNow.revision + 1,
                    phase = SensorPhase.START_REQUESTED,
                    executionId = executionId,
                    sensorBootId = now.bootId,
                    failure = null,
                ),
            )
            // The action carries the members, previews and meetings that act will authorize.
            DriverAction.Start(
                executionId = executionId,
                selection = selection,
                members = due.map { it.key }.toHashSet(),
                previews = previewDue.map { it.key }.toHashSet(),
                meetings = meetingsDue.map { it.key }.toHashSet(),
            )
        } else {
            null
        }
        // The execution and members the sensor is serving after this turn, if any.
        val serving = if (effect is DriverAction.Start) {
            effect.executionId to effect.members
        } else if (effect == null && run && execution != null) {
            stateNow.executionId to execution.members
        } else if (effect == null && run && executionAdmission == null) {
            stateNow.executionId to due.map { key -> key.key }.toHashSet()
        } else {
            null
        }
        // Served due intervals are marked as awaiting the serving execution from now.
        if (serving != null) {
            var servingNext = snapshot
            for (interval in due) {
                val current = servingNext.intervals.getValue(interval.key)
                // An unchanged interval from awaiting is skipped without a new revision.
                val awaited = current.takeIf { it.key in serving.second }
                    ?.awaiting(serving.first, now.elapsedMs)
                    ?.takeIf { it !== current } ?: continue
                val revision = servingNext.state.revision + 1
                servingNext = withInterval(servingNext,
                    awaited.copy(revision = revision),
                    revision,
                )
            }
            snapshot = servingNext
        }
        // Previews bound to the serving execution.
        val previewMembers = when {
            effect is DriverAction.Start -> effect.previews
            effect == null && run && executionAdmission == null -> previewDue.map { it.key }.toHashSet()
            effect == null && run -> previewAdmitted
            else -> emptySet()
        }
        // Served previews that are due are bound to the serving execution and take its
        // audio setting.
        if (previewMembers.isNotEmpty()) {
            // New starts own their previews; otherwise the running execution does.
            val owner = if (effect is DriverAction.Start) effect.executionId else stateNow.executionId
            // The preview audio follows the serving selection.
            val selection = if (effect is DriverAction.Start) effect.selection else staged.membership?.selection
            val servingNext = snapshot
            snapshot = servingNext.copy(
                previews = servingNext.previews.mapValues { (key, lease) ->
                    if (key in previewMembers && lease.due(now)) {
                        lease.copy(
                            executionId = owner,
                            audioEnabled = selection?.plan?.audioEnabled,
                        )
                    } else {
                        lease
                    }
                },
            )
        }
        // With a start gate, retirement and open demand are handled last.
        if (startGate != null) {
            // A state that still owes retirement retires now with no action.
            if (owesRetirement(immediate.state)) {
                return decideRetire(staged, immediate, immediate.state.executionId)
            }
            // The execution that is opening, if any.
            val executionId = when {
                effect is DriverAction.Start -> effect.executionId
                effect == null && snapshot.state.phase == SensorPhase.START_REQUESTED -> snapshot.state.executionId
                else -> null
            }
            // No opening execution: the current open demand is handed back to be cleared.
            if (executionId == null) {
                // No execution is opening: hand the current open demand back to be cleared.
                observed.element = openDemand.get()
                clear.element = true
            } else if (!publishOpenDemand(snapshot, executionId, now, effect is DriverAction.Start)) {
                // The withdrawn open demand retires this execution instead of acting.
                return decideRetire(staged, immediate, executionId)
            }
        }

        // Stored snapshot and the action to carry out.
        return snapshot to effect
    }
    // Ends a lease that is still open but no longer due.
    private fun decideLease(
        before: CameraSnapshot,
        key: MeetingPublishKey,
        lease: MeetingPublishLease,
        now: CameraInstant
    ): MeetingPublishLease =
        if (lease.ended || meetingDue(lease, now, before.state)) lease
        else lease.copy(ended = true, reason = "sharing_expired")

    // Drops staged changes, requests another pass, revokes the execution's permit, and returns the
    // withdrawn snapshot with no action.
    private fun decideRetire(
        staged: Staged,
        before: CameraSnapshot,
        executionId: Long
    ): Pair<CameraSnapshot, DriverAction?> {
        // Staged membership is dropped, since the execution is being retired.
        staged.reset()
        withdrawnDuringPass = true
        safety.impl.lock()
        try {
            activeStart?.let {
                if (it.executionId == executionId) it.revoke()
            }
        } finally {
            safety.impl.unlock()
        }
        return withdrawnStart(before, executionId) to null
    }

    // Commits the staged membership and carries out the action.
    private suspend fun act(action: DriverAction?, staged: Staged) {
        // Committed before acting so failures still leave it set.
        staged.keep()
        when (action) {
            is DriverAction.Start -> {
                // Nothing is authorized when there are no members or previews and no meeting is
                // authorized.
                fun nothingAuthorized() =
                    action.members.isEmpty() && action.previews.isEmpty() &&
                        action.meetings.none(::meetingAuthorized)
                // An unsent meeting-only start is cancelled and the sensor returns to IDLE.
                if (nothingAuthorized()) {
                    cancelUnsentMeetingStart(action)
                    return
                }
                // Without admission the selection is made here.
                val selection = action.selection ?: select()
                // No plan: the failure is recorded and the members drop this execution from their
                // ties.
                if (selection == null) {
                    recordDriverFailure(
                        action.executionId,
                        IllegalStateException("capture_plan_unavailable")
                    )
                    forgetExecution(action.executionId, action.members)
                    return
                }
                // The permit's fence exists only when a start gate is configured.
                val fence = if (startGate == null) null else openFence(action.executionId)
                safety.impl.lock()
                val permit = try {
                    // An admitted local stop or an unauthorized start creates no permit.
                    if (pendingLocalStop?.admitted == true || nothingAuthorized()) {
                        null
                    } else {
                        RecorderStartPermit(
                            action.executionId,
                            selection,
                            fence
                        ).also { activeStart = it }
                    }
                } finally {
                    safety.impl.unlock()
                }
                // Without a permit, meeting-only starts are cancelled; otherwise members forget
                // the execution.
                if (permit == null) {
                    if (nothingAuthorized()) cancelUnsentMeetingStart(action)
                    else forgetExecution(action.executionId, action.members)
                }
                // The microphone fallback applies only to this one start.
                withoutMicrophoneAfter = null
                // A permit that is not authorized is revoked and its start withdrawn.
                if (permit != null && !permit.authorized) {
                    safety.impl.lock()
                    try {
                        permit.revoke()
                    } finally {
                        safety.impl.unlock()
                    }
                    withdrawStart(action.executionId)
                    return
                }
                // With a permit, the membership is committed and the recorder is asked to start.
                if (permit != null) {
                    if (executionAdmission != null) {
                        // Membership is set only under a policy.
                        executionMembership = ExecutionMembership(
                            action.executionId,
                            selection,
                            action.members,
                            action.previews,
                            action.meetings
                        )
                    }
                    // A failing start request is recorded as a driver failure.
                    try {
                        recorder.requestStart(action.executionId, permit)
                    } catch (failure: CancellationException) {
                        throw failure
                    } catch (failure: Exception) {
                        recordDriverFailure(action.executionId, failure)
                    }
                }
            }

            is DriverAction.Stop -> {
                // The execution's permit is revoked before the stop request.
                safety.impl.lock()
                try {
                    activeStart?.let {
                        if (it.executionId == action.executionId) it.revoke()
                    }
                } finally {
                    safety.impl.unlock()
                }
                // A failing stop request falls back to an emergency stop and records the failure.
                try {
                    recorder.requestStop(action.executionId)
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    // Revokes the permit and requests an emergency stop under the safety lock.
                    cancelStartAndStop()
                    recordDriverFailure(action.executionId, failure)
                }
            }

            is DriverAction.Declarations, null -> Unit
        }
    }

    // Ends the start's meeting leases with sharing_authorization_expired and returns the sensor to
    // IDLE if it is still starting this execution.
    private suspend fun cancelUnsentMeetingStart(action: DriverAction.Start) {
        action.meetings.forEach {
            meetingAuthorizations.remove(it)
            meetingPublishes[it] = (meetingPublishes[it] ?: return@forEach).copy(
                ended = true,
                reason = "sharing_authorization_expired"
            )
        }
        // Only a state still in START_REQUESTED for this execution is reverted.
        journal.update(CameraJournalScope.STATE) {
            if (
                it.state.executionId == action.executionId &&
                it.state.phase == SensorPhase.START_REQUESTED
            ) {
                it.copy(
                    state = it.state.copy(
                        revision = it.state.revision + 1,
                        phase = SensorPhase.IDLE,
                    )
                ) to Unit
            } else {
                it to Unit
            }
        }
    }
    // Each member drops the execution from its ties in its own update.
    private suspend fun forgetExecution(executionId: Long, members: Set<RunKey>) {
        members.forEach { key ->
            journal.update(CameraJournalScope(runKey = key)) { before ->
                val interval = before.intervals[key]
                // Missing intervals or those without the tie are left alone.
                if (interval == null || executionId !in interval.unreconciledExecutions) {
                    before to Unit
                } else {
                    val revision = before.state.revision + 1
                    // Ties and start times are filtered together so they stay aligned.
                    val (tieRequests, pendingStarts) = interval.tiesWithout { it == executionId }
                    withInterval(
                        before,
                        interval.copy(
                            unreconciledExecutions = tieRequests,
                            unreconciledSinceMs = pendingStarts,
                            revision = revision,
                        ),
                        revision,
                    ) to Unit
                }
            }
        }
    }

    // Logs the failure, revokes the permit, and fails the execution if it is still current.
    private suspend fun recordDriverFailure(executionId: Long, error: Exception) {
        try {
            diagnostics("recorder_request_failed", mapOf("executionId" to executionId, "error" to (error.message ?: error::class.simpleName)))
        } catch (diagnosticBug: Exception) {
            // Diagnostic failures are ignored.
        }
        // The permit is revoked only for this execution.
        safety.withLock {
            activeStart?.takeIf { it.executionId == executionId }?.revoke()
        }
        // An execution no longer current changes nothing.
        journal.update(CameraJournalScope.ACTIVE) { before ->
            if (before.state.executionId != executionId) before to Unit else {
                // Meeting leases end inside the update lambda, before the snapshot is stored.
                endMeetingPublishes("recorder_request_failed")
                val revision = before.state.revision + 1
                before.copy(
                    state = before.state.copy(phase = SensorPhase.FAILED,
                        failure = FailureToken.of(error.message, "recorder_request_failed"), revision = revision),
                    intervals = failActive(before, revision),
                    previews = endPreviews(before, PreviewLeaseState.FAILED, time.now(), "recorder_request_failed"),
                ) to Unit
            }
        }
    }

    // Demand scoped for admission, with counts kept even when incomplete.
    internal class DemandView(
        val demand: List<CameraExecutionDemand>,
        val previews: List<CameraPreviewDemand>,
        val intervals: Int,
        val riders: Int,
        val complete: Boolean,
        val meetings: List<MeetingPublishLease>,
    )

    // The single action a decide pass hands to act.
    private sealed interface DriverAction {
        /**
         * Sessions to declare before admission can proceed.
         */
        data class Declarations(
            val sessions: Set<String>,
        ) : DriverAction

        /**
         * A start with its selection and authorized members.
         */
        data class Start(
            val executionId: Long,
            val selection: CaptureSelection?,
            val members: Set<RunKey>,
            val previews: Set<PreviewKey>,
            val meetings: Set<MeetingPublishKey>,
        ) : DriverAction

        /**
         * A stop for the named execution.
         */
        data class Stop(val executionId: Long) : DriverAction
    }
    /**
     * The retained membership of the executing capture: which runs are members,
     * which previews ride its holder, and which meetings widen its publish.
     */
    internal data class ExecutionMembership(
        val executionId: Long,
        val selection: CaptureSelection,
        val members: Set<RunKey>,
        val previews: Set<PreviewKey> = emptySet(),
        val meetings: Set<MeetingPublishKey> = emptySet(),
    )

    /**
     * The demand observed while an execution was open. `withdrawn` marks a record
     * whose owner was withdrawn while the execution was still open.
     * `gatedPreviews` keeps the preview-lane withdrawal set, separate from the
     * gated runs.
     */
    private class OpenDemand(
        val executionId: Long,
        val gated: List<IntervalExecution>,
        val other: Boolean,
        val withdrawn: Boolean = false,
        val gatedPreviews: List<PreviewLease> = emptyList(),
    )

}
