package video.pose.app

import android.app.Activity
import android.app.Application
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import video.pose.app.camera.PreflightTimings
import video.pose.app.control.RecordingPriority
import video.pose.core.log.RingBufferSink

/**
 * The composition root: built once per process by [PoseApp] (never in the calls process), it
 * creates the parts of the app and hands them on. Members are grouped by the part they join.
 */
class AppGraph(val app: Application) {
    // Process lifetime.
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Diagnostics.
    val ring = RingBufferSink()

    // Camera start admission, observed for the status screen.
    val timings = PreflightTimings(SystemClock::elapsedRealtime)
    @Volatile var timedExecution: Long? = null
    @Volatile var lastStart: StartMembers? = null
    @Volatile var lastRefusal: String? = null

    // Foreground: the tokens of the started activities.
    val foregroundLock = Any()
    val foregroundTokens = mutableSetOf<Any>()
    private val _activityVisible = MutableStateFlow(false)
    val activityVisible: StateFlow<Boolean> = _activityVisible.asStateFlow()

    // Recording-critical work ahead of optional imports.
    val recordingPriority = RecordingPriority()

    // Share-in.
    val importIntake = ImportIntake(app)

    // Quitting the app (exit/AppExit through AppGraphExitPorts).
    val exitLock = Any()
    var exitHoldings = ExitHoldings()
    @Volatile var exitActivity: Activity? = null

    fun foregroundEntered(token: Any) = synchronized(foregroundLock) {
        foregroundTokens += token
        _activityVisible.value = true
    }

    fun foregroundStopped(token: Any) = synchronized(foregroundLock) {
        foregroundTokens -= token
        _activityVisible.value = foregroundTokens.isNotEmpty()
    }

    fun activityStarted(): Boolean = synchronized(foregroundLock) { foregroundTokens.isNotEmpty() }

    enum class Setup { READY, CREDENTIAL_REFUSED, ENROLLMENT_BLOCKED, WAITING_ENROLLMENT }

    enum class Fault { STORAGE, UPLOADS }

    /** The members a start was admitted for, by short id. */
    data class StartMembers(val executionId: Long, val members: List<String>)

    /** The leases an exit holds until it is admitted. */
    class ExitHoldings {
        var admitted = false
        var cameraToken: Long? = null
        var riderToken: Long? = null
        var talkSealToken: Long? = null
    }

    /** Quitting waits while a voiceover has not settled. */
    class ExitVoiceoverBusy : IllegalStateException("voiceover not settled")

    /** Seals talk for an exit. */
    interface ExitTalkSeal {
        suspend fun begin(): Long

        suspend fun awaitSettled(token: Long, timeoutMs: Long): Boolean

        fun end(token: Long)
    }

    companion object {
        fun shortId(id: String): String = id.take(8)
    }
}
