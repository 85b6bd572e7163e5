package video.pose.core.interval

import java.util.concurrent.CancellationException
import video.pose.core.media.ReceiverCapabilities
import video.pose.core.util.Ids
import video.pose.core.util.Lock

class CameraCoordinator(
    internal val cameraId: String,
    internal val time: CameraTimeSource,
    internal val recorder: CameraRecorderDriver,
    private val planner: StreamPlanner = StreamPlanner(),
    internal val executionAdmission: CameraExecutionAdmission? = null,
    private val microphonePermitted: () -> Boolean = { true },
    private val startGate: ((IntervalExecution) -> String?)? = null,
    initialState: CameraState = CameraMachine.initial(cameraId),
    initialTransitionHistory: Map<String, IssuedCommandRecord> = emptyMap(),
    initialIssuerNonces: Map<String, CameraSourceNonceRecord> = emptyMap(),
    initialRoomRevision: Long? = null,
) {
    // A negative room revision is rejected before the journal is built.
    internal val journal = CameraJournal(this.cameraId, initialState, initialTransitionHistory, initialIssuerNonces, initialRoomRevision.also { revision -> require(revision == null || revision >= 0) })
    internal val safety = Lock()
    private var withoutMicrophoneAfter: Long? = null
    internal var settings: CameraSettings? = null
    internal var settingsUnreadable = false
    internal var activeStart: RecorderStartPermit? = null
    internal var pendingLocalStop: PreparedCameraStop? = null

    internal val meetingPublishes = LinkedHashMap<MeetingPublishKey, MeetingPublishLease>()
    internal val meetingAuthorizations = HashMap<MeetingPublishKey, () -> Boolean>()
    internal val closedMeetingKeys = HashSet<MeetingPublishKey>()
    private val receivers = HashMap<String, ReceiverCapabilities>()
    private inner class Staged {
        var membership: ExecutionMembership? = null
        fun reset() {
            membership = executionMembership
        }
    }

    val startGated: Boolean
        get() = startGate != null

    internal fun forgetSettings() {
        settings = null
        settingsUnreadable = false
    }

    suspend fun loadSettings(): Boolean = serialized {
        forgetSettings()
        ensureSettings()
        settings != null
    }

    suspend fun currentSettings(): CameraSettings? = serialized { settings }

    fun localSettings(audioEnabled: Boolean): SetCameraSettings {
        return SetCameraSettings("cmd_${Ids.uuid()}", cameraId, cameraId, "camera_local_settings", audioEnabled)
    }

    internal fun select(receivers: List<ReceiverCapabilities> = emptyList()): CaptureSelection? {
        val current = settings ?: return null
        // Audio needs the planner's request, no recorded microphone loss, and both permission
        // checks; an exception from either check counts as no audio, while cancellation still
        // propagates.
        val audio = planner.audioRequested(current) &&
            withoutMicrophoneAfter == null &&
            try {
                microphonePermitted() && (executionAdmission?.microphoneAvailable() ?: true)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                false
            }
        val plan = try {
            planner.planFor(current, receivers, audio)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            null
        } ?: return null
        // A plan whose audio choice differs from the one decided above is discarded, so a denied
        // microphone never yields a plan that records audio.
        return plan.takeIf { it.audioEnabled == audio }?.let { CaptureSelection(current, it) }
    }

    fun prepareLocalStop(sessionId: String, cameraRevisionSeen: Long): PreparedCameraStop {
        safety.impl.lock()
        try {
            require(sessionId.isNotBlank() && cameraRevisionSeen >= 0)
            // An already admitted stop is returned again, so repeated calls keep one command id; a
            // stop not yet admitted is replaced by a fresh one.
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
        val proof = delivery.issuerProof
        return if (proof != null) issuer.publicSpki?.let { proof.verifiedCommand(it) == command } == true
        else delivery.route == DeliveryRoute.IN_PROCESS
    }
    // A failed stop request is reported as false instead of thrown; cancellation is never
    // swallowed.
    private fun requestEmergencyStop(recovery: Boolean = false): Boolean = try {
        if (recovery) recorder.recoveryStop() else recorder.emergencyStop()
        true
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        false
    }

    @Suppress("TooGenericExceptionCaught")
    internal fun cancelStartAndStop(recovery: Boolean = false): Boolean {
        safety.impl.lock()
        try {
            // The start permit is revoked before the recorder is told to stop, both under the
            // lock.
            activeStart?.revoke()
            return requestEmergencyStop(recovery)
        } finally {
            safety.impl.unlock()
        }
    }

    suspend fun snapshot(): CameraSnapshot = journal.read()

    suspend fun openMeetingPublish(
        key: MeetingPublishKey,
        expectedBootId: String,
        expectedStopRevision: Long,
        receiver: ReceiverCapabilities,
        durationMs: Long = 30000L,
        authorized: () -> Boolean = { true },
    ): Boolean = serialized {
        // A closed key can never be reopened, and authorization is checked before anything is
        // stored.
        if (key in closedMeetingKeys || !authorized()) return@serialized false
        val now = time.now()
        meetingAuthorizations[key] = authorized
        // Expiry is elapsed time plus duration, e.g. 1000 + 30000 = 31000 ms.
        meetingPublishes[key] = MeetingPublishLease(key, expectedBootId, expectedStopRevision, now.elapsedMs + durationMs, receiver)
        advance(now)
        // advance may already end the new lease, so success means it is still live afterwards.
        meetingPublishes[key]?.ended == false
    }

    suspend fun renewMeetingPublish(
        key: MeetingPublishKey,
        expectedBootId: String,
        expectedStopRevision: Long,
        durationMs: Long = 30000L,
    ): Boolean = serialized {
        val lease = meetingPublishes[key]
        // Renewal needs a live lease with the same boot id and stop revision; an ended lease is
        // never revived.
        if (lease == null || lease.ended || lease.bootId != expectedBootId || lease.stopRevision != expectedStopRevision) {
            return@serialized false
        }
        val now = time.now()
        meetingPublishes[key] = lease.copy(expiresAtMs = now.elapsedMs + durationMs)
        advance(now)
        true
    }

    suspend fun closeMeetingPublish(key: MeetingPublishKey) {
        serialized {
            closedMeetingKeys.add(key)
            meetingAuthorizations.remove(key)
            // The lease is kept but marked ended rather than removed.
            meetingPublishes[key]?.let { meetingPublishes[key] = it.copy(ended = true, endReason = "sharing_ended") }
            advance(time.now())
        }
    }

    suspend fun meetingPublishDemand(): List<MeetingPublishLease> = serialized {
        val now = time.now()
        val state = journal.read(CameraJournalScope.STATE).state
        meetingPublishes.values.filter { meetingDue(it, now, state) }
    }

    internal fun endMeetingPublishes(reason: String) {
        meetingAuthorizations.clear()
        // Leases already ended keep their original end reason.
        meetingPublishes.replaceAll { _, lease ->
            if (lease.ended) lease else lease.copy(ended = true, endReason = reason)
        }
    }

    private fun admitMeetingJoins(snapshot: CameraSnapshot, now: CameraInstant, staged: Staged) {
        if (executionAdmission == null) return
        // Joins only happen when the staged membership belongs to the execution in the current
        // state.
        var held = staged.membership?.takeIf { it.executionId == snapshot.state.executionId } ?: return
        // Meetings that are due but not yet part of the held execution.
        val joins = meetingPublishes.values.toList().filter { lease ->
            meetingDue(lease, now, snapshot.state) && lease.key !in held.meetings
        }
        for (lease in joins) {
            // Each due lease is asked about on its own, so one refusal leaves the other joins
            // unaffected.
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
                    previews = held.previews,
                    meetings = listOf(lease.key),
                ),
            )
            when (answer) {
                CameraExecutionAdmissionResult.Admitted -> {
                    // The held membership grows as joins are admitted, so later requests carry
                    // every meeting admitted so far.
                    held = held.copy(meetings = held.meetings + lease.key)
                    staged.membership = held
                }
                // A warming answer leaves the lease untouched, so it is still due and unjoined on
                // a later pass.
                CameraExecutionAdmissionResult.Warming -> Unit
                is CameraExecutionAdmissionResult.Unavailable ->
                    meetingPublishes[lease.key] = lease.copy(ended = true, endReason = answer.reason)
            }
        }
    }
}
