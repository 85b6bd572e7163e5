package video.pose.core.interval

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.core.media.ReceiverCapabilities

class CameraCoordinator(
    internal val cameraId: String,
    internal val time: CameraTimeSource,
    internal val journal: CameraJournal,
    internal var settings: CameraSettings,
) {
    private val serial = Mutex()

    private var owedDeclarations = setOf<String>()

    // Receiver capabilities opened for each session, keyed by session id.
    private val receivers: HashMap<String, ReceiverCapabilities> = HashMap()
    private var settling = false

    /**
     * Insertion order is kept, so due meetings are listed in declaration order.
     */
    internal val meetingPublishes: LinkedHashMap<MeetingPublishKey, MeetingPublishLease> = LinkedHashMap()

    // Opens receivers for the given sessions from the journal, publishes them and
    // advances the coordinator once while settling.
    private suspend fun settleDeclarations(sessions: Set<String>) {
        // Journal reads and receiver opening run outside the mutex. Only the merge into receivers
        // and the advance hold the lock.
        val fresh = HashMap<String, ReceiverCapabilities>()
        for (sessionId in sessions) {
            try {
                val snapshot = journal.read(CameraJournalScope(sessionId = sessionId))
                fresh[sessionId] = openReceiver(snapshot.commands, sessionId)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A session whose journal cannot be read is skipped.
            }
        }
        // With nothing opened, the lock and advance are skipped and owedDeclarations is left as it
        // was.
        if (fresh.isEmpty()) return
        serial.withLock {
            receivers.putAll(fresh)
            settling = true
            try {
                advance(time.now())
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A failed advance still ends the settling pass.
            } finally {
                // Runs on success, failure and cancellation alike, so settling never stays true
                // and the owed set is always cleared.
                settling = false
                owedDeclarations = emptySet()
            }
        }
    }

    // Collects the interval, preview and meeting demand for this camera. The lists stay
    // empty when the live demand exceeds 128 entries or 32 distinct riders.
    internal fun demandView(snapshot: CameraSnapshot): DemandView {
        val accepted = snapshot.intervals.values.filter {
            // PENDING_TIME intervals count as live demand alongside accepted ones.
            it.cameraId == cameraId && (it.status == IntervalStatus.ACCEPTED || it.status == IntervalStatus.PENDING_TIME)
        }
        val previews = snapshot.previews.values.filter { it.cameraId == cameraId && it.needsCapture }
        val declaredMeetings = meetingPublishes.values.filter { meetingDue(it, time.now(), snapshot.state) }
        val cardinality = accepted.size + previews.size + declaredMeetings.size
        // Riders come from intervals and previews only, and a device id is counted once however
        // many entries it has.
        val riderCount = (accepted.map { it.plan.riderDeviceId } + previews.map { it.viewerDeviceId }).toSet().size
        // For example, 100 accepted, 20 previews and 10 due meetings give 130 > 128, so the view
        // is incomplete. The counts are still reported while the lists are emptied.
        val complete = cardinality <= 128 &&
            riderCount <= 32
        return DemandView(
            demand = if (!complete) emptyList() else accepted.map {
                CameraExecutionDemand(
                    it.key, it.plan.riderDeviceId, it.status, it.plan.plannedStart, it.plan.plannedEnd,
                    it.mappedBootId, it.plannedStartMs, it.desiredEndMs, it.boundaryUncertaintyMs,
                    it.timeMappingPending,
                    firstValidFrameMs = it.firstValidFrameMs,
                    captureRevision = it.revision,
                    recoveryAttempts = it.recoveryAttempts,
                    recoveryRestartPending = it.recoveryRestartPending,
                    receiver = receivers[it.key.sessionId],
                )
            },
            previews = if (!complete) emptyList() else previews.map {
                // A preview that needs capture must carry a receiver, or this throws
                // IllegalArgumentException. It is reached only when the view is complete.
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

    /**
     * When the view is incomplete, every run, preview and meeting collection is dropped, so the
     * request carries only the counts and cardinalityComplete = false.
     */
    private fun admissionRequest(
        view: DemandView,
        state: CameraState,
        now: CameraInstant,
        operation: CameraExecutionAdmissionOperation,
        requestExecutionId: Long,
        capture: CaptureSelection,
        captureRuns: Collection<RunKey>,
        admittedRuns: Collection<RunKey>,
        previews: Collection<PreviewKey> = emptyList(),
        admittedPreviews: Collection<PreviewKey> = emptyList(),
        meetingPublishes: Collection<MeetingPublishKey> = emptyList(),
    ): CameraExecutionAdmissionRequest = CameraExecutionAdmissionRequest(
        operation = operation,
        state = state,
        now = now,
        executionId = requestExecutionId,
        captureSelection = capture,
        settings = settings,
        demands = view.demand,
        captureRuns = if (view.complete) captureRuns else emptyList(),
        admittedRuns = if (view.complete) admittedRuns else emptyList(),
        distinctIntervals = view.intervals,
        distinctRiders = view.riders,
        cardinalityComplete = view.complete,
        previews = if (view.complete) view.previews else emptyList(),
        capturePreviews = if (view.complete) previews else emptyList(),
        admittedPreviews = if (view.complete) admittedPreviews else emptyList(),
        meetings = view.meetings,
        captureMeetingPublishes = if (view.complete) meetingPublishes else emptyList(),
    )
}
