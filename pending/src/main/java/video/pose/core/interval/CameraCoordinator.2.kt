package video.pose.core.interval

import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.sync.Mutex
import video.pose.core.media.ReceiverCapabilities
import video.pose.core.target.TargetSelection
import video.pose.core.util.Lock

// One owner of camera recorder intent and camera local settings authority
class CameraCoordinator(
    private val cameraId: String,
    journal: CameraJournal,
    private val authorizer: CameraCommandAuthorizer,
    private val time: CameraTimeSource,
    private val mapper: IntervalTimeMapper,
    private val recorder: CameraRecorderDriver,
    private val settingsHistory: CameraSettingsHistory,
    private val planner: StreamPlanner,
    private val settingsAuthority: CameraSettingsSessionAuthority =
        CameraSettingsSessionAuthority.UNAVAILABLE,
    private val executionAdmission: CameraExecutionAdmission? = null,
    private val startBarrier: () -> Boolean = { false },
    private val diagnostics: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    private val microphonePermitted: () -> Boolean = { true },
    private val targetReady: suspend (TargetSelection) -> Boolean = { true },
    private val previewAuthorizer: PreviewCommandAuthorizer = PreviewCommandAuthorizer { _ -> true },
    private val startGate: ((IntervalExecution) -> String?)? = null,
    private val previewStartGate: ((PreviewLease) -> String?)? = null,
) {
    // retiredThrough and ids are meant to be read together as one snapshot.
    private class WithdrawalEvidence(
        val retiredThrough: Long,
        val ids: Set<Long>,
    )

    // This is a flag, not a count. Two beginLogout calls are undone by a single endLogout.
    private var logoutAdmission = false

    suspend fun beginLogout() = serialized(settle = false) {
        logoutAdmission = true
    }

    suspend fun endLogout() = serialized(settle = false) {
        logoutAdmission = false
    }

    // Holds only tokens from beginExit that endExit has not yet removed.
    private val exitLeases = HashSet<Long>()

    // Starts stay closed during logout or while any exit lease is held.
    private val startsClosed: Boolean
        get() = logoutAdmission || exitLeases.isNotEmpty()

    // Each exit takes a fresh lease token; starts stay closed until it is ended.
    suspend fun beginExit(): Long = serialized(settle = false) {
        // Tokens start at 1 and rise by one per call, so no two exits share a token and concurrent
        // exits each keep starts closed.
        nextExitLease += 1
        exitLeases += nextExitLease
        nextExitLease
    }

    suspend fun endExit(token: Long) = serialized(settle = false) {
        // Starts reopen only once every issued token is ended. Ending an unknown or already-ended
        // token changes nothing.
        exitLeases -= token
    }

    suspend fun logoutSnapshot(): CameraSnapshot = serialized(settle = false) {
        journal.read(WITHDRAWAL_SCOPE)
    }

    // Volatile, so a callback set on one thread is seen by another without holding serial.
    @Volatile
    private var onBeginAccepted: ((BeginInterval) -> Unit)? = null

    private val serial = Mutex()

    private val safety = Lock()

    private var activeStart: RecorderStartPermit? = null
    private var executionMembership: ExecutionMembership? = null
    private val meetingPublishes = linkedMapOf<MeetingPublishKey, MeetingPublishLease>()
    private val meetingAuthorizations = HashMap<MeetingPublishKey, () -> Boolean>()
    private val closedMeetingKeys = HashSet<MeetingPublishKey>()

    private var pendingLocalStop: PreparedCameraStop? = null

    private var retiring: Long? = null
    private var nextExitLease = 0L
    private var settling = false
    private var withdrawnDuringPass = false
    private var withoutMicrophoneAfter: Long? = null

    private var settings: CameraSettings? = null

    private var settingsUnreadable = false

    private val receivers = HashMap<String, ReceiverCapabilities?>()

    private var owedDeclarations = emptySet<String>()
    // The constructor argument is used only here. Every method reads and writes through this
    // wrapper.
    private val journal: CameraJournal = SegmentClosingJournal(journal)
    private val firstAccepted = mutableListOf<BeginInterval>()
    private val openDemand = AtomicReference<OpenDemand?>(null)
    // Both fields are read-only, so evidence changes only by swapping in a whole new object. A
    // reader never sees retiredThrough and ids from different updates.
    private val withdrawals = AtomicReference(WithdrawalEvidence(-1, emptySet()))

    companion object {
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

        // Journal scope read for a logout snapshot.
        val WITHDRAWAL_SCOPE = CameraJournalScope(
            intents = true,
            sensors = true,
            meetingPublishes = true,
            withdrawals = true,
        )

        private val RETIRABLE = setOf(SensorPhase.START_REQUESTED, SensorPhase.STOP_REQUESTED)
    }
}
