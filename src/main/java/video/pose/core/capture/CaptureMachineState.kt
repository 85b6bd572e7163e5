package video.pose.core.capture

import video.pose.core.model.Capture
import video.pose.core.model.CaptureState
import video.pose.core.protocol.RecordingPreset

/**
 * Snapshot of the capture state. `isBusy` is computed from [state] so it can
 * never disagree with it.
 */
data class CaptureMachineState(
    val state: CaptureState = CaptureState.UNPAIRED,
    val sessionId: String? = null,
    val activeCapture: Capture? = null,
    val armedRunId: String? = null,
    val armedMaxDurationMs: Long? = null,
    val armedPreset: RecordingPreset? = null,
    // Runs already captured, keyed by session and run id.
    val capturedRuns: Set<CapturedRun> = emptySet(),
    // Runs that were cancelled, keyed by session and run id.
    val cancelledRuns: Set<CapturedRun> = emptySet(),
    val storageLow: Boolean = false,
    val lastError: String? = null,
    // Scheduled stop deadline, as a local-clock instant.
    val scheduledEndLocal: Long? = null,
) {
    /**
     * Declared in the body, so it is left out of equals, hashCode and copy.
     */
    val isBusy: Boolean get() = state in BUSY_STATES

    /** Run ids captured in the current session (a missing session id matches ""). */
    val capturedRunIds: Set<String>
        get() = capturedRuns.asSequence()
            .filter { it.sessionId == (sessionId ?: "") }
            .mapTo(HashSet()) { it.runId }

    /**
     * The sessionId parameter shadows the property, so this checks the given session rather than
     * the current one. A null run id always gives false.
     */
    fun hasCaptured(sessionId: String?, runId: String?): Boolean =
        runId != null && CapturedRun(sessionId ?: "", runId) in capturedRuns

    /**
     * Same lookup rules as hasCaptured, applied to cancelledRuns.
     */
    fun isCancelled(sessionId: String?, runId: String?): Boolean =
        runId != null && CapturedRun(sessionId ?: "", runId) in cancelledRuns

    companion object {
        /** States in which the phone is busy recording. */
        val BUSY_STATES: Set<CaptureState> = setOf(
            CaptureState.STARTING_RECORDING,
            CaptureState.RECORDING,
            CaptureState.FINALIZING,
        )

        /**
         * Shares no state with BUSY_STATES. UNPAIRED is in neither set, so it counts as neither
         * idle nor busy.
         */
        val IDLE_STATES: Set<CaptureState> = setOf(
            CaptureState.SESSION_READY,
            CaptureState.ARMED,
            CaptureState.READY_TO_SYNC,
            CaptureState.GENERATING_PROXY,
        )
    }
}
