package video.pose.app.control

import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.jvm.internal.Ref

/**
 * Runs the sync lanes. The pull cadence adapts to whether a run is owed.
 */
class ControlSync(
    private val nowMs: () -> Long,
    private val log: (String) -> Unit = { Log.d("ControlSync", it) },
) {
    @Volatile
    private var backendTransient = false

    private var pullOwedBefore = false

    private val _state = MutableStateFlow(SyncState())

    @Volatile
    private var lastKickAtMs = 0L

    private val running = AtomicBoolean(false)

    private val lanes: Map<Lane, Runner> = Lane.entries.associateWith { Runner(it) }

    @Volatile
    private var pullChangedAtMs = 0L

    private var pullOwedStepMs = 2_000L

    private fun headlessPassNote(
        reasons: ArrayList<String>,
        retryable: Ref.BooleanRef,
        lane: Lane,
        outcome: LaneOutcome,
    ) {
        if (outcome is LaneOutcome.Failed) reasons += "${lane.name.lowercase()}:${outcome.reason}"
        if (outcome is LaneOutcome.Unanswered) reasons += "${lane.name.lowercase()}:${outcome.what}"
        if (outcome is LaneOutcome.Attention) reasons += "${lane.name.lowercase()}:${outcome.what}"
        // Only backend failures with an UNREACHABLE reason mark the pass retryable. Other failures
        // leave it owed.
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
            withTimeoutOrNull(15_000L) {
                val backend = lanes.getValue(Lane.BACKEND)
                var outcome = backend.once { headlessOutcome() }
                // Continue reruns the backend lane through headlessRetry, and only the 15 s
                // timeout bounds this loop.
                while (outcome == LaneOutcome.Continue) {
                    outcome = backend.once { headlessRetry() }
                }
                headlessPassNote(reasons, retryable, Lane.BACKEND, outcome)
                // A transient backend outage leaves the pass retryable.
                if (backendTransient) retryable.element = true
                val pull = lanes.getValue(Lane.PULL)
                headlessPassNote(reasons, retryable, Lane.PULL, pull.once(::headlessPull))
            }

        // A timeout leaves the pass retryable.
        if (finished == null) {
            // A timeout always adds a reason, so a timed-out pass is never Complete.
            reasons += "timeout"
            retryable.element = true
        }

        log(
            "headless pass " +
                if (reasons.isEmpty()) {
                    "complete"
                } else {
                    "${if (retryable.element) "incomplete" else "owed"} ${reasons.joinToString()}"
                },
        )
        return when {
            reasons.isEmpty() -> PassResult.Complete
            // Retryable wins over owed whenever any reason was recorded.
            retryable.element -> PassResult.Incomplete(reasons)
            else -> PassResult.Owed(reasons)
        }
    }

    /** Delay before the next pass of [lane]. An owed pull backs off
     *  exponentially up to 30 s once the fast window has passed. */
    internal suspend fun cadenceMs(lane: Lane, now: Conditions): Long {
        if (lane != Lane.PULL) return 30_000L
        val owed = now.runOutstanding || _state.value.outstanding
        // pullChangedAtMs is stamped only when the pull turns owed, so the fast window counts from
        // that edge, not from each call.
        if (owed && !pullOwedBefore) pullChangedAtMs = nowMs()
        pullOwedBefore = owed
        val fast: Long? =
            when {
                now.recording && !now.rtmConnected -> 3_000L
                now.recording -> 15_000L
                !owed -> 30_000L
                else -> {
                    // Measured from the later of the last kick and the moment the pull became
                    // owed, so either one reopens the 2 s window.
                    val sinceMs = nowMs() - max(lastKickAtMs, pullChangedAtMs)
                    when {
                        sinceMs < 120_000L -> 2_000L
                        sinceMs < 600_000L && stopAwaitingCamera() -> 2_000L
                        else -> null
                    }
                }
            }
        if (fast != null) {
            // Any fast value resets the backoff, so the next owed stretch starts again at 4 s.
            pullOwedStepMs = 2_000L
            return fast
        }
        // Once the fast window is over, each call doubles the step from where the last fast value
        // reset it: 4 s, 8 s, 16 s, then 30 s from then on.
        pullOwedStepMs = min(pullOwedStepMs * 2, 30_000L)
        return pullOwedStepMs
    }

    companion object {
        /** Backend failure reasons that mean the backend could not be reached. */
        private val UNREACHABLE = setOf("offline", "server", "proxy")
    }
}
